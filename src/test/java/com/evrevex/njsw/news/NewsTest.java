/*
 * Checks the news tab's list and the news reader under Robolectric. NewsFragment is hosted in a
 * bare BaseActivity and then paged with its footer, refreshed, and tapped to open the reader. The
 * reader is built from that recorded intent, stepped with its up and down buttons, and opened
 * again from an intent that carries only a news id. The WebView's content is read from the last
 * HTML that Robolectric's shadow recorded, and the loads wait on list counts and on that record.
 */
package com.evrevex.njsw.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evrevex.njsw.books.Server.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.NewsActivity;
import com.evrevex.njsw.books.Server;
import com.evrevex.njsw.fragment.NewsFragment;
import com.evrevex.njsw.model.NewsInfo;
import com.youth.banner.Banner;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The news tab (paged list, banner, refresh) and the news reader (from the list, by id). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Each test gets its own server.
     */
    @Rule
    public final Server server = new Server();

    /**
     * Returns the HTML from the last loadDataWithBaseURL call recorded by Robolectric; it is null
     * before any such load.
     */
    private static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newsTabPagesRefreshesAndOpensTheTappedItem() throws Exception {
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        NewsFragment news = new NewsFragment();
        // commitNow runs the transaction at once, so the fragment's views can be found on the next
        // line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        final ListView list = home.findViewById(R.id.lv_news);
        // the banner header, page 1 (10 items, newest first) and the "more" footer
        waitFor(() -> list.getCount() == 12);
        final Banner banner = home.findViewById(R.id.banner);
        waitFor(() -> banner.getViewPager().getAdapter() != null);
        // The banner's pager shows two pictures.
        assertEquals(2, banner.getViewPager().getAdapter().getCount());

        TextView more = home.findViewById(R.id.tv_footer_more);
        // laying the list out is no scroll to its end: page 2 waits for the user
        assertEquals(home.getString(R.string.tlevel_more), more.getText().toString());
        more.performClick();
        // Page two adds two items, making 14 with the header and footer.
        waitFor(() -> list.getCount() == 14);
        more.performClick();
        // With no further page, a third click only shows a toast.
        assertEquals("无更多资讯", ShadowToast.getTextOfLatestToast());

        // A refresh called directly reloads page one in place of both pages, giving 12 again.
        news.onRefresh();
        waitFor(() -> list.getCount() == 12);

        // List position 2 is the second item because the banner header takes position 0, so the
        // reader gets index 1 and the ten items of page one.
        list.performItemClick(null, 2, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra(NewsActivity.NEWS_INDEX, -1));
        assertEquals(10, open.<NewsInfo>getParcelableArrayListExtra(NewsActivity.NEWS_LIST).size());
        assertEquals("小麦冬季田间管理要点", open.getStringExtra("title"));
    }

    @Test
    public void newsReaderStepsThroughTheListAndOpensOneById() throws Exception {
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewsFragment()).commitNow();
        final ListView list = home.findViewById(R.id.lv_news);
        waitFor(() -> list.getCount() == 12);
        // Position 1 is the first news item, so the reader opens at the start of the list.
        list.performItemClick(null, 1, 0);
        NewsActivity reader = Robolectric.buildActivity(NewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        WebView web = reader.findViewById(R.id.activity_cbh_main_newsinfo_web);
        assertTrue(page(web).contains("冬季鸡舍保温注意事项"));
        // relative pictures point at the news picture host
        assertTrue(page(web).contains("http://www.news-images.example/upload/image/news3-1.png"));
        // At the first item the up button only reports that this is the first one.
        reader.findViewById(R.id.iv_top).performClick();
        assertEquals("当前是第一条", ShadowToast.getTextOfLatestToast());
        // Down steps to the next item in the list and reloads the page with it.
        reader.findViewById(R.id.iv_down).performClick();
        assertTrue(page(web).contains("小麦冬季田间管理要点"));

        // a pushed news item names only its id
        Intent byId = new Intent(home, NewsActivity.class).putExtra(NewsActivity.NEWS_ID, "1");
        // Opened by id, the reader fetches the item itself, so the test waits for its load.
        final NewsActivity pushed = Robolectric.buildActivity(NewsActivity.class, byId).setup().get();
        final WebView pushedWeb = pushed.findViewById(R.id.activity_cbh_main_newsinfo_web);
        waitFor(() -> shadowOf(pushedWeb).getLastLoadDataWithBaseURL() != null);
        assertTrue(page(pushedWeb).contains("今年农机购置补贴开始申报"));
        // With no list to step through, the down button is hidden.
        assertEquals(View.GONE, pushed.findViewById(R.id.iv_down).getVisibility());
    }
}
