/*
 * Builds and holds a text in memory: the builder methods append entries to the last paragraph
 * created, so createParagraph must come before any of them, and each Paragraph hands out an
 * Iterator over its entry list. Entries are plain objects of three classes (TextEntry,
 * ControlEntry, ZLImageEntry), and the iterator tells their type by class. A control is reported
 * as a hyperlink control exactly when it carries an id. Images are added by id together with the
 * shared image map, so each image is looked up only when it is asked for.
 */
package com.talrivel.zlibrary.text.model;

import com.talrivel.zlibrary.core.image.ZLImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The text model kept in memory. Consecutive text added to one paragraph is joined into one TEXT
 * entry, so a word is never split between entries.
 */
public class ZLTextPlainModel implements ZLTextModel {
	private final Map<String, ZLImage> myImageMap;
	private final List<Paragraph> myParagraphs = new ArrayList<Paragraph>();

	public ZLTextPlainModel(Map<String, ZLImage> imageMap) {
		myImageMap = imageMap;
	}

	@Override
	public int getParagraphsNumber() {
		return myParagraphs.size();
	}

	@Override
	public ZLTextParagraph getParagraph(int index) {
		return myParagraphs.get(index);
	}

	/** Starts a new, empty paragraph at the end of the text. */
	public void createParagraph(byte kind) {
		myParagraphs.add(new Paragraph(kind));
	}

	/**
	 * Throws IndexOutOfBoundsException when no paragraph has been created yet.
	 */
	private Paragraph last() {
		return myParagraphs.get(myParagraphs.size() - 1);
	}

	public void addText(char[] data, int offset, int length) {
		if (length <= 0) {
			return;
		}
		final Paragraph p = last();
		// Only the paragraph's last entry can be extended; text that follows a control or an image
		// starts a new TextEntry.
		final Object tail = p.myEntries.isEmpty() ? null : p.myEntries.get(p.myEntries.size() - 1);
		final TextEntry text;
		if (tail instanceof TextEntry) {
			text = (TextEntry) tail;
		} else {
			text = new TextEntry();
			p.myEntries.add(text);
		}
		if (text.myLength + length > text.myData.length) {
			// Grows to the larger of twice the capacity and the needed length: a 16-char buffer
			// holding 10, with 20 more coming, becomes 32.
			text.myData = Arrays.copyOf(text.myData, Math.max(2 * text.myData.length, text.myLength + length));
		}
		System.arraycopy(data, offset, text.myData, text.myLength, length);
		text.myLength += length;
	}

	public void addControl(short kind, boolean isStart) {
		// Plain controls carry hyperlink type 0 and no id, and the missing id is what makes
		// getType report them as CONTROL.
		last().myEntries.add(new ControlEntry(kind, isStart, (byte) 0, null));
	}

	public void addHyperlinkControl(short kind, byte hyperlinkType, String id) {
		// Always a start control; the paragraph cursor closes the link at a later plain end
		// control of the same kind.
		last().myEntries.add(new ControlEntry(kind, true, hyperlinkType, id));
	}

	public void addImage(String id, short vOffset, short kind) {
		last().myEntries.add(new ZLImageEntry(myImageMap, id, vOffset, kind));
	}

	private static final class TextEntry {
		/**
		 * Capacity starts at 16 and only grows; myLength is the part in use.
		 */
		char[] myData = new char[16];
		int myLength;
	}

	private static final class ControlEntry {
		final short Kind;
		final boolean IsStart;
		final byte HyperlinkType;
		final String HyperlinkId;

		ControlEntry(short kind, boolean isStart, byte hyperlinkType, String hyperlinkId) {
			Kind = kind;
			IsStart = isStart;
			HyperlinkType = hyperlinkType;
			HyperlinkId = hyperlinkId;
		}
	}

	private static final class Paragraph implements ZLTextParagraph {
		private final byte myKind;
		final List<Object> myEntries = new ArrayList<Object>();

		Paragraph(byte kind) {
			myKind = kind;
		}

		@Override
		public byte getKind() {
			return myKind;
		}

		@Override
		public EntryIterator iterator() {
			return new Iterator(myEntries);
		}
	}

	private static final class Iterator implements ZLTextParagraph.EntryIterator {
		private final List<Object> myEntries;
		/**
		 * Starts at -1 so that the first next() moves to entry 0.
		 */
		private int myIndex = -1;
		private Object myEntry;

		Iterator(List<Object> entries) {
			myEntries = entries;
		}

		@Override
		public boolean hasNext() {
			return myIndex + 1 < myEntries.size();
		}

		@Override
		public void next() {
			myEntry = myEntries.get(++myIndex);
		}

		@Override
		public byte getType() {
			if (myEntry instanceof TextEntry) {
				return ZLTextParagraph.Entry.TEXT;
			} else if (myEntry instanceof ZLImageEntry) {
				return ZLTextParagraph.Entry.IMAGE;
			}
			return ((ControlEntry) myEntry).HyperlinkId != null
					? ZLTextParagraph.Entry.HYPERLINK_CONTROL : ZLTextParagraph.Entry.CONTROL;
		}

		@Override
		public char[] getTextData() {
			// The backing buffer itself is returned, so its length can exceed getTextLength; only
			// the first getTextLength chars are text.
			return myEntry instanceof TextEntry ? ((TextEntry) myEntry).myData : null;
		}

		@Override
		public int getTextOffset() {
			// Text always starts at index 0 of its buffer.
			return 0;
		}

		@Override
		public int getTextLength() {
			return myEntry instanceof TextEntry ? ((TextEntry) myEntry).myLength : 0;
		}

		@Override
		public short getControlKind() {
			return myEntry instanceof ControlEntry ? ((ControlEntry) myEntry).Kind : 0;
		}

		@Override
		public boolean getControlIsStart() {
			return myEntry instanceof ControlEntry && ((ControlEntry) myEntry).IsStart;
		}

		@Override
		public byte getHyperlinkType() {
			return myEntry instanceof ControlEntry ? ((ControlEntry) myEntry).HyperlinkType : 0;
		}

		@Override
		public String getHyperlinkId() {
			return myEntry instanceof ControlEntry ? ((ControlEntry) myEntry).HyperlinkId : null;
		}

		@Override
		public ZLImageEntry getImageEntry() {
			return myEntry instanceof ZLImageEntry ? (ZLImageEntry) myEntry : null;
		}
	}
}
