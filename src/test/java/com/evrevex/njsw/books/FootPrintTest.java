/*
 * Checks the footprint list: opening two book detail pages through BookModel records them, and a
 * new footprint screen lists them newest first and reopens the older one as an object. The first
 * screen is kept as a controller so it can be paused and resumed without being rebuilt. The list
 * on that screen stays empty after the resume, while a newly built screen shows both visits.
 */
package com.evrevex.njsw.books;

import static com.evrevex.njsw.books.Server.tap;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.FootPrintActivity;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.BookModel;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Footprints: each book page opened is listed, the latest first, and opens again from the list. */
@RunWith(RobolectricTestRunner.class)
public class FootPrintTest {
    @Rule
    public Server server = new Server();

    /**
     * Builds the detail screen from the intent that BookModel started, the way the system would.
     */
    private static BookDetailActivity detail(Intent opened) {
        return Robolectric.buildActivity(BookDetailActivity.class, opened).setup().get();
    }

    @Test
    public void visitedBooksAreListedAndReopen() throws Exception {
        new SQLiteBooksDatabase(RuntimeEnvironment.getApplication(), "READER"); // what the launcher does
        ActivityController<FootPrintActivity> screen = Robolectric.buildActivity(FootPrintActivity.class).setup();
        FootPrintActivity prints = screen.get();
        RecyclerView list = prints.findViewById(R.id.activity_footprint_list);
        // The adapter is set only after the first load, so the test waits for it before reading
        // the empty count.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());

        BookDetailInfo rice = new BookDetailInfo();
        rice.setBookId("1001");
        rice.setBookName("水稻高产栽培");
        // Opens by object, carrying the id and name directly.
        new BookModel().bookClicked(prints, rice);
        detail(shadowOf(prints).getNextStartedActivity());
        // A short pause keeps the two visits from being recorded at the same instant, so their
        // newest-first order is fixed.
        Thread.sleep(5);
        // Opens by id only; the detail screen fetches the title from the StubServer, which the
        // wait below confirms.
        new BookModel().bookClicked(prints, 1002);
        BookDetailActivity byId = detail(shadowOf(prints).getNextStartedActivity());
        TextView title = byId.findViewById(R.id.activity_book_detail_tv_title);
        waitFor(() -> "小麦病虫害防治".equals(title.getText().toString()));

        // the list reloads only on coming back from a book it opened itself
        screen.pause().resume();
        assertEquals(0, list.getAdapter().getItemCount());
        FootPrintActivity again = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        RecyclerView list2 = again.findViewById(R.id.activity_footprint_list);
        // A newly built screen loads both footprints when it is created.
        waitFor(() -> list2.getAdapter().getItemCount() == 2 && list2.getChildCount() == 2);
        // Book 1002 was opened last, so it heads the list.
        assertEquals("小麦病虫害防治", ((TextView) list2.getChildAt(0).findViewById(R.id.tv_tlevel_title)).getText().toString());
        tap(list2, 1);
        Intent open = shadowOf(again).getNextStartedActivity();
        // Position 1 is book 1001, which was opened as an object, so it reopens by object with the
        // same id.
        assertEquals(BookDetailActivity.ACTION_SHOW_BOOK_DETAIL_INFO_BY_OBJECT, open.getAction());
        assertEquals("1001", ((BookDetailInfo) open.getSerializableExtra(BookDetailActivity.KEY_BOOK_DETAIL_INFO_BY_OBJECT)).getBookId());
    }
}
