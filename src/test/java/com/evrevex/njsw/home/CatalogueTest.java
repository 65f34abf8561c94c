/*
 * Checks the catalogue tab of the home screen and the third-level book lists, all under
 * Robolectric. Each test builds a real activity and reaches fragments inside view pagers through
 * the tags their adapters give them. It waits for views to fill from the replies the Server rule
 * supplies, then drives taps and clicks. Started activities are checked through the intents
 * Robolectric records, and one of them is replayed to build the book detail screen. The asserted
 * titles, codes and counts are the data those replies carry.
 */
package com.evrevex.njsw.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.TLevelActivity;
import com.evrevex.njsw.books.Server;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.CatalogInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The catalogue tab (catalogues, recommended books, "more", weather and calendar) and the third-level lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * JUnit makes a new Server for each test instance and runs it around each test, so every test
     * starts with its own server.
     */
    @Rule
    public final Server server = new Server();

    /** Runs the main looper (frames and the server's replies) until done holds. */
    static Fragment page(FragmentManager fm, int pagerId, int position) {
        // Looks up a page by the tag that FragmentPagerAdapter gives its fragments, for example
        // "android:switcher:" + pager id + ":0" for the first page; it is null until the adapter
        // has added that page.
        return fm.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
    }

    /**
     * Fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Position is a child index among the laid-out children, not an adapter position, so it only
     * reaches rows that are on screen.
     */
    private static void tap(RecyclerView list, int position) {
        View item = list.getChildAt(position);
        // Child bounds are relative to the list, which is the coordinate space dispatchTouchEvent
        // expects; a child at left 0 and width 300 gives x = 150.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 20 ms after the DOWN at the same point, so the gesture reads as a tap and
        // not as a drag or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void catalogueShowsRowsOfBooks_opensABook_moreOpensTheThirdLevel_weatherAndCalendar() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and views exist when it returns.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment main = page(home.getSupportFragmentManager(), R.id.activity_home_viewpager, 0);
        LinearLayout roots = home.findViewById(R.id.ll_root_main_fragment);
        // The root catalogues arrive from the server, so the strip is only checked once both of
        // them are in.
        waitFor(() -> roots.getChildCount() == 2);
        assertEquals("种植技术", ((TextView) roots.getChildAt(0)).getText().toString());
        // The first catalogue starts out selected.
        assertTrue(roots.getChildAt(0).isSelected());

        // This pager is nested inside the main fragment, so its pages live in that fragment's
        // child FragmentManager and not in the activity's.
        waitFor(() -> page(main.getChildFragmentManager(), R.id.vp_root_main_fragment, 0) != null);
        View child = page(main.getChildFragmentManager(), R.id.vp_root_main_fragment, 0).getView();
        LinearLayout rows = child.findViewById(R.id.ll_content_fragment_child);
        assertEquals(2, rows.getChildCount());
        assertEquals("粮食作物", text(rows.getChildAt(0), R.id.tv_title_fragment_child_item));
        // Each row holds its own horizontal RecyclerView of books.
        RecyclerView books = rows.getChildAt(0).findViewById(R.id.rv_list_fragment_child_item);
        waitFor(() -> books.getChildCount() == 2);
        assertEquals("水稻高产栽培", text(books.getChildAt(0), R.id.tv_title_fragment_child_child_item));
        // the cover: three across the screen
        ImageView cover = books.getChildAt(0).findViewById(R.id.iv_cover_fragment_child_child_item);
        // On a screen 1080 pixels wide the cover must be between 1 and 359 pixels wide.
        assertTrue(cover.getLayoutParams().width > 0 && cover.getLayoutParams().width < home.getResources().getDisplayMetrics().widthPixels / 3);
        // The cover loads asynchronously, so the test waits for a drawable instead of checking it
        // at once.
        waitFor(() -> cover.getDrawable() != null);

        tap(books, 0);
        // getNextStartedActivity removes the intent it returns, so the later peek sees only
        // activities started after this one.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());

        rows.getChildAt(0).findViewById(R.id.ll_more_fragment_child_item).performClick();
        // peek waits for the TLevel screen without consuming its intent, which
        // getNextStartedActivity then takes.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(TLevelActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("粮食作物", more.getStringExtra("KEY_CATA_LOG_PARENT_NAME"));
        // The list travels as a Serializable extra, hence the unchecked cast back to ArrayList.
        ArrayList<CatalogInfo> tabs = (ArrayList<CatalogInfo>) more.getSerializableExtra("KEY_CATA_LOG_LIST");
        // The first tab, "全部", carries the code 100101 and is followed by two child catalogues.
        assertEquals(3, tabs.size());
        assertEquals("全部", tabs.get(0).getBook_catalog_name());
        assertEquals(100101, tabs.get(0).getFull_code());
        assertEquals("小麦", tabs.get(2).getBook_catalog_name());

        // weather and the calendar: today's date, the lunar date over its year's picture, the forecast when opened
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the + 1; numbers are not padded, so month index 2
        // renders as "3月".
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
                text(home.getWindow().getDecorView(), R.id.weather_calendar_top_tv_date));
        assertTrue(text(home.getWindow().getDecorView(), R.id.weather_calendar_right_tv_day).length() > 0);
        ImageView lunar = home.findViewById(R.id.weather_calendar_right_iv_bg);
        ImageView icon = home.findViewById(R.id.weather_calendar_top_iv_weather_icon);
        // The lunar picture and the weather icon both load later, so the test waits for both
        // drawables.
        waitFor(() -> lunar.getDrawable() != null && icon.getDrawable() != null);
        assertTrue(text(home.getWindow().getDecorView(), R.id.weather_calendar_top_tv_temp).endsWith("°C"));
        // Opening the panel shows the extra section at once, while the location text arrives
        // afterwards.
        home.findViewById(R.id.weather_calendar_iv_open).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.weather_calendar_rl_open_more).getVisibility());
        waitFor(() -> "安徽·合肥".equals(text(home.getWindow().getDecorView(), R.id.weather_calendar_left_tv_location)));
        // opened, the date keeps its place beside the weather
        assertTrue(home.findViewById(R.id.weather_calendar_top_tv_date).getLeft()
                >= home.findViewById(R.id.weather_calendar_top_tv_weather_text).getRight());

        // Builds the detail screen from the intent captured by the earlier tap, so the title
        // checks what that tap actually sent.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, open).setup().get();
        assertEquals("水稻高产栽培", text(detail.getWindow().getDecorView(), R.id.activity_book_detail_tv_title));
    }

    @Test
    public void thirdLevelListsPageOnAndRefresh() throws Exception {
        // Both tabs share the code 100201: the first stands for the whole parent catalogue and the
        // second for one child.
        ArrayList<CatalogInfo> tabs = new ArrayList<>();
        for (String[] c : new String[][] {{"全部", "100201"}, {"家禽养殖", "100201"}}) {
            CatalogInfo info = new CatalogInfo();
            info.setBook_catalog_name(c[0]);
            info.setFull_code(Integer.parseInt(c[1]));
            tabs.add(info);
        }
        // Carries the same two extras that the "more" link sends.
        Intent intent = new Intent("KEY_TLEVEL_ACTION").putExtra("KEY_CATA_LOG_PARENT_NAME", "养殖技术")
                .putExtra("KEY_CATA_LOG_LIST", tabs);
        TLevelActivity tlevel = Robolectric.buildActivity(TLevelActivity.class, intent).setup().get();
        View root = tlevel.getWindow().getDecorView();
        assertEquals("养殖技术", text(root, R.id.common_title_tv_title));
        ViewPager pager = tlevel.findViewById(R.id.activity_tlevel_viewpager);
        // The pager takes its titles from the catalogue names, in list order.
        assertEquals("家禽养殖", pager.getAdapter().getPageTitle(1));

        // The first page's fragment is found through the pager's switcher tag in the activity's
        // own FragmentManager.
        View page = page(tlevel.getSupportFragmentManager(), R.id.activity_tlevel_viewpager, 0).getView();
        ListView list = page.findViewById(R.id.fragment_booklist_lv_list);
        TextView more = page.findViewById(R.id.fragment_booklist_footer_tv_more);
        // a full first page of ten and the footer
        waitFor(() -> list.getCount() == 11);
        assertEquals(tlevel.getString(R.string.tlevel_more), more.getText().toString());
        more.performClick();
        // The second page adds just one book, and the footer then says there is nothing more.
        waitFor(() -> list.getCount() == 12);
        assertEquals(tlevel.getString(R.string.tlevel_no_more), more.getText().toString());

        SwipeRefreshLayout refresh = page.findViewById(R.id.fragment_booklist_srl_refresh);
        // pulled down: page one again in place of the two
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Once reloaded, the list shrinks back to page one plus the footer, and the spinner must
        // have stopped.
        waitFor(() -> list.getCount() == 11 && !refresh.isRefreshing());
        assertEquals(tlevel.getString(R.string.tlevel_more), more.getText().toString());

        // Child 0 is the first book row, at list position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(tlevel).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
        // The row hands the detail screen a whole BookDetailInfo object, not just an id.
        assertNotNull(((BookDetailInfo) open.getSerializableExtra("KEY_BOOK_DETAIL_INFO_BY_OBJECT")).getBookName());
    }
}
