/*
 * Holds one lazily created registration countdown per process, using double-checked locking, so
 * all callers share one timer and its state.
 */
package com.evrevex.njsw.cputil.app;

/**
 * 注册倒计时
 */

public class CPRegCountDownTimer extends CPCountDownTimer {
    private static CPRegCountDownTimer instance = null;

    public static CPRegCountDownTimer getInstance(){
        if (instance==null){
            synchronized (CPRegCountDownTimer.class) {
                if (instance==null){
                    instance = new CPRegCountDownTimer();
                }
            }
        }
        return instance;
    }

}
