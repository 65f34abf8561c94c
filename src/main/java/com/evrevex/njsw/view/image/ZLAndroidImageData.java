/*
 * Decodes an image into an Android bitmap that fits a requested box, and keeps the last result
 * behind a weak reference so repeated calls with the same box reuse it until the garbage collector
 * clears it. Subclasses supply only decodeWithOptions. The base class runs it once in bounds-only
 * mode to learn the real size, then decodes again with a subsample factor and scales the result if
 * it is still too large. Both public bitmap getters funnel into one synchronized method, which
 * records an OutOfMemoryError in lastException instead of throwing it.
 */
package com.evrevex.njsw.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.talrivel.zlibrary.core.image.ZLImageData;

import java.lang.ref.WeakReference;

public abstract class ZLAndroidImageData implements ZLImageData {
	/**
	 * -1 means no bitmap has been produced yet, so the first request never matches the cache.
	 */
	private int myLastRequestedWidth = -1;
	private int myLastRequestedHeight = -1;
	/**
	 * Real pixel size, learned once from a bounds-only decode; 0 or less means it is not known
	 * yet.
	 */
	private int myRealWidth;
	private int myRealHeight;

	private WeakReference<Bitmap> myBitmapRef;

	public Throwable lastException = null;

	protected ZLAndroidImageData() {
	}

	/**
	 * Passing 0,0 with the full-size flag bypasses the positive-box check and the subsampling, and
	 * makes 0x0 the cache key.
	 */
	public Bitmap getFullSizeBitmap() {
		return getBitmap(0, 0, true);
	}

	public Point getFullSize() {
		// A bounds-only decode allocates no pixels; if the size cannot be read, outWidth stays
		// non-positive and the probe repeats on the next call.
		if (myRealWidth <= 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeWithOptions(options);

			myRealWidth = options.outWidth;
			myRealHeight = options.outHeight;
		}
		return new Point(myRealWidth, myRealHeight);
	}

	/**
	 * Fits the size inside the box while keeping the aspect ratio, and returns non-positive or
	 * already-fitting sizes unchanged. The cross-multiplication picks the tighter side: for
	 * 400x300 into 200x200, 400*200 > 300*200, so the width becomes 200 and the height 300*200/400
	 * = 150. Math.max keeps a very thin image at least 1 pixel wide or tall.
	 */
	public static Point getScaledSize(int realWidth, int realHeight, int maxWidth, int maxHeight) {
		final Point size;
		if (realWidth <= 0 || realHeight <= 0 || realWidth <= maxWidth && realHeight <= maxHeight) {
			size = new Point(realWidth, realHeight);
		} else {
			int toScaleWidth;
			int toScaleHeight;
			if (realWidth * maxHeight > realHeight * maxWidth) {
				toScaleWidth = maxWidth;
				toScaleHeight = Math.max(1, realHeight * maxWidth / realWidth);
			} else {
				toScaleHeight = maxHeight;
				toScaleWidth = Math.max(1, realWidth * maxHeight / realHeight);
			}
			size = new Point(toScaleWidth, toScaleHeight);
		}
		return size;
	}

	/**
	 * Returns null when either bound is zero or negative.
	 */
	public Bitmap getBitmap(int maxWidth, int maxHeight) {
		return getBitmap(maxWidth, maxHeight, false);
	}

	protected abstract Bitmap decodeWithOptions(BitmapFactory.Options options);

	/**
	 * A cached bitmap is reused only if it is still reachable and the box matches the last
	 * successful request. Otherwise it is recycled before the new decode, so a bitmap returned
	 * earlier must not be drawn after a later call with a different box.
	 */
	private synchronized Bitmap getBitmap(int maxWidth, int maxHeight, boolean getFullSizeBitmap) {
		lastException = null;
		if (getFullSizeBitmap || maxWidth > 0 && maxHeight > 0) {
			Bitmap bitmap = null;
			if (myBitmapRef != null) {
				bitmap = myBitmapRef.get();
			}

			if (bitmap == null || maxWidth != myLastRequestedWidth || maxHeight != myLastRequestedHeight) {
				if (bitmap != null) {
					if (myBitmapRef != null) {
						myBitmapRef.clear();
						myBitmapRef = null;
					}
					bitmap.recycle();
					bitmap = null;
				}

				try {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 uses two bytes per pixel and has no alpha channel.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					if (myRealWidth <= 0) {
						options.inJustDecodeBounds = true;
						decodeWithOptions(options);
						myRealWidth = options.outWidth;
						myRealHeight = options.outHeight;
					}

					options.inJustDecodeBounds = false;
					int n = 1;
					if (!getFullSizeBitmap) {
						if (myRealHeight > maxHeight || myRealWidth > maxWidth) {
							// This is the ceiling of the larger side ratio: for 1000x600 into
							// 300x300, max(599/300, 999/300)+1 = max(1,3)+1 = 4.
							n = Math.max((myRealHeight - 1) / maxHeight, (myRealWidth - 1) / maxWidth) + 1;
						}
					}
					options.inSampleSize = n;
					bitmap = decodeWithOptions(options);
					if (bitmap != null) {
						if (!getFullSizeBitmap) {
							final int width = bitmap.getWidth();
							final int height = bitmap.getHeight();
							// Subsampling works in whole factors, so the decoded bitmap can still
							// exceed the box; it is then scaled with the same aspect rule as
							// getScaledSize.
							if (width > 0 && height > 0 && (width > maxWidth || height > maxHeight)) {
								int toScaleWidth;
								int toScaleHeight;
								if (width * maxHeight > height * maxWidth) {
									toScaleWidth = maxWidth;
									toScaleHeight = Math.max(1, height * maxWidth / width);
								} else {
									toScaleHeight = maxHeight;
									toScaleWidth = Math.max(1, width * maxHeight / height);
								}
								bitmap = Bitmap.createScaledBitmap(bitmap, toScaleWidth, toScaleHeight, false);
							}
						}
						// The cache key changes only after a successful decode, so a failed decode
						// is retried on the next call.
						myLastRequestedWidth = maxWidth;
						myLastRequestedHeight = maxHeight;
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					lastException = e;
				}
			}
			if (bitmap != null) {
				myBitmapRef = new WeakReference<Bitmap>(bitmap);
			}
			return bitmap;
		} else {
			return null;
		}
	}
}
