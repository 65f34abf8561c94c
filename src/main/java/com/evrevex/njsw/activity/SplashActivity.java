package com.evrevex.njsw.activity;

import android.content.res.Resources;

/**
 * The launcher. It records the screen size, density and brightness that other screens read.
 */
public class SplashActivity extends BaseActivity {
    // The system display gives the values to screens started without the launcher, e.g. from a push.
    public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    public static float scale = Resources.getSystem().getDisplayMetrics().density;
    /** System screen brightness, 0 to 255. */
    public static int BRIGHTNESS = 255;
}
