/*
 * Builds a new FB2CoverImage for the given file on each readCover call.
 */
package com.talrivel.fbreader.formats.fb2;

import com.talrivel.zlibrary.core.filesystem.ZLFile;

public class FB2CoverReader {
	
	public FB2CoverReader() {
	}
	public FB2CoverImage readCover(ZLFile file) {
		return new FB2CoverImage(file);
	}
	
}
