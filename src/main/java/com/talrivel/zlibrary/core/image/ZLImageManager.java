package com.talrivel.zlibrary.core.image;

/**
 * Turns images into platform image data. The platform's subclass registers itself when made.
 */
public abstract class ZLImageManager {
	private static ZLImageManager ourInstance;

	public static ZLImageManager Instance() {
		return ourInstance;
	}

	protected ZLImageManager() {
		ourInstance = this;
	}

	/** The data to draw, or null when the image cannot be shown. */
	public abstract ZLImageData getImageData(ZLImage image);

	/** Makes the image ready off the calling thread, then runs postLoadingRunnable. */
	protected abstract void startImageLoading(ZLLoadableImage image, Runnable postLoadingRunnable);
}
