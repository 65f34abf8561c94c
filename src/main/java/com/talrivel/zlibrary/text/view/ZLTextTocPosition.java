package com.talrivel.zlibrary.text.view;

/**
 * A position given as text, as the book-position extra carries it: up to three numbers
 * (paragraph, element, character) separated by any other characters; missing numbers are 0.
 */
public class ZLTextTocPosition extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	private final int[] myNumbers = new int[3];

	public ZLTextTocPosition(String position) {
		if (position != null) {
			int index = 0;
			boolean inNumber = false;
			for (int i = 0; i < position.length() && index < 3; ++i) {
				final char ch = position.charAt(i);
				if (ch >= '0' && ch <= '9') {
					myNumbers[index] = myNumbers[index] * 10 + (ch - '0');
					inNumber = true;
				} else if (inNumber) {
					inNumber = false;
					++index;
				}
			}
		}
	}

	public int getParagraphIndex() {
		return myNumbers[0];
	}

	public int getElementIndex() {
		return myNumbers[1];
	}

	public int getCharIndex() {
		return myNumbers[2];
	}
}
