package com.talrivel.fbreader.bookmodel;

import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.text.model.ZLTextParagraph;
import com.talrivel.zlibrary.text.model.ZLTextPlainModel;

/**
 * Builds a BookModel: paragraphs with their text, the style kinds that are open (a stack), style
 * and hyperlink controls, images, hyperlink labels, and contents entries made from titles.
 */
public class BookReader {
	public final BookModel Model;

	private ZLTextPlainModel myCurrentTextModel;
	private short[] myKindStack = new short[20];
	private int myKindStackSize;

	private boolean myParagraphIsOpen;
	private boolean myParagraphIsNonEmpty;
	/** The open paragraph was begun by beginWrap; a beginParagraph inside the wrap continues it. */
	private boolean myWrapIsOpen;

	/** Labels added between paragraphs: they point at the next text paragraph. */
	private final java.util.List<String> myPendingLabels = new java.util.ArrayList<String>();

	private boolean myInsideTitle;
	private int myTitleParagraph = -1;
	private final StringBuilder myTitleText = new StringBuilder();

	public BookReader(BookModel model) {
		Model = model;
	}

	public void setMainTextModel() {
		myCurrentTextModel = (ZLTextPlainModel) Model.BookTextModel;
	}

	public void pushKind(short kind) {
		if (myKindStackSize == myKindStack.length) {
			myKindStack = java.util.Arrays.copyOf(myKindStack, 2 * myKindStackSize);
		}
		myKindStack[myKindStackSize++] = kind;
	}

	public boolean popKind() {
		if (myKindStackSize == 0) {
			return false;
		}
		--myKindStackSize;
		return true;
	}

	/**
	 * Opens a paragraph (closing one that is open) and starts in it every style kind on the stack,
	 * outermost first. Inside a wrap that has no text of its own yet, the wrap's paragraph is
	 * continued and only the innermost kind is started.
	 */
	public void beginParagraph() {
		if (myWrapIsOpen && myParagraphIsOpen) {
			myWrapIsOpen = false;
			if (myKindStackSize > 0) {
				myCurrentTextModel.addControl(myKindStack[myKindStackSize - 1], true);
			}
			return;
		}
		endParagraph();
		myCurrentTextModel.createParagraph(ZLTextParagraph.Kind.TEXT_PARAGRAPH);
		for (String label : myPendingLabels) {
			Model.addHyperlinkLabel(label, myCurrentTextModel, myCurrentTextModel.getParagraphsNumber() - 1);
		}
		myPendingLabels.clear();
		for (int i = 0; i < myKindStackSize; ++i) {
			myCurrentTextModel.addControl(myKindStack[i], true);
		}
		myParagraphIsOpen = true;
		myParagraphIsNonEmpty = false;
		if (myInsideTitle && myTitleParagraph < 0) {
			myTitleParagraph = myCurrentTextModel.getParagraphsNumber() - 1;
		}
	}

	public void endParagraph() {
		myParagraphIsOpen = false;
		myWrapIsOpen = false;
	}

	/**
	 * Opens the paragraph of a wrapped block, such as a list item, that starts with a marker: the
	 * first paragraph begun inside the wrap continues it.
	 */
	public void beginWrap() {
		beginParagraph();
		myWrapIsOpen = true;
	}

	public void endWrap() {
		endParagraph();
	}

	public boolean paragraphIsOpen() {
		return myParagraphIsOpen;
	}

	public boolean paragraphIsNonEmpty() {
		return myParagraphIsNonEmpty;
	}

	/** Ends the open paragraph and adds an end-of-section paragraph: the text after it starts a new page. */
	public void insertEndOfSectionParagraph() {
		endParagraph();
		myCurrentTextModel.createParagraph(ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH);
	}

	public void addData(char[] data) {
		addData(data, 0, data.length, false);
	}

	/**
	 * Adds text to the open paragraph; with none open (TxtPlugin adds its first line before any
	 * beginParagraph) a paragraph is opened first. Text inside a title is also kept for the
	 * contents entry, unless direct is true.
	 */
	public void addData(char[] data, int offset, int length, boolean direct) {
		if (length <= 0) {
			return;
		}
		if (!myParagraphIsOpen) {
			beginParagraph();
		}
		myCurrentTextModel.addText(data, offset, length);
		if (!myParagraphIsNonEmpty) {
			for (int i = offset; i < offset + length; ++i) {
				if (!Character.isWhitespace(data[i])) {
					myParagraphIsNonEmpty = true;
					break;
				}
			}
		}
		if (myInsideTitle && !direct) {
			myTitleText.append(data, offset, length);
		}
	}

	public void addControl(short kind, boolean isStart) {
		if (myParagraphIsOpen) {
			myCurrentTextModel.addControl(kind, isStart);
		}
	}

	/**
	 * Opens a hyperlink of the given style kind; an id of the form "scheme:..." (a URL) is
	 * external, anything else names a label of this book. addControl(kind, false) closes it.
	 */
	public void addHyperlinkControl(short kind, String label) {
		if (!myParagraphIsOpen) {
			beginParagraph();
		}
		final byte type = label.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")
				? FBHyperlinkType.EXTERNAL : FBHyperlinkType.INTERNAL;
		myCurrentTextModel.addHyperlinkControl(kind, type, label);
	}

	/** Makes label point at the open paragraph, or at the next text paragraph when none is open. */
	public void addHyperlinkLabel(String label) {
		if (myParagraphIsOpen) {
			Model.addHyperlinkLabel(label, myCurrentTextModel, myCurrentTextModel.getParagraphsNumber() - 1);
		} else {
			myPendingLabels.add(label);
		}
	}

	public void addImageReference(String id, short vOffset, short kind) {
		if (!myParagraphIsOpen) {
			beginParagraph();
		}
		myWrapIsOpen = false;
		myCurrentTextModel.addImage(id, vOffset, kind);
		myParagraphIsNonEmpty = true;
	}

	public void addImage(String id, ZLImage image) {
		Model.addImage(id, image);
	}

	public void enterTitle() {
		myInsideTitle = true;
		myTitleParagraph = myParagraphIsOpen ? myCurrentTextModel.getParagraphsNumber() - 1 : -1;
		myTitleText.setLength(0);
	}

	/** Ends a title; its text becomes a top-level contents entry pointing at its first paragraph. */
	public void exitTitle() {
		myInsideTitle = false;
		final String text = myTitleText.toString().replaceAll("\\s+", " ").trim();
		if (myTitleParagraph >= 0 && text.length() > 0) {
			final TOCTree entry = new TOCTree(Model.TOCTree);
			entry.setText(text);
			entry.setReference(myCurrentTextModel, myTitleParagraph);
		}
		myTitleParagraph = -1;
	}
}
