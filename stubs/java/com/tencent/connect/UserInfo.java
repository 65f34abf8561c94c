/*
 * Stand-in for the QQ SDK's UserInfo (com.tencent.connect): the signed-in user's profile. There is no QQ
 * server here: it answers, on the main thread, the profile QQ's sign-in answer carried for this openid
 * (see com.tencent.tauth.Tencent); with no valid session, or no such profile, it answers an error.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    public static final int ERROR_NOT_SIGNED_IN = 100030;
    public static final int ERROR_NO_PROFILE = 100031;

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()) {
                    listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "not signed in", null));
                    return;
                }
                JSONObject profile = Tencent.profileOf(token.getOpenId());
                if (profile == null) {
                    listener.onError(new UiError(ERROR_NO_PROFILE, "no profile for this user", token.getOpenId()));
                } else {
                    listener.onComplete(profile);
                }
            }
        });
    }
}
