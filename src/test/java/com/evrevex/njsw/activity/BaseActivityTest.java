/*
 * Checks how BaseActivity instances track each other through the application's activity list: the
 * newest is the top activity, the one before is the last activity, exitAPP finishes every one, and
 * destroying them takes them off the list. The test also covers dp2px, which rounds dp times the
 * display density, and the loading dialog, shown and hidden as a fragment tagged "myloadingdlg".
 */
package com.evrevex.njsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrevex.njsw.app.ZLAndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void baseActivitiesTrackTheTopOneAndExitClosesTheOthers() {
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity top = second.get();
        assertSame(top, top.GetTopActivity());
        assertSame(first.get(), top.GetLastActivity());
        float density = top.getResources().getDisplayMetrics().density;
        // With a density of 1.5, for example, 10 dp gives Math.round(15.0), so 15 px.
        assertEquals(Math.round(10 * density), top.dp2px(10));

        top.showLoadingDlg("加载中");
        // Fragment transactions commit asynchronously, so pending ones are run before the lookup
        // by tag.
        top.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(top.getSupportFragmentManager().findFragmentByTag("myloadingdlg"));
        top.hideLoadingDlg();
        top.getSupportFragmentManager().executePendingTransactions();
        assertNull(top.getSupportFragmentManager().findFragmentByTag("myloadingdlg"));

        top.exitAPP();
        assertTrue(first.get().isFinishing());
        assertTrue(top.isFinishing());
        first.destroy();
        second.destroy();
        // Destroy, not finish, removes an activity from the list.
        assertFalse(ZLAndroidApplication.Instance().getActivityList().contains(top));
    }
}
