/*
 * Turns one model paragraph into a flat char array and a table of elements for the layout. Text
 * entries are joined, each image becomes one U+FFFC character recorded by its offset, hyperlink
 * controls become [start, end) offset ranges, and start controls before any text give the
 * paragraph's kinds. Cursors are built once and shared through a cache that holds one model's
 * cursors at a time, at most 256 of them, dropping the least recently used. All access to that
 * cache is synchronized on it.
 */
package com.talrivel.zlibrary.text.view;

import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.text.hyphenation.ZLTextHyphenator;
import com.talrivel.zlibrary.text.model.ZLTextModel;
import com.talrivel.zlibrary.text.model.ZLTextParagraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.vimgadgets.linebreak.LineBreaker;

/**
 * A paragraph of a model cut into elements: every white-space character is a space, every image
 * an element of its own, and the rest is cut into words where the hyphenator's line breaker
 * allows a break (between most CJK characters, but not before closing punctuation).
 */
public final class ZLTextParagraphCursor {
	/**
	 * Keyed weakly by model, so the cache does not by itself keep a model alive.
	 */
	private static final Map<ZLTextModel, Map<Integer, ZLTextParagraphCursor>> ourCache =
		new WeakHashMap<ZLTextModel, Map<Integer, ZLTextParagraphCursor>>();

	public static ZLTextParagraphCursor cursor(ZLTextModel model, int index) {
		synchronized (ourCache) {
			Map<Integer, ZLTextParagraphCursor> map = ourCache.get(model);
			if (map == null) {
				// A model not seen before drops every other model's cursors, so the cache holds
				// one model at a time.
				ourCache.clear();
				// Access order (the true argument) together with removeEldestEntry makes an LRU
				// cache: adding the 257th cursor evicts the one used longest ago.
				map = new LinkedHashMap<Integer, ZLTextParagraphCursor>(64, 0.75f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<Integer, ZLTextParagraphCursor> eldest) {
						return size() > 256;
					}
				};
				ourCache.put(model, map);
			}
			ZLTextParagraphCursor cursor = map.get(index);
			if (cursor == null) {
				cursor = new ZLTextParagraphCursor(model, index);
				map.put(index, cursor);
			}
			return cursor;
		}
	}

	static void clearCache() {
		synchronized (ourCache) {
			ourCache.clear();
		}
	}

	private static final char IMAGE = '\uFFFC';

	public final ZLTextModel Model;
	public final int Index;
	/** An end-of-section paragraph: it shows nothing, and the text after it starts a page. */
	final boolean EndsSection;
	/** The style kinds the paragraph opens before its text, outermost first. */
	final short[] Kinds;
	/**
	 * myText holds the paragraph's characters; element i covers myText[myStarts[i], myStarts[i] +
	 * myLengths[i]), and only the first mySize slots of the two arrays are used.
	 */
	final char[] myText;
	private final int[] myStarts;
	private final int[] myLengths;
	private final int mySize;
	private final List<int[]> myHyperlinkRanges = new ArrayList<int[]>();
	private final List<ZLTextHyperlink> myHyperlinks = new ArrayList<ZLTextHyperlink>();
	/** Images stand in the text as one object-replacement character each, by offset. */
	private final Map<Integer, ZLImage> myImages = new HashMap<Integer, ZLImage>();

	private ZLTextParagraphCursor(ZLTextModel model, int index) {
		Model = model;
		Index = index;
		final StringBuilder text = new StringBuilder();
		final ZLTextParagraph paragraph = model.getParagraph(index);
		EndsSection = paragraph.getKind() == ZLTextParagraph.Kind.END_OF_SECTION_PARAGRAPH;
		// openLink is {start offset, end offset, control kind} of the hyperlink not yet closed.
		int[] openLink = null;
		short[] kinds = new short[0];
		for (ZLTextParagraph.EntryIterator it = paragraph.iterator(); it.hasNext(); ) {
			it.next();
			switch (it.getType()) {
				case ZLTextParagraph.Entry.TEXT:
					text.append(it.getTextData(), it.getTextOffset(), it.getTextLength());
					break;
				case ZLTextParagraph.Entry.IMAGE:
					// An image missing from the map leaves no character and no element.
					final ZLImage image = it.getImageEntry().getImage();
					if (image != null) {
						myImages.put(text.length(), image);
						text.append(IMAGE);
					}
					break;
				case ZLTextParagraph.Entry.HYPERLINK_CONTROL:
					// The range starts with its end equal to its start; the end is set when a
					// matching end control arrives.
					openLink = new int[] { text.length(), text.length(), it.getControlKind() };
					myHyperlinkRanges.add(openLink);
					myHyperlinks.add(new ZLTextHyperlink(it.getHyperlinkType(), it.getHyperlinkId()));
					break;
				case ZLTextParagraph.Entry.CONTROL:
					// Only start controls met before any character count; once text or an image
					// has been added, later controls add no kinds.
					if (text.length() == 0 && it.getControlIsStart()) {
						kinds = Arrays.copyOf(kinds, kinds.length + 1);
						kinds[kinds.length - 1] = it.getControlKind();
					}
					// A link is closed by an end control of the same kind its hyperlink control
					// opened.
					if (openLink != null && !it.getControlIsStart() && it.getControlKind() == openLink[2]) {
						openLink[1] = text.length();
						openLink = null;
					}
					break;
			}
		}
		// A link that is never closed runs to the end of the paragraph.
		if (openLink != null) {
			openLink[1] = text.length();
		}
		Kinds = kinds;
		myText = new char[text.length()];
		text.getChars(0, myText.length, myText, 0);
		final byte[] breaks = new byte[myText.length];
		// breaks[k] tells whether a line may end after myText[k]; the loop below reads breaks[end
		// - 1] before taking myText[end].
		ZLTextHyphenator.Instance().getBreaks(myText, 0, myText.length, breaks);
		final int[] starts = new int[myText.length];
		final int[] lengths = new int[myText.length];
		int count = 0;
		// Each space and each image character becomes an element of one character; any other run
		// grows until a space, an image, or a place where the breaker allows a break. "ab cd",
		// with no break allowed after 'a', gives starts [0, 2, 3] and lengths [2, 1, 2].
		for (int i = 0; i < myText.length; ) {
			int end = i + 1;
			if (!isSpace(myText[i]) && myText[i] != IMAGE) {
				while (end < myText.length && !isSpace(myText[end]) && myText[end] != IMAGE
						&& breaks[end - 1] == LineBreaker.NOBREAK) {
					++end;
				}
			}
			starts[count] = i;
			lengths[count] = end - i;
			++count;
			i = end;
		}
		myStarts = starts;
		myLengths = lengths;
		mySize = count;
	}

	static boolean isSpace(char ch) {
		// Adds the no-break space, which Character.isWhitespace does not count, so it separates
		// words too.
		return Character.isWhitespace(ch) || ch == '\u00A0' || ch == '\u3000';
	}


	public int getParagraphLength() {
		return mySize;
	}

	public boolean isFirst() {
		return Index == 0;
	}

	public boolean isLast() {
		return Index + 1 >= Model.getParagraphsNumber();
	}

	public ZLTextParagraphCursor next() {
		return isLast() ? null : cursor(Model, Index + 1);
	}

	public ZLTextParagraphCursor previous() {
		return isFirst() ? null : cursor(Model, Index - 1);
	}

	boolean isSpaceElement(int index) {
		return isSpace(myText[myStarts[index]]);
	}

	int getElementStart(int index) {
		return myStarts[index];
	}

	int getElementLength(int index) {
		return myLengths[index];
	}

	/** The element that holds the paragraph's character at offset, or the paragraph length. */
	int elementAtOffset(int offset) {
		// Binary search over the element ranges: in "ab cd", offset 4 tries element 1 ([2, 3), too
		// early), then element 2 ([3, 5)), and returns 2; an offset past the text ends the search
		// at mySize.
		int low = 0;
		int high = mySize - 1;
		while (low <= high) {
			final int mid = (low + high) >>> 1;
			if (myStarts[mid] + myLengths[mid] <= offset) {
				low = mid + 1;
			} else if (myStarts[mid] > offset) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return mySize;
	}

	/** The image an element stands for, or null for text. */
	ZLImage getImage(int element) {
		// Keys are element starts, because an image's element begins at its own character.
		return myImages.isEmpty() ? null : myImages.get(myStarts[element]);
	}

	/** The hyperlink over the character at offset, or null. */
	ZLTextHyperlink hyperlinkAt(int offset) {
		// Ranges are checked in order, so the first one that covers the offset wins.
		for (int i = 0; i < myHyperlinkRanges.size(); ++i) {
			final int[] range = myHyperlinkRanges.get(i);
			if (range[0] <= offset && offset < range[1]) {
				return myHyperlinks.get(i);
			}
		}
		return null;
	}

	/** The paragraph offset of a position in it. */
	int offsetOf(int elementIndex, int charIndex) {
		// An element index at or past the end stands for the paragraph's end.
		return elementIndex >= mySize ? myText.length : myStarts[elementIndex] + charIndex;
	}

	public ZLTextElement getElement(int index) {
		if (index < 0 || index >= mySize) {
			return null;
		}
		// Spaces share the one HSpace, while each call for a word makes a new ZLTextWord over
		// myText.
		return isSpaceElement(index) ? ZLTextElement.HSpace : new ZLTextWord(myText, myStarts[index], myLengths[index]);
	}
}
