package com.evrevex.njsw.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.evrevex.njsw.R;
import com.evrevex.njsw.service.AddressService;
import com.evrevex.njsw.util.DownloadUtil;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;

/**
 * The launcher. It records the screen size, density and brightness that other screens read, does
 * the start-up work nothing else does, then opens the guide on the first run and the home screen
 * after that.
 */
public class SplashActivity extends BaseActivity {
    private static final String PREFS_NAME = "splash";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final int SHOW_MILLIS = 1500;

    // The system display gives the values to screens started without the launcher, e.g. from a push.
    public static int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    public static float scale = Resources.getSystem().getDisplayMetrics().density;
    /** System screen brightness, 0 to 255. */
    public static int BRIGHTNESS = 255;

    private final Handler handler = new Handler();
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showNextActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;
        scale = dm.density;
        BRIGHTNESS = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS);

        DownloadUtil.setApplicationContext(getApplicationContext());
        if (SQLiteBooksDatabase.Instance() == null) {
            new SQLiteBooksDatabase(this, "READER");
        }
        // 同步地区信息，申请页的地区选择用
        startService(new Intent(this, AddressService.class));

        handler.postDelayed(next, SHOW_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(next);
        super.onDestroy();
    }

    private void showNextActivity() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_GUIDE_SHOWN, false)) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            prefs.edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
            Intent intent = new Intent(this, GuideActivity.class);
            intent.setAction(GuideActivity.ACTION_FROM_SPLASH);
            startActivity(intent);
        }
        finish();
    }
}
