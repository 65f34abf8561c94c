/*
 * Supplies the text view with its fonts, margins and colours and with the reader's notes as
 * highlightings, and turns finger events into reader actions. Each style and colour getter reads
 * the current option value when it is called; nothing is cached in the view. Notes are maps kept
 * by the reader, read through the keys "starPosition", "endPosition" and "content" both for
 * drawing and for hit-testing taps. A single tap runs through its cases in a fixed priority order
 * and always returns true. A long press, the moves after it and the release form one selection
 * gesture, linked by the mySelecting flag.
 */
package com.talrivel.fbreader.fbreader;

import android.view.View;

import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.view.ZLTextHyperlink;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.talrivel.zlibrary.text.view.ZLTextView;
import com.talrivel.zlibrary.text.view.style.ZLTextBaseStyle;
import com.talrivel.zlibrary.text.view.style.ZLTextNGStyleDescription;

import java.util.List;
import java.util.Map;

/**
 * The book's text view: styled by the app's base style and colour profile, it draws the
 * reader's notes and raises the app's actions on taps and presses: the menu on a tap in the
 * middle third, page turns on the side thirds, the selection panel after a long press, the
 * note panels on a tap on a note, and processHyperlink (with the ZLTextHyperlink) on a link.
 */
public final class FBView extends ZLTextView {
	/**
	 * Colour for notes whose "content" is non-empty; notes without content get the colour
	 * profile's highlighting colour.
	 */
	private static final ZLColor NOTE_COLOR = new ZLColor(150, 210, 150);

	private final FBReaderApp myReader;
	/**
	 * Set only when a long press has started a selection. While it is false, moves and releases
	 * are not consumed; the release clears it.
	 */
	private boolean mySelecting;

	FBView(FBReaderApp reader) {
		myReader = reader;
	}

	private ZLTextBaseStyle baseStyle() {
		return myReader.getTextStyleCollection().getBaseStyle();
	}

	@Override
	protected String getFontFamily() {
		return baseStyle().FontFamilyOption.getValue();
	}

	@Override
	protected int getFontSize() {
		return baseStyle().FontSizeOption.getValue();
	}

	@Override
	protected int getLineSpacePercent() {
		return baseStyle().LineSpacePercentOption.getValue();
	}

	@Override
	protected int getLeftMargin() {
		return baseStyle().LeftMarginOption.getValue();
	}

	@Override
	protected int getRightMargin() {
		return baseStyle().RightMarginOption.getValue();
	}

	@Override
	protected int getTopMargin() {
		return baseStyle().TopMarginOption.getValue();
	}

	@Override
	protected int getBottomMargin() {
		return baseStyle().BottomMarginOption.getValue();
	}

	@Override
	protected ZLTextNGStyleDescription getStyleDescription(short kind) {
		return myReader.getTextStyleCollection().getDescription(kind);
	}

	@Override
	public ZLColor getBackgroundColor() {
		return myReader.getColorProfile().BackgroundOption.getValue();
	}

	@Override
	protected ZLColor getTextColor() {
		return myReader.getColorProfile().RegularTextOption.getValue();
	}

	@Override
	protected ZLColor getSelectionBackgroundColor() {
		return myReader.getColorProfile().SelectionBackgroundOption.getValue();
	}

	@Override
	protected ZLColor getHighlightingColor() {
		return myReader.getColorProfile().HighlightingOption.getValue();
	}

	@Override
	protected void collectHighlightings(List<Highlighting> highlightings) {
		// A null list means no notes are loaded, so no highlightings are added.
		final List<Map<String, Object>> notes = myReader.myNotesList;
		if (notes == null) {
			return;
		}
		for (Map<String, Object> note : notes) {
			final ZLTextPosition start = (ZLTextPosition) note.get("starPosition");
			final ZLTextPosition end = (ZLTextPosition) note.get("endPosition");
			// A note missing either position is skipped here and in noteAt.
			if (start != null && end != null) {
				highlightings.add(new Highlighting(start, end, hasContent(note) ? NOTE_COLOR : getHighlightingColor(), note));
			}
		}
	}

	private static boolean hasContent(Map<String, Object> note) {
		final Object content = note.get("content");
		// Content that is null or prints as an empty string counts as none.
		return content != null && content.toString().length() > 0;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> noteAt(int x, int y) {
		// Null when the tap does not hit text, and then no note is found.
		final ZLTextPosition position = positionAt(x, y);
		if (position == null || myReader.myNotesList == null) {
			return null;
		}
		for (Map<String, Object> note : myReader.myNotesList) {
			final ZLTextPosition start = (ZLTextPosition) note.get("starPosition");
			final ZLTextPosition end = (ZLTextPosition) note.get("endPosition");
			// The range is half-open: start <= position < end. When notes overlap, the first one
			// in list order wins.
			if (start != null && end != null && start.compareTo(position) <= 0 && position.compareTo(end) < 0) {
				return note;
			}
		}
		return null;
	}

	/** Where the widget sits in its window: the panels the actions show are placed in window coordinates. */
	private int[] widgetOrigin() {
		final int[] origin = new int[2];
		// For a widget that is not an Android View the origin stays (0, 0), so coordinates stay
		// relative to the widget.
		if (myReader.getViewWidget() instanceof View) {
			((View) myReader.getViewWidget()).getLocationInWindow(origin);
		}
		return origin;
	}

	private void repaint() {
		if (myReader.getViewWidget() != null) {
			// The widget is reset before it repaints; nothing happens when there is no widget.
			myReader.getViewWidget().reset();
			myReader.getViewWidget().repaint();
		}
	}

	@Override
	public boolean onFingerSingleTap(int x, int y) {
		// Any open notes-content popup is hidden on every tap, before the other cases run.
		myReader.doAction("selectionHideNotesContent");
		// The first matching case consumes the tap. An existing selection is cleared, then an
		// active popup is hidden, then a note, a hyperlink, a side third and finally the menu are
		// tried.
		if (!isSelectionEmpty()) {
			clearSelection();
			myReader.doAction("selectionHidePanel");
			repaint();
			return true;
		}
		if (myReader.getActivePopup() != null) {
			myReader.hideActivePopup();
			return true;
		}
		final Map<String, Object> note = noteAt(x, y);
		if (note != null) {
			// The extent may be null. A note without content then opens no panel, but the tap is
			// still consumed.
			final int[] extent = verticalExtent((ZLTextPosition) note.get("starPosition"), (ZLTextPosition) note.get("endPosition"));
			final int[] origin = widgetOrigin();
			if (hasContent(note)) {
				// The content popup is anchored at the tap point in window coordinates, with the
				// line height passed along.
				myReader.doAction("selectionShowNotesContent", origin[0] + x, origin[1] + y, note.get("content").toString(), getLineHeight());
			} else if (extent != null) {
				// The panel gets the note's top and bottom in window coordinates and the note map
				// itself.
				myReader.doAction("selectionShowPanel", origin[1] + extent[0], origin[1] + extent[1], note);
			}
			return true;
		}
		final ZLTextHyperlink hyperlink = hyperlinkAt(x, y);
		if (hyperlink != null) {
			myReader.doAction("processHyperlink", hyperlink);
			return true;
		}
		final int width = getViewWidth();
		// Example with width 900: x < 300 turns back, x > 600 turns forward, and 300..600 opens
		// the menu. A width of 0 goes straight to the menu.
		if (width > 0 && (x < width / 3 || x > width * 2 / 3)) {
			final ScrollingPreferences preferences = ScrollingPreferences.Instance();
			final ZLView.PageIndex index = x < width / 3 ? ZLView.PageIndex.previous : ZLView.PageIndex.next;
			// When the page cannot turn, the tap is still consumed and no menu opens.
			if (canScroll(index)) {
				// HorizontalOption true slides right to left, false folds up; the speed is the
				// option's 1..10 value.
				myReader.getViewWidget().startAnimatedScrolling(index,
					preferences.HorizontalOption.getValue() ? ZLView.Direction.rightToLeft : ZLView.Direction.up,
					preferences.AnimationSpeedOption.getValue());
			}
			return true;
		}
		myReader.doAction("menu");
		return true;
	}

	@Override
	public boolean onFingerLongPress(int x, int y) {
		// When the press starts no selection it returns false and is not consumed.
		if (!startSelection(x, y)) {
			return false;
		}
		mySelecting = true;
		repaint();
		return true;
	}

	@Override
	public boolean onFingerMove(int x, int y) {
		if (!mySelecting) {
			return false;
		}
		extendSelection(x, y);
		repaint();
		return true;
	}

	@Override
	public boolean onFingerRelease(int x, int y) {
		if (!mySelecting) {
			return false;
		}
		mySelecting = false;
		// The flag is already cleared, so a selection without an extent ends with no panel. Unlike
		// a tap on a note, no note is passed.
		final int[] extent = verticalExtent(getSelectionStartPosition(), getSelectionEndPosition());
		if (extent != null) {
			final int top = widgetOrigin()[1];
			myReader.doAction("selectionShowPanel", top + extent[0], top + extent[1]);
		}
		return true;
	}
}
