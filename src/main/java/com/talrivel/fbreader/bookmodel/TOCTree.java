package com.talrivel.fbreader.bookmodel;

import com.talrivel.zlibrary.core.tree.ZLTree;
import com.talrivel.zlibrary.text.model.ZLTextModel;

/**
 * The book's table of contents: the root has no text and no reference; each entry below it names
 * the paragraph where its part of the text starts.
 */
public class TOCTree extends ZLTree<TOCTree> {
	private String myText;
	private Reference myReference;

	public TOCTree() {
		super();
	}

	public TOCTree(TOCTree parent) {
		super(parent);
	}

	public String getText() {
		return myText;
	}

	public void setText(String text) {
		myText = text;
	}

	public Reference getReference() {
		return myReference;
	}

	public void setReference(ZLTextModel model, int paragraphIndex) {
		myReference = new Reference(paragraphIndex, model);
	}

	public static class Reference {
		public final int ParagraphIndex;
		public final ZLTextModel Model;

		public Reference(final int paragraphIndex, final ZLTextModel model) {
			ParagraphIndex = paragraphIndex;
			Model = model;
		}
	}
}
