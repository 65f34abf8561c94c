/*
 * Wraps one private SharedPreferences file as a process-wide singleton holding string values. init
 * must run before getInstance is used, because getInstance returns null until then. Calling init
 * again replaces the instance.
 */
package com.evrevex.njsw.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的封装，在 Application 中 init 一次后通过 getInstance 使用。
 */
public class SpUtil {
    private static final String SP_NAME = "njsw_sp";
    private static SpUtil spUtil;
    private final SharedPreferences sp;

    private SpUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold on to an Activity that was passed in.
        spUtil = new SpUtil(context.getApplicationContext());
    }

    public static SpUtil getInstance() {
        return spUtil;
    }

    /** 没有保存过时返回 null */
    public String getString(String key) {
        return sp.getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, and a getString made right afterwards already
        // sees the new value in memory.
        sp.edit().putString(key, value).apply();
    }

    public void clear() {
        sp.edit().clear().apply();
    }
}
