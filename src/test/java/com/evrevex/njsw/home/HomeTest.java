/*
 * Checks the home screen's tab strip and pager, the back-key rules and how push intents are
 * handled. A helper sends full back presses, and another sends a raw horizontal swipe to show that
 * swiping does not change pages. Robolectric's main looper is idled, or moved on by 2100 ms, to
 * test the timed window for the second back press. Push intents arrive both at launch and as a new
 * intent to a running controller. The results are read from the pager index, finishing flags,
 * toasts, shown dialogs and recorded activity starts.
 */
package com.evrevex.njsw.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.BookDetailActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.books.Server;
import com.evrevex.njsw.model.MyJpushReceiver;
import com.evrevex.njsw.util.ReadingDialog;
import com.talrivel.android.fbreader.shelf.MyViewPager;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen: its four tabs, back to the first tab then twice to leave, and push links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A fresh server runs around each test.
     */
    @Rule
    public final Server server = new Server();

    /**
     * Sends a full press, down then up, so the activity sees it whichever of the two events it
     * acts on.
     */
    private static void back(HomeActivity home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Drags from 90% to 10% of the width at a fixed height within 60 ms; on a 480-pixel pager that
     * is from 432 to 48, a fling towards the next page.
     */
    private static void swipe(MyViewPager pager) {
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.1f, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
    }

    @Test
    public void tabsSwitchPages_backReturnsToTheFirstThenTwiceLeavesEveryScreen() {
        // Another activity is started first to check that leaving the home screen also finishes
        // it.
        BaseActivity other = Robolectric.buildActivity(BaseActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView tabs = home.findViewById(R.id.activity_home_gridview);
        MyViewPager pager = home.findViewById(R.id.activity_home_viewpager);
        assertEquals(4, tabs.getCount());
        assertEquals(home.getString(R.string.main_tab_item4),
                ((TextView) tabs.getChildAt(3).findViewById(R.id.griditem_name)).getText().toString());

        // Idling the looper lets the page change and the fragment creation posted by the click run
        // before the checks.
        tabs.performItemClick(tabs.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        // The view only exists once the fourth tab's fragment is created and laid out.
        assertNotNull(home.findViewById(R.id.fragment_mine_tv_version));
        swipe(pager);
        assertEquals("swiping is off", 3, pager.getCurrentItem());
        tabs.performItemClick(tabs.getChildAt(2), 2, 2);
        assertEquals(2, pager.getCurrentItem());

        // Back from any other tab returns to the first tab instead of leaving.
        back(home);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(home.isFinishing());
        // On the first tab, the first press only warns with a toast.
        back(home);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // the second press must come within two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(home);
        assertFalse(home.isFinishing());
        // An immediate second press finishes the home screen and the other activity alike.
        back(home);
        assertTrue(home.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void pushLinkOpensItsTargetOrReadsTheTextAloud() {
        // The text of a BOOK push is the book id as a string, which reaches the detail screen as
        // the int 1002.
        Intent book = new Intent(HomeActivity.ACTION_FROM_JPUSH)
                .putExtra(HomeActivity.KEY_FROM_JPUSH_TYPE, MyJpushReceiver.BOOK)
                .putExtra(HomeActivity.KEY_FROM_JPUSH_TEXT, "1002");
        // The controller is kept so that a later push can be delivered to the same running
        // activity.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, book).setup();
        HomeActivity home = controller.get();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1002, detail.getIntExtra("KEY_BOOK_DETAINL_INFO_BY_ID", 0));

        Intent content = new Intent(HomeActivity.ACTION_FROM_JPUSH)
                .putExtra(HomeActivity.KEY_FROM_JPUSH_TYPE, MyJpushReceiver.CONTENT)
                .putExtra(HomeActivity.KEY_FROM_JPUSH_TEXT, "明天有寒潮");
        // a push while the home screen runs (single task) comes as a new intent
        controller.newIntent(content);
        // Keeps the last ReadingDialog among the shown dialogs, skipping any other dialogs the
        // screen has opened.
        ReadingDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof ReadingDialog ? (ReadingDialog) shown : dialog;
        }
        assertTrue(dialog.isShowing());
        assertEquals("明天有寒潮", ((TextView) dialog.findViewById(R.id.home_content_dialog_tv_content)).getText().toString());
        // A CONTENT push only shows its text and starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
