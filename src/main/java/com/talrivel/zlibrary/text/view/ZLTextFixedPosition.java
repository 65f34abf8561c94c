package com.talrivel.zlibrary.text.view;

/**
 * A position held as three numbers: what positions read from the database, selections and
 * search hits are kept as. Fixed positions are equal when they point at the same place.
 */
public class ZLTextFixedPosition extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	public final int ParagraphIndex;
	public final int ElementIndex;
	public final int CharIndex;

	public ZLTextFixedPosition(int paragraphIndex, int elementIndex, int charIndex) {
		ParagraphIndex = paragraphIndex;
		ElementIndex = elementIndex;
		CharIndex = charIndex;
	}

	public ZLTextFixedPosition(ZLTextPosition position) {
		this(position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex());
	}

	public int getParagraphIndex() {
		return ParagraphIndex;
	}

	public int getElementIndex() {
		return ElementIndex;
	}

	public int getCharIndex() {
		return CharIndex;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZLTextFixedPosition && samePositionAs((ZLTextFixedPosition) o);
	}

	@Override
	public int hashCode() {
		return (ParagraphIndex << 16) + (ElementIndex << 4) + CharIndex;
	}
}
