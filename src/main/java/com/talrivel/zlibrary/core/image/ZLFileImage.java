package com.talrivel.zlibrary.core.image;

import com.talrivel.zlibrary.core.filesystem.ZLFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image stored as a whole file (e.g. an entry of an EPUB archive).
 */
public class ZLFileImage extends ZLSingleImage {
	private final ZLFile myFile;

	public ZLFileImage(String mimeType, ZLFile file) {
		super(mimeType);
		myFile = file;
	}

	public ZLFile getFile() {
		return myFile;
	}

	@Override
	public InputStream inputStream() {
		try {
			return myFile.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}
}
