/*
 * A countdown timer that turns each tick's remaining milliseconds into zero-padded text and passes
 * it to a TimerCallBack, then calls timeFinish at the end.
 */
package com.evrevex.njsw.util;

import android.os.CountDownTimer;

public class MyCountDownTimer extends CountDownTimer {
    private TimerCallBack mTimerCallBack;

    /**
     * 传入各为毫秒
     *
     * @param millisInFuture    总倒计时时间
     * @param countDownInterval 回调时间间隔
     * @param timerCallBack     回调
     */
    public MyCountDownTimer(long millisInFuture, long countDownInterval, TimerCallBack timerCallBack) {
        super(millisInFuture, countDownInterval);
        this.mTimerCallBack = timerCallBack;
    }

    @Override
    public void onFinish() {
        mTimerCallBack.timeFinish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mTimerCallBack != null) {
            // Example: 3,725,000 ms left gives hours 1, minutes 125,000/60,000 = 2 and seconds
            // 5,000/1,000 = 5, sent as "01", "02", "05". The total of 3725 seconds is then sent as
            // "3725".
            mTimerCallBack.step(formatTime(millisUntilFinished / (60 * 60 * 1000) + ""), formatTime((millisUntilFinished % (60 * 60 * 1000) / (60 * 1000)) + ""), formatTime((millisUntilFinished % (60 * 60 * 1000) % (60 * 1000) / 1000) + ""));
            mTimerCallBack.step(formatTime(millisUntilFinished / 1000+""));
        }
    }

    /**
     * 格式化时间
     *
     * @param str 1 or 12 or 25
     * @return 01 or 12 or 25
     */
    private String formatTime(String str) {
        // Pads only one-character values, so 7 becomes 07 while 12 or 125 pass unchanged.
        if (str.length() == 1) {
            return "0" + str;
        } else {
            return str;
        }
    }

    public interface TimerCallBack {
        void step(String millis);

        void step(String hours,String minutes,String second);
        void timeFinish();
    }
}
