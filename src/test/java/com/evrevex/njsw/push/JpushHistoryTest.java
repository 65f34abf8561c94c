/*
 * Checks the push history screen against a StubServer whose data directory matches the stock stub
 * data, except that its notices list is replaced by 23 generated notices. The test first builds
 * that directory, starts the server and routes the JVM's HTTP traffic to it. It then opens the
 * screen, waits for the first page, asks for the next page through the footer and checks the last
 * row. Finally it clicks the first four rows, one of each notice kind, and reads what each click
 * started or showed. The @After method removes the proxy before it stops the server.
 */
package com.evrevex.njsw.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.JpushHistoryActivity;
import com.evrevex.njsw.activity.NewsActivity;
import com.evrevex.njsw.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Push history: the notices page by page, each kind opening what it names. */
@RunWith(RobolectricTestRunner.class)
public class JpushHistoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    @Test
    public void noticesPageAndEachKindOpensWhatItNames() throws Exception {
        // the server's data with 23 notices (a page is 20), newest first: news 1, book 1001, a link, a text, ...
        File dir = tmp.newFolder();
        // Each stock data file is linked rather than copied, so the server reads those files
        // unchanged and only notices.json is swapped out below.
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.createSymbolicLink(new File(dir, f.getName()).toPath(), f.getAbsoluteFile().toPath());
        }
        String[] texts = {"1", "1001", "http://www.readercloud.example/", "注意保温"};
        StringBuilder notices = new StringBuilder("[");
        // Notice i gets kind i % 4 and the text for that kind, and its day falls as i rises, so
        // list order is newest first; for example, i = 5 has kind 1 and text 1001.
        for (int i = 0; i < 23; i++) {
            notices.append(i == 0 ? "" : ",").append(String.format("{\"id\":\"%d\",\"tag\":\"njsw\",\"ntype\":\"%d\","
                    + "\"ntext\":\"%s\",\"date\":\"2026-11-%02d 08:00\",\"title\":\"消息%d\",\"alert\":\"提示%d\"}",
                    i, i % 4, texts[i % 4], 28 - i, i, i));
        }
        File file = new File(dir, "notices.json");
        // The link must go before writing, because Files.write follows a symlink and would
        // overwrite the stock file; the delete also fails if the stock data has no notices.json.
        Files.delete(file.toPath());
        Files.write(file.toPath(), notices.append("]").toString().getBytes(StandardCharsets.UTF_8));
        server = new StubServer(dir);
        StubServer.useProxy(server.start());

        JpushHistoryActivity history = Robolectric.buildActivity(JpushHistoryActivity.class).setup().get();
        final ListView list = history.findViewById(R.id.lv_history_jpush);
        // 21 is the first page of 20 notices plus the footer, which the ListView counts as an
        // item; after the second page it is 23 plus 1.
        waitFor(() -> list.getCount() == 21);
        TextView more = history.findViewById(R.id.tv_footer_more);
        assertEquals(history.getString(R.string.activity_jpush_history_more), more.getText().toString());
        more.performClick();
        waitFor(() -> list.getCount() == 24);
        assertEquals(history.getString(R.string.activity_jpush_history_no_more), more.getText().toString());
        // Position 22 holds notice i = 22, so the second page was appended after the first, in
        // order.
        assertEquals("消息22", ((TextView) list.getAdapter().getView(22, null, list)
                .findViewById(R.id.tv_history_title)).getText().toString());

        // Positions 0 to 3 hold kinds 0 to 3 in turn: news, book, link and plain text.
        list.performItemClick(null, 0, 0);
        Intent news = shadowOf(history).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("1", news.getStringExtra(NewsActivity.NEWS_ID));
        list.performItemClick(null, 1, 0);
        Intent book = shadowOf(history).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(1001, book.getIntExtra("KEY_BOOK_DETAINL_INFO_BY_ID", 0));
        list.performItemClick(null, 2, 0);
        assertEquals("http://www.readercloud.example/", shadowOf(history).getNextStartedActivity().getDataString());
        list.performItemClick(null, 3, 0);
        // A text notice starts no activity; its text appears in a dialog instead.
        assertNull(shadowOf(history).getNextStartedActivity());
        Dialog reading = ShadowDialog.getLatestDialog();
        assertTrue(reading.isShowing());
        assertEquals("注意保温", ((TextView) reading.findViewById(R.id.home_content_dialog_tv_content)).getText().toString());
    }
}
