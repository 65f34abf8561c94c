package com.talrivel.zlibrary.text.hyphenation;

import org.vimgadgets.linebreak.LineBreaker;

/**
 * Tells the text layout where a line may end inside a run of text, by the rules of the book's
 * language (load). Words are not split with hyphens: no hyphenation patterns ship with the app.
 */
public class ZLTextHyphenator {
	private static ZLTextHyphenator ourInstance;

	private String myLanguage;
	private LineBreaker myLineBreaker = new LineBreaker(null);

	public static ZLTextHyphenator Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLTextHyphenator();
		}
		return ourInstance;
	}

	/** Switches to the line-breaking rules of language (an ISO code; null for the default locale). */
	public void load(String language) {
		if (language == null ? myLanguage != null : !language.equals(myLanguage)) {
			myLanguage = language;
			myLineBreaker = new LineBreaker(language);
		}
	}

	/** See LineBreaker.setLineBreaks: breaks[i] tells whether a line may end after data[offset + i]. */
	public void getBreaks(char[] data, int offset, int length, byte[] breaks) {
		myLineBreaker.setLineBreaks(data, offset, length, breaks);
	}
}
