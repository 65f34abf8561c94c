package com.talrivel.zlibrary.text.view;

import java.io.Serializable;

/**
 * A place in a text model: a paragraph, an element (word or space) in it, and a character in
 * that element. Positions compare in reading order.
 */
public abstract class ZLTextPosition implements Comparable<ZLTextPosition>, Serializable {
	private static final long serialVersionUID = 1L;

	public abstract int getParagraphIndex();

	public abstract int getElementIndex();

	public abstract int getCharIndex();

	public int compareTo(ZLTextPosition position) {
		int diff = getParagraphIndex() - position.getParagraphIndex();
		if (diff != 0) {
			return diff < 0 ? -1 : 1;
		}
		diff = getElementIndex() - position.getElementIndex();
		if (diff != 0) {
			return diff < 0 ? -1 : 1;
		}
		diff = getCharIndex() - position.getCharIndex();
		return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
	}

	public boolean samePositionAs(ZLTextPosition position) {
		return position != null && compareTo(position) == 0;
	}

	@Override
	public String toString() {
		return getParagraphIndex() + "," + getElementIndex() + "," + getCharIndex();
	}
}
