/*
 * Turns the throwable's full stack trace into text and opens the report screen with it. Then it
 * ends the whole process without passing the error to any other handler.
 */
package com.evrevex.njsw.app;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获的异常：打开错误报告页面（BugReportActivity），带上异常的调用栈，然后结束进程
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public UncaughtExceptionHandler(Context context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));

        Intent intent = new Intent(myContext, BugReportActivity.class);
        intent.putExtra(BugReportActivity.STACKTRACE, stackTrace.toString());
        // NEW_TASK is required because the stored context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(intent);

        // The start request has already been handed to the system, so the report screen is
        // launched even though this process ends here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
