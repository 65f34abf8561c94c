/*
 * Drives the push entry point the way a tapped notification does and checks which screen each
 * notice kind starts. Each tap delivers a notification payload, drains the main looper and takes
 * the next activity the application started. The order matters: the first tap comes while no
 * screen exists, so the home screen receives the notice, and once a BaseActivity is set up, later
 * taps open their target directly. Stopping push last makes delivery itself report failure.
 */
package com.evrevex.njsw.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.NewsActivity;
import com.evrevex.njsw.stubserver.StubServer;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tapped push notification opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new StubServer();
        StubServer.useProxy(server.start());
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    /**
     * Builds the payload by string concatenation, so type and text go in unescaped. Idling the
     * main looper lets posted handling run before the started activity is read, and null comes
     * back if nothing was started.
     */
    private Intent tap(String type, String text) {
        assertTrue(JPushInterface.deliverNotificationOpened(app, "{\"ntype\":\"" + type + "\",\"ntext\":\"" + text + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensNewsBookLinkOrHome() throws Exception {
        // with no screen alive the home screen starts and handles the push itself
        Intent home = tap("3", "明天有寒潮");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HomeActivity.ACTION_FROM_JPUSH, home.getAction());
        assertEquals(3, home.getIntExtra(HomeActivity.KEY_FROM_JPUSH_TYPE, -1));
        assertEquals("明天有寒潮", home.getStringExtra(HomeActivity.KEY_FROM_JPUSH_TEXT));

        // From here a screen is alive, so a book notice parses its text as the book id, 1001 here.
        Robolectric.buildActivity(BaseActivity.class).setup();
        Intent book = tap("1", "1001");
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("ACTION_SHOW_BOOK_DETAIL_INFO_BY_ID", book.getAction());
        assertEquals(1001, book.getIntExtra("KEY_BOOK_DETAINL_INFO_BY_ID", 0));

        Intent link = tap("2", "http://www.readercloud.example/");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.readercloud.example/", link.getDataString());

        // The news intent is fed into a real NewsActivity, and its WebView is polled for up to 10
        // seconds, idling the main looper every 20 ms, until the page body is loaded.
        Intent news = tap("0", "2");
        NewsActivity reader = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        WebView web = reader.findViewById(R.id.activity_cbh_main_newsinfo_web);
        for (long end = System.currentTimeMillis() + 10000; shadowOf(web).getLastLoadDataWithBaseURL() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("小麦冬季田间管理要点"));

        // a book push whose text is no id, and a stopped push, open nothing
        assertNull(tap("1", "水稻"));
        JPushInterface.stopPush(app);
        assertFalse(JPushInterface.deliverNotificationOpened(app, "{\"ntype\":\"0\",\"ntext\":\"1\"}"));
    }

    @Test
    public void aPushOfAKindTheAppLacksOpensNothing() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        // With activity checking on, starting an intent that no declared activity resolves would
        // throw, so a null result means nothing was started at all.
        shadowOf(app).checkActivities(true);
        assertNull(tap("5", "1"));
    }
}
