package com.evrevex.njsw.view.image;

import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.image.ZLImageManager;
import com.talrivel.zlibrary.core.image.ZLLoadableImage;
import com.talrivel.zlibrary.core.image.ZLSingleImage;
import com.talrivel.zlibrary.core.util.MimeType;

/**
 * Maps image objects to decodable bitmap data and passes loadable images to a loader that is
 * created on the first load request and then reused.
 */
public final class ZLAndroidImageManager extends ZLImageManager {
	private ZLAndroidImageLoader myLoader;

	@Override
	public ZLAndroidImageData getImageData(ZLImage image) {
		// Data objects are returned as they are. Any other single image gets a new stream-backed
		// wrapper on every call, so the wrappers do not share a bitmap cache. Palm-typed images
		// and every other kind of image yield null.
		if (image instanceof ZLAndroidImageData) {
			return (ZLAndroidImageData) image;
		}
		if (image instanceof ZLSingleImage) {
			final ZLSingleImage singleImage = (ZLSingleImage) image;
			if (MimeType.IMAGE_PALM.equals(singleImage.mimeType())) {
				return null;
			} else {
				return new InputStreamImageData(singleImage);
			}
		} else {
			return null;
		}
	}

	@Override
	protected void startImageLoading(ZLLoadableImage image, Runnable postLoadingRunnable) {
		if (myLoader == null) {
			myLoader = new ZLAndroidImageLoader();
		}
		myLoader.startImageLoading(image, postLoadingRunnable);
	}
}
