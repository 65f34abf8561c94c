/*
 * Stand-in for the QQ SDK's Tencent (com.tencent.tauth), which no registry serves. QQ sign-in is a
 * service that is not rebuilt: login starts the QQ app (package com.tencent.mobileqq) for result with
 * request code REQUEST_LOGIN, and fails at once when QQ is not installed. The caller's onActivityResult
 * hands QQ's answer to onActivityResultData, which gives the listener: onCancel when the user backed
 * out; onError when the answer's extras hold KEY_ERROR_CODE (with KEY_ERROR_MSG, KEY_ERROR_DETAIL);
 * else onComplete with the JSON object in KEY_RESPONSE (access_token, expires_in, openid, and the
 * user's profile under "user", which com.tencent.connect.UserInfo then answers).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.tauth.LOGIN";
    public static final String KEY_APP_ID = "key_app_id";
    public static final String KEY_SCOPE = "key_scope";
    public static final String KEY_RESPONSE = "key_response";
    public static final String KEY_ERROR_CODE = "key_error_code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_ERROR_DETAIL = "key_error_detail";
    public static final int ERROR_NOT_INSTALLED = -6;
    public static final int ERROR_BAD_ANSWER = -4;

    private static final Map<String, Tencent> instances = new HashMap<>();
    /** Profiles from QQ's answers, by openid. */
    private static final Map<String, JSONObject> profiles = new HashMap<>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent t = instances.get(appId);
        if (t == null) {
            t = new Tencent(appId);
            instances.put(appId, t);
        }
        return t;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            return ERROR_NOT_INSTALLED;
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(KEY_APP_ID, token.getAppId());
        intent.putExtra(KEY_SCOPE, scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int code = data.getIntExtra(KEY_ERROR_CODE, 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra(KEY_ERROR_MSG),
                    data.getStringExtra(KEY_ERROR_DETAIL)));
            return true;
        }
        JSONObject response;
        try {
            response = new JSONObject(String.valueOf(data.getStringExtra(KEY_RESPONSE)));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_ANSWER, "bad answer from QQ", e.getMessage()));
            return true;
        }
        JSONObject user = response.optJSONObject("user");
        String openId = response.optString("openid", null);
        if (user != null && openId != null) {
            synchronized (profiles) {
                profiles.put(openId, user);
            }
        }
        listener.onComplete(response);
        return true;
    }

    /** The profile QQ gave with the sign-in of openId, or null. */
    public static JSONObject profileOf(String openId) {
        synchronized (profiles) {
            return openId == null ? null : profiles.get(openId);
        }
    }
}
