package com.evrevex.njsw.util;

import android.os.Environment;

/**
 * 应用中用到的目录。目录常量都以"/"结尾，ROOT_PATH 除外（本地文件浏览的根目录）。
 */
public class Constants {
    /** 外部存储根目录，不带结尾的"/" */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** 应用根目录 */
    public static final String BOOK_HOME_PATH = ROOT_PATH + "/njsw/";

    /** 下载的图书 */
    public static final String BOOK_DOWNLOAD_PATH = BOOK_HOME_PATH + "book/";

    /** 试读的图书 */
    public static final String BOOK_PREVIEW_PATH = BOOK_HOME_PATH + "preview/";

    /** 图书的版权文件，按 用户id/图书id 存放 */
    public static final String BOOK_BOOKRO_PATH = BOOK_HOME_PATH + "bookro/";

    /** 图书封面 */
    public static final String BOOK_COVER_PATH = BOOK_HOME_PATH + "cover/";

    /** WiFi传书上传的图书 */
    public static final String BOOK_WIFI_PATH = BOOK_HOME_PATH + "wifi/";

    /** 广告图片 */
    public static final String BOOK_AD_PATH = BOOK_HOME_PATH + "ad/";

    /** 百度语音合成的模型文件 */
    public static final String BAIDUTTS_DIR_NAME = BOOK_HOME_PATH + "baidutts/";
}
