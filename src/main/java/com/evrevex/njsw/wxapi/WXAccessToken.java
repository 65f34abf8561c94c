/*
 * Persists the WeChat access token, refresh token and openid across app runs, each in its own
 * SharedPreferences file. Writes skip null input and commit synchronously. Reads return null for a
 * null context and an empty string when nothing is stored. The clear methods cover the token and
 * refresh-token files; none here clears the openid file.
 */
package com.evrevex.njsw.wxapi;

import android.content.Context;
import android.content.SharedPreferences;

public class WXAccessToken {

    private static final String PREFERENCES_TOKEM_NAME = "weixin_login_token";
    private static final String PREFERENCES_REFRESH_TOKEM_NAME = "weixin_login_refresh_token";
    private static final String REFRESH_ACCESS_TOKEN = "refresh_access_token";
    private static final String ACCESS_TOKEN = "access_token";

    public static void writeAccessToken(Context context, String token) {
        if (context == null || token == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_TOKEM_NAME, 32768);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(ACCESS_TOKEN, token);
        // commit writes synchronously and returns only after the write finishes.
        editor.commit();
    }

    public static void writeAccessRefreshToken(Context context, String token) {
        if (context == null || token == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_REFRESH_TOKEM_NAME, 32768);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(REFRESH_ACCESS_TOKEN, token);
        editor.commit();
    }

    /**
     * The openid file and key names are inline literals, so readAccessOpenid must use the same
     * pair.
     */
    public static void writeAccessOpenid(Context context, String openid) {
        if (context == null || openid == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(
                "weixin_login_openid", 32768);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("openid", openid);
        editor.commit();
    }

    public static String readAccessToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_TOKEM_NAME, 32768);

        // Returns an empty string, not null, when the key was never written; LoginWithWX puts this
        // value straight into its request URLs.
        return pref.getString(ACCESS_TOKEN, "");
    }

    public static String readAccessRefreshToken(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_REFRESH_TOKEM_NAME, 32768);

        return pref.getString(REFRESH_ACCESS_TOKEN, "");
    }

    public static String readAccessOpenid(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences(
                "weixin_login_openid", 32768);

        return pref.getString("openid", "");
    }

    /**
     * Clears the whole token file, not just the access-token key.
     */
    public static void clearToken(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_TOKEM_NAME, 32768);

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Clears the whole refresh-token file.
     */
    public static void clearRefreshToken(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_REFRESH_TOKEM_NAME, 32768);

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
