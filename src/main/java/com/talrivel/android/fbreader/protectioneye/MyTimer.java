/*
 * Shows a rest reminder once, after a delay. star schedules a single task on a daemon Timer, and
 * the task opens RemindRest for result with request code 5. The task then calls stop, which
 * cancels and drops the timer so the next star builds a fresh one.
 */
package com.talrivel.android.fbreader.protectioneye;

import android.app.Activity;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {

    private class MyTask extends TimerTask {
        @Override
        public void run() {
            Intent i = new Intent();
            i.setClass(myActivity, RemindRest.class);
            myActivity.startActivityForResult(i, 5);
            stop();
        }
    }

    /**
     * In milliseconds; the one-argument constructor keeps this default of ten seconds.
     */
    private long Interval = 10000L;
    private Activity myActivity;
    private boolean isRunning = false;

    private Timer myTimer;

    // interval is given in minutes; values under 30 fall back to 30 minutes
    public MyTimer(Activity act, long interval) {
        // Example: 45 gives 45 × 1000 × 60 = 2,700,000 ms, and 10 gives 1,800,000 ms.
        if (interval < 30) Interval = 1000 * 30 * 60;
        else Interval = interval * 1000 * 60;
        myActivity = act;
        myTimer = new Timer(true);
    }

    public MyTimer(Activity act) {
        myActivity = act;
        myTimer = new Timer(true);
    }

    public void star() {
        isRunning = true;
        // A cancelled Timer cannot take new tasks, which is why stop nulls the field and this
        // branch recreates it.
        if (myTimer != null)
            myTimer.schedule(new MyTask(), Interval);
        else {
            myTimer = new Timer(true);
            myTimer.schedule(new MyTask(), Interval);
        }
    }

    public void stop() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
            isRunning = false;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }
}
