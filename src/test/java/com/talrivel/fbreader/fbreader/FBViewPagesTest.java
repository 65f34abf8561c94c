/*
 * Builds a 41-paragraph text model in memory and lays it out on a 60 by 300 canvas, where each
 * drawn character is one unit wide and each margin is 16. The tests turn through every page,
 * checking order, bounds and line starts. They also centre a CSS-styled heading, compare page
 * counts across font sizes, step through search hits, and restore a page from a serialized cursor.
 * setUp leaves the view painted at its first page with a 20-point base font.
 */
package com.talrivel.fbreader.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evrevex.njsw.app.ZLAndroidPaintContext;
import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class FBViewPagesTest {
	private FBReaderApp app;
	private FBView view;
	private ZLAndroidPaintContext context;
	/**
	 * Every paragraph's text joined with nothing between; the paged and drawn text are compared
	 * against it.
	 */
	private final StringBuilder text = new StringBuilder();

	@Before
	public void setUp() {
		app = new FBReaderApp(null);
		view = app.BookTextView;
		// Set before the first paint, so every layout starts from a 20-point base style;
		// largerFontGivesMorePages raises it to 40.
		app.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(20);
		final BookModel model = new BookModel(null);
		final BookReader reader = new BookReader(model);
		reader.setMainTextModel();
		for (int i = 0; i < 41; ++i) {
			String paragraph = "　　第" + i + "段，春眠不觉晓，处处闻啼鸟。 Some words here and an extraordinarilylongwordthatcannotfitonaline end.";
			// Paragraphs 24 and 31 each get two "zebra"s, four hits in all, which are the count
			// and paragraphs the search test expects.
			if (i == 24 || i == 31) {
				paragraph += " zebra crossing and zebra again.";
			}
			// The text width is 60 − 16 − 16 = 28 units, so this comma falls exactly where a new
			// line would begin.
			if (i == 40) {
				// a comma right after a full line of 28 characters
				paragraph = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁，律吕调阳。";
			}
			reader.beginParagraph();
			reader.addData(paragraph.toCharArray());
			reader.endParagraph();
			text.append(paragraph);
		}
		view.setModel(model.BookTextModel);
		final Bitmap bitmap = Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888);
		context = new ZLAndroidPaintContext(new Canvas(bitmap), 60, 300, 1f);
		view.paint(context, ZLView.PageIndex.current);
	}

	/** Turns through the book from the first page, returning each page's start; collects the drawn text. */
	private List<ZLTextPosition> turnThrough(StringBuilder pageTexts, StringBuilder drawn) {
		// Holds the end of each page except the last, which is also the next page's start, so it
		// has one entry fewer than the page count.
		final List<ZLTextPosition> starts = new ArrayList<ZLTextPosition>();
		view.gotoHome();
		while (true) {
			final Canvas canvas = new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));
			view.paint(new ZLAndroidPaintContext(canvas, 60, 300, 1f), ZLView.PageIndex.current);
			final ShadowCanvas shadow = Shadows.shadowOf(canvas);
			for (int i = 0; i < shadow.getTextHistoryCount(); ++i) {
				final ShadowCanvas.TextHistoryEvent event = shadow.getDrawnTextEvent(i);
				// within the page: a character is one unit wide here
				assertTrue(event.x >= 0 && event.x + event.text.length() <= 60 && event.y <= 300);
				// no line starts with closing punctuation
				assertFalse(event.x == 16 && (event.text.startsWith("，") || event.text.startsWith("。")));
				drawn.append(event.text);
			}
			final ZLTextWordCursor start = view.getStartCursor();
			final ZLTextWordCursor end = view.getEndCursor();
			if (!starts.isEmpty()) {
				// the page starts where the one before ended
				assertEquals(starts.get(starts.size() - 1), new ZLTextFixedPosition(start));
			}
			// Every page must advance through the text; otherwise the loop would never end.
			assertTrue(end.compareTo(start) > 0);
			pageTexts.append(view.getSelectedText(start, end));
			if (!view.canScroll(ZLView.PageIndex.next)) {
				// The last page is the first one that cannot scroll forward, and it must end at
				// the end of the text.
				assertTrue(end.isEndOfText());
				return starts;
			}
			starts.add(new ZLTextFixedPosition(end));
			// Moves the view to the following page, as a finished page turn does.
			view.onScrollingFinished(ZLView.PageIndex.next);
		}
	}

	@Test
	public void pagesCoverTheTextInOrderAndTurnBackToTheSamePages() {
		final StringBuilder pageTexts = new StringBuilder();
		final StringBuilder drawn = new StringBuilder();
		final List<ZLTextPosition> starts = turnThrough(pageTexts, drawn);
		assertTrue(starts.size() > 5);
		// Line breaks in the selected text are dropped before comparing with the joined
		// paragraphs.
		assertEquals(text.toString(), pageTexts.toString().replace("\n", ""));
		// The drawn events carry no spaces, ASCII or ideographic, so those are stripped from the
		// source before comparing.
		assertEquals(text.toString().replaceAll("[\\s\u3000]", ""), drawn.toString());
		// After the walk the view is on the last page, which is page starts.size() + 1, counted
		// from 1.
		assertEquals(starts.size() + 1, view.pagePosition().Total);
		assertEquals(starts.size() + 1, view.pagePosition().Current);

		// Walking back from the last page to the second, each page's start must match the start
		// stored for it on the way forward.
		for (int i = starts.size() - 1; i >= 0; --i) {
			assertEquals(starts.get(i), new ZLTextFixedPosition(view.getStartCursor()));
			assertTrue(view.canScroll(ZLView.PageIndex.previous));
			view.onScrollingFinished(ZLView.PageIndex.previous);
		}
		assertEquals(new ZLTextFixedPosition(0, 0, 0), new ZLTextFixedPosition(view.getStartCursor()));
		assertFalse(view.canScroll(ZLView.PageIndex.previous));
	}

	@Test
	public void theCssOfAParagraphsKindCentresIt() {
		final Map<String, String> css = new HashMap<String, String>();
		css.put("text-align", "center");
		css.put("font-size", "1.5em");
		// Ties the CSS to paragraph kind 31 under the tag h1; pushKind(31) below gives the heading
		// that kind.
		app.getTextStyleCollection().updateDescription(31, "h1", css);
		final BookModel model = new BookModel(null);
		final BookReader reader = new BookReader(model);
		reader.setMainTextModel();
		reader.pushKind((short) 31);
		reader.beginParagraph();
		reader.addData("Title".toCharArray());
		reader.endParagraph();
		view.setModel(model.BookTextModel);
		final Canvas canvas = new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));
		view.paint(new ZLAndroidPaintContext(canvas, 60, 300, 1f), ZLView.PageIndex.current);
		// At one unit per character, "Title" spans title.x to title.x + 5; the tolerance of 1
		// allows for rounding.
		final ShadowCanvas.TextHistoryEvent title = Shadows.shadowOf(canvas).getDrawnTextEvent(0);
		// as much room on its left as on its right, between the margins (16 each)
		assertEquals(60 - 16 - (title.x + 5), title.x - 16, 1);
	}

	@Test
	public void largerFontGivesMorePages() {
		// Page total of the 20-point layout painted in setUp.
		final int pages = view.pagePosition().Total;
		app.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(40);
		// Cleared so that the repaint with the 40-point base style is laid out afresh.
		app.clearTextCaches();
		view.paint(context, ZLView.PageIndex.current);
		assertTrue(view.pagePosition().Total > pages);
	}

	@Test
	public void searchFindsAWordOnALaterPageAndStepsThroughItsHits() {
		// "Zebra" matches the lowercase word: two hits each in paragraphs 24 and 31.
		assertEquals(4, view.search("Zebra", true, false, false, false));
		final List<ZLTextPosition> hits = new ArrayList<ZLTextPosition>();
		hits.add(view.getCurrentFindResult()[0]);
		// Each hit must lie on the page the view shows, so findNext turns the page when a hit lies
		// further on.
		for (int i = 0; i < 3; ++i) {
			assertOnCurrentPage(view.getCurrentFindResult()[0]);
			app.doAction("findNext");
			hits.add(view.getCurrentFindResult()[0]);
		}
		assertTrue(view.pagePosition().Current > 1);
		assertEquals(24, hits.get(0).getParagraphIndex());
		assertEquals(31, hits.get(3).getParagraphIndex());
		assertTrue(hits.get(1).compareTo(hits.get(0)) > 0 && hits.get(2).compareTo(hits.get(1)) > 0);
		assertEquals("zebra", view.getSelectedText(view.getCurrentFindResult()[0], view.getCurrentFindResult()[1]));
		// findNext at the last hit leaves the result on that hit.
		app.doAction("findNext");
		assertEquals(hits.get(3), view.getCurrentFindResult()[0]);

		app.doAction("findPrevious");
		assertEquals(hits.get(2), view.getCurrentFindResult()[0]);
		assertOnCurrentPage(hits.get(2));

		app.doAction("clearFindResults");
		assertEquals(null, view.getCurrentFindResult());
		assertEquals(0, view.search("okapi", true, false, false, false));
	}

	private void assertOnCurrentPage(ZLTextPosition position) {
		assertTrue(view.getStartCursor().compareTo(position) <= 0);
		assertTrue(view.getEndCursor().compareTo(position) > 0);
	}

	@Test
	public void savedPositionShowsTheSamePage() throws Exception {
		view.gotoPage(4);
		final ZLTextPosition start = new ZLTextFixedPosition(view.getStartCursor());
		final ZLTextPosition end = new ZLTextFixedPosition(view.getEndCursor());

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Java serialization round trip of the live cursor; the restored position must bring back
		// page 4 with the same bounds.
		new ObjectOutputStream(bytes).writeObject(view.getStartCursor());
		final ZLTextPosition saved = (ZLTextPosition) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		view.gotoHome();
		view.gotoPosition(saved);
		assertEquals(start, new ZLTextFixedPosition(view.getStartCursor()));
		assertEquals(end, new ZLTextFixedPosition(view.getEndCursor()));
		assertEquals(4, view.pagePosition().Current);
	}
}
