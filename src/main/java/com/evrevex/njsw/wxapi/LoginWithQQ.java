package com.evrevex.njsw.wxapi;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evrevex.njsw.util.LoginUtil;
import com.talrivel.android.fbreader.login.User;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a QQ login through the Tencent SDK and reports the outcome to a LoginResultListener.
 * login() reuses a valid SDK session or starts the SDK login screen. The auth callback stores the
 * openid and token, then a profile request fills the shared User singleton and hands it to
 * LoginUtil.loginWithThird, whose result is forwarded to the caller's listener. Each SDK error or
 * cancel shown here ends in onLoginError, and getQQLoginIUiListener exposes the auth listener to
 * code outside the class.
 */
public class LoginWithQQ {

    private LoginResultListener listener;
    private static final String APP_ID = "YOUR_QQ_APP_ID";//官方获取的APPID
    private Activity context;
    Tencent mTencent;

    public LoginWithQQ(Activity context, LoginResultListener listener) {
        this.context = context;
        this.listener = listener;
        mTencent = Tencent.createInstance(APP_ID, context.getApplicationContext());
    }

    public IUiListener getQQLoginIUiListener() {
        return loginListener;
    }


    public void login() {
        // Start is reported before the branch; a valid session skips the SDK login and goes
        // straight to fetching the profile.
        listener.onLoginStart();
        if (mTencent.isSessionValid()) {
            getUserQQInfo();
        } else {
            qqLogin();
        }
    }

    /**
     * 调用Andriod_SDK提供的登录方法，登录QQ
     */
    private void qqLogin() {
        /**通过这句代码，SDK实现了QQ的登录，这个方法有三个参数，第一个参数是context上下文，第二个参数
         * scope 是指用户所能获取的权限，第三个参数是登录的监听器
         * */
        mTencent.login(context, "all", loginListener);
    }

    /**
     * Auth callback: it continues only if the response carries a non-empty token, expiry and
     * openid, and otherwise reports an error with an empty code.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            if (initOpenidAndToken(values)) {
                getUserQQInfo();
            } else {
                listener.onLoginError("登录失败，获取openid和token失败", "");
            }
        }

    };


    /**
     * Second stage, which receives the QQ profile as a JSONObject.
     */
    IUiListener userInfoListener = new IUiListener() {
        @Override
        public void onError(UiError e) {
            listener.onLoginError("登录失败：" + e.errorMessage + "--" + e.errorDetail, e.errorCode + "");
        }

        @Override
        public void onComplete(Object response) {
            JSONObject json = (JSONObject) response;
            try {
                // getString throws JSONException for a missing key, and the catch below turns that
                // into a login error.
                User.getInstance().setFigureurl(json.getString("figureurl_qq_2"));
                User.getInstance().setUsername(json.getString("nickname"));
                // The openid comes from the SDK instance, which was set in initOpenidAndToken or
                // by an earlier session, not from the profile JSON.
                User.getInstance().setOpenid(mTencent.getOpenId());

                String sex = json.getString("gender");
                // The gender text maps to 1 for 男, 2 for 女 and 0 for anything else; the equals
                // call decides the match.
                if (sex == "男" | sex.equals("男")) {
                    User.getInstance().setGender(1);
                } else if (sex == "女" | sex.equals("女")) {
                    User.getInstance().setGender(2);
                } else {
                    User.getInstance().setGender(0);
                }

                User.getInstance().setMedia_type("QQ");
                // The whole profile JSON is kept as extra data for the third-party login record.
                User.getInstance().setExtra_data(json.toString());

                // The start callback is ignored; errors are forwarded with a prefix and an empty
                // code, and success is forwarded as is.
                LoginUtil loginUtil = new LoginUtil();

                loginUtil.setListener(new LoginResultListener() {
                    @Override
                    public void onLoginStart() {

                    }

                    @Override
                    public void onLoginError(String errMsg, String code) {
                        listener.onLoginError("登录失败--" + errMsg, "");
                    }

                    @Override
                    public void onLoginSuccess() {
                        listener.onLoginSuccess();
                    }
                });

                loginUtil.loginWithThird();
            } catch (JSONException e) {
                listener.onLoginError("登录失败" + e.getMessage(), "");
            }
        }

        @Override
        public void onCancel() {
            listener.onLoginError("登录失败，用户已取消", "");
        }
    };

    /***
     * 从登录结果中取出openid和token，设置到Tencent实例和当前用户
     * @param jsonObject
     * @return
     */
    private boolean initOpenidAndToken(JSONObject jsonObject) {
        // Any exception, including a missing key, makes this return false. On success the token
        // and openid go into both the SDK instance and the User singleton.
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
                User.getInstance().setOpenid(openId);

                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    //获取用户信息
    private void getUserQQInfo() {
        // The request uses the SDK's current token, so a valid session or initOpenidAndToken must
        // come first.
        UserInfo mInfo = new UserInfo(context, mTencent.getQQToken());
        mInfo.getUserInfo(userInfoListener);
    }

    /**
     * Base class for SDK callbacks that casts the response to JSONObject for doComplete, which
     * does nothing unless overridden. Errors and cancels are reported with the same messages as in
     * userInfoListener.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            listener.onLoginError("登录失败：" + e.errorMessage + "--" + e.errorDetail, e.errorCode + "");
        }

        @Override
        public void onCancel() {
            listener.onLoginError("登录失败，用户已取消", "");
        }
    }
}
