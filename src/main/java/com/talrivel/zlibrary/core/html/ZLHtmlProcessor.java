/*
 * Reads the whole stream into one byte array, then scans it once and reports to a ZLHtmlReader in
 * document order: startDocumentHandler, then text runs, entity names, start and end tags, and
 * finally endDocumentHandler. parse walks the bytes and passes each '<' to parseMarkup, which
 * returns the index where scanning resumes. Text between markup and entities is reported as ranges
 * of that same array. An unclosed comment, declaration or tag runs to the end of the data.
 */
package com.talrivel.zlibrary.core.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A forgiving HTML tokenizer: tags with their attributes, text as bytes, and entity references.
 * Comments, declarations and processing instructions are skipped.
 */
public class ZLHtmlProcessor {
	public static void read(ZLHtmlReader reader, InputStream stream) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] chunk = new byte[8192];
		// The stream is read in full first, so the offsets given to startElementHandler are
		// positions in this single array.
		for (int n; (n = stream.read(chunk)) != -1; ) {
			buffer.write(chunk, 0, n);
		}
		parse(reader, buffer.toByteArray());
	}

	private static void parse(ZLHtmlReader reader, byte[] d) {
		reader.startDocumentHandler();
		int textStart = 0;
		int i = 0;
		while (i < d.length) {
			final byte b = d[i];
			if (b == '<') {
				flushText(reader, d, textStart, i);
				// textStart moves past the markup so that its bytes are never reported as text.
				i = parseMarkup(reader, d, i);
				textStart = i;
			} else if (b == '&') {
				int end = i + 1;
				// An entity name is letters, digits and '#', at most 11 bytes after '&'. For
				// "&nbsp;" with '&' at 0, end stops at 5 on ';', which gives "nbsp". A non-ASCII
				// byte widens to a negative int, so it is not a letter and ends the name.
				while (end < d.length && end - i < 12 && (Character.isLetterOrDigit(d[end]) || d[end] == '#')) {
					++end;
				}
				// A reference needs a non-empty name followed directly by ';'. Otherwise, as in "a
				// & b", the '&' stays inside the current text run.
				if (end < d.length && d[end] == ';' && end > i + 1) {
					flushText(reader, d, textStart, i);
					reader.entityDataHandler(new String(d, i + 1, end - i - 1));
					i = end + 1;
					textStart = i;
				} else {
					++i;
				}
			} else {
				++i;
			}
		}
		// Reports the text after the last markup or entity.
		flushText(reader, d, textStart, d.length);
		reader.endDocumentHandler();
	}

	private static void flushText(ZLHtmlReader reader, byte[] d, int start, int end) {
		if (end > start) {
			reader.byteDataHandler(d, start, end - start);
		}
	}

	/** Handles the markup starting at d[start] == '<' and returns the index after it. */
	private static int parseMarkup(ZLHtmlReader reader, byte[] d, int start) {
		int i = start + 1;
		// A comment is skipped up to "-->". If it is never closed, the rest of the document is
		// skipped.
		if (startsWith(d, i, "!--")) {
			final int end = indexOf(d, i + 3, "-->");
			return end < 0 ? d.length : end + 3;
		}
		// Declarations and processing instructions end at the first '>', even one inside quotes.
		if (i < d.length && (d[i] == '!' || d[i] == '?')) {
			final int end = indexOf(d, i, ">");
			return end < 0 ? d.length : end + 1;
		}
		final boolean closing = i < d.length && d[i] == '/';
		if (closing) {
			++i;
		}
		final int nameStart = i;
		while (i < d.length && !isSpace(d[i]) && d[i] != '>' && d[i] != '/') {
			++i;
		}
		// A tag with an empty name, such as "<>" or "</>", reports only its '<' as text, and
		// scanning resumes on the next byte.
		if (i == nameStart) {
			// A lone '<' is text.
			reader.byteDataHandler(d, start, 1);
			return start + 1;
		}
		// Locale.ENGLISH keeps the lower-casing the same on every device locale.
		final String tag = new String(d, nameStart, i - nameStart).toLowerCase(Locale.ENGLISH);
		final ZLHtmlAttributeMap attributes = new ZLHtmlAttributeMap();
		boolean selfClosing = false;
		while (i < d.length && d[i] != '>') {
			if (isSpace(d[i])) {
				++i;
				continue;
			}
			if (d[i] == '/') {
				selfClosing = true;
				++i;
				continue;
			}
			final int attrStart = i;
			while (i < d.length && !isSpace(d[i]) && d[i] != '=' && d[i] != '>' && d[i] != '/') {
				++i;
			}
			final String name = new String(d, attrStart, i - attrStart).toLowerCase(Locale.ENGLISH);
			while (i < d.length && isSpace(d[i])) {
				++i;
			}
			byte[] value = new byte[0];
			if (i < d.length && d[i] == '=') {
				++i;
				while (i < d.length && isSpace(d[i])) {
					++i;
				}
				int valueStart = i;
				int valueEnd;
				if (i < d.length && (d[i] == '"' || d[i] == '\'')) {
					final byte quote = d[i];
					valueStart = ++i;
					while (i < d.length && d[i] != quote) {
						++i;
					}
					valueEnd = i;
					if (i < d.length) {
						++i;
					}
				} else {
					// An unquoted value stops only at a space or '>'. So "<img src=a.png/>" gets
					// the value "a.png/" and does not self-close.
					while (i < d.length && !isSpace(d[i]) && d[i] != '>') {
						++i;
					}
					valueEnd = i;
				}
				value = new byte[valueEnd - valueStart];
				System.arraycopy(d, valueStart, value, 0, value.length);
			}
			// Any attribute cancels an earlier '/', so only a '/' after the last attribute
			// self-closes. "<br/>" closes; "<a / href=x>" does not.
			selfClosing = false;
			// The name is empty when '=' opens the attribute, as in "<p =x>". Such a value is
			// parsed and then dropped.
			if (name.length() > 0) {
				attributes.put(name, value);
			}
		}
		if (closing) {
			reader.endElementHandler(tag);
		} else {
			reader.startElementHandler(tag, start, attributes);
			if (selfClosing) {
				reader.endElementHandler(tag);
			}
		}
		// Skips the closing '>', or stops at the end when the tag is unclosed.
		return i < d.length ? i + 1 : d.length;
	}

	private static boolean isSpace(byte b) {
		return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '\f';
	}

	/**
	 * Each byte is compared against a char, so only ASCII patterns can match.
	 */
	private static boolean startsWith(byte[] d, int from, String s) {
		if (from + s.length() > d.length) {
			return false;
		}
		for (int k = 0; k < s.length(); ++k) {
			if (d[from + k] != s.charAt(k)) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(byte[] d, int from, String s) {
		for (int i = from; i + s.length() <= d.length; ++i) {
			if (startsWith(d, i, s)) {
				return i;
			}
		}
		return -1;
	}
}
