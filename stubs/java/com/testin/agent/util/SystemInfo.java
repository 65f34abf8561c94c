/*
 * Stand-in for the Testin crash-report SDK's SystemInfo (com.testin.agent.util): the upload read timeout
 * and the report mode (0 send at once, 1 keep on the device), from the manifest's meta-data
 * TESTIN_READ_TIMEOUT and TESTIN_REPORT_MODE (defaults 30000 ms and 0).
 */
package com.testin.agent.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SystemInfo {
    private static int metaInt(Context context, String key, int def) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            return md == null ? def : md.getInt(key, def);
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }

    public static int getReadTimeout(Context context) {
        return metaInt(context, "TESTIN_READ_TIMEOUT", 30000);
    }

    public static int getReportMode(Context context) {
        return metaInt(context, "TESTIN_REPORT_MODE", 0);
    }
}
