package com.talrivel.zlibrary.core.image;

import java.io.InputStream;

/**
 * An image whose bytes are read from one stream.
 */
public abstract class ZLSingleImage implements ZLImage {
	private final String myMimeType;

	protected ZLSingleImage(String mimeType) {
		myMimeType = mimeType;
	}

	/** A new stream over the image bytes, or null when they cannot be read. */
	public abstract InputStream inputStream();

	public String mimeType() {
		return myMimeType;
	}
}
