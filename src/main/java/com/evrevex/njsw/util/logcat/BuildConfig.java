package com.evrevex.njsw.util.logcat;

public class BuildConfig {
    public static final boolean DEBUG = true;
}
