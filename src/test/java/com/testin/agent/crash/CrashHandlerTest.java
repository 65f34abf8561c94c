package com.testin.agent.crash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.model.ReportCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static String kept(Application app) throws Exception {
        File f = new ReportCache(app).getFile();
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A crash report is kept on the device both when offline and when the upload fails. */
    @Test
    public void reportThatCannotBeSentIsKeptOnTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        CrashHandler handler = CrashHandler.getInstance(app);

        shadowOf(cm).setActiveNetworkInfo(null);
        handler.reportCrashSync(0, "offline-trace", "");
        assertTrue(kept(app).contains("offline-trace"));

        // online, but no report server answers: the send fails and the report is kept
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        handler.reported = false; // as for a handler that has not reported yet
        handler.reportCrashSync(0, "unsent-trace", "");
        assertTrue(kept(app).contains("unsent-trace"));
    }
}
