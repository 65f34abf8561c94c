/*
 * Tracks how much of one upload has arrived, as a byte count against a total, and turns the two
 * into a fraction for display. The fields are volatile so that a read on one thread sees the
 * latest value written on another.
 */
package com.evrevex.njsw.util.wifihttp;

/**
 * 上传进度：一个正在上传的文件（按浏览器给出的文件名）已收到的字节数和总字节数。
 */
public class ProgressInfo {
    public String fileName;
    private volatile long total;
    private volatile long curr;

    public ProgressInfo(String fileName, long total) {
        this.fileName = fileName;
        this.total = total;
    }

    void setCurr(long curr) {
        this.curr = curr;
    }

    /** 0..1；总长度未知（0）时为 0。 */
    public float getProgress() {
        // Example: curr 512 and total 2048 give 0.25; a total of 0 or less returns 0 instead of
        // dividing by it.
        return total <= 0 ? 0 : curr * 1f / total;
    }

    public long getTotal() {
        return total;
    }

    public long getCurr() {
        return curr;
    }
}
