package com.talrivel.android.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers for drawn cards and for file names written in another encoding.
 */
public class StringUtil {
	private static final String[][] ENCODING_PAIRS = { { "UTF-8", "GBK" }, { "GBK", "UTF-8" } };

	/**
	 * Cuts text into lines of charsPerLine characters, at most maxLines of them (-1: no limit).
	 * The list holds at least one line; charsPerLine <= 0 keeps the text as one line.
	 */
	public static List<String> Separated(String text, int charsPerLine, int maxLines) {
		List<String> lines = new ArrayList<String>();
		if (text == null) {
			text = "";
		}
		if (charsPerLine <= 0 || text.length() <= charsPerLine) {
			lines.add(text);
			return lines;
		}
		for (int start = 0; start < text.length(); start += charsPerLine) {
			if (maxLines >= 0 && lines.size() >= maxLines) {
				break;
			}
			lines.add(text.substring(start, Math.min(text.length(), start + charsPerLine)));
		}
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	/**
	 * The path of the existing file: this one, or one whose name is this one's bytes read in
	 * another encoding (GBK and UTF-8); null when there is none.
	 */
	public static String findFileBetweenEncode(String path) {
		if (path == null) {
			return null;
		}
		if (new File(path).exists()) {
			return path;
		}
		for (String[] pair : ENCODING_PAIRS) {
			try {
				String other = new String(path.getBytes(pair[0]), pair[1]);
				if (!other.equals(path) && new File(other).exists()) {
					return other;
				}
			} catch (UnsupportedEncodingException e) {
				// the platform has both encodings
			}
		}
		return null;
	}
}
