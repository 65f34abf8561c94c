/*
 * Detects the charset on the first read by peeking at up to four bytes for a byte-order mark,
 * pushing back every byte that follows the mark, and then handing all reads to an
 * InputStreamReader over the same pushback stream. init() runs lazily, so the constructor does no
 * I/O.
 */
package com.talrivel.fbreader.formats.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text whose charset is given by a byte-order mark (UTF-8, UTF-16 or UTF-32), skipping the
 * mark; without a mark the text is read in the default encoding.
 */
public class UnicodeReader extends Reader {
	/**
	 * Four bytes cover the longest mark (UTF-32), and the pushback buffer has this size so every
	 * peeked byte can be returned.
	 */
	private static final int BOM_SIZE = 4;

	private final PushbackInputStream myStream;
	private final String myDefaultEncoding;
	private InputStreamReader myReader;

	public UnicodeReader(InputStream stream, String defaultEncoding) {
		myStream = new PushbackInputStream(stream, BOM_SIZE);
		myDefaultEncoding = defaultEncoding;
	}

	private void init() throws IOException {
		if (myReader != null) {
			return;
		}
		final byte[] bom = new byte[BOM_SIZE];
		int n = 0;
		// Loops because one read may return fewer bytes than asked for. It stops at four bytes or
		// when read returns 0 or -1, so n can be below 4 for short input.
		for (int count; n < BOM_SIZE && (count = myStream.read(bom, n, BOM_SIZE - n)) > 0; ) {
			n += count;
		}
		final String encoding;
		final int skip;
		if (n >= 4 && bom[0] == 0 && bom[1] == 0 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
			encoding = "UTF-32BE";
			skip = 4;
		} else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0 && bom[3] == 0) {
			encoding = "UTF-32LE";
			skip = 4;
		} else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
			encoding = "UTF-8";
			skip = 3;
		} else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
			encoding = "UTF-16BE";
			skip = 2;
		} else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
			encoding = "UTF-16LE";
			skip = 2;
		} else {
			encoding = myDefaultEncoding;
			skip = 0;
		}
		// Example: the bytes EF BB BF 41 give n = 4 and skip = 3, so only 41 is pushed back and
		// reading starts at 'A'.
		if (n > skip) {
			myStream.unread(bom, skip, n - skip);
		}
		// A null default encoding falls back to the platform default of InputStreamReader.
		myReader = encoding != null ? new InputStreamReader(myStream, encoding) : new InputStreamReader(myStream);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		init();
		return myReader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		// Before any read there is no reader yet, so the pushback stream itself is closed.
		if (myReader != null) {
			myReader.close();
		} else {
			myStream.close();
		}
	}
}
