/*
 * Runs a WeChat login. On a background thread it checks the stored access token with the WeChat
 * auth endpoint, refreshes the token if that check fails, and otherwise asks the WeChat app for
 * authorization. Tokens and the openid persist through WXAccessToken; saveToken exchanges an
 * authorization code for them, and requestUerInfo reads them back to fetch the profile. That
 * profile fills the shared User singleton and goes to LoginUtil.loginWithThird, whose outcome is
 * forwarded to the listener. Errors raised inside login's worker thread reach the listener on that
 * thread.
 */
package com.evrevex.njsw.wxapi;

import android.app.Activity;

import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.util.LoginUtil;
import com.talrivel.android.fbreader.login.User;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWithWX {
    private Activity context;
    private IWXAPI api;
    private LoginResultListener listener;

    public LoginWithWX(Activity context, LoginResultListener listener) {
        this.context = context;
        // The WeChat API object is taken from the application instance rather than created here.
        this.api = ZLAndroidApplication.Instance().iwxapi;
        this.listener = listener;
    }

    /**
     * Replaces the listener for all later callbacks, including those of a login that is already
     * running, because each callback reads this field when it fires.
     */
    public void setListener(LoginResultListener listener) {
        this.listener = listener;
    }

    public void login() {
        listener.onLoginStart();

        // The network calls below block, so the whole check runs off the calling thread.
        new Thread() {
            @Override
            public void run() {
                super.run();

                String token = WXAccessToken.readAccessToken(context);
                String openid = WXAccessToken.readAccessOpenid(context);

                // When nothing is stored, the token and openid are empty strings in this URL.
                String url = "https://api.weixin.qq.com/sns/auth?access_token="
                        + token + "&openid="
                        + openid;


                JSONObject json = requestGet(url);
                try {
                    // A null response makes getInt throw NullPointerException, which leaves
                    // errcode at -1 and sends the flow to the refresh path. A response without
                    // errcode throws JSONException instead and ends the login with an error.
                    int errcode = -1;
                    try {
                        errcode = json.getInt("errcode");
                    } catch (NullPointerException e) {
                    }

                    if (errcode == 0) {
                        requestUerInfo();
                    } else {
                        boolean b = refreshToken();
                        if (b) {
                            requestUerInfo();
                        } else {
                            sendWXLoginRequest();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onLoginError(e.getMessage(), "");
                }
            }
        }.start();
    }

    private void sendWXLoginRequest() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        // Only a false return from sendReq is reported here; this class does not handle the
        // authorization result itself.
        boolean success = api.sendReq(req);
        if (!success) {
            listener.onLoginError("登录失败--微信授权初始化失败", "");
        }
    }

    /**
     * Exchanges an authorization code for tokens and returns true only when the access token,
     * refresh token and openid are all read. Nothing is stored unless all three are present,
     * because the writes follow the three reads.
     */
    public boolean saveToken(String code) {
        // 通过code获取access_token
        // https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
        JSONObject result = null;
        String token, refresh_token, openid;
        ZLAndroidApplication.Instance().getClass();
        ZLAndroidApplication.Instance().getClass();
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                + "YOUR_WX_APP_ID" + "&secret="
                + "YOUR_WX_APP_SECRET" + "&code=" + code
                + "&grant_type=authorization_code";
        result = requestGet(url);
        if (result == null) {
            return false;
        }
        try {
            try {
                token = result.getString("access_token");
                refresh_token = result.getString("refresh_token");
                openid = result.getString("openid");
                // 保存token,写入SharedPreferences，以便下次使用
                WXAccessToken.writeAccessToken(context, token);
                WXAccessToken.writeAccessRefreshToken(context, refresh_token);
                WXAccessToken.writeAccessOpenid(context, openid);
                return true;
            } catch (NullPointerException e) {
                System.out.println("nullPointerException");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the stored refresh token, which is an empty string if none was saved. On success it
     * overwrites the token, the refresh token and the openid.
     */
    private boolean refreshToken() {
        // 刷新access_token有效期
        // https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN
        JSONObject result = null;
        String token = null;
        String refreshToken = WXAccessToken.readAccessRefreshToken(context);
        ZLAndroidApplication.Instance().getClass();
        String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid="
                + "YOUR_WX_APP_ID"
                + "&grant_type=refresh_token&refresh_token=" + refreshToken;
        result = requestGet(url);
        if (result == null) {
            return false;
        }
        try {
            String refresh_token = null;
            String openid = null;
            token = (String) result.get("access_token");
            refresh_token = result.getString("refresh_token");
            openid = result.getString("openid");
            // 保存token,写入SharedPreferences，以便下次使用
            WXAccessToken.writeAccessToken(context, token);
            WXAccessToken.writeAccessRefreshToken(context, refresh_token);
            WXAccessToken.writeAccessOpenid(context, openid);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocking GET with a new client on each call. It returns null on any failure, including a
     * non-2xx status, a network error or a body that is not a JSON object, so callers must handle
     * null.
     */
    private JSONObject requestGet(String url) {
        String result;
        JSONObject json = null;
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                // The response is closed before the throw, and the catch below turns the exception
                // into a null result.
                throw new IOException("Unexpected code " + response);
            }
            result = response.body().string();
            json = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fetches the profile with the stored token and openid; a null response or a missing field
     * ends in onLoginError through the catches.
     */
    public void requestUerInfo() {
        JSONObject json = null;
        String name = "", imageUrl = "", openId = "";
        int sex = 0;
        String token = WXAccessToken.readAccessToken(context);
        String openid = WXAccessToken.readAccessOpenid(context);

        String url = "https://api.weixin.qq.com/sns/userinfo?access_token="
                + token + "&openid=" + openid;
        json = requestGet(url);
        try {
            openId = json.getString("openid");
            User.getInstance().setOpenid(openId);

            name = json.getString("nickname");
            User.getInstance().setUsername(name);

            sex = json.getInt("sex");
            imageUrl = json.getString("headimgurl");

            User.getInstance().setFigureurl(imageUrl);
            User.getInstance().setFigureur2(imageUrl);

            String unionid = json.getString("unionid");
            // This overwrites the openid set above, so the User singleton ends up holding the
            // unionid.
            User.getInstance().setOpenid(unionid);
            User.getInstance().setExtra_data(json.toString());
            User.getInstance().setMedia_type("WeiXin");
            // Error messages are prefixed and the code is passed through, unlike the QQ flow,
            // which drops the code.
            final LoginUtil loginUtil = new LoginUtil();
            loginUtil.setListener(new LoginResultListener() {
                @Override
                public void onLoginStart() {

                }

                @Override
                public void onLoginError(String errMsg, String code) {
                    listener.onLoginError("登录失败" + errMsg, code);
                }

                @Override
                public void onLoginSuccess() {
                    listener.onLoginSuccess();
                }
            });
            loginUtil.loginWithThird();

        } catch (JSONException e) {
            listener.onLoginError("登录失败" + e.getMessage(), "");
            e.printStackTrace();
        } catch (NullPointerException e) {
            listener.onLoginError("登录失败" + e.getMessage(), "");
            e.printStackTrace();
        }
    }
}
