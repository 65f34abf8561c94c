/*
 * Loads an FB2 book's cover lazily. retrieveRealImage parses the file with CoverReader, which
 * takes the id from the coverpage image's "#id" href and then gathers the base64 text of the
 * binary element with that id. The decoded bytes back an in-memory image. The result is null when
 * there is no cover reference, no matching binary, or the base64 is malformed.
 */
package com.talrivel.fbreader.formats.fb2;

import android.util.Base64;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLImageProxy;
import com.talrivel.zlibrary.core.image.ZLSingleImage;
import com.talrivel.zlibrary.core.xml.ZLStringMap;
import com.talrivel.zlibrary.core.xml.ZLXMLProcessor;
import com.talrivel.zlibrary.core.xml.ZLXMLReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The cover of an FB2 book: the image that the description's coverpage points at ("#id"), read
 * from the base64 binary element with that id when the image is synchronized.
 */
class FB2CoverImage extends ZLImageProxy {
	private final ZLFile myFile;

	FB2CoverImage(ZLFile file) {
		myFile = file;
	}

	@Override
	protected ZLSingleImage retrieveRealImage() {
		final CoverReader reader = new CoverReader();
		// The read's result is ignored; success is judged only by whether binary data was
		// collected.
		ZLXMLProcessor.read(reader, myFile);
		if (reader.myData == null) {
			return null;
		}
		final byte[] bytes;
		try {
			bytes = Base64.decode(reader.myData.toString(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed base64 means no cover rather than an exception.
			return null;
		}
		return new ZLSingleImage(reader.myType != null ? reader.myType : "image/auto") {
			@Override
			public InputStream inputStream() {
				// Each call returns a new stream over the same decoded bytes.
				return new ByteArrayInputStream(bytes);
			}
		};
	}

	private static final class CoverReader extends ZLXMLReader {
		private boolean myInsideCoverpage;
		private String myCoverId;
		private boolean myReadingBinary;
		String myType;
		StringBuilder myData;

		private static String localName(String tag) {
			// Unlike the EPUB readers, names are not lowercased, so matching is case-sensitive.
			return tag.substring(tag.indexOf(':') + 1);
		}

		@Override
		public boolean startElementHandler(String tag, ZLStringMap attributes) {
			final String name = localName(tag);
			if (name.equals("coverpage")) {
				myInsideCoverpage = true;
			} else if (myInsideCoverpage && name.equals("image")) {
				for (int i = 0; i < attributes.getSize(); ++i) {
					final String key = attributes.getKey(i);
					final String value = attributes.getValue(key);
					// The href attribute is matched by its local name, whatever its prefix. Only
					// local "#id" references count, and when there are several, the last image's
					// id wins.
					if (localName(key).equals("href") && value.startsWith("#")) {
						myCoverId = value.substring(1);
					}
				}
			} else if (name.equals("binary") && myCoverId != null && myCoverId.equals(attributes.getValue("id"))) {
				myReadingBinary = true;
				myType = attributes.getValue("content-type");
				myData = new StringBuilder();
			}
			return false;
		}

		@Override
		public void characterDataHandler(char[] ch, int start, int length) {
			if (myReadingBinary) {
				myData.append(ch, start, length);
			}
		}

		@Override
		public boolean endElementHandler(String tag) {
			final String name = localName(tag);
			if (name.equals("coverpage")) {
				myInsideCoverpage = false;
			}
			// The cover's binary has been read: the rest of the file is not needed.
			return name.equals("binary") && myReadingBinary;
		}
	}
}
