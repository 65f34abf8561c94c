/*
 * Log style options set through chained calls that each return this. The fields are
 * package-private, so only this package reads them.
 */
package com.evrevex.njsw.util.logcat;

/**
 * 日志输出的样式：标签、是否显示线程信息、打印几层调用栈
 */
public final class Settings {
    String tag = "Logcat";
    boolean showThreadInfo = true;
    int methodCount = 2;

    public Settings hideThreadInfo() {
        showThreadInfo = false;
        return this;
    }

    public Settings methodCount(int methodCount) {
        // Negative counts are clamped, so methodCount(-3) stores 0.
        this.methodCount = methodCount < 0 ? 0 : methodCount;
        return this;
    }
}
