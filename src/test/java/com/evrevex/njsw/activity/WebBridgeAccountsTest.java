/*
 * Drives the reader's JavaScript bridge from a plain host activity and checks the screens that its
 * openView calls start. Each test calls open, which invokes the bridge, drains the main looper and
 * returns the intent the host started. That intent then builds the real sign-in or avatar
 * activity, and the test answers its outgoing requests with canned results. Requests go to a stub
 * server that start routes traffic to through a proxy, and the signed-in user singleton is cleared
 * first so every test begins logged out.
 */
package com.evrevex.njsw.activity;

import static com.evrevex.njsw.activity.AccountsTest.toast;
import static com.evrevex.njsw.activity.AccountsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.share.AccessTokenKeeper;
import com.talrivel.android.fbreader.login.QQLoginActivity;
import com.talrivel.android.fbreader.login.User;
import com.talrivel.android.fbreader.login.WBLoginActivity;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.readerwebkit.AvatarOpenHandler;
import com.talrivel.android.util.readerwebkit.LoginOpenHandler;
import com.talrivel.android.util.readerwebkit.ReaderJSClass;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens the reader's web pages open through the bridge (readerJS.openView): the other sign-ins and the avatar. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeAccountsTest {
    private StubServer server;
    /**
     * Host activity for the web view; open reads the intents started from it.
     */
    private Activity page;
    private WebView web;
    private ReaderJSClass js;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // The proxy is pointed at the server's address so the app's HTTP calls reach the stub
        // instead of the network.
        StubServer.useProxy(server.start());
        User.getInstance().clear();
        // the bridge preloads its handlers after FBReaderOpenViewHandler, out of the build until the reader compiles
        Class.forName(AvatarOpenHandler.class.getName());
        Class.forName(LoginOpenHandler.class.getName());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        web = new WebView(page);
        js = new ReaderJSClass(web);
    }

    @After
    public void stop() {
        // Undoes start in reverse order: the proxy is dropped before its server shuts down.
        StubServer.clearProxy();
        server.stop();
    }

    private Intent open(String view, String param) {
        // A false return from openView fails the test here rather than later on a null intent.
        assertTrue(js.openView(view, param));
        // Work the bridge posts to the main thread runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Makes the package manager report the package as installed, for code that looks for the
        // client app before signing in.
        shadowOf(page.getPackageManager()).installPackage(info);
    }

    @Test
    public void weiboAndQQSignInsLogTheUserIn() throws Exception {
        install("com.sina.weibo");
        final WBLoginActivity wb = Robolectric.buildActivity(WBLoginActivity.class, open("oauth", "{\"media_type\":\"SinaWeibo\"}")).setup().get();
        // Unlike the QQ screen below, the Weibo screen has not started its request when setup
        // returns, so the test waits for it.
        until(() -> shadowOf(wb).peekNextStartedActivityForResult() != null);
        Intent toWeibo = shadowOf(wb).getNextStartedActivityForResult().intent;
        // The answer carries what the Weibo client hands back: uid, token, expiry in seconds, and
        // the profile as JSON.
        Intent answer = new Intent().putExtra("uid", "5001").putExtra("access_token", "wt").putExtra("expires_in", "3600")
                .putExtra("user", "{\"id\":\"5001\",\"screen_name\":\"微博用户\",\"gender\":\"f\",\"avatar_large\":\"http://w/2.png\"}");
        shadowOf(wb).receiveResult(toWeibo, Activity.RESULT_OK, answer);
        until(wb::isFinishing);
        assertTrue(User.getInstance().isLogin());
        assertEquals("SinaWeibo", User.getInstance().getMedia_type());
        // The profile's gender "f" is stored as 2.
        assertEquals(2, User.getInstance().getGender());
        // The result reaches the page through a loaded URL that calls readerJS.oauthData.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("readerJS.oauthData"));
        assertEquals("5001", AccessTokenKeeper.readAccessToken(page).getUid());
        // The token was saved with a 3600 second expiry, so it still counts as valid right after
        // sign-in.
        assertTrue(AccessTokenKeeper.readAccessToken(page).isSessionValid());

        User.getInstance().clear();
        install(Tencent.QQ_PACKAGE);
        // Logs the SDK out before the QQ screen starts, so that screen begins from a signed-out
        // SDK.
        Tencent.createInstance("YOUR_QQ_APP_ID", page).logout(page);
        final QQLoginActivity qq = Robolectric.buildActivity(QQLoginActivity.class, open("oauth", "{\"media_type\":\"qq\"}")).setup().get();
        // Read without waiting: the QQ screen has already started its request by the end of setup.
        IntentForResult toQQ = shadowOf(qq).getNextStartedActivityForResult();
        assertEquals(Tencent.QQ_PACKAGE, toQQ.intent.getPackage());
        // The response nests the profile under user; its nickname becomes the user name checked
        // below.
        shadowOf(qq).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"access_token\":\"q\",\"expires_in\":\"3600\",\"openid\":\"qq-7\",\"user\":{\"nickname\":\"小李\","
                        + "\"figureurl_qq_1\":\"http://q/1.png\",\"figureurl_qq_2\":\"http://q/2.png\",\"gender\":\"女\"}}"));
        until(qq::isFinishing);
        assertTrue(User.getInstance().isLoginWithThird());
        assertEquals("小李", User.getInstance().getUsername());
    }

    @Test
    public void avatarScreenUploadsTheCroppedGalleryPicture() throws Exception {
        JSONObject oauth = new JSONObject().put("media_type", "QQ").put("oauth_data", "{\"openid\":\"qq-9\",\"username\":\"a\"}");
        // Signs in against the stub server directly, without a screen, to obtain an auth code and
        // user id.
        JSONObject signedIn = DuzheInterfaceUtil.Instance().RequestAuthCode(oauth).json.getJSONObject("data");
        // Gives the bridge the credentials that the avatar upload is made with.
        js.setAuthCode(signedIn.getString("auth_code"), signedIn.getString("user_id"));

        final AvatarSetActivity a = Robolectric.buildActivity(AvatarSetActivity.class, open("updateAvatar", "{}")).setup().get();
        // Item 1 of the chooser dialog is the gallery choice, as the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery answers with a content URI, after which the screen asks for a crop.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is requested 150 pixels wide, and the fake result below matches that size.
        assertEquals(150, crop.intent.getIntExtra("outputX", 0));
        Bitmap picture = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The crop hands back the picture itself in the data extra rather than as a file.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        until(a::isFinishing);
        assertEquals("修改头像成功", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject info = DuzheInterfaceUtil.Instance().doRequest("user", "getmyinfo", null).json.getJSONObject("data");
        // The stub stores the upload under the user id, so user_logo1 reads /avatar/<user_id>.jpg.
        assertEquals("/avatar/" + signedIn.getString("user_id") + ".jpg", info.getString("user_logo1"));
        js.setAuthCode("", "");
    }
}
