package com.talrivel.zlibrary.text.model;

/**
 * One paragraph: a kind and a run of entries (text, style controls, hyperlink controls, images).
 */
public interface ZLTextParagraph {
	interface Entry {
		byte TEXT = 1;
		byte IMAGE = 2;
		byte CONTROL = 3;
		byte HYPERLINK_CONTROL = 4;
	}

	interface Kind {
		byte TEXT_PARAGRAPH = 0;
		/** Ends a section: the text that follows starts on a new page. */
		byte END_OF_SECTION_PARAGRAPH = 1;
	}

	/**
	 * Walks the entries in order: call next() before reading each one. The getters answer for
	 * the entry that next() moved to; those of other entry types give 0, false or null.
	 */
	interface EntryIterator {
		boolean hasNext();

		void next();

		byte getType();

		char[] getTextData();

		int getTextOffset();

		int getTextLength();

		/** The style kind opened or closed by a CONTROL or HYPERLINK_CONTROL entry. */
		short getControlKind();

		/** True where a control opens its kind, false where it closes it. */
		boolean getControlIsStart();

		/** One of FBHyperlinkType's values, for HYPERLINK_CONTROL entries. */
		byte getHyperlinkType();

		/** The hyperlink's target: a URL, or a label of the book model. */
		String getHyperlinkId();

		ZLImageEntry getImageEntry();
	}

	byte getKind();

	EntryIterator iterator();
}
