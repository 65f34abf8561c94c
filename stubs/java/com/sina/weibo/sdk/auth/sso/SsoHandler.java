/*
 * Stand-in for the Sina Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso), which no registry serves.
 * Weibo sign-in is a service that is not rebuilt: authorize starts the Weibo app (package
 * com.sina.weibo) for result with REQUEST_CODE, and fails at once when Weibo is not installed. The
 * caller's onActivityResult hands Weibo's answer to authorizeCallBack, which gives the listener:
 * onCancel when the user backed out; onWeiboException when the answer's extras hold "error"; else
 * onComplete with the extras (uid, access_token, expires_in, refresh_token). A "user" extra (the
 * user's profile as JSON) is kept by uid and is what sina.weibo.sdk.openapi.UsersAPI.show answers.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

public class SsoHandler {
    public static final int REQUEST_CODE = 32973;
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.SSO_AUTHORIZE";

    private static final Map<String, String> profiles = new HashMap<>();

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
            return;
        }
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", authInfo.getAppKey());
        intent.putExtra("redirectUri", authInfo.getRedirectUrl());
        intent.putExtra("scope", authInfo.getScope());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return;
        }
        Bundle values = data.getExtras() == null ? new Bundle() : data.getExtras();
        String error = values.getString("error");
        if (error != null) {
            listener.onWeiboException(new WeiboException(error));
            return;
        }
        String uid = values.getString("uid");
        String user = values.getString("user");
        if (uid != null && user != null) {
            synchronized (profiles) {
                profiles.put(uid, user);
            }
        }
        listener.onComplete(values);
    }

    /** The profile JSON Weibo gave with the sign-in of uid, or null. */
    public static String profileOf(String uid) {
        synchronized (profiles) {
            return profiles.get(uid);
        }
    }
}
