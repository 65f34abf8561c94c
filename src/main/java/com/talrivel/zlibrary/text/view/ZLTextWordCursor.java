package com.talrivel.zlibrary.text.view;

/**
 * A movable position over a text model's paragraphs and their elements. A cursor made with no
 * paragraph is null until setCursor is given one.
 */
public final class ZLTextWordCursor extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	private transient ZLTextParagraphCursor myParagraphCursor;
	private int myElementIndex;
	private int myCharIndex;

	public ZLTextWordCursor() {
	}

	public ZLTextWordCursor(ZLTextWordCursor cursor) {
		setCursor(cursor);
	}

	public ZLTextWordCursor(ZLTextParagraphCursor paragraphCursor) {
		setCursor(paragraphCursor);
	}

	/** A cursor is kept (in an intent, a file) as the fixed position it points at. */
	private Object writeReplace() {
		return new ZLTextFixedPosition(this);
	}

	public void setCursor(ZLTextWordCursor cursor) {
		myParagraphCursor = cursor.myParagraphCursor;
		myElementIndex = cursor.myElementIndex;
		myCharIndex = cursor.myCharIndex;
	}

	public void setCursor(ZLTextParagraphCursor paragraphCursor) {
		myParagraphCursor = paragraphCursor;
		myElementIndex = 0;
		myCharIndex = 0;
	}

	public boolean isNull() {
		return myParagraphCursor == null;
	}

	public ZLTextParagraphCursor getParagraphCursor() {
		return myParagraphCursor;
	}

	public int getParagraphIndex() {
		return myParagraphCursor != null ? myParagraphCursor.Index : 0;
	}

	public int getElementIndex() {
		return myElementIndex;
	}

	public int getCharIndex() {
		return myCharIndex;
	}

	/** The element at the cursor, or null at the end of its paragraph. */
	public ZLTextElement getElement() {
		return myParagraphCursor == null ? null : myParagraphCursor.getElement(myElementIndex);
	}

	public boolean isEndOfParagraph() {
		return myParagraphCursor != null && myElementIndex >= myParagraphCursor.getParagraphLength();
	}

	public boolean isEndOfText() {
		return isEndOfParagraph() && myParagraphCursor.isLast();
	}

	/** Moves inside the current paragraph; an index past the end stops at the end. */
	public void moveTo(int elementIndex, int charIndex) {
		if (myParagraphCursor == null) {
			return;
		}
		final int length = myParagraphCursor.getParagraphLength();
		if (elementIndex >= length) {
			myElementIndex = length;
			myCharIndex = 0;
		} else {
			myElementIndex = Math.max(0, elementIndex);
			myCharIndex = Math.max(0, Math.min(charIndex, myParagraphCursor.getElementLength(myElementIndex) - 1));
		}
	}

	public void nextWord() {
		if (myParagraphCursor != null && myElementIndex < myParagraphCursor.getParagraphLength()) {
			++myElementIndex;
			myCharIndex = 0;
		}
	}

	/** Moves to the start of the next paragraph; false, and no move, at the last one. */
	public boolean nextParagraph() {
		if (myParagraphCursor == null || myParagraphCursor.isLast()) {
			return false;
		}
		setCursor(myParagraphCursor.next());
		return true;
	}

	/** Moves to the start of the previous paragraph; false, and no move, at the first one. */
	public boolean previousParagraph() {
		if (myParagraphCursor == null || myParagraphCursor.isFirst()) {
			return false;
		}
		setCursor(myParagraphCursor.previous());
		return true;
	}
}
