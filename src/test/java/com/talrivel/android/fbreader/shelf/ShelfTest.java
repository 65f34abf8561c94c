/*
 * Before each test, builds a small archive on the card directory and drives the shelf screens over
 * it. The archive holds a 1981 folder with one TXT issue and a contents database that points at
 * that issue. The tests open a year, list its issues in natural order, open issues in FBReader,
 * open book info with a long press, and search the contents; one test syncs from a stub server
 * first. Shelf loading happens in the background, so checks poll with waitFor until the grid or
 * the next activity appears.
 */
package com.talrivel.android.fbreader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.stubserver.StubServer;
import com.talrivel.android.fbreader.CheckJPGData;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.ReaderBooks;
import com.talrivel.android.fbreader.library.BookInfoActivity;
import com.talrivel.android.util.service.NetworkMonitorService;
import com.talrivel.fbreader.Paths;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Library;
import com.talrivel.zlibrary.core.application.ZLApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "30 years" shelf: the years, a year's issues, opening one, and the contents search. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * The TXT issue made in archive(); reader and info intents are compared against its path.
     */
    private File issue;

    @Before
    public void archive() throws Exception {
        // a year folder with one issue, and the contents database beside the years
        File root = new File(Paths.cardDirectory() + "Njsw/Duzhe30Year");
        // The folder and file names carry the year and issue number that the shelf shows and sorts
        // by; the file is rewritten before each test.
        issue = new File(root, "1981年/1981年第1期.txt");
        issue.getParentFile().mkdirs();
        Files.write(issue.toPath(), "第一篇\n\n正文。\n".getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(root, ".toc.db"), null);
        db.execSQL("create table toc (filename text, refer text, label text, labeltitle text, booktitle text)");
        // filename is relative to the archive root with a leading slash, so root plus
        // "/1981年/1981年第1期.txt" gives issue's path. refer "0,0,0" comes back unchanged as
        // BookPosition when this entry is opened from the search.
        db.execSQL("insert into toc values (?, ?, ?, ?, ?)", new Object[] {"/1981年/1981年第1期.txt", "0,0,0", "第一篇", "第一篇", "1981年第1期"});
        db.close();
        // a new process: the library is built again from this card, and the licence monitor starts afresh
        for (Field f : new Field[] {Library.class.getDeclaredField("ourInstance"), NetworkMonitorService.class.getDeclaredField("implement")}) {
            // Both fields are private statics, so reflection needs setAccessible to write them,
            // and a null receiver is allowed.
            f.setAccessible(true);
            f.set(null, null);
        }
        // the monitor service the screens bind (the licence server is out of reach here: they stay open)
        Application app = RuntimeEnvironment.getApplication();
        // Without this registration, Robolectric would have no service to hand to the screens'
        // bindService. The binder comes from a monitor created through its lifecycle.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkMonitorService.class),
                Robolectric.buildService(NetworkMonitorService.class).create().get().onBind(null));
    }

    @Test
    public void yearOpensItsIssuesAndAnIssueOpensInTheReader() throws Exception {
        // beside the TXT issue an EPUB one, a zip that the EPUB plugin reads as a book
        File epub = new File(issue.getParentFile(), "1981年第2期.epub");
        // The EPUB from ReaderBooks moves into the year folder, making two issues. "第1期" sorts
        // before "第2期", so grid position 0 is the TXT issue and position 1 the EPUB.
        Files.move(ReaderBooks.epub("issue.epub", 2).toPath(), epub.toPath());
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        // The year buttons appear only after loading, so the test polls instead of reading the
        // view at once; they are found by their tag, the folder name.
        waitFor(() -> shelf.findViewById(R.id.firstLayout1) != null);
        shelf.findViewById(R.id.firstLayout1).findViewWithTag("1981年").performClick();
        // getCount reads the adapter, so this waits until both issues are listed.
        waitFor(() -> shelf.findViewById(R.id.ShelfView1) != null && ((GridView) shelf.findViewById(R.id.ShelfView1)).getCount() == 2);
        GridView grid = shelf.findViewById(R.id.ShelfView1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent read = shadowOf(shelf).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), read.getComponent().getClassName());
        assertEquals(issue.getPath(), read.getStringExtra("BookPath"));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        waitFor(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        read = shadowOf(shelf).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), read.getComponent().getClassName());
        assertEquals(epub.getPath(), read.getStringExtra("BookPath"));
        // Opening the EPUB in the reader must land at paragraph 0, the start of its text.
        ReaderBooks.open(new File(read.getStringExtra("BookPath")));
        assertEquals(0, ((FBReaderApp) ZLApplication.Instance()).getTextView().getStartCursor().getParagraphIndex());

        // the root screen's year goes to the shelf at that year
        BookShelfRootActivity root = Robolectric.buildActivity(BookShelfRootActivity.class,
                new Intent().putExtra("isCheckUpdateKey", false)).setup().get();
        root.findViewById(R.id.firstLayout1).findViewWithTag("1981年").performClick();
        Intent year = shadowOf(root).getNextStartedActivity();
        assertEquals(BookShelfActivity.class.getName(), year.getComponent().getClassName());
        // The root screen finishes once it has handed the year to BookShelfActivity.
        assertTrue(root.isFinishing());
    }

    @Test
    public void longPressOnAnIssueOpensItsBookInfo() throws Exception {
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        waitFor(() -> shelf.findViewById(R.id.firstLayout1) != null);
        shelf.findViewById(R.id.firstLayout1).findViewWithTag("1981年").performClick();
        // Waits on getChildCount, the laid-out cells, because the long press goes to a child view.
        waitFor(() -> shelf.findViewById(R.id.ShelfView1) != null && ((GridView) shelf.findViewById(R.id.ShelfView1)).getChildCount() == 1);
        ((GridView) shelf.findViewById(R.id.ShelfView1)).getChildAt(0).performLongClick();
        Intent info = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
        BookInfoActivity screen = Robolectric.buildActivity(BookInfoActivity.class, info).setup().get();
        // The info text is the first child of the content frame's first child; the assertion
        // message prints it whole on failure.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("文件：" + issue.getPath()));
    }

    @Test
    public void twoYearsOpenAndAYearListsItsIssuesInOrder() throws Exception {
        // the card directory here holds a long digit run: the number of Robolectric's temp folder
        new File(issue.getParentFile().getParentFile(), "1982年").mkdirs();
        // Adds issues 10 and 2 beside issue 1, plus an empty 1982 folder as a second year. A plain
        // text sort would put 第10期 before 第2期, so the expected order 1, 2, 10 shows that numbers
        // are compared by value.
        for (String name : new String[] {"1981年第10期.txt", "1981年第2期.txt"}) {
            Files.write(new File(issue.getParentFile(), name).toPath(), "第一篇\n".getBytes(StandardCharsets.UTF_8));
        }
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        waitFor(() -> shelf.findViewById(R.id.firstLayout1) != null);
        shelf.findViewById(R.id.firstLayout1).findViewWithTag("1981年").performClick();
        // Three cells: the two new issues plus the one from archive().
        waitFor(() -> shelf.findViewById(R.id.ShelfView1) != null && ((GridView) shelf.findViewById(R.id.ShelfView1)).getChildCount() == 3);
        GridView grid = shelf.findViewById(R.id.ShelfView1);
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString();
        }
        assertEquals("[1981年第1期.txt, 1981年第2期.txt, 1981年第10期.txt]", java.util.Arrays.toString(titles));
    }

    @Test
    public void syncBringsTheThumbnailsAndTheContentsTheSearchFinds() throws Exception {
        File root = new File(Paths.cardDirectory() + "Njsw/Duzhe30Year");
        new File(root, ".toc.db").delete(); // the archive's contents database hasn't reached this card yet
        StubServer server = new StubServer();
        // The stub server's address becomes the proxy, so the sync's requests reach it. The
        // finally block clears the proxy and stops the server whatever happens, so later tests run
        // without a proxy.
        StubServer.useProxy(server.start());
        try {
            // its constructor does blocking network I/O: built off the main thread
            Thread sync = new Thread(CheckJPGData::new);
            sync.start();
            // join waits for the constructor to return, so the file checks below see everything
            // the sync wrote.
            sync.join();
        } finally {
            StubServer.clearProxy();
            server.stop();
        }
        // Thumbnails land under .thumb, mirroring the year folder and the issue name with ".jpg"
        // appended. The 1991 one is for a year the card never held.
        assertTrue(new File(root, ".thumb/1981年/1981年第2期.epub.jpg").length() > 0);
        assertTrue(new File(root, ".thumb/1991年/1991年第1期.epub.jpg").length() > 0);
        BookTocSearchActivity search = Robolectric.buildActivity(BookTocSearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.editText1)).setText("家书");
        search.findViewById(R.id.imageView1).performClick();
        // The local .toc.db was deleted beforehand, so this single hit must come from the synced
        // contents.
        assertEquals(1, search.getListView().getAdapter().getCount());
    }

    @Test
    public void contentsSearchOpensTheIssueAtTheEntry() throws Exception {
        BookTocSearchActivity search = Robolectric.buildActivity(BookTocSearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.editText1)).setText("第一");
        search.findViewById(R.id.imageView1).performClick();
        ListView list = search.getListView();
        // Only the row inserted in archive() matches 第一.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent read = shadowOf(search).getNextStartedActivity();
        assertEquals(issue.getPath(), read.getStringExtra("BookPath"));
        assertEquals("0,0,0", read.getStringExtra("BookPosition"));
    }
}
