package com.talrivel.zlibrary.text.view;

/**
 * One page of a text view: where it starts and ends, and how much of that is known
 * (PaintState). ZLTextView.preparePaintInfo fills in the unknown end.
 */
public final class ZLTextPage {
	public static final int NOTHING_TO_PAINT = 0;
	public static final int READY = 1;
	public static final int START_IS_KNOWN = 2;
	public static final int END_IS_KNOWN = 3;

	public final ZLTextWordCursor StartCursor = new ZLTextWordCursor();
	public final ZLTextWordCursor EndCursor = new ZLTextWordCursor();
	public int PaintState = NOTHING_TO_PAINT;
}
