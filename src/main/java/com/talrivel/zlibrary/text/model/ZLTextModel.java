package com.talrivel.zlibrary.text.model;

/**
 * A text split into paragraphs; paragraph i is read through getParagraph(i).
 */
public interface ZLTextModel {
	int getParagraphsNumber();

	ZLTextParagraph getParagraph(int index);
}
