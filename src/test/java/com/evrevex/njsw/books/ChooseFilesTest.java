/*
 * Exercises the book-file chooser against a folder under the app root that holds two readable
 * books and two files that must not be offered. It browses into that folder in the local list,
 * selects both books, switches to the smart scan to open one, then imports the selection. The
 * shown helper finds the list of the fragment in front, and row finds a row by its file name, so
 * the test follows whichever tab is visible. The import is checked through the books database,
 * where each imported file must have a cover named by the MD5 of its file_name.
 */
package com.evrevex.njsw.books;

import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.ChooseFilesActivity;
import com.evrevex.njsw.util.Constants;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.android.util.MD5;
import com.talrivel.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Importing book files: browse, pick, import with covers; the smart scan; opening a file. */
@RunWith(RobolectricTestRunner.class)
public class ChooseFilesTest {
    /**
     * Runs a StubServer around the test for the epub fetch below.
     */
    @Rule
    public Server server = new Server();

    /**
     * Searches only the rows currently laid out as children and returns null when the name is not
     * among them; callers poll it until the row appears.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fragment_choose_local_item_tv_file_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the file list of the first fragment that is not hidden; the inactive tab's fragment
     * is hidden, so this tracks the tab in front.
     */
    private static RecyclerView shown(ChooseFilesActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f.getView().findViewById(R.id.fragment_choose_local_rv_file_list);
            }
        }
        return null;
    }

    @Test
    public void browsesImportsScansAndOpens() throws Exception {
        new SQLiteBooksDatabase(RuntimeEnvironment.getApplication(), "READER"); // what the launcher does
        File dir = new File(Constants.ROOT_PATH, "农书");
        dir.mkdirs();
        File txt = new File(dir, "稻田养鱼.txt");
        Files.write(txt.toPath(), "第一章 鱼沟\n开好鱼沟。\n".getBytes(StandardCharsets.UTF_8));
        File epub = new File(dir, "庭院蔬菜种植.epub");
        try (InputStream in = new URL("http://www.reader-cloud.example/files/books/1003.epub").openStream()) {
            Files.copy(in, epub.toPath());
        }
        Files.write(new File(dir, "加密.epub").toPath(), new byte[] {1, 2, 3}); // not a zip: hidden
        // A .doc is no book type, so the folder will show only two entries.
        Files.write(new File(dir, "说明.doc").toPath(), new byte[] {1});

        ChooseFilesActivity screen = Robolectric.buildActivity(ChooseFilesActivity.class).setup().get();
        // only the local list shows: the smart scan has not started
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("ChooseSmartFragment"));
        RecyclerView local = shown(screen);
        // The folder row appears once the chooser has listed the root in the background.
        waitFor(() -> row(local, "农书") != null);
        row(local, "农书").performClick();
        // Two children: the text book and the good epub; the broken epub and the .doc are left
        // out.
        waitFor(() -> local.getChildCount() == 2);
        // The path bar follows the browsed folder.
        assertEquals(dir.getPath(), ((TextView) screen.findViewById(R.id.activity_choose_files_tv_scan_path)).getText().toString());
        // Selection is made on each row's state icon, not on the row, and the import button shows
        // how many are picked.
        row(local, "稻田养鱼.txt").findViewById(R.id.fragment_choose_local_item_iv_file_state).performClick();
        row(local, "庭院蔬菜种植.epub").findViewById(R.id.fragment_choose_local_item_iv_file_state).performClick();
        assertEquals("导入[2]", ((TextView) screen.findViewById(R.id.activity_choose_files_tv_import)).getText().toString());

        // the smart scan finds the same two books anywhere under the root, and a tap opens one
        screen.findViewById(R.id.activity_choose_files_tv_smart_import).performClick();
        // Waiting for a different list in front that holds the text book shows both that the tab
        // switched and that the scan reached the folder.
        waitFor(() -> shown(screen) != local && row(shown(screen), txt.getName()) != null);
        RecyclerView smart = shown(screen);
        // The scan applies the same check as browsing, so the broken epub stays hidden.
        assertNull(row(smart, "加密.epub"));
        // A row tap in the scan list opens the book, passing its path in the BookPath extra.
        row(smart, epub.getName()).performClick();
        // The start does not happen within the click, so the test polls for it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent read = shadowOf(screen).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), read.getComponent().getClassName());
        assertEquals(epub.getPath(), read.getStringExtra("BookPath"));

        // Back on the local tab the two earlier selections still stand, so the import adds both.
        screen.findViewById(R.id.activity_choose_files_tv_local_import).performClick();
        screen.findViewById(R.id.activity_choose_files_tv_import).performClick();
        // The screen finishes once the import is done; only then are the database rows checked.
        waitFor(screen::isFinishing);
        java.util.List<Map<String, String>> books = BooksDatabase.Instance().loadDownloadedBooks();
        assertEquals(2, books.size());
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (Map<String, String> b : books) {
            // Covers are named by the MD5 of the row's file_name, the same naming the shelf uses
            // for Wi-Fi books.
            assertTrue(new File(Constants.BOOK_COVER_PATH, MD5.md5(b.get("file_name")) + ".png").exists());
            titles.add(b.get("book_name"));
        }
        // Titles are the file names without extensions, compared as a set because the row order is
        // not fixed.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("庭院蔬菜种植", "稻田养鱼")), titles);
    }
}
