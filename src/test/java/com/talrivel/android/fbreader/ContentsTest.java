/*
 * Opens a four-chapter EPUB and sets a bookmark on the first page from the reading menu. It then
 * goes through TocBookmarkActivity's contents, bookmark and notes tabs. After each tapped row it
 * checks that the screen finishes and that the page starts at, or shows, the paragraph the row
 * points to. The helpers build the screen for a tab, tap a row made by the list's adapter, and
 * read the start paragraph of the current text view.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.bookmodel.TOCTree;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	private static TocBookmarkActivity screen(String tab) {
		// The tabName extra picks the list; this test uses "toc", "bookmark" and "notesmark".
		return Robolectric.buildActivity(TocBookmarkActivity.class, new Intent().putExtra("tabName", tab)).setup().get();
	}

	/** Taps the row at position of the screen's list. */
	private static View click(TocBookmarkActivity screen, int position) {
		final ListView list = screen.getListView();
		// The row comes from the adapter with no view to reuse and is returned so callers can read
		// its text.
		final View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	private static int paragraph() {
		return ((FBReaderApp) ZLApplication.Instance()).getTextView().getStartCursor().getParagraphIndex();
	}

	@Test
	public void theContentsBookmarksAndNotesTakeTheReaderThere() throws Exception {
		final ActivityController<FBReader> controller = ReaderBooks.open(ReaderBooks.epub("contents.epub", 4));
		final FBReader reader = controller.get();
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		final View widget = reader.findViewById(R.id.main_view);
		ReadingTest.settle(widget);

		// a bookmark here, on the first page, from the reading menu
		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		reader.findViewById(R.id.menu_top_bookmark).performClick();

		// the contents, as the menu opens them
		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		reader.findViewById(R.id.menu_top_toc).performClick();
		TocBookmarkActivity toc = Robolectric.buildActivity(TocBookmarkActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		assertEquals(4, toc.getListView().getAdapter().getCount());
		// Position 2 is the third chapter, since rows count from zero.
		final TOCTree third = (TOCTree) toc.getListView().getAdapter().getItem(2);
		assertEquals("Chapter 3", ((TextView) click(toc, 2).findViewById(R.id.toc_tree_item_text)).getText().toString());
		assertTrue(toc.isFinishing());
		assertEquals(third.getReference().ParagraphIndex, paragraph());

		// back to the bookmark
		toc = screen("bookmark");
		// Only the bookmark set above exists, and since it was set on the first page, jumping to
		// it lands on paragraph 0.
		assertEquals(1, toc.getListView().getAdapter().getCount());
		click(toc, 0);
		assertTrue(toc.isFinishing());
		assertEquals(0, paragraph());

		// a note in the second chapter
		final TOCTree second = (TOCTree) screen("toc").getListView().getAdapter().getItem(1);
		// The note lies two paragraphs past the second chapter's start, from character 0 to 3 of
		// that paragraph.
		final int p = second.getReference().ParagraphIndex + 2;
		BooksDatabase.Instance().insertBookNotes(app.Model.Book.getId(), new ZLTextFixedPosition(p, 0, 0), new ZLTextFixedPosition(p, 3, 0), 2, "my note");
		// The app's notes list is reloaded from the database so it holds the note just inserted.
		app.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(app.Model.Book.getId());
		toc = screen("notesmark");
		assertEquals("my note", ((TextView) click(toc, 0).findViewById(R.id.toc_tree_notes_text4)).getText().toString());
		assertTrue(toc.isFinishing());
		final FBReaderApp shown = (FBReaderApp) ZLApplication.Instance();
		// The page need not start at the note; the note's paragraph must fall between the start
		// and end cursors.
		assertTrue(paragraph() <= p && p <= shown.getTextView().getEndCursor().getParagraphIndex());
		controller.pause().stop().destroy();
	}
}
