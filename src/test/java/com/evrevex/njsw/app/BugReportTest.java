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
        // the intent UncaughtExceptionHandler starts
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class)
                .putExtra(BugReportActivity.STACKTRACE, "java.lang.IllegalStateException: boom");
        BugReportActivity report = Robolectric.buildActivity(BugReportActivity.class, crash).setup().get();
        assertTrue(((TextView) report.findViewById(R.id.report_text)).getText().toString().contains("发生错误"));

        report.findViewById(R.id.send_report).performClick();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("java.lang.IllegalStateException: boom", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(report.isFinishing());
    }
}
