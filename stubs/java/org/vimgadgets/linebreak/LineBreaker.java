/*
 * Stand-in for the line-breaking library's Java binding (a native library that finds where a line
 * may end, per Unicode line-breaking rules). No registry serves it, so this small replacement does
 * the same job in plain Java with java.text.BreakIterator, with no native code.
 */
package org.vimgadgets.linebreak;

import java.text.BreakIterator;
import java.util.Locale;

public final class LineBreaker {
	/** A line must end after this character (a newline). */
	public static final byte MUSTBREAK = 0;
	/** A line may end after this character. */
	public static final byte ALLOWBREAK = 1;
	/** A line may not end after this character. */
	public static final byte NOBREAK = 2;

	private final Locale myLocale;

	public LineBreaker(String language) {
		myLocale = language != null && language.length() > 0 ? new Locale(language) : Locale.getDefault();
	}

	/**
	 * Fills breaks[i] (0 <= i < length) with what may follow data[offset + i]: MUSTBREAK,
	 * ALLOWBREAK or NOBREAK. The last character is always a break opportunity.
	 */
	public void setLineBreaks(char[] data, int offset, int length, byte[] breaks) {
		if (length <= 0) {
			return;
		}
		java.util.Arrays.fill(breaks, 0, length, NOBREAK);
		final BreakIterator iterator = BreakIterator.getLineInstance(myLocale);
		iterator.setText(new String(data, offset, length));
		for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
			if (end > 0) {
				final char last = data[offset + end - 1];
				breaks[end - 1] = last == '\n' || last == '\r' || last == '\u2028' ? MUSTBREAK : ALLOWBREAK;
			}
		}
	}
}
