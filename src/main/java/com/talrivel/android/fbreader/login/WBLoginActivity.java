/*
 * Signs the user in with a Sina Weibo account and exchanges the Weibo profile for this app's auth
 * code and user id. onCreate either reuses a saved valid token or starts SSO authorization one
 * second later through a Timer that posts to mHandler; onActivityResult hands the SSO result to
 * SsoHandler, which reports to AuthListener. A valid token leads to getUserInfo, whose profile is
 * written into the User singleton and then sent off the main thread to the backend; the reply's
 * auth code and user id are stored and passed to ReaderJSClass. Every outcome except an empty
 * profile response ends with finish.
 */
package com.talrivel.android.fbreader.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.share.AccessTokenKeeper;
import com.talrivel.android.util.DefaultNetworkJsonRequest;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.readerwebkit.ReaderJSClass;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sina.weibo.sdk.openapi.ErrorInfo;
import sina.weibo.sdk.openapi.UsersAPI;
import sina.weibo.sdk.openapi.WBUser;

public class WBLoginActivity extends Activity {

    private  Oauth2AccessToken mAccessToken;
    private AuthInfo mAuthInfo;
    private  SsoHandler mSsoHandler;
    private AuthListener mLoginListener;
    private UsersAPI mUsersAPI;
    private Timer mTimer;
    /**
     * Bound to the thread that constructs the activity, so message 1 posted from the Timer's
     * background thread runs authorize on that thread instead.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is handled; onDestroy removes pending ones so authorize is not
            // started after the activity is gone.
            if(msg.what==1)
                mSsoHandler.authorize(mLoginListener);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A saved token that is still valid skips authorization and goes straight to the profile
        // request.
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        if(mAccessToken!=null&&mAccessToken.isSessionValid()){
            //可以继续请求;
            getUserInfo();
        }else{
            mAuthInfo = new AuthInfo(this,"YOUR_WEIBO_APP_KEY",
                    "https://api.weibo.com/oauth2/default.html",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                    // SsoHandler and the listener are built before the timer is scheduled because
                    // handleMessage uses both when message 1 arrives.
                    mSsoHandler = new SsoHandler(this, mAuthInfo);
            mLoginListener = new AuthListener();
            mTimer = new Timer();
            // Waits 1000 ms; run only posts message 1, leaving the authorize call to mHandler.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(1);
                }
            },1000);
        }
    }

    /**
     * 当 SSO 授权 Activity 退出时，该函数被调用。
     * @see {@link Activity#onActivityResult}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // mTimer stays null when a saved token was reused, hence the check.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Drops an authorize request that was posted but not yet handled.
        mHandler.removeMessages(1);
        super.onDestroy();
    }


    private class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // Only a parsed, valid token is saved and used; anything else ends the activity with a
            // failure toast.
            if (mAccessToken != null&&mAccessToken.isSessionValid()){

                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(WBLoginActivity.this, mAccessToken);
                getUserInfo();
            } else {
                Toast.makeText(WBLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            System.out.println("onWeiboException" + e.getMessage());
            Toast.makeText(WBLoginActivity.this, e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onCancel() {
            Toast.makeText(WBLoginActivity.this, "取消", Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    private void getUserInfo(){
        //请求已经获取的授权码，进行用户信息请求
        mUsersAPI = new UsersAPI(WBLoginActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
        // The token's uid must be numeric text, since Long.parseLong throws NumberFormatException
        // otherwise; mListener is already set here even when called from onCreate because field
        // initializers run at construction.
        long uid = Long.parseLong(mAccessToken.getUid());
        mUsersAPI.show(uid, mListener);
    }

    private RequestListener mListener = new RequestListener() {

        @Override
        public void onComplete(String response) {
            // Only a non-empty response is handled; with an empty one no toast is shown and finish
            // is not called.
            if (!TextUtils.isEmpty(response)) {
                    //解析用户信息
                WBUser user = WBUser.parse(response);
                if (user != null) {
                    //保存用户信息，并且发送给后台
                    User.getInstance().setOpenid(user.id);
                    User.getInstance().setUsername(user.screen_name);
                    String sex = user.gender;
                    // Gender text maps to ints: m gives 1, f gives 2, any other value gives 0.
                    if (sex == "m" || sex.equals("m")) {
                        User.getInstance().setGender(1);//male
                    } else if (sex == "f" || sex.equals("f")) {
                        User.getInstance().setGender(2);//female
                    } else {
                        User.getInstance().setGender(0);//other
                    }
                    User.getInstance().setFigureurl(user.profile_image_url);
                    User.getInstance().setFigureur2(user.avatar_large);
                    // The whole raw response is kept as extra_data and later passed to
                    // ReaderJSClass with the media type.
                    User.getInstance().setExtra_data(response);
                    User.getInstance().setMedia_type("SinaWeibo");
                    // The backend request runs on a new thread, and its result is handled back on
                    // the UI thread through runOnUiThread, where toasts and finish are made.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
                            JSONObject json = new JSONObject();
                            try {
                                json.put("media_type", User.getInstance().getMedia_type());
                                // oauth_data is the JSON text from User.toString, holding the
                                // openid, username and two figure URLs set just above.
                                json.put("oauth_data",User.getInstance().toString());
                                json.put("client_ip",null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final DefaultNetworkJsonRequest req = inter.RequestAuthCode(json);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject data = null;
                                    String authcode = "";
                                    String user_id = "";
                                    try {
                                        if (req != null) {
                                            if (req.json != null) {
                                                // Backend success is the text code "100"; data must
                                                // then hold auth_code and user_id, and a missing key
                                                // throws JSONException, which skips storage but
                                                // still reaches finish.
                                                if ("100".equals(req.json.getString("code"))) {
                                                    data = req.json.getJSONObject("data");
                                                    authcode = data.getString("auth_code");
                                                    user_id = data.getString("user_id");

                                                    User.getInstance().setAuth_code(authcode);
                                                    // Storing a non-empty user id is what makes isLogin
                                                    // return true from now on.
                                                    User.getInstance().setUser_id(user_id);

                                                        Toast.makeText(WBLoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
                                                        User user = User.getInstance();
                                                        ReaderJSClass.Instance().oauthData(user.getMedia_type(), user.getExtra_data(), user.toString());

                                                } else {
                                                    Toast.makeText(WBLoginActivity.this, req.msg, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Reached on success, on another code, on a null request or
                                    // null json, and after a JSONException.
                                    finish();
                                }
                            });
                        }
                    }.start();
                } else {
                    Toast.makeText(WBLoginActivity.this, response, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // The exception message is parsed as a Weibo error payload and shown in a long toast
            // before the activity closes.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            System.out.println(" info.toString():"+info.toString());
            Toast.makeText(WBLoginActivity.this, info.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    };
}
