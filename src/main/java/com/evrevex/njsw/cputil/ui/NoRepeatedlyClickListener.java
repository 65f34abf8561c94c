/*
 * Runs the click handler at most once per two-second window. The first click lowers a flag, a new
 * thread raises it again after sleeping, and clicks in between are dropped.
 */
package com.evrevex.njsw.cputil.ui;

import android.view.View;

/**
 * 防止某个View在规定时间内重复点击
 */
public abstract class NoRepeatedlyClickListener implements View.OnClickListener {
    private volatile boolean flag = true;// true:能点击

    private synchronized void setFlag(){
        flag = false;
    }

    @Override
    public void onClick(View view) {
        if (flag){
            // The handler runs before the flag is lowered, so a handler that throws leaves clicks
            // enabled.
            onViewClick(view);
            setFlag();
            new TimeThread().start();
        }
    }

    public abstract void onViewClick(View view);

    private class TimeThread extends Thread{
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
                flag = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
