package com.talrivel.zlibrary.core.image;

/**
 * An image that stands for another one, found when it is synchronized.
 */
public abstract class ZLImageProxy extends ZLLoadableImage {
	private ZLSingleImage myImage;

	/** Finds the real image; null when there is none. */
	protected abstract ZLSingleImage retrieveRealImage();

	public final ZLSingleImage getRealImage() {
		return myImage;
	}

	@Override
	public synchronized void synchronize() {
		if (!isSynchronized()) {
			myImage = retrieveRealImage();
			setSynchronized();
		}
	}
}
