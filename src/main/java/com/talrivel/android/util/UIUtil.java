package com.talrivel.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * Messages of the reader screens: error toasts (texts from the "errorMessage" resource) and work
 * run away from the UI thread behind a wait message ("dialog/waitMessage").
 */
public final class UIUtil {
	private UIUtil() {
	}

	public static void showErrorMessage(Context context, String resourceKey) {
		Toast.makeText(context, ZLResource.resource("errorMessage").getResource(resourceKey).getValue(), Toast.LENGTH_SHORT).show();
	}

	public static void wait(String key, Runnable action, Context context) {
		runWithMessage(context, key, action, null);
	}

	public static void runWithMessage(Activity activity, String key, Runnable action, Runnable postAction) {
		runWithMessage((Context) activity, key, action, postAction);
	}

	private static void runWithMessage(Context context, String key, Runnable action, Runnable postAction) {
		final String message = ZLResource.resource("dialog").getResource("waitMessage").getResource(key).getValue();
		runWithProgress(context, message, action, postAction);
	}

	/**
	 * Runs action off the UI thread behind a progress message (shown when context is a live
	 * activity), then postAction on the UI thread.
	 */
	public static void runWithProgress(Context context, String message, final Runnable action, final Runnable postAction) {
		final ProgressDialog progress = context instanceof Activity && !((Activity) context).isFinishing()
			? ProgressDialog.show(context, null, message, true, false)
			: null;
		final Handler handler = new Handler(Looper.getMainLooper());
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
							if (postAction != null) {
								postAction.run();
							}
						}
					});
				}
			}
		}).start();
	}
}
