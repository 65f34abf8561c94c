package com.evrevex.njsw.cputil.app;

/**
 * 倒计时监听器
 */
public interface CPCountDownListener {
    /**
     * 倒计时持续中
     */
    void onCountTick(long currSeconds);

    /**
     * 倒计时结束
     */
    void onCountFinished();
}
