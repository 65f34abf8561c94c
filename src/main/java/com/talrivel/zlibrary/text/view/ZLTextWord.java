package com.talrivel.zlibrary.text.view;

/**
 * A word of a paragraph: Length characters of the paragraph's text Data from Offset, which is
 * also the word's offset in the paragraph.
 */
public final class ZLTextWord extends ZLTextElement {
	public final char[] Data;
	public final int Offset;
	public final int Length;

	ZLTextWord(char[] data, int offset, int length) {
		Data = data;
		Offset = offset;
		Length = length;
	}

	public int getParagraphOffset() {
		return Offset;
	}

	@Override
	public String toString() {
		return new String(Data, Offset, Length);
	}
}
