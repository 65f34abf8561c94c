/*
 * Checks the splash screen's choice between the guide on a first run and home on later runs, and
 * how the guide is left. The splash helper builds a splash activity, moves looper time on by 1500
 * ms and returns the activity it started. Static fields are cleared through reflection so that the
 * first run meets the state of a fresh process. The pull helper fake-drags a pager towards its
 * next page, and leaving is detected from the last page. A guide opened from splash then starts
 * home, while one opened from the mine tab only finishes.
 */
package com.evrevex.njsw.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.GuideActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.service.AddressService;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.fbreader.library.BooksDatabase;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher (first and later runs) and the guide pages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The splash screen must still be open at once and finished after 1500 ms of looper time; the
     * intent it started is returned.
     */
    private static Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A finger dragging towards the next page; on the last page nothing moves. */
    static void pull(ViewPager pager) {
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 3f);
        pager.endFakeDrag();
    }

    /**
     * Works on private static fields as well, whose values are then read and written with a null
     * target.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void firstRunShowsTheGuide_laterRunsGoStraightHome() throws Exception {
        // as in a fresh process: no books database, no context for downloads
        field(BooksDatabase.class, "ourInstance").set(null, null);
        field(SQLiteBooksDatabase.class, "ourInstance").set(null, null);
        field(DownloadUtil.class, "context").set(null, null);
        Intent first = afterSplash();
        assertEquals(GuideActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(GuideActivity.ACTION_FROM_SPLASH, first.getAction());
        assertTrue(SplashActivity.SCREEN_WIDTH > 0 && SplashActivity.SCREEN_HEIGHT > 0 && SplashActivity.scale > 0);
        assertNotNull(BooksDatabase.Instance());
        assertNotNull(field(DownloadUtil.class, "context").get(null));
        // Splash also starts the address service on the application.
        assertEquals(AddressService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // A second splash in the same test runs after the first has left its state behind, and
        // this time it goes home.
        Intent later = afterSplash();
        assertEquals(HomeActivity.class.getName(), later.getComponent().getClassName());
    }

    @Test
    public void guideLeavesFromItsLastPage_homeFromSplash_backFromMine() {
        Intent fromSplash = new Intent(GuideActivity.ACTION_FROM_SPLASH);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, fromSplash).setup().get();
        ViewPager pager = guide.findViewById(R.id.activity_guide_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // A pull on the first page only turns the page, so the guide stays open.
        pull(pager);
        assertFalse(guide.isFinishing());
        // Jumps to the last page, index 3, without a smooth scroll, so no animation has to run.
        pager.setCurrentItem(3, false);
        pull(pager);
        // A pull on the last page does not move the pager but finishes the guide.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(guide.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        Intent fromMine = new Intent(GuideActivity.ACTION_FROM_MINE_FRAGMENT);
        guide = Robolectric.buildActivity(GuideActivity.class, fromMine).setup().get();
        pager = guide.findViewById(R.id.activity_guide_viewpager);
        pager.setCurrentItem(3, false);
        pull(pager);
        assertTrue(guide.isFinishing());
        // When opened from the mine tab, the guide only closes and starts no activity.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
