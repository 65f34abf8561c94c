/*
 * Wraps Android's CountDownTimer behind chainable setters that take seconds and store
 * milliseconds, with a 60-second total and 1-second interval by default. start() reads the current
 * settings, so setter changes apply from the next start. Ticks report whole remaining seconds to
 * the listener, and currSeconds, cleared by onFinish and stop(), drives isRunning().
 */
package com.evrevex.njsw.cputil.app;

import android.os.CountDownTimer;

/**
 * 通用时间计数器
 */

public class CPCountDownTimer {
    private static final long DEAFULT_TOTAL_SECONDS = 60 * 1000;
    private static final long DEFAULT_TIME_INTERVAL = 1000;
    protected long totalSeconds = DEAFULT_TOTAL_SECONDS;
    protected long intervalSeconds = DEFAULT_TIME_INTERVAL;
    private CountDownTimer countDownTimer;
    private long currSeconds;
    CPCountDownListener listener;

    public CPCountDownTimer() {
    }

    /**
     * 获取当前倒计时的剩余时间
     *
     * @return
     */
    public long getCurrSeconds() {
        return currSeconds;
    }

    /**
     * 设置总的倒计时时长，单位为秒
     *
     * @param totalSeconds
     * @return
     */
    public CPCountDownTimer setTotalSeconds(long totalSeconds) {

        // Converts seconds to milliseconds, e.g. 90 becomes 90000.
        this.totalSeconds = totalSeconds * DEFAULT_TIME_INTERVAL;
        return this;
    }

    /**
     * 设置时间间隔，单位为秒，至少隔一秒才回调一次
     *
     * @param intervalSeconds
     * @return
     */
    public CPCountDownTimer setIntervalSeconds(long intervalSeconds) {
        this.intervalSeconds = intervalSeconds * DEFAULT_TIME_INTERVAL;
        return this;
    }

    /**
     * 设置监听器
     *
     * @param listener
     * @return
     */
    public CPCountDownTimer setListener(CPCountDownListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 判断是否已经启动
     *
     * @return
     */
    public boolean isRunning() {
        // Depends on currSeconds being cleared to zero by onFinish and stop().
        return currSeconds != 0;
    }

    /**
     * 开始
     */
    public void start() {
        // Cancels any earlier timer so only one countdown sends callbacks to the listener.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(totalSeconds, intervalSeconds) {
            @Override
            public void onTick(long l) {
                // Integer division truncates, e.g. 59980 ms left gives 59.
                currSeconds = l / 1000;
                if (listener != null) {
                    listener.onCountTick(l / 1000);
                }
            }

            @Override
            public void onFinish() {
                currSeconds = 0;
                if (listener != null) {
                    listener.onCountFinished();
                }

            }
        };
        // Set before the timer starts so isRunning() is already true on return from start().
        currSeconds = totalSeconds;
        countDownTimer.start();
    }

    /**
     * 停止并释放
     */
    public void stop() {
        // stop() does not call onCountFinished; the listener hears nothing when the countdown is
        // cancelled.
        currSeconds = 0;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

    }
}
