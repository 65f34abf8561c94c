/*
 * Drives the book detail screen against the stubbed server from the Server rule, and calls
 * DownloadUtil directly. appStarted repeats what the launcher does at start so that downloads and
 * the books database work. joinWifi fakes a Wi-Fi connection with a given SSID for the gate that
 * allows downloads. The tests cover a download from first click to opening the reader, a book the
 * server refuses, and a missing file, which must leave neither the file nor a temporary copy
 * behind.
 */
package com.evrevex.njsw.books;

import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.DownloadUtil;
import com.evrevex.njsw.util.NjswWifi;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Book detail: the free Wi-Fi gate, the download with its progress, reading; a refused download, a failed one; footprints. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    @Rule
    public Server server = new Server();

    @Before
    public void appStarted() {
        // what the launcher does at start
        Application app = RuntimeEnvironment.getApplication();
        // DownloadUtil needs the application context before any download starts.
        DownloadUtil.setApplicationContext(app);
        // Write permission lets the download save under the book download path.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created for its side effect of opening the database; the instance is not kept.
        new SQLiteBooksDatabase(app, "READER");
    }

    static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // the gate is a process-wide singleton holding the first application's context
        ReflectionHelpers.setStaticField(NjswWifi.class, "instance", null);
        // A fresh init binds the gate to this test's application.
        NjswWifi.init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected network of TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The Wi-Fi manager now returns connection info carrying the given SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static BookDetailActivity open(int id) {
        // Opening by id makes the screen fetch the book's details, so callers wait for the title
        // before relying on it.
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .setAction(BookDetailActivity.ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID)
                .putExtra(BookDetailActivity.KEY_BOOK_DETAINL_INFO_BY_ID, id);
        return Robolectric.buildActivity(BookDetailActivity.class, byId).setup().get();
    }

    @Test
    public void downloadsOnTheFreeWifiAndOpensTheReader() throws Exception {
        BookDetailActivity detail = open(1001);
        TextView title = detail.findViewById(R.id.activity_book_detail_tv_title);
        // The title fills in only after the details arrive, hence the wait.
        waitFor(() -> "水稻高产栽培".equals(title.getText().toString()));
        Button read = detail.findViewById(R.id.activity_book_detail_btn_read);
        // A book not yet on the device first offers a download.
        assertEquals("下载", read.getText().toString());

        // on the mobile network the gate refuses
        read.performClick();
        waitFor(() -> "请在农家书WIFI下阅读此书。".equals(ShadowToast.getTextOfLatestToast()));

        // On NJSW-Free the gate lets the download through.
        joinWifi("NJSW-Free");
        read.performClick();
        // The button shows the read label and is enabled again only once the download has
        // finished.
        waitFor(() -> "阅读".equals(read.getText().toString()) && read.isEnabled());
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.activity_book_detail_downloadProgress)).getProgress());
        // The file is named after the book id with an .epub extension.
        File book = new File(Constants.BOOK_DOWNLOAD_PATH, "1001.epub");
        assertTrue(book.length() > 0);

        read.performClick();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent reader = shadowOf(detail).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
        // The reader receives the downloaded file's path in the BookPath extra that the reader
        // screen reads.
        assertEquals(book.getPath(), reader.getStringExtra("BookPath"));
        // BookGoBackIntent carries the detail screen's own intent, for getting back to this book
        // from the reader.
        assertEquals(detail.getIntent(), reader.getParcelableExtra("BookGoBackIntent"));

    }

    @Test
    public void aPaidBookIsNotDownloaded() throws Exception {
        joinWifi("NJSW-Free");
        BookDetailInfo info = new BookDetailInfo();
        info.setBookId("1004");
        info.setBookName("生态养鸡技术");
        // Opening by object takes the title from the passed info without a request, so no wait is
        // needed before the check below.
        Intent byObject = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .setAction(BookDetailActivity.ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT)
                .putExtra(BookDetailActivity.KEY_BOOK_DETAIL_INFO_BY_OBJECT, info);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, byObject).setup().get();
        assertEquals("生态养鸡技术", ((TextView) detail.findViewById(R.id.activity_book_detail_tv_title)).getText().toString());
        Button read = detail.findViewById(R.id.activity_book_detail_btn_read);
        read.performClick();
        // The server refuses this book id, and the screen shows that failure as a toast.
        waitFor(() -> "失败！图书不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is back in its download state and no reader starts.
        assertTrue(read.isEnabled());
        assertEquals("下载", read.getText().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aBookFileTheServerLacksFailsAndLeavesNoCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Snapshot of the cache directory before the download, to spot a temporary copy left after
        // it.
        Set<String> cached = new HashSet<>(Arrays.asList(app.getCacheDir().list()));
        File book = new File(app.getFilesDir(), "none.epub");
        // AtomicReference makes the status set on the listener's thread visible to the polling
        // test.
        AtomicReference<DownloadUtil.DownloadStatus> last = new AtomicReference<>();
        DownloadUtil.beginDownload("http://www.reader-cloud.example/files/books/none.epub", book, new DownloadUtil.SimpleProgressListener() {
            @Override
            public void onDownloadStatus(Object download, DownloadUtil.DownloadStatus status, String msg) {
                last.set(status);
            }
        }, null);
        // Waiting for either final status keeps the test from hanging if the download unexpectedly
        // succeeds.
        waitFor(() -> last.get() == DownloadUtil.DownloadStatus.failed || last.get() == DownloadUtil.DownloadStatus.complete);
        assertEquals(DownloadUtil.DownloadStatus.failed, last.get());
        // A failed download leaves no file at the target path.
        assertFalse(book.exists());
        // the download's temporary copy goes too
        waitFor(() -> cached.containsAll(Arrays.asList(app.getCacheDir().list())));
    }
}
