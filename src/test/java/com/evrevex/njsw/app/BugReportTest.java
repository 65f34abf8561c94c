/*
 * Checks the crash-report path end to end. The uncaught-exception handler starts BugReportActivity
 * with the stack trace as an extra, and the screen shows its message. Its send button then hands
 * that same trace to a mail intent before closing.
 */
package com.evrevex.njsw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evrevex.njsw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The report screen an uncaught exception opens: the trace goes out by mail when the user sends it. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    @Test
    public void sendMailsTheTraceAndCloses() {
        // an exception nothing catches: the handler the screens install opens the report
        new UncaughtExceptionHandler(RuntimeEnvironment.getApplication())
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The handler starts the screen from the application context, so the started intent is
        // read from the application's shadow.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), crash.getComponent().getClassName());
        String trace = crash.getStringExtra(BugReportActivity.STACKTRACE);
        // The trace opens with the exception's text: class name, then message.
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, crash).setup().get();
        assertTrue(((TextView) report.findViewById(R.id.report_text)).getText().toString().contains("发生错误"));

        report.findViewById(R.id.send_report).performClick();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body is the unchanged trace taken from the crash intent.
        assertEquals(trace, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(report.isFinishing());
    }
}
