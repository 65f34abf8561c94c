/*
 * Runs start-up paths against a StubServer reached through a proxy. They cover the update check
 * and download from two entry points, the start-up activity fetching ads for the slideshow, ad
 * data the app cannot use, and the licence refusal that closes a screen. Each test calls start
 * first, which keeps the server in a field so the @After method can clear the proxy and stop it.
 * serverDataWith lets a test change one answer of the server, and bindableMonitor lets binds to
 * NetworkMonitorService reach a freshly created service.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ViewAnimator;

import com.evrevex.njsw.R;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.update.UpdateListener;
import com.evrevex.njsw.util.update.UpdateManager;
import com.talrivel.android.util.AdUtil;
import com.talrivel.android.util.service.NetworkMonitorService;
import com.talrivel.android.util.service.NetworkMonitorUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update check, the start-up work with the ad slideshow it fetches, and the device licence check. */
@RunWith(RobolectricTestRunner.class)
public class StartUpScreensTest {
    /**
     * Holds the edited copy of the server data; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    private void start(StubServer s) throws Exception {
        server = s;
        StubServer.useProxy(server.start());
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    /** As on a device, binding the monitor creates the declared service. */
    private static void bindableMonitor() throws Exception {
        // a new process: the service's shared state starts afresh
        java.lang.reflect.Field shared = NetworkMonitorService.class.getDeclaredField("implement");
        // Setting the static implement field to null makes this test's service build its own state
        // rather than reuse state left by an earlier test.
        shared.setAccessible(true);
        shared.set(null, null);
        NetworkMonitorService service = Robolectric.buildService(NetworkMonitorService.class).create().get();
        // Binding to the service's component name then returns this service's binder, as the
        // system would after creating it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), NetworkMonitorService.class), service.onBind(null));
    }

    /** A copy of the server's data in which one file has text replaced. */
    private File serverDataWith(String name, String text, String replacement) throws Exception {
        Path data = tmp.getRoot().toPath();
        Path from = new File("stubs/server/data").toPath();
        // Files.walk lists a directory before its contents, so each directory exists before files
        // are copied into it.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            Path to = data.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
        }
        Path file = data.resolve(name);
        // The file is read and written as UTF-8; if text is not found, replace leaves the content
        // unchanged.
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
        return data.toFile();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // the server's data with a release newer than this build (versionCode 1)
        start(new StubServer(serverDataWith("params.json",
                "\"versionCode\": 1, \"versionName\": \"2.1.1\"", "\"versionCode\": 2, \"versionName\": \"2.2\"")));

        // The update activity checks for an update as it starts and shows an AlertDialog offering
        // the newer version.
        CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("2.2"));
        // Accepting the offer downloads the package, finishes the activity and starts an install
        // intent, with the package-archive MIME type, pointing at a non-empty .apk.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> check.isFinishing());
        Intent install = shadowOf(check).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getName().endsWith(".apk") && apk.length() > 0);

        // the other update path: sys/params, the offer, the download, and the package check
        // that refuses an archive not signed like this app (the server's is a placeholder)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // heard records the listener's events in order, and onHaveUpdates goes on to
        // doNewVersionUpdate so that the offer dialog appears.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager manager = new UpdateManager(home);
        List<String> heard = new ArrayList<>();
        manager.setUpdateListener(new UpdateListener() {
            public void onError(int code) { heard.add("error " + code); }
            public void onHasNoUpdate() { heard.add("latest"); }
            public void onHaveUpdates() { heard.add("newer"); manager.doNewVersionUpdate(); }
            public void onPerformInstall(boolean save) { heard.add("install"); }
            public void onRefuseUpdate(boolean save) { heard.add("refused"); }
            public void onStartCheck() { }
        });
        manager.checkUpdate();
        waitFor(() -> heard.contains("newer"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // heard.get(0) is "newer", so the next event, at index 1, must be the error, and no
        // install screen is started.
        waitFor(() -> heard.size() > 1);
        assertEquals("error " + UpdateManager.ErrCode.INSTALL_FAILED_SINCE_FILE_INVALID, heard.get(1));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void startUpFetchesTheAdsThatTheSlideshowPagesThrough() throws Exception {
        start(new StubServer());
        bindableMonitor();
        // DummyActivity finishes at once while the ad fetch it started goes on, and waitFor holds
        // until AdUtil reports the ads ready.
        Activity dummy = Robolectric.buildActivity(DummyActivity.class).setup().get();
        assertTrue(dummy.isFinishing());
        waitFor(() -> AdUtil.Instance().isReady());

        ShowAdActivity ads = Robolectric.buildActivity(ShowAdActivity.class).setup().get();
        ViewAnimator switcher = ads.findViewById(R.id.imageSwitcher);
        // There is one slide per ad, and more than one so paging can be seen: volume down moves
        // the shown slide from index 0 to 1, and back closes the screen.
        assertEquals(AdUtil.Instance().getAdCount(), switcher.getChildCount());
        assertTrue(switcher.getChildCount() > 1);
        ads.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, switcher.getDisplayedChild());
        ads.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ads.isFinishing());
    }

    @Test
    public void anAdWithAColourItCannotReadIsLeftOutAndTheOneShownKeepsItsLink() throws Exception {
        // the server's data with the first slide's colour in the short form and a link of its own
        start(new StubServer(serverDataWith("ads.json",
                "\"url\": \"http://www.readercloud.example/\", \"bgcolor\": \"#2E7D32\"", "\"url\": \"http://www.readercloud.example/first\", \"bgcolor\": \"#FFF\"")));
        // getAdInfo has finished by the time it returns, since isReady holds right after the call.
        AdUtil.Instance().getAdInfo();
        assertTrue(AdUtil.Instance().isReady());

        ShowAdActivity screen = Robolectric.buildActivity(ShowAdActivity.class).setup().get();
        // Only one slide remains because the edited first ad is left out, so showUri's dialog
        // carries the remaining ad's link.
        assertEquals(1, ((ViewAnimator) screen.findViewById(R.id.imageSwitcher)).getChildCount());
        screen.showUri();
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("http://www.readercloud.example/") && !message.contains("/first"));
    }

    @Test
    public void screenHoldingTheMonitorClosesWhenTheLicenceServerRefuses() throws Exception {
        start(new StubServer());
        bindableMonitor();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Creating the monitor on a plain activity binds the service, which asks the stub server;
        // the refusal finishes the screen and terminates the monitor.
        NetworkMonitorUtil monitor = new NetworkMonitorUtil(screen);
        waitFor(() -> screen.isFinishing());
        assertTrue(monitor.isTerminated());
    }
}
