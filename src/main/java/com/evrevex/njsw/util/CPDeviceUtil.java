/*
 * Small device helpers for checking external storage and converting dp to pixels.
 */
package com.evrevex.njsw.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.evrevex.njsw.cputil.log.CPLog;

/**
 * 设备相关的工具方法
 */
public class CPDeviceUtil {

    public static boolean checkSDCardAvailable() {
        return CPLog.checkSDCardAvailable();
    }

    /**
     * @return 外部存储的可用空间，单位 MB
     */
    public static long getSDCardAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Integer division truncates, so 1.9 MB available is reported as 1.
        return stat.getAvailableBytes() / (1024 * 1024);
    }

    public static int dp2pix(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds: 3 dp at density 1.5 is 4.5, which gives 5 instead of 4.
        return (int) (dp * density + 0.5f);
    }
}
