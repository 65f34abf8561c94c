/*
 * Tests the Mine tab fragment hosted in a plain BaseActivity, with a new StubServer started and
 * the user signed out before each test. logIn signs the seeded number in by requesting an SMS
 * code, logging in with the code the server issued, then waiting until the User singleton reports
 * a login. The first test covers sign-in, the avatar change through gallery and crop, the push
 * toggles, each row's target screen, and logout. The second shows that a second login for the same
 * number leaves the tab signed out.
 */
package com.evrevex.njsw.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.ApplyOrderActivity;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.BookShelfActivity;
import com.evrevex.njsw.activity.FootPrintActivity;
import com.evrevex.njsw.activity.GuideActivity;
import com.evrevex.njsw.activity.JpushHistoryActivity;
import com.evrevex.njsw.activity.LoginActivity;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.LoginUtil;
import com.talrivel.android.fbreader.login.User;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab: sign-in state and name, the avatar, push on and off, its rows and logout. */
@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * The number the StubServer knows as a user; that user's name is the one checked after login.
     */
    private static final String SEEDED = "13800000000";
    private StubServer server;
    private BaseActivity home;

    @Before
    public void start() throws Exception {
        // A new StubServer for each test, with the app's requests routed to it through its proxy
        // until stop.
        server = new StubServer();
        StubServer.useProxy(server.start());
        // Clears the User singleton so no sign-in carries over between tests.
        User.getInstance().clear();
        home = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void stop() {
        StubServer.clearProxy();
        server.stop();
    }

    /**
     * Idles the main looper without moving its clock and gives up silently after ten seconds,
     * leaving the caller's next assertion to fail.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View show() {
        MineFragment mine = new MineFragment();
        // commitNow attaches the fragment at once, so its view exists when it is returned.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        return mine.getView();
    }

    /** Signs the seeded user in with an SMS code, as the login screen does; returns the code's reply. */
    private void logIn() throws Exception {
        // The code request must come first; server.smsCode then reads the code the StubServer
        // generated for it.
        DuzheInterfaceUtil.Instance().doRequest("njsw", "sendsms", new JSONObject().put("mobile", SEEDED).put("type", "1"));
        new LoginUtil().loginWithTel(SEEDED, server.smsCode(SEEDED));
        until(() -> User.getInstance().isLogin());
    }

    private Intent tap(View root, int id) {
        // Returns the intent the click started, or null if it started none.
        root.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void loginNameAvatarPushRowsAndLogout() throws Exception {
        View root = show();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_mine_login).getVisibility());
        root.findViewById(R.id.tv_mine_login).performClick();
        // Login is started for a result, and the tab loads the user's info when that result
        // arrives.
        IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        logIn();
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        final TextView name = root.findViewById(R.id.tv_mine_user_name);
        until(() -> name.getText().length() > 0);
        assertEquals("示范用户", name.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_mine_outlogin).getVisibility());

        root.findViewById(R.id.iv_mine_head_icon).performClick();
        // Item 1 of the avatar dialog picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The picked image's URI is passed on in a crop request.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // The crop returns a bitmap in the data extra, which the tab uploads as the new avatar.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565)));
        until(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the info with the user's own auth code, and the code is cleared again after the
        // check.
        DuzheInterfaceUtil.Instance().setAuthCode(User.getInstance().getAuth_code(), User.getInstance().getUser_id());
        JSONObject info = DuzheInterfaceUtil.Instance().doRequest("user", "getmyinfo", null).json.getJSONObject("data");
        // The server stores the avatar under the user id as a JPEG path.
        assertEquals("/avatar/" + User.getInstance().getUser_id() + ".jpg", info.getString("user_logo1"));
        DuzheInterfaceUtil.Instance().setAuthCode("", "");

        // Both the row and its button toggle push: the first tap stops it and the second starts it
        // again.
        tap(root, R.id.fragment_mine_rl_push_toggle);
        assertTrue(JPushInterface.isPushStopped(home));
        tap(root, R.id.fragment_mine_btn_push_toggle);
        assertFalse(JPushInterface.isPushStopped(home));

        assertEquals(JpushHistoryActivity.class.getName(), tap(root, R.id.fragment_mine_rl_push_history).getComponent().getClassName());
        assertEquals(ApplyOrderActivity.class.getName(), tap(root, R.id.fragment_mine_rl_order).getComponent().getClassName());
        assertEquals(FootPrintActivity.class.getName(), tap(root, R.id.fragment_mine_rl_foot_print).getComponent().getClassName());
        assertEquals(BookShelfActivity.class.getName(), tap(root, R.id.fragment_mine_rl_bookshelf).getComponent().getClassName());
        // The version row opens the guide screen with an action that tells it where it was opened
        // from.
        Intent guide = tap(root, R.id.fragment_mine_rl_version);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // the version shown is the package's, which the update check and the error report read
        assertEquals(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName,
                ((TextView) root.findViewById(R.id.fragment_mine_tv_version)).getText().toString());
        assertEquals("ACTION_FROM_MINE_FRAGMENT", guide.getAction());

        root.findViewById(R.id.tv_mine_outlogin).performClick();
        // Confirming clears the sign-in, and the tab swaps back to its signed-out views once the
        // looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(User.getInstance().isLogin());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_mine_login).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_mine_outlogin).getVisibility());
    }

    @Test
    public void loginExpiredElsewhereShowsTheLoggedOutTab() throws Exception {
        logIn();
        // a sign-in on another device expires this one's auth code: getmyinfo answers 72
        DuzheInterfaceUtil.Instance().doRequest("njsw", "sendsms", new JSONObject().put("mobile", SEEDED).put("type", "1"));
        DuzheInterfaceUtil.Instance().doRequest("njsw", "login", new JSONObject().put("mobile", SEEDED).put("captcha", server.smsCode(SEEDED)));
        // Showing the tab makes it fetch the user's info, which is where the expired code is
        // found.
        final View root = show();
        // The tab signs the user out by itself, with no logout tap.
        until(() -> !User.getInstance().isLogin());
        assertFalse(User.getInstance().isLogin());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_mine_login).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_mine_outlogin).getVisibility());
    }
}
