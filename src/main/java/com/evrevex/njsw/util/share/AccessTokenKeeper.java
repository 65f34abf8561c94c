/*
 * Saves a Weibo Oauth2AccessToken into a private preferences file and rebuilds it from that file.
 * Both methods use the same four keys, so a key renamed on only one side is lost on the next read.
 */
package com.evrevex.njsw.util.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in the app's preferences between runs.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // With a null context or a null token, nothing is written.
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .putLong("expires_in", token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        // Never returns null. With a null context the new token is returned unfilled, and keys
        // that were never saved read as empty strings and 0.
        final Oauth2AccessToken token = new Oauth2AccessToken();
        if (context == null) {
            return token;
        }
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setUid(pref.getString("uid", ""));
        token.setToken(pref.getString("access_token", ""));
        token.setRefreshToken(pref.getString("refresh_token", ""));
        // The value under "expires_in" is whatever getExpiresTime returned when it was written.
        token.setExpiresTime(pref.getLong("expires_in", 0));
        return token;
    }
}
