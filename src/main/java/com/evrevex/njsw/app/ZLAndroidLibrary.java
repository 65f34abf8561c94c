/*
 * Routes platform calls to Android. Resource files are read as assets through the application.
 * Brightness and progress messages go through the reading activity given to setActivity. Until
 * setActivity is called, getScreenBrightness reports 50 and setScreenBrightness does nothing.
 */
package com.evrevex.njsw.app;

import android.app.Application;

import com.talrivel.android.util.UIUtil;
import com.talrivel.zlibrary.core.filesystem.ZLResourceFile;
import com.talrivel.zlibrary.core.library.ZLibrary;

/**
 * The Android platform: assets are the resource files, and brightness is the reading activity's.
 */
public final class ZLAndroidLibrary extends ZLibrary {
	private final Application myApplication;
	/**
	 * The current reading activity, null until setActivity; brightness calls check it,
	 * runWithMessage passes it on as it is.
	 */
	private ZLAndroidActivity myActivity;

	public ZLAndroidLibrary(Application application) {
		myApplication = application;
	}

	public void setActivity(ZLAndroidActivity activity) {
		myActivity = activity;
	}

	@Override
	public ZLResourceFile createResourceFile(String path) {
		return new AndroidAssetsFile(myApplication, path);
	}

	@Override
	public int getScreenBrightness() {
		return myActivity != null ? myActivity.getScreenBrightness() : 50;
	}

	@Override
	public void setScreenBrightness(int percent) {
		if (myActivity != null) {
			myActivity.setScreenBrightness(percent);
		}
	}

	@Override
	public void runWithMessage(String message, Runnable action, Runnable onFinish) {
		UIUtil.runWithProgress(myActivity, message, action, onFinish);
	}
}
