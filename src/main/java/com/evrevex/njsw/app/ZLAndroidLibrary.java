package com.evrevex.njsw.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.talrivel.zlibrary.core.filesystem.ZLResourceFile;
import com.talrivel.zlibrary.core.library.ZLibrary;

/**
 * The Android platform: assets are the resource files, and brightness is the reading activity's.
 */
public final class ZLAndroidLibrary extends ZLibrary {
	private final Application myApplication;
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
	public void runWithMessage(String message, final Runnable action, final Runnable onFinish) {
		final Activity activity = myActivity;
		final Handler handler = new Handler(Looper.getMainLooper());
		final ProgressDialog progress = activity != null && !activity.isFinishing()
			? ProgressDialog.show(activity, null, message, true, false)
			: null;
		new Thread(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							if (progress != null && progress.isShowing()) {
								try {
									progress.dismiss();
								} catch (IllegalArgumentException e) {
									// The activity's window is already gone.
								}
							}
							if (onFinish != null) {
								onFinish.run();
							}
						}
					});
				}
			}
		}).start();
	}
}
