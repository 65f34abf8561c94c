package com.talrivel.zlibrary.text.view;

/**
 * A hyperlink of the text: its type (FBHyperlinkType: internal or external) and its target,
 * a label of the book model or a URL. The view hands it to the "processHyperlink" action.
 */
public final class ZLTextHyperlink {
	public final byte Type;
	public final String Id;

	ZLTextHyperlink(byte type, String id) {
		Type = type;
		Id = id;
	}
}
