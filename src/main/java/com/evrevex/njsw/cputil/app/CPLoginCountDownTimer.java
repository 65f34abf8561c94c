/*
 * Holds one lazily created login countdown per process, using double-checked locking, so every
 * caller shares the same timer and its running state.
 */
package com.evrevex.njsw.cputil.app;

/**
 * 登录倒计时
 *
 */
public class CPLoginCountDownTimer extends CPCountDownTimer {
    private static CPLoginCountDownTimer instantce = null;

    public static CPLoginCountDownTimer getInstantce() {
        if (instantce == null) {
            synchronized (CPLoginCountDownTimer.class) {
                if (instantce == null) {
                    instantce = new CPLoginCountDownTimer();
                }
            }
        }
        return instantce;
    }


}
