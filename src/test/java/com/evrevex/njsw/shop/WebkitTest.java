package com.evrevex.njsw.shop;

import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.JpushHistoryActivity;
import com.evrevex.njsw.activity.WebkitActivity;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.ReaderBooks;
import com.talrivel.android.fbreader.library.DownloadAsyncTask;
import com.talrivel.android.util.pay.PayActivity;
import com.talrivel.android.util.readerwebkit.ReaderJSClass;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

/** The web console: its test page, a payment (answered unpaid), a book and the notices opened, a failed download, its menu texts. */
@RunWith(RobolectricTestRunner.class)
public class WebkitTest {

    @Test
    public void pagePaysThroughTheBridgeAndHearsUnpaid() throws Exception {
        WebkitActivity web = Robolectric.buildActivity(WebkitActivity.class).setup().get();
        WebView view = web.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/html/test.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(web.getAssets().open("html/test.html").available() > 0);

        // the page's pay button: readerJS.openView("pay", {...})
        String order = "{\"total_fee\":\"0.01\",\"subject\":\"s\",\"body\":\"b\",\"out_trade_no\":\"T1\",\"extra_data\":\"x\"}";
        assertTrue(ReaderJSClass.Instance().openView("pay", order));
        shadowOf(Looper.getMainLooper()).idle();
        Intent pay = shadowOf(web).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("T1", pay.getStringExtra("out_trade_no"));
        // a request missing a field opens nothing
        assertTrue(!ReaderJSClass.Instance().openView("pay", "{\"total_fee\":\"1\"}"));

        PayActivity payScreen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertTrue(payScreen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.contains("readerJS.payReturn") && js.contains("T1") && js.contains(PayActivity.UNPAID));

        // the page's "open book" view: the downloaded preview in the reader
        assertTrue(ReaderJSClass.Instance().openView("openBook", "{\"bookId\":\"p1001\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent book = shadowOf(web).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), book.getComponent().getClassName());
        assertEquals(DownloadUtil.getBookStoreFile("1001", true).getPath(), book.getStringExtra("BookPath"));

        // the page's notices button: the push history
        assertTrue(ReaderJSClass.Instance().openView("notic", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JpushHistoryActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        // a download the server can't start (no such book): the page hears it failed
        StubServer server = new StubServer();
        StubServer.useProxy(server.start());
        try {
            DownloadUtil.setApplicationContext(web.getApplicationContext()); // as the launcher does
            ((ReaderJSClass) ReaderJSClass.Instance()).beginDownloadBook("d1", "9999");
            for (int i = 0; i < 500 && !shadowOf(view).getLastLoadedUrl().contains("downloadStatus"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(view).getLastLoadedUrl().contains("\"downloadStatus\":\"failed\""));
        } finally {
            StubServer.clearProxy();
            server.stop();
        }

        // the menu's "open URL" dialog takes its texts from the messages bundle
        web.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_url));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** A book the page opens that isn't here: the reader offers it; a download that fails says so and leaves no file. */
    @Test
    public void aFailedDownloadOfTheReaderLeavesNoFileAndIsNotCalledDone() throws Exception {
        StubServer server = new StubServer();
        StubServer.useProxy(server.start());
        try {
            WebkitActivity web = Robolectric.buildActivity(WebkitActivity.class).setup().get();
            // a paid book not bought: the server gives no download link for it
            assertTrue(ReaderJSClass.Instance().openView("openBook", "{\"bookId\":\"1004\"}"));
            shadowOf(Looper.getMainLooper()).idle();
            ReaderBooks.offlineMonitor();
            FBReader reader = Robolectric.buildActivity(FBReader.class, shadowOf(web).getNextStartedActivity()).setup().get();
            AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
            assertEquals("图书不存在！\n是否下载？", shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNotEquals("下载完成", ShadowToast.getTextOfLatestToast());
            assertFalse(DownloadUtil.getBookStoreFile("1004", false).exists());

            // an FTP link whose server is not there
            ShadowToast.reset();
            File dir = new File(reader.getCacheDir(), "ftp");
            new DownloadAsyncTask(reader).execute(dir.getPath(), "f.epub", "ftp://127.0.0.1:1/f.epub");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertNotEquals("下载完成", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(dir, "f.epub").exists());
        } finally {
            StubServer.clearProxy();
            server.stop();
        }
    }
}
