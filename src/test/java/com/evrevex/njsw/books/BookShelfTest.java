/*
 * Drives the book shelf screen end to end under Robolectric. It seeds one book from each source:
 * an imported text file recorded through BooksDatabase, a downloaded epub fetched while the Server
 * rule runs and named by a saved footprint, and a file in the Wi-Fi folder. It then checks the
 * list order, opening books, the import menu and deletion. Each UI step is followed by waitFor,
 * which idles the main looper until the shelf's background loading settles. The sections share one
 * activity and one RecyclerView, and each leaves the shelf in the state the next one expects, so
 * their order matters.
 */
package com.evrevex.njsw.books;

import static com.evrevex.njsw.books.Server.tap;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookShelfActivity;
import com.evrevex.njsw.activity.ChooseFilesActivity;
import com.evrevex.njsw.util.Constants;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.android.util.MD5;
import com.talrivel.fbreader.library.BooksDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The local shelf: imported, downloaded and Wi-Fi books; opening them; the import menu; deleting. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    /**
     * Runs a StubServer around the test, so the epub download and the rights request below reach
     * it.
     */
    @Rule
    public Server server = new Server();

    /**
     * Reads the title of the row laid out at an adapter position; findViewByPosition gives no view
     * for a row that is not laid out, so callers first wait until every row is a child.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.activity_book_shelf_item_tv_title)).getText().toString();
    }

    @Test
    public void showsOpensImportsAndDeletesBooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removes book files left by earlier tests in the same run, which would add rows and break
        // the count of four.
        Server.clearBooks();
        DownloadUtil.setApplicationContext(app); // what the launcher does
        // Opens the database named READER before anything reads or writes books through
        // BooksDatabase.Instance().
        new SQLiteBooksDatabase(app, "READER");
        File imported = new File(Constants.ROOT_PATH, "books/养猪.txt");
        imported.getParentFile().mkdirs();
        Files.write(imported.toPath(), "第一章 猪舍\n".getBytes(StandardCharsets.UTF_8));
        // Records the imported text file in the downloaded-books table, which is where the shelf's
        // first title comes from and what the final size check reads.
        BooksDatabase.Instance().insertDownloadedBook(imported.getPath(), "养猪", 5, "txt");
        File downloaded = new File(Constants.BOOK_DOWNLOAD_PATH, "1002.epub");
        downloaded.getParentFile().mkdirs();
        // Fetched while the Server rule is active, so the request goes to the StubServer through
        // its proxy.
        try (InputStream in = new URL("http://www.reader-cloud.example/files/books/1002.epub").openStream()) {
            Files.copy(in, downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Map<String, String> print = new HashMap<>();
        print.put("book_id", "1002");
        print.put("book_name", "小麦病虫害防治");
        // The footprint ties book id 1002 to its name; the shelf shows that name for 1002.epub, as
        // the second title check confirms.
        BooksDatabase.Instance().saveFootPrint(print);
        File wifi = new File(Constants.BOOK_WIFI_PATH, "稻田养鱼.txt");
        wifi.getParentFile().mkdirs();
        Files.write(wifi.toPath(), "第一章 鱼沟\n".getBytes(StandardCharsets.UTF_8));

        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        RecyclerView list = shelf.findViewById(R.id.activity_book_shelf_rv_list);
        // Waiting for the child count as well means every row is laid out before title() looks
        // rows up by position.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4); // three books and the import tile
        // The order is imported first, then downloaded, then Wi-Fi.
        assertEquals("养猪", title(list, 0));
        assertEquals("小麦病虫害防治", title(list, 1));
        assertEquals("稻田养鱼", title(list, 2));
        // the Wi-Fi book gets a drawn cover, kept beside the others
        assertTrue(new File(Constants.BOOK_COVER_PATH, MD5.md5(wifi.getPath()) + ".png").exists());

        // Position 2 is the Wi-Fi book; tap sends a real press and release at the row's centre, so
        // the list's own touch handling runs.
        tap(list, 2);
        Intent read = shadowOf(shelf).getNextStartedActivity();
        assertEquals(FBReader.class.getName(), read.getComponent().getClassName());
        assertEquals(wifi.getPath(), read.getStringExtra("BookPath"));
        // a downloaded book opens, and its rights file is asked for: the server has none to give
        tap(list, 1);
        read = shadowOf(shelf).getNextStartedActivity();
        assertEquals(downloaded.getPath(), read.getStringExtra("BookPath"));
        assertEquals("1002", read.getStringExtra("BookID"));
        // The toast comes after the reader has been started, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> "图书权限部分下载失败".equals(ShadowToast.getTextOfLatestToast()));

        // the import tile offers the two import screens; coming back reloads the shelf
        tap(list, 3);
        // The import tile opens a popup rather than a screen, and its local entry launches the
        // file chooser.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.activity_book_shelf_bottom_menu_tv_local).performClick();
        Intent choose = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ChooseFilesActivity.class.getName(), choose.getComponent().getClassName());
        // Deleting the Wi-Fi file before the result comes back makes the reload visible: the count
        // falls from four to three.
        wifi.delete();
        // Coming back from the chooser with result code 0 and no data still reloads the shelf.
        shadowOf(shelf).receiveResult(choose, 0, null);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // edit mode: select the imported book and delete it
        shelf.findViewById(R.id.common_title_iv_right).performClick();
        // In edit mode only the two books are laid out, so the import tile is no longer a row; the
        // final count of one is the surviving downloaded book.
        waitFor(() -> list.getChildCount() == 2);
        // Position 0 is the imported book, and a tap in edit mode selects it instead of opening
        // it.
        tap(list, 0);
        assertEquals("已选择1本", ((TextView) shelf.findViewById(R.id.activity_book_shelf_bottom_item_tv_num)).getText().toString());
        waitFor(() -> !list.isLayoutRequested()); // the next frame, before the user can tap again
        shelf.findViewById(R.id.activity_book_shelf_bottom_item_btn_delete).performClick();
        // Confirms in the app's own alert dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.my_alert_dialog_ok).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The imported file is gone from disk, the downloaded epub stays, and the table of
        // imported books is empty.
        assertFalse(imported.exists());
        assertTrue(downloaded.exists());
        assertEquals(0, BooksDatabase.Instance().loadDownloadedBooks().size());
    }
}
