/*
 * Callbacks from a file-choosing page to its Activity while books are imported.
 */
package com.evrevex.njsw.util;

import java.io.File;

/**
 * 导入图书时，选择文件的页面通知其 Activity
 */
public interface ChooseUpdateListener {
    void localListUpdated(String path);

    void localStateUpdated(int num);

    void openBook(File f);
}
