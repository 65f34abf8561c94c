package com.talrivel.zlibrary.text.view;

/**
 * One unit of a laid-out paragraph: a word (ZLTextWord) or a space (HSpace).
 */
public abstract class ZLTextElement {
	public static final ZLTextElement HSpace = new ZLTextElement() {
	};
}
