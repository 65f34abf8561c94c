/*
 * Lays pages out lazily. Page starts are kept as position triples and found one at a time by
 * extendPages, which lays out the last known page and takes its end as the next start, until a
 * page reaches the end of the text. The current page is the one whose start is the last at or
 * before myPosition (pageOf), so turning, going to a page and searching all just move that
 * position. paint hands over the context and useContext restarts the layout whenever the size,
 * font, spacing or margins change; only one laid-out page is cached. Selection, the read-aloud
 * range and find hits are positions painted as highlightings, and every public method synchronizes
 * on the view.
 */
package com.talrivel.zlibrary.text.view;

import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.core.view.ZLPaintContext;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.model.ZLTextModel;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays a text model out into pages of the paint context's size, with the font, size, line
 * spacing and margins its subclass gives, and draws them. Pages are counted from the start of
 * the text, so every page has a fixed start, a number, a previous and a next page.
 * Positions end ranges exclusively: a range [start, end) covers what lies before end.
 */
public abstract class ZLTextView extends ZLView {
	/**
	 * Called on every change of the current position, with the start cursor of the page the
	 * position now falls on.
	 */
	public interface PageChangeHandler {
		void onPageChanged(ZLTextPosition position);
	}

	/**
	 * Current counts from 1; Total is the number of pages in the whole text.
	 */
	public static class PagePosition {
		public final int Current;
		public final int Total;

		PagePosition(int current, int total) {
			Current = current;
			Total = total;
		}
	}

	/** A range drawn over the text in a colour; Data is what the range stands for, if anything. */
	protected static final class Highlighting {
		public final ZLTextPosition Start;
		public final ZLTextPosition End;
		public final ZLColor Color;
		public final Object Data;

		public Highlighting(ZLTextPosition start, ZLTextPosition end, ZLColor color, Object data) {
			Start = start;
			End = end;
			Color = color;
			Data = data;
		}
	}

	/**
	 * StartElement and StartChar give the line's first character, and EndElement and EndChar its
	 * exclusive end, where the paragraph's next line starts. Y is measured from the top margin,
	 * and Height covers the text, any images, and the paragraph's top margin on its first line.
	 */
	private static final class Line {
		int Paragraph;
		float Left;
		int StartElement, StartChar, EndElement, EndChar;
		int Height;
		/** Space below the text: the paragraph's bottom margin on its last line. */
		int Below;
		int Y;
		boolean EndsParagraph;
	}

	/** How a paragraph is set, from the CSS descriptions of its kinds. */
	private static final class ParagraphStyle {
		int FontSize;
		boolean Bold;
		String Align = "";
		String Indent = "";
		String MarginTop = "";
		String MarginBottom = "";
	}

	/**
	 * The End fields give the position just after the page, which is the start of the following
	 * page; EndsText marks the page that reaches the end of the text.
	 */
	private static final class Page {
		final List<Line> Lines = new ArrayList<Line>();
		int EndParagraph, EndElement, EndChar;
		boolean EndsText;
	}

	public ZLView.PageIndex pageIndex = ZLView.PageIndex.current;

	private ZLTextModel myModel;
	private PageChangeHandler myPageChangeHandler;
	/**
	 * The page shown is the one that holds this position, which need not be a page start.
	 */
	private ZLTextPosition myPosition = new ZLTextFixedPosition(0, 0, 0);

	private ZLPaintContext myContext;
	/**
	 * The text of every setting the layout depends on; useContext restarts the layout when it
	 * changes.
	 */
	private String myLayoutKey;
	/**
	 * One table per font key, indexed by char value; -1 marks a width not measured yet.
	 */
	private final Map<String, float[]> myCharWidthTables = new HashMap<String, float[]>();
	private float[] myCharWidths;
	private String myFontKey;
	/**
	 * Keyed by paragraph index and reset along with the pages.
	 */
	private final Map<Integer, ParagraphStyle> myStyles = new HashMap<Integer, ParagraphStyle>();
	/**
	 * Values may be null for images the context can't show; they are kept so the context is not
	 * asked again.
	 */
	private final Map<ZLImage, int[]> myImageSizes = new HashMap<ZLImage, int[]>();
	/**
	 * Page starts stored as triples (paragraph, element, char): page k uses slots 3k, 3k+1 and
	 * 3k+2, and only the first myPageCount triples are valid.
	 */
	private int[] myPageStarts = new int[3 * 64];
	private int myPageCount;
	/**
	 * Set once a laid-out page has reached the end of the text, after which myPageCount is the
	 * total.
	 */
	private boolean myAllPagesKnown;
	/**
	 * Number of the one laid-out page kept in myCachedPage, or -1 when none is kept.
	 */
	private int myCachedPageIndex = -1;
	private Page myCachedPage;

	private ZLTextPosition mySelectionStart;
	private ZLTextPosition mySelectionEnd;
	/**
	 * The word the selection began on; the selection always includes it.
	 */
	private ZLTextPosition mySelectionAnchor;
	private ZLTextPosition myHighlightStart;
	private ZLTextPosition myHighlightEnd;
	/**
	 * Each hit is a [start, end) pair, kept in text order.
	 */
	private final List<ZLTextFixedPosition[]> myFindResults = new ArrayList<ZLTextFixedPosition[]>();
	/**
	 * Index of the hit last moved to, or -1 when none.
	 */
	private int myCurrentFindResult = -1;

	protected abstract String getFontFamily();

	protected abstract int getFontSize();

	/** Line height in percent of the font's. */
	protected abstract int getLineSpacePercent();

	protected abstract int getLeftMargin();

	protected abstract int getRightMargin();

	protected abstract int getTopMargin();

	protected abstract int getBottomMargin();

	protected abstract ZLColor getTextColor();

	protected abstract ZLColor getSelectionBackgroundColor();

	protected abstract ZLColor getHighlightingColor();

	/** The CSS description of a style kind, or null; paragraphs are set by those of their kinds. */
	protected ZLTextNGStyleDescription getStyleDescription(short kind) {
		return null;
	}

	/** Ranges the subclass adds (notes, marks); called for each drawn page. */
	protected void collectHighlightings(List<Highlighting> highlightings) {
	}

	/**
	 * The view returns to the start, and the selection, highlight and find results are dropped
	 * because their positions belong to the old model.
	 */
	public synchronized void setModel(ZLTextModel model) {
		myModel = model;
		myPosition = new ZLTextFixedPosition(0, 0, 0);
		mySelectionStart = mySelectionEnd = mySelectionAnchor = null;
		myHighlightStart = myHighlightEnd = null;
		myFindResults.clear();
		myCurrentFindResult = -1;
		resetPages();
	}

	public final ZLTextModel getModel() {
		return myModel;
	}

	public void setPageChangeHandler(PageChangeHandler handler) {
		myPageChangeHandler = handler;
	}

	/** Drops the layout, so the next use lays the text out again (after a font or size change). */
	public synchronized void clearCaches() {
		myLayoutKey = null;
		// Paragraph elements are rebuilt too, and with myLayoutKey cleared the next paint's
		// useContext also drops the char widths and image sizes.
		ZLTextParagraphCursor.clearCache();
		resetPages();
	}

	/**
	 * On the next query, page starts are found again from the start of the text, and styles are
	 * read again from getStyleDescription.
	 */
	private void resetPages() {
		myStyles.clear();
		myPageCount = 0;
		myAllPagesKnown = false;
		myCachedPageIndex = -1;
		myCachedPage = null;
	}

	// ----- layout -----

	private int textWidth() {
		// Never below 1, even when the margins are wider than the context.
		return Math.max(1, myContext.getWidth() - getLeftMargin() - getRightMargin());
	}

	private int textHeight() {
		return Math.max(1, myContext.getHeight() - getTopMargin() - getBottomMargin());
	}

	private boolean canLayout() {
		// Layout needs a context, which only paint supplies, and at least one paragraph.
		return myContext != null && myModel != null && myModel.getParagraphsNumber() > 0;
	}

	/** Takes the context the pages are measured with; a change of size or font restarts the layout. */
	private void useContext(ZLPaintContext context) {
		myContext = context;
		// Cleared so the next useFont sets the font on this context even when the font key has not
		// changed.
		myFontKey = null;
		final String key = context.getWidth() + "x" + context.getHeight() + ":" + getFontFamily() + ":"
			+ getFontSize() + ":" + getLineSpacePercent() + ":" + getLeftMargin() + ":" + getRightMargin()
			+ ":" + getTopMargin() + ":" + getBottomMargin();
		if (!key.equals(myLayoutKey)) {
			myLayoutKey = key;
			myCharWidthTables.clear();
			myImageSizes.clear();
			resetPages();
		}
	}

	private ParagraphStyle style(ZLTextParagraphCursor paragraph) {
		// Kinds are applied outermost first, each described property overriding the outer one.
		// Font sizes compound: with a base of 18, an outer "1.5em" gives 27 and an inner "smaller"
		// gives 27 × 0.83, about 22.
		ParagraphStyle style = myStyles.get(paragraph.Index);
		if (style == null) {
			style = new ParagraphStyle();
			final int base = getFontSize();
			float size = base;
			for (short kind : paragraph.Kinds) {
				final ZLTextNGStyleDescription description = getStyleDescription(kind);
				if (description == null) {
					continue;
				}
				size = length(description.getValue("font-size"), size, base, size);
				final String weight = description.getValue("font-weight");
				if (weight != null) {
					// A weight counts as bold when it begins with "bold" (so "bolder" too), or
					// when it begins with a digit and compares as text at or above "600": "700" is
					// bold, "500" is not.
					style.Bold = weight.startsWith("bold") || weight.compareTo("600") >= 0 && Character.isDigit(weight.charAt(0));
				}
				final String align = description.getValue("text-align");
				style.Align = align != null ? align : style.Align;
				final String indent = description.getValue("text-indent");
				style.Indent = indent != null ? indent : style.Indent;
				// An empty margin option keeps the outer kind's margin.
				style.MarginTop = description.MarginTopOption.length() > 0 ? description.MarginTopOption : style.MarginTop;
				style.MarginBottom = description.MarginBottomOption.length() > 0 ? description.MarginBottomOption : style.MarginBottom;
			}
			// Rounded, and never below 1.
			style.FontSize = Math.max(1, Math.round(size));
			myStyles.put(paragraph.Index, style);
		}
		return style;
	}

	/**
	 * A CSS length in pixels: em and % of the font size (or of percentOf), px and pt, and the
	 * size keywords; what it can't read gives old.
	 */
	private static float length(String value, float fontSize, int baseSize, float old) {
		if (value == null || value.length() == 0) {
			return old;
		}
		value = value.trim().toLowerCase();
		// Keywords scale the base size (large is base × 1.2), while larger and smaller scale the
		// current size.
		final String[] keywords = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
		final float[] factors = { 0.6f, 0.75f, 0.89f, 1f, 1.2f, 1.5f, 2f };
		for (int i = 0; i < keywords.length; ++i) {
			if (keywords[i].equals(value)) {
				return baseSize * factors[i];
			}
		}
		if ("larger".equals(value) || "smaller".equals(value)) {
			return fontSize * ("larger".equals(value) ? 1.2f : 0.83f);
		}
		// The leading digits, dots and minus signs are the number and the rest is the unit: at
		// font size 20, "1.5em" gives 30, "150%" gives 30, "12pt" gives 16, "8px" or "8" gives 8,
		// and "2cm" or "auto" gives old.
		int end = 0;
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.' || value.charAt(end) == '-')) {
			++end;
		}
		try {
			final float number = Float.parseFloat(value.substring(0, end));
			final String unit = value.substring(end).trim();
			if (unit.equals("em")) {
				return number * fontSize;
			} else if (unit.equals("%")) {
				return number * fontSize / 100;
			} else if (unit.equals("pt")) {
				return number * 4 / 3;
			} else if (unit.equals("px") || unit.length() == 0) {
				return number;
			}
		} catch (NumberFormatException e) {
		}
		return old;
	}

	/** Sets the measuring (and drawing) font to a paragraph's. */
	private ParagraphStyle useFont(ZLTextParagraphCursor paragraph) {
		final ParagraphStyle style = style(paragraph);
		// The key is the size plus "b" when bold, e.g. "22b" or "18", and each key gets its own
		// width table.
		final String key = style.FontSize + (style.Bold ? "b" : "");
		if (!key.equals(myFontKey)) {
			myFontKey = key;
			myContext.setFont(getFontFamily(), style.FontSize, style.Bold, false);
			myCharWidths = myCharWidthTables.get(key);
			if (myCharWidths == null) {
				// One slot per char value, so any char's width is found by direct lookup.
				myCharWidths = new float[65536];
				Arrays.fill(myCharWidths, -1);
				myCharWidthTables.put(key, myCharWidths);
			}
		}
		return style;
	}

	private float charWidth(char ch) {
		float width = myCharWidths[ch];
		if (width < 0) {
			// Measured once with the current font, which useFont must already have set.
			width = myContext.getCharWidth(ch);
			myCharWidths[ch] = width;
		}
		return width;
	}

	private int[] imageSize(ZLImage image) {
		// containsKey rather than get, so a null answer is cached as well.
		if (!myImageSizes.containsKey(image)) {
			myImageSizes.put(image, myContext.imageSize(image, textWidth(), textHeight()));
		}
		return myImageSizes.get(image);
	}

	private float width(ZLTextParagraphCursor paragraph, int element, int fromChar, int toChar) {
		final ZLImage image = paragraph.getImage(element);
		if (image != null) {
			final int[] size = imageSize(image);
			// An image element has one character: any part of it counts the image's whole scaled
			// width, none of it counts 0, and an image that can't be shown is 0 wide.
			return size != null && toChar > fromChar ? size[0] : 0;
		}
		final int start = paragraph.getElementStart(element);
		float width = 0;
		// Sums the widths of the element's chars in [fromChar, toChar), in the current font.
		for (int i = start + fromChar; i < start + toChar; ++i) {
			width += charWidth(paragraph.myText[i]);
		}
		return width;
	}

	private int lineHeight() {
		// A string height of 24 at 150% gives 36.
		return Math.max(1, myContext.getStringHeight() * getLineSpacePercent() / 100);
	}

	/**
	 * Takes whole elements while they fit. A space or word that doesn't fit ends the line before
	 * it, and a word too wide for an otherwise empty line is cut; the returned Line ends where the
	 * next line starts.
	 */
	private Line buildLine(ZLTextParagraphCursor paragraph, int element, int charIndex) {
		final ParagraphStyle style = useFont(paragraph);
		final Line line = new Line();
		line.Paragraph = paragraph.Index;
		line.Height = lineHeight();
		final int length = paragraph.getParagraphLength();
		// Only the paragraph's first line is indented, by text-indent clamped to 0 through half
		// the text width: "2em" at size 20 gives 40.
		final float indent = element == 0 && charIndex == 0
			? Math.max(0, Math.min(textWidth() / 2, length(style.Indent, style.FontSize, getFontSize(), 0))) : 0;
		if (element > 0 || charIndex > 0) {
			// A line that continues the paragraph does not start with spaces.
			while (element < length && paragraph.isSpaceElement(element)) {
				++element;
				charIndex = 0;
			}
		}
		line.StartElement = element;
		line.StartChar = charIndex;
		final float maxWidth = textWidth() - indent;
		float x = 0;
		boolean hasWord = false;
		int i = element;
		int c = charIndex;
		while (i < length) {
			final int chars = paragraph.getElementLength(i);
			final float w = width(paragraph, i, c, chars);
			if (x + w <= maxWidth) {
				x += w;
				// Spaces alone don't count as a word, so a line holding only spaces can still cut
				// the next word.
				hasWord |= !paragraph.isSpaceElement(i);
				++i;
				c = 0;
				continue;
			}
			// The element that doesn't fit starts the next line.
			if (paragraph.isSpaceElement(i) || hasWord) {
				break;
			}
			// A word wider than what is left of an otherwise empty line is cut.
			int fit = c;
			// Counts how many characters from c still fit after x.
			while (fit < chars && x + width(paragraph, i, c, fit + 1) <= maxWidth) {
				++fit;
			}
			// When not even one char fits, a line that already holds something passes the word to
			// the next line; an empty line takes one char anyway, so layout always advances.
			if (fit == c) {
				if (x > 0) {
					break;
				}
				fit = c + 1;
			}
			// A cut word leaves its rest, from char fit on, for the next line.
			if (fit < chars) {
				c = fit;
			} else {
				++i;
				c = 0;
			}
			break;
		}
		int rest = i;
		// Spaces left after the line's end are dropped when nothing else follows them, so such a
		// line ends the paragraph.
		while (c == 0 && rest < length && paragraph.isSpaceElement(rest)) {
			++rest;
		}
		if (c == 0 && rest == length) {
			i = length;
		}
		line.EndElement = i;
		line.EndChar = c;
		line.EndsParagraph = i >= length;
		line.Left = indent;
		if ("center".equals(style.Align)) {
			// The unused width is shared out: with maxWidth 600 and content 400, a centred line
			// shifts by 100 and a right-aligned one by 200.
			line.Left += (maxWidth - x) / 2;
		} else if ("right".equals(style.Align)) {
			line.Left += maxWidth - x;
		}
		// Includes the element cut at c, since part of it is on the line.
		for (int e = line.StartElement; e < Math.min(length, i + (c > 0 ? 1 : 0)); ++e) {
			final ZLImage image = paragraph.getImage(e);
			final int[] size = image != null ? imageSize(image) : null;
			if (size != null) {
				line.Height = Math.max(line.Height, size[1] + line.Height - myContext.getStringHeight());
			}
		}
		// the paragraph's margins: above its first line, below its last
		if (line.StartElement == 0 && line.StartChar == 0) {
			line.Height += margin(style.MarginTop, style);
		}
		if (line.EndsParagraph) {
			line.Below = margin(style.MarginBottom, style);
			line.Height += line.Below;
		}
		return line;
	}

	private int margin(String value, ParagraphStyle style) {
		// The margin is clamped to 0 through a quarter of the text height.
		return Math.max(0, Math.min(textHeight() / 4, Math.round(length(value, style.FontSize, getFontSize(), 0))));
	}

	/**
	 * Lays out lines from a position until the next line doesn't fit, and records where the page
	 * ends.
	 */
	private Page layoutPage(int paragraphIndex, int element, int charIndex) {
		final Page page = new Page();
		final int height = textHeight();
		ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, paragraphIndex);
		int y = 0;
		while (true) {
			// An end-of-section paragraph draws nothing. On an empty page the layout goes on with
			// the next paragraph; otherwise the page ends here, so the next section starts on a
			// new page.
			if (paragraph.EndsSection) {
				if (paragraph.isLast()) {
					page.EndsText = true;
					break;
				}
				paragraph = paragraph.next();
				element = 0;
				charIndex = 0;
				if (page.Lines.isEmpty()) {
					continue;
				}
				break;
			}
			final Line line = buildLine(paragraph, element, charIndex);
			// An over-tall line still goes on an empty page, so every page holds at least one line
			// and paging advances.
			if (y + line.Height > height && !page.Lines.isEmpty()) {
				break;
			}
			line.Y = y;
			page.Lines.add(line);
			y += line.Height;
			if (line.EndsParagraph) {
				if (paragraph.isLast()) {
					page.EndsText = true;
					// The page's end is placed past the last paragraph's last element.
					element = paragraph.getParagraphLength();
					charIndex = 0;
					break;
				}
				paragraph = paragraph.next();
				element = 0;
				charIndex = 0;
			} else {
				element = line.EndElement;
				charIndex = line.EndChar;
			}
		}
		page.EndParagraph = paragraph.Index;
		page.EndElement = element;
		page.EndChar = charIndex;
		return page;
	}

	private void addPageStart(int paragraph, int element, int charIndex) {
		// Doubles the array when the next triple wouldn't fit.
		if (3 * myPageCount + 3 > myPageStarts.length) {
			myPageStarts = Arrays.copyOf(myPageStarts, myPageStarts.length * 2);
		}
		myPageStarts[3 * myPageCount] = paragraph;
		myPageStarts[3 * myPageCount + 1] = element;
		myPageStarts[3 * myPageCount + 2] = charIndex;
		++myPageCount;
	}

	/** Finds one more page start, or learns that all are known; false when nothing was added. */
	private boolean extendPages() {
		if (myAllPagesKnown) {
			return false;
		}
		// The first page starts at the start of the text and needs no layout.
		if (myPageCount == 0) {
			addPageStart(0, 0, 0);
			return true;
		}
		final int last = myPageCount - 1;
		final Page page = layoutPage(myPageStarts[3 * last], myPageStarts[3 * last + 1], myPageStarts[3 * last + 2]);
		// The end of a page that reaches the end of the text is not a page start, so no page is
		// added.
		if (page.EndsText) {
			myAllPagesKnown = true;
			return false;
		}
		addPageStart(page.EndParagraph, page.EndElement, page.EndChar);
		return true;
	}

	private int compareToStart(ZLTextPosition position, int page) {
		return position.compareTo(new ZLTextFixedPosition(
			myPageStarts[3 * page], myPageStarts[3 * page + 1], myPageStarts[3 * page + 2]
		));
	}

	/** The number (from 0) of the page that holds the position. */
	private int pageOf(ZLTextPosition position) {
		// Finds page starts until one lies after the position or all are known, so the page
		// holding the position is among those found.
		while (!myAllPagesKnown && (myPageCount == 0 || compareToStart(position, myPageCount - 1) >= 0)) {
			extendPages();
		}
		int low = 0;
		int high = myPageCount - 1;
		// Finds the last start at or before the position: with starts at paragraphs 0, 3 and 7,
		// position (5, 2, 0) gives page 1, and a position before every start gives 0.
		while (low < high) {
			final int mid = (low + high + 1) >>> 1;
			if (compareToStart(position, mid) >= 0) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return low;
	}

	private boolean pageExists(int index) {
		if (index < 0) {
			return false;
		}
		// Finds more starts until page index exists or the text ends.
		while (index >= myPageCount && extendPages()) {
		}
		return index < myPageCount;
	}

	private Page page(int index) {
		// The index must be below myPageCount; since only one page is kept, going back and forth
		// between pages lays each out again.
		if (index != myCachedPageIndex) {
			myCachedPage = layoutPage(myPageStarts[3 * index], myPageStarts[3 * index + 1], myPageStarts[3 * index + 2]);
			myCachedPageIndex = index;
		}
		return myCachedPage;
	}

	private int currentPage() {
		return pageOf(myPosition);
	}

	private ZLTextWordCursor cursor(int paragraph, int element, int charIndex) {
		// Clamped into the model's range of paragraphs.
		paragraph = Math.max(0, Math.min(paragraph, myModel.getParagraphsNumber() - 1));
		final ZLTextWordCursor cursor = new ZLTextWordCursor(ZLTextParagraphCursor.cursor(myModel, paragraph));
		cursor.moveTo(element, charIndex);
		return cursor;
	}

	private ZLTextWordCursor startOf(int page) {
		return cursor(myPageStarts[3 * page], myPageStarts[3 * page + 1], myPageStarts[3 * page + 2]);
	}

	private ZLTextWordCursor endOf(int page) {
		final Page p = page(page);
		return cursor(p.EndParagraph, p.EndElement, p.EndChar);
	}

	// ----- navigation -----

	public synchronized ZLTextWordCursor getStartCursor() {
		if (myModel == null || myModel.getParagraphsNumber() == 0) {
			return new ZLTextWordCursor();
		}
		// Before the first paint there is no layout, so the cursor is the stored position itself.
		if (!canLayout()) {
			return cursor(myPosition.getParagraphIndex(), myPosition.getElementIndex(), myPosition.getCharIndex());
		}
		return startOf(currentPage());
	}

	public synchronized ZLTextWordCursor getEndCursor() {
		if (!canLayout()) {
			return getStartCursor();
		}
		return endOf(currentPage());
	}

	private void setPosition(ZLTextPosition position) {
		myPosition = new ZLTextFixedPosition(position);
		pageChanged();
	}

	private void pageChanged() {
		if (myPageChangeHandler != null) {
			// getStartCursor may lay out pages to find the current one.
			myPageChangeHandler.onPageChanged(getStartCursor());
		}
	}

	public synchronized void gotoPosition(ZLTextPosition position) {
		if (position != null) {
			setPosition(position);
		}
	}

	public synchronized void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		setPosition(new ZLTextFixedPosition(paragraphIndex, elementIndex, charIndex));
	}

	public synchronized void gotoHome() {
		setPosition(new ZLTextFixedPosition(0, 0, 0));
	}

	/** Shows page number n, counted from 1; a number past the end shows the last page. */
	public synchronized void gotoPage(int n) {
		if (!canLayout()) {
			return;
		}
		// An n of 0 or less shows the first page; an n past the end shows the last, once all pages
		// are found.
		int index = Math.max(0, n - 1);
		while (index >= myPageCount && extendPages()) {
		}
		index = Math.min(index, myPageCount - 1);
		setPosition(new ZLTextFixedPosition(myPageStarts[3 * index], myPageStarts[3 * index + 1], myPageStarts[3 * index + 2]));
	}

	public synchronized PagePosition pagePosition() {
		if (!canLayout()) {
			return new PagePosition(1, 1);
		}
		final int current = currentPage();
		// The first call lays out the whole text, to learn the total.
		while (extendPages()) {
		}
		return new PagePosition(current + 1, myPageCount);
	}

	/** Fills in the unknown end of a page: its start when the end is known, else its end. */
	public synchronized void preparePaintInfo(ZLTextPage page) {
		if (!canLayout()) {
			return;
		}
		int index;
		if (page.PaintState == ZLTextPage.END_IS_KNOWN) {
			index = pageOf(page.EndCursor);
			// A page ends where the next one starts, so an end cursor equal to page k's start
			// belongs to page k-1: an end at the start of page 4 gives page 3.
			if (index > 0 && compareToStart(page.EndCursor, index) == 0) {
				--index;
			}
		} else if (page.PaintState == ZLTextPage.START_IS_KNOWN) {
			index = pageOf(page.StartCursor);
		} else {
			index = currentPage();
		}
		page.StartCursor.setCursor(startOf(index));
		page.EndCursor.setCursor(endOf(index));
		page.PaintState = ZLTextPage.READY;
	}

	@Override
	public synchronized boolean canScroll(PageIndex index) {
		if (!canLayout()) {
			return false;
		}
		switch (index) {
			case previous:
				return currentPage() > 0;
			case next:
				return pageExists(currentPage() + 1);
			default:
				return true;
		}
	}

	@Override
	public synchronized void onScrollingFinished(PageIndex index) {
		// The turn is made relative to the page holding the position, and the new position is the
		// neighbouring page's start.
		if (index == PageIndex.current || !canScroll(index)) {
			return;
		}
		final int page = currentPage() + (index == PageIndex.next ? 1 : -1);
		setPosition(new ZLTextFixedPosition(myPageStarts[3 * page], myPageStarts[3 * page + 1], myPageStarts[3 * page + 2]));
	}

	// ----- painting -----

	@Override
	public synchronized void paint(ZLPaintContext context, PageIndex index) {
		// Must come before canLayout, because paint is what gives the view its context.
		useContext(context);
		context.clear(getBackgroundColor());
		if (!canLayout()) {
			return;
		}
		// previous and next are the neighbours of the page that holds the position.
		final int number = currentPage() + (index == PageIndex.next ? 1 : index == PageIndex.previous ? -1 : 0);
		if (!pageExists(number)) {
			return;
		}
		final Page page = page(number);
		final List<Highlighting> highlightings = highlightings(
			new ZLTextFixedPosition(myPageStarts[3 * number], myPageStarts[3 * number + 1], myPageStarts[3 * number + 2]),
			new ZLTextFixedPosition(page.EndParagraph, page.EndElement, page.EndChar)
		);
		final int left = getLeftMargin();
		final int top = getTopMargin();
		context.setTextColor(getTextColor());
		for (Line line : page.Lines) {
			final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, line.Paragraph);
			useFont(paragraph);
			final int fontHeight = context.getStringHeight();
			// The line-spacing gap sits below the text and above the paragraph's bottom margin:
			// with Y 0, height 36, no margin and a gap of 12, the text's bottom is 24 below the
			// top margin, and its baseline is the descent above that.
			final int gap = lineHeight() - fontHeight;
			final int descent = context.getDescent();
			float x = left + line.Left;
			final int bottom = top + line.Y + line.Height - line.Below - gap;
			final int baseline = bottom - descent;
			for (int e = line.StartElement; e <= line.EndElement && e < paragraph.getParagraphLength(); ++e) {
				final int from = e == line.StartElement ? line.StartChar : 0;
				final int to = e == line.EndElement ? line.EndChar : paragraph.getElementLength(e);
				if (to <= from) {
					continue;
				}
				final float w = width(paragraph, e, from, to);
				final ZLTextFixedPosition start = new ZLTextFixedPosition(line.Paragraph, e, from);
				// A whole element ends at the start of the next element, matching how selections
				// and hits end.
				final ZLTextFixedPosition end = to < paragraph.getElementLength(e)
					? new ZLTextFixedPosition(line.Paragraph, e, to) : new ZLTextFixedPosition(line.Paragraph, e + 1, 0);
				for (Highlighting h : highlightings) {
					// A half-open overlap test, so a range ending at this element's start leaves
					// it unpainted.
					if (start.compareTo(h.End) < 0 && h.Start.compareTo(end) < 0) {
						context.setFillColor(h.Color, 128);
						// The fill spans the element's width and the line's full height, margins
						// and images included.
						context.fillRectangle((int) x, top + line.Y, (int) (x + w), top + line.Y + line.Height);
					}
				}
				final ZLImage image = paragraph.getImage(e);
				if (image != null) {
					// Images get the text area as their box and stand on the text bottom.
					context.drawImage((int) x, bottom, image, textWidth(), textHeight());
				} else if (!paragraph.isSpaceElement(e)) {
					context.drawString((int) x, baseline, paragraph.myText, paragraph.getElementStart(e) + from, to - from);
				}
				x += w;
			}
		}
	}

	/** The ranges to draw over a page that spans [start, end] (the end paragraph whole). */
	private List<Highlighting> highlightings(ZLTextPosition start, ZLTextPosition end) {
		final List<Highlighting> all = new ArrayList<Highlighting>();
		collectHighlightings(all);
		final List<Highlighting> list = new ArrayList<Highlighting>();
		for (Highlighting h : all) {
			// Ranges that start after the page's end paragraph, or end at or before its start, are
			// left out; the read-aloud range and the selection are always kept.
			if (h.Start.getParagraphIndex() <= end.getParagraphIndex() && h.End.compareTo(start) > 0) {
				list.add(h);
			}
		}
		if (myHighlightStart != null) {
			// Later entries are drawn after earlier ones, so the selection lies on top.
			list.add(new Highlighting(myHighlightStart, myHighlightEnd, getHighlightingColor(), null));
		}
		for (ZLTextFixedPosition[] hit : myFindResults) {
			if (hit[0].getParagraphIndex() <= end.getParagraphIndex() && hit[1].compareTo(start) > 0) {
				list.add(new Highlighting(hit[0], hit[1], getHighlightingColor(), null));
			}
		}
		if (mySelectionStart != null) {
			list.add(new Highlighting(mySelectionStart, mySelectionEnd, getSelectionBackgroundColor(), null));
		}
		return list;
	}

	// ----- hit tests -----

	/** The position of the character under a point of the current page, or null. */
	protected synchronized ZLTextFixedPosition positionAt(int x, int y) {
		if (!canLayout()) {
			return null;
		}
		final Page page = page(currentPage());
		final int top = getTopMargin();
		for (Line line : page.Lines) {
			// The first line whose band holds y gives the answer; a point in no line gives null.
			if (y < top + line.Y || y >= top + line.Y + line.Height) {
				continue;
			}
			final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, line.Paragraph);
			useFont(paragraph);
			float left = getLeftMargin() + line.Left;
			ZLTextFixedPosition last = null;
			for (int e = line.StartElement; e <= line.EndElement && e < paragraph.getParagraphLength(); ++e) {
				final int from = e == line.StartElement ? line.StartChar : 0;
				final int to = e == line.EndElement ? line.EndChar : paragraph.getElementLength(e);
				for (int c = from; c < to; ++c) {
					// Each char's width is the difference of two prefix widths, so an image's
					// whole width falls on its one char.
					final float w = width(paragraph, e, from, c + 1) - width(paragraph, e, from, c);
					last = new ZLTextFixedPosition(line.Paragraph, e, c);
					if (x < left + w) {
						return last;
					}
					left += w;
				}
			}
			// A point to the right of the line's end gives the line's last character.
			return last;
		}
		return null;
	}

	/** The hyperlink under a point of the current page, or null. */
	protected synchronized ZLTextHyperlink hyperlinkAt(int x, int y) {
		final ZLTextFixedPosition position = positionAt(x, y);
		if (position == null) {
			return null;
		}
		final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, position.ParagraphIndex);
		// offsetOf turns the element and char into the paragraph offset that the link ranges use.
		return paragraph.hyperlinkAt(paragraph.offsetOf(position.ElementIndex, position.CharIndex));
	}

	/** The top and bottom of the part of a range on the current page, or null when it is off the page. */
	protected synchronized int[] verticalExtent(ZLTextPosition start, ZLTextPosition end) {
		if (!canLayout()) {
			return null;
		}
		final Page page = page(currentPage());
		int top = -1;
		int bottom = -1;
		for (Line line : page.Lines) {
			final ZLTextFixedPosition lineStart = new ZLTextFixedPosition(line.Paragraph, line.StartElement, line.StartChar);
			final ZLTextFixedPosition lineEnd = new ZLTextFixedPosition(line.Paragraph, line.EndElement, line.EndChar);
			// A line that ends its paragraph reaches up to the next paragraph's start, so a range
			// that ends at the paragraph's end still meets it.
			final boolean intersects = line.EndsParagraph
				? start.compareTo(new ZLTextFixedPosition(line.Paragraph + 1, 0, 0)) < 0 && lineStart.compareTo(end) < 0
				: start.compareTo(lineEnd) < 0 && lineStart.compareTo(end) < 0;
			if (intersects) {
				if (top < 0) {
					top = getTopMargin() + line.Y;
				}
				bottom = getTopMargin() + line.Y + line.Height;
			}
		}
		// In view coordinates: the top of the first line met and the bottom of the last.
		return top < 0 ? null : new int[] { top, bottom };
	}

	/** The width of the page last drawn, 0 before the first. */
	protected int getViewWidth() {
		return myContext != null ? myContext.getWidth() : 0;
	}

	protected int getLineHeight() {
		// Before any paint there is no context, so the font size is returned instead.
		return myContext != null ? lineHeight() : getFontSize();
	}

	// ----- text -----

	private ZLTextFixedPosition endOfElement(ZLTextPosition position) {
		// The start of the next element, which is the exclusive end of a whole word.
		return new ZLTextFixedPosition(position.getParagraphIndex(), position.getElementIndex() + 1, 0);
	}

	/** The text of a range; paragraphs are joined with a line break. */
	public synchronized String getSelectedText(ZLTextPosition start, ZLTextPosition end) {
		if (start == null || end == null || myModel == null) {
			return "";
		}
		final StringBuilder text = new StringBuilder();
		// An end beyond the model stops at the model's last paragraph.
		final int last = Math.min(end.getParagraphIndex(), myModel.getParagraphsNumber() - 1);
		for (int p = start.getParagraphIndex(); p <= last; ++p) {
			final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, p);
			final int from = p == start.getParagraphIndex()
				? paragraph.offsetOf(start.getElementIndex(), start.getCharIndex()) : 0;
			final int to = p == end.getParagraphIndex()
				? paragraph.offsetOf(end.getElementIndex(), end.getCharIndex()) : paragraph.myText.length;
			// A line break goes before each later paragraph, except the end paragraph when the
			// range takes none of it: from (2, 1, 0) to (3, 0, 0) gives paragraph 2 from element
			// 1, with no break.
			if (p > start.getParagraphIndex() && (p < end.getParagraphIndex() || to > 0)) {
				text.append('\n');
			}
			if (to > from) {
				text.append(paragraph.myText, from, to - from);
			}
		}
		return text.toString();
	}

	// ----- selection -----

	public synchronized boolean isSelectionEmpty() {
		// Empty when there is no start, or when the start is not before the end.
		return mySelectionStart == null || mySelectionStart.compareTo(mySelectionEnd) >= 0;
	}

	public synchronized void clearSelection() {
		mySelectionStart = mySelectionEnd = mySelectionAnchor = null;
	}

	/** Selects the word under a point; false when there is none. */
	protected synchronized boolean startSelection(int x, int y) {
		final ZLTextFixedPosition position = positionAt(x, y);
		if (position == null) {
			return false;
		}
		final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, position.ParagraphIndex);
		// A space can't start a selection.
		if (paragraph.isSpaceElement(position.ElementIndex)) {
			return false;
		}
		// The whole word is selected, from its first char to the next element's start.
		mySelectionAnchor = mySelectionStart = new ZLTextFixedPosition(position.ParagraphIndex, position.ElementIndex, 0);
		mySelectionEnd = endOfElement(position);
		return true;
	}

	/** Moves the free end of the selection to the word under a point. */
	protected synchronized void extendSelection(int x, int y) {
		final ZLTextFixedPosition position = positionAt(x, y);
		if (position == null || mySelectionAnchor == null) {
			return;
		}
		// A point before the anchor selects from the touched word to the end of the anchor word;
		// otherwise the selection runs from the anchor word to the end of the touched one.
		if (position.compareTo(mySelectionAnchor) < 0) {
			mySelectionStart = new ZLTextFixedPosition(position.ParagraphIndex, position.ElementIndex, 0);
			mySelectionEnd = endOfElement(mySelectionAnchor);
		} else {
			mySelectionStart = mySelectionAnchor;
			mySelectionEnd = endOfElement(position);
		}
	}

	public synchronized String getSelectedText() {
		return isSelectionEmpty() ? "" : getSelectedText(mySelectionStart, mySelectionEnd);
	}

	public synchronized ZLTextPosition getSelectionStartPosition() {
		return mySelectionStart;
	}

	public synchronized ZLTextPosition getSelectionEndPosition() {
		return mySelectionEnd;
	}

	// ----- highlighting (read aloud) -----

	public synchronized void highlight(ZLTextPosition start, ZLTextPosition end) {
		// Stored as fixed positions holding the values at the time of the call.
		myHighlightStart = new ZLTextFixedPosition(start);
		myHighlightEnd = new ZLTextFixedPosition(end);
	}

	public synchronized void clearHighlighting() {
		myHighlightStart = myHighlightEnd = null;
	}

	// ----- search -----

	/**
	 * Finds every occurrence of the pattern, goes to the first at or after the current page's
	 * start (backward: the last before it; either wraps around) and returns how many there are.
	 * Matches are looked for inside paragraphs.
	 */
	public synchronized int search(String pattern, boolean ignoreCase, boolean wholeText, boolean backward, boolean thisSectionOnly) {
		myFindResults.clear();
		myCurrentFindResult = -1;
		if (pattern == null || pattern.length() == 0 || myModel == null) {
			return 0;
		}
		final String needle = ignoreCase ? pattern.toLowerCase() : pattern;
		final int count = myModel.getParagraphsNumber();
		for (int p = 0; p < count; ++p) {
			final ZLTextParagraphCursor paragraph = ZLTextParagraphCursor.cursor(myModel, p);
			// Each paragraph's text is searched on its own, so a match never crosses paragraphs.
			String text = new String(paragraph.myText);
			if (ignoreCase) {
				text = text.toLowerCase();
			}
			// Matches don't overlap, because the next search starts after the match: "aa" in
			// "aaaa" is found at 0 and 2.
			for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + needle.length())) {
				myFindResults.add(new ZLTextFixedPosition[] { position(paragraph, i), position(paragraph, i + needle.length()) });
			}
		}
		if (myFindResults.isEmpty()) {
			return 0;
		}
		final ZLTextPosition from = getStartCursor();
		// With hits in paragraphs 1, 5 and 9 and the page starting in paragraph 6, forward goes to
		// the hit in 9 and backward to the one in 5. With no hit at or after the start, forward
		// wraps to the first hit and backward stays on the last.
		int index = backward ? myFindResults.size() - 1 : 0;
		for (int i = 0; i < myFindResults.size(); ++i) {
			if (myFindResults.get(i)[0].compareTo(from) >= 0) {
				index = backward ? i - 1 : i;
				break;
			}
		}
		// Backward, with the first hit at or after the start being hit 0, the index is -1 and
		// wraps to the last hit.
		gotoFindResult(index < 0 ? myFindResults.size() - 1 : index);
		return myFindResults.size();
	}

	private ZLTextFixedPosition position(ZLTextParagraphCursor paragraph, int offset) {
		// An offset at the paragraph's end gives (paragraph, element count, 0).
		final int element = paragraph.elementAtOffset(offset);
		return new ZLTextFixedPosition(paragraph.Index, element,
			element < paragraph.getParagraphLength() ? offset - paragraph.getElementStart(element) : 0);
	}

	private void gotoFindResult(int index) {
		myCurrentFindResult = index;
		// Moves to the page that holds the hit's start.
		setPosition(myFindResults.get(index)[0]);
	}

	public synchronized boolean canFindNext() {
		return myCurrentFindResult >= 0 && myCurrentFindResult + 1 < myFindResults.size();
	}

	public synchronized boolean canFindPrevious() {
		// No wrapping: findPrevious stops at the first hit.
		return myCurrentFindResult > 0;
	}

	public synchronized void findNext() {
		if (canFindNext()) {
			gotoFindResult(myCurrentFindResult + 1);
		}
	}

	public synchronized void findPrevious() {
		if (canFindPrevious()) {
			gotoFindResult(myCurrentFindResult - 1);
		}
	}

	/** The occurrence find next and previous last went to, as [start, end), or null. */
	public synchronized ZLTextPosition[] getCurrentFindResult() {
		return myCurrentFindResult >= 0 ? myFindResults.get(myCurrentFindResult) : null;
	}

	public synchronized void clearFindResults() {
		myFindResults.clear();
		myCurrentFindResult = -1;
	}
}
