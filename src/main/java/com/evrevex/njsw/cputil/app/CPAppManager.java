/*
 * Static helpers for storage checks, package and version lookups, and paths under the app's base
 * directory taken from Constants.BOOK_HOME_PATH. Version lookups fall back to fixed values when
 * the package is not found, and getAppDir creates missing subfolders as a side effect.
 */
package com.evrevex.njsw.cputil.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.util.CPDeviceUtil;
import com.evrevex.njsw.util.Constants;

import java.io.File;

/**
 * APP管理类
 *
 */
public class CPAppManager {
    public static final String TAG = CPAppManager.class.getName();

    /**
     * Resolved once, when the class loads.
     */
    public static final String SD_CARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String APP_NAME = Constants.BOOK_HOME_PATH;

    public static final String APP_DIR = Constants.BOOK_HOME_PATH;

    public static final String CACHE_DIR = Constants.BOOK_HOME_PATH + File.separator + "cache";

    public static final int INIT_CLIENT_CODE = -1;

    /**
     * 检查STorage 是否还有空间
     *
     * @param targetFileSizeInMB 检查的文件大小
     * @return true 还有空间，false 没有空间
     */
    public static boolean canStorage(long targetFileSizeInMB) {
        // Uses a strict less-than, so a requested size equal to the available size counts as not
        // fitting.
        return targetFileSizeInMB < CPDeviceUtil.getSDCardAvailableSize();
    }

    /**
     * 得到应用的版本号
     *
     * @param curAT 参数
     * @return 应用的版本
     */
    public static int getAppVersionCode(Activity curAT) {
        Context appCT = curAT.getApplicationContext();
        PackageManager mgr = appCT.getPackageManager();
        // Stays -1 if the app's own package lookup fails, giving callers a value no real build
        // has.
        int versionCode = INIT_CLIENT_CODE;  //初始设置为-1
        try {
            PackageInfo info = mgr.getPackageInfo(appCT.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CPLog.logE(TAG, e.toString());
        }
        return versionCode;
    }

    /**
     * 得到版本名称
     *
     * @param curAT 当前Activity
     * @return 版本名称
     */
    public static String getAppVersionName(Activity curAT) {
        Context appCT = curAT.getApplicationContext();
        PackageManager mgr = appCT.getPackageManager();

        // Returned as-is when the package lookup fails.
        String versionName = "1.0";

        try {
            PackageInfo info = mgr.getPackageInfo(appCT.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CPLog.logE(TAG, e.toString());
        }

        return versionName;
    }

    /**********************************************************************************
     ** Method: getPackageName
     ** Description: 得到包名
     ** Parameters:
     **      context
     ** Return: String
     **********************************************************************************/
    public static String getPackageName(Context context){
        Context appCT = context.getApplicationContext();
        return appCT.getPackageName();
    }

    /**********************************************************************************
     ** Method: getAppName
     ** Description: 得到应用名
     ** Parameters:
     **      context yourPkgName
     ** Return: String
     **********************************************************************************/
    public static String getAppName(Context context, String yourPkgName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(yourPkgName,
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            // For an unknown package, the name passed in is returned as the label.
            return yourPkgName;
        }
        // loadLabel resolves the application label through the PackageManager, so the text follows
        // the label defined for that package.
        yourPkgName = packageInfo.applicationInfo.loadLabel(pm).toString();
        return yourPkgName;
    }

    /**
     * 根据文件夹名称得到对应的路径
     *
     * @param subFolder 文件夹名称
     * @return 文件路径
     */
    public static String getAppDir(String subFolder) {
        String realSubPath = "";

        // A null or empty name returns the base directory itself, with no existence check or
        // mkdirs.
        if (null == subFolder || 0 == subFolder.length()) {
            realSubPath = APP_DIR;
        } else {
            String subPath = subFolder;

            // Adds a separator only when missing, so "covers" and "/covers" both give APP_DIR +
            // "/covers".
            if (!subFolder.startsWith(File.separator)) {
                subPath = File.separator + subFolder;
            }

            realSubPath = APP_DIR + subPath;

            File folder = new File(realSubPath);

            // mkdirs also creates missing parent folders; its result is not checked, and the path
            // is returned either way.
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        return realSubPath;
    }
}
