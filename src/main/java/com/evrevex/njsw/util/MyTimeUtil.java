/*
 * A lazily created singleton holding two static countdown-timer slots; getInstance builds the
 * instance on its first call without locking.
 */
package com.evrevex.njsw.util;

/**
 * 控制项目中计时工作的工具类
 */
public class MyTimeUtil {
    public static MyTimeUtil myTimeUtil;
    private static MyCountDownTimer registerDownTime;
    private static MyCountDownTimer loginDownTimer;

    private MyTimeUtil() {
    }

    public static MyTimeUtil getInstance() {
        if (myTimeUtil == null) {
            myTimeUtil = new MyTimeUtil();
        }
        return myTimeUtil;
    }
}
