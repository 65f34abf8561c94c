package com.evrevex.njsw.view.image;

import android.os.Handler;
import android.os.Looper;

import com.talrivel.zlibrary.core.image.ZLLoadableImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images one at a time off the UI thread and runs each caller's runnable on the UI
 * thread once its image is loaded.
 */
class ZLAndroidImageLoader {
	private final ExecutorService myPool = Executors.newSingleThreadExecutor();
	private final Handler myHandler = new Handler(Looper.getMainLooper());

	ZLAndroidImageLoader() {
	}

	void startImageLoading(final ZLLoadableImage image, final Runnable postLoadingRunnable) {
		myPool.execute(new Runnable() {
			public void run() {
				image.synchronize();
				if (postLoadingRunnable != null) {
					myHandler.post(postLoadingRunnable);
				}
			}
		});
	}
}
