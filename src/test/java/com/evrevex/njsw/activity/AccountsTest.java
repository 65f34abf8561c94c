/*
 * Drives the login screen's phone, register, QQ and WeChat sign-ins under Robolectric, against a
 * StubServer that the app's HTTP is routed to through useProxy. Each test gets a fresh server and
 * an empty User singleton, and teardown stops both countdown timers so a running count can't carry
 * into the next test. Waiting goes through until, which idles the main looper again and again
 * until a condition holds, so callbacks that worker threads post to the main thread actually run.
 * Results are read from the latest toast, the User singleton and each activity's result code.
 */
package com.evrevex.njsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.app.CPLoginCountDownTimer;
import com.evrevex.njsw.cputil.app.CPRegCountDownTimer;
import com.evrevex.njsw.fragment.MineFragment;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.wxapi.WXAccessToken;
import com.evrevex.njsw.wxapi.WXEntryActivity;
import com.talrivel.android.fbreader.login.User;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Phone login, register and the QQ and WeChat sign-ins, driven through their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The number used for SMS login; server.smsCode returns the code the server issued for it.
     */
    static final String SEEDED = "13800000000";
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // The app's requests go to the server started here; stop clears the proxy before stopping
        // the server.
        StubServer.useProxy(server.start());
        // User is a singleton that outlives each test, so a login left by an earlier test would
        // make the isLogin checks meaningless.
        User.getInstance().clear();
    }

    @After
    public void stop() {
        // Both timers are singletons whose count outlives the activity, as the phone test shows.
        // Stopping them here keeps a running count from starting the next test with a disabled
        // get-code button.
        CPLoginCountDownTimer.getInstantce().stop();
        CPRegCountDownTimer.getInstance().stop();
        StubServer.clearProxy();
        server.stop();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds and returns quietly on timeout, so a condition
        // that never holds shows up only in the assertion that follows. Each pass idles the main
        // looper so results posted from network threads get delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toast() {
        // String.valueOf turns "no toast yet" into the text "null" instead of null, so callers can
        // use startsWith and contains before any toast has shown.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void phoneLoginWithSmsCodeSendsTheDeviceLocation_wrongCodeRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.05);
        fix.setLongitude(118.78);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final TextView getCode = login.findViewById(R.id.tv_login_get_cap_code);
        type(login, R.id.et_login_tel, SEEDED);
        getCode.performClick();
        until(() -> !getCode.isEnabled());
        // While the countdown runs, the button shows the seconds left in parentheses.
        assertTrue(getCode.getText().toString().matches("\\(\\d+\\)重新获取"));
        // The real code is read back from the server, which recorded it when the request arrived.
        String code = server.smsCode(SEEDED);

        // Picks a code sure to differ from the real one: 111111 if the server happened to issue
        // 000000, otherwise 000000.
        type(login, R.id.et_login_cap_code, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.tv_login_nativ).performClick();
        until(() -> toast().startsWith("登录失败"));
        assertTrue(toast(), toast().contains("验证码错误"));
        // A refused code must leave the singleton logged out.
        assertFalse(User.getInstance().isLogin());

        type(login, R.id.et_login_cap_code, code);
        login.findViewById(R.id.tv_login_nativ).performClick();
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(User.getInstance().isLoginWithPhone());
        // The latitude and longitude set on the GPS provider's last known fix before the screen
        // opened end up on the logged-in user, joined with a comma.
        assertEquals("32.05,118.78", User.getInstance().getLatitude() + "," + User.getInstance().getLongitude());

        // the countdown outlives the screen: one opened again mid-count shows it and frees the button at its end
        TextView again = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.tv_login_get_cap_code);
        // The first screen's count is still running, so the new screen's button starts disabled.
        assertFalse(again.isEnabled());
        // Sixty-one seconds of looper time carry the countdown to its end; the button is then
        // enabled and shows its first label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(again.isEnabled());
        assertEquals("获取验证码", again.getText().toString());
    }

    @Test
    public void emptyPhoneNumberIsCaughtBeforeAnyRequest() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_get_cap_code).performClick();
        assertEquals("请输入手机号", toast());
        login.findViewById(R.id.tv_login_nativ).performClick();
        assertEquals("请输入手机号", toast());
        // Gives any request a click might have started time to answer before the looper is idled;
        // an enabled button and an open screen afterwards show that none went out.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.findViewById(R.id.tv_login_get_cap_code).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerFromTheLoginScreenLogsIn() throws Exception {
        String mobile = "13900000001";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_register).performClick();
        // Register is started for a result, so its Intent comes from the login screen's shadow and
        // is used to build RegisterActivity.
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(reg, R.id.et_register_tel, mobile);
        reg.findViewById(R.id.tv_register_cap_code).performClick();
        // Waits both for the server to have issued a code and for the countdown to have begun.
        until(() -> server.smsCode(mobile) != null && !reg.findViewById(R.id.tv_register_cap_code).isEnabled());
        type(reg, R.id.et_register_cap_code, server.smsCode(mobile));
        reg.findViewById(R.id.tv_register).performClick();
        until(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals(mobile, User.getInstance().getPhone());
        assertTrue(User.getInstance().isLogin());

        // Hands the register screen's OK back by hand; the login screen then finishes with
        // RESULT_OK itself.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * Registers a package with Robolectric's package manager, so code that queries it finds that
     * app installed at that version code.
     */
    private static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void qqLoginSignsInWithTheServer() throws Exception {
        install(Tencent.QQ_PACKAGE, 1);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_qq).performClick();
        Intent toQQ = shadowOf(login).getNextStartedActivityForResult().intent;
        // The QQ app is launched for a result, and the Intent names its package.
        assertEquals(Tencent.QQ_PACKAGE, toQQ.getPackage());
        // The answer the QQ app would return under KEY_RESPONSE: token, expiry, openid and a user
        // profile, which the screen then sends on to the server.
        Intent answer = new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"access_token\":\"t1\",\"expires_in\":\"7776000\","
                + "\"openid\":\"qq-1\",\"user\":{\"nickname\":\"老张\",\"figureurl_qq_2\":\"http://q/1.png\",\"gender\":\"男\"}}");
        shadowOf(login).receiveResult(toQQ, Activity.RESULT_OK, answer);
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(User.getInstance().isLogin());
        // The media type tells the third-party logins apart: "QQ" here, "WeiXin" after WeChat.
        assertEquals("QQ", User.getInstance().getMedia_type());
        assertEquals("老张", User.getInstance().getUsername());
    }

    /** Taps WeChat on the login screen; the WeChat app gets the sign-in request and answers it. */
    private static void weChatAnswers(LoginActivity login, int errCode, String code) throws Exception {
        // Clears older launches so the peek below sees only the one this tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        login.findViewById(R.id.tv_login_wechat).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXAPIFactory.WECHAT_PACKAGE, toWeChat.getPackage());
        // Rebuilds the SendAuth request from the launch extras to check the scope it asked for.
        assertEquals("snsapi_userinfo", new SendAuth.Req() {{ fromBundle(toWeChat.getExtras()); }}.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        // The response is packed into a Bundle by the SDK's own toBundle and delivered by starting
        // WXEntryActivity with it, the way WeChat calls back into the app.
        resp.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
    }

    @Test
    public void weChatSignInShowsTheNicknameOnTheMineTab_cancelOrUnknownCodeDoesNot() throws Exception {
        install(WXAPIFactory.WECHAT_PACKAGE, WXAPIFactory.SUPPORTED_API);
        // Starts from the Mine tab so the login result can later go back to it.
        BaseActivity home = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MineFragment mine = new MineFragment();
        // commitNow attaches the fragment at once, so its view exists for the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        mine.getView().findViewById(R.id.tv_mine_login).performClick();
        IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();

        weChatAnswers(login, BaseResp.ErrCode.ERR_USER_CANCEL, null);
        until(() -> toast().contains("用户取消"));
        assertEquals("登录失败，用户取消", toast());

        // a code WeChat never issued: its error answer has no token, and the sign-in goes no further
        weChatAnswers(login, BaseResp.ErrCode.ERR_OK, "unknown-code");
        shadowOf(Looper.getMainLooper()).idle(); // delivers the broadcast: the receiver's thread asks WeChat's API
        // Waits until no thread whose class name contains WXBroadcastReceiver is alive, so the
        // token exchange for the bad code is over before the checks.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().contains("WXBroadcastReceiver")));
        // The toast is still the one from the cancel.
        assertEquals("登录失败，用户取消", toast());
        // readAccessToken gives an empty string because no token was stored.
        assertEquals("", WXAccessToken.readAccessToken(login));
        assertFalse(User.getInstance().isLogin());
        assertFalse(login.isFinishing());

        // the code the WeChat app hands out for the seeded account 田埂上的老李
        weChatAnswers(login, BaseResp.ErrCode.ERR_OK, "021Qz1Ga1lmXmK0Pn4Ia1Qm3Ga1Qz1Gd");
        // A valid code completes the sign-in and finishes the login screen.
        until(login::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals("WeiXin", User.getInstance().getMedia_type());
        // the Mine tab asks the app server, which made the account at the third-party login
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        // The Mine tab fills in the name only after its own server request, so the test waits for
        // non-empty text.
        TextView name = mine.getView().findViewById(R.id.tv_mine_user_name);
        until(() -> name.getText().length() > 0);
        assertEquals("田埂上的老李", name.getText().toString());
    }
}
