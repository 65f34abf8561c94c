/*
 * Stand-in for the Testin crash-report SDK's entry class (com.testin.agent.TestinAgent): hands a caught
 * exception to the app's com.testin.agent.crash.CrashHandler, which sends it or keeps it on the device.
 */
package com.testin.agent;

import android.content.Context;

import com.testin.agent.crash.CrashHandler;
import com.testin.agent.util.ExceptionUtil;

public class TestinAgent {
    /** Crash type of a caught exception the app reports itself. */
    public static final int CAUGHT = 1;

    public static void uploadException(Context context, String message, Throwable e) {
        CrashHandler.getInstance(context.getApplicationContext())
                .reportCrashAsync(CAUGHT, ExceptionUtil.getStackTrace(e), message);
    }
}
