/*
 * Decodes a single image's input stream into a bitmap, closing the stream after each attempt. This
 * is the decoding step that ZLAndroidImageData uses both for its size probes and its real decodes.
 */
package com.evrevex.njsw.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.talrivel.zlibrary.core.image.ZLSingleImage;

import java.io.IOException;
import java.io.InputStream;

final class InputStreamImageData extends ZLAndroidImageData {
	private final ZLSingleImage myImage;

	InputStreamImageData(ZLSingleImage image) {
		myImage = image;
	}

	@Override
	protected Bitmap decodeWithOptions(BitmapFactory.Options options) {
		Bitmap bitmap = null;
		InputStream stream = myImage.inputStream();
		// With no stream the method returns null, and getBitmap passes that null on unchanged.
		if (stream != null) {
			try {
				bitmap = BitmapFactory.decodeStream(stream, new Rect(), options);
			} finally {
				// Close errors are swallowed so they never replace the decode result.
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}
}
