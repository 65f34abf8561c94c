/*
 * A position (paragraph, element, char) in one book, together with the book's id and title, a text
 * excerpt, and creation and access times; the class is itself a ZLTextPosition. An id of -1 means
 * the bookmark is not stored: save() takes the id the database returns, and delete() removes a
 * stored bookmark and resets its id to -1. The static lists come from BooksDatabase, or are empty
 * when there is none.
 */
package com.talrivel.fbreader.library;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

/**
 * A saved place in a book, with a piece of its text.
 */
public class Bookmark extends ZLTextPosition {
	private static final long serialVersionUID = 1L;

	/**
	 * Newest first, by the time a bookmark was last opened or else made.
	 */
	public static class ByTimeComparator implements Comparator<Bookmark> {
		public int compare(Bookmark b0, Bookmark b1) {
			final long t0 = b0.getLatestTime();
			final long t1 = b1.getLatestTime();
			// Reversed order: with t0 = 5 and t1 = 9 it returns 1, so b1, the later one, sorts
			// first; equal times give 0.
			return t0 < t1 ? 1 : (t0 > t1 ? -1 : 0);
		}
	}

	private long myId;
	private final long myBookId;
	private final String myBookTitle;
	private final String myText;
	private final long myCreationTime;
	private long myAccessTime;
	private final int myParagraphIndex;
	private final int myElementIndex;
	private final int myCharIndex;
	private final boolean myIsVisible;

	Bookmark(long id, long bookId, String bookTitle, String text, long creationTime, long accessTime, int paragraph, int element, int charIndex, boolean visible) {
		myId = id;
		myBookId = bookId;
		myBookTitle = bookTitle;
		myText = text;
		myCreationTime = creationTime;
		myAccessTime = accessTime;
		myParagraphIndex = paragraph;
		myElementIndex = element;
		myCharIndex = charIndex;
		myIsVisible = visible;
	}

	public Bookmark(Book book, String text, ZLTextPosition position, boolean visible) {
		// The access time starts at 0, so getLatestTime is the creation time until onOpen runs.
		this(-1, book.getId(), book.getTitle(), text, System.currentTimeMillis(), 0,
			position.getParagraphIndex(), position.getElementIndex(), position.getCharIndex(), visible);
	}

	/**
	 * The visible bookmarks of all books, newest first.
	 */
	public static List<Bookmark> bookmarks() {
		// -1 as the book id asks loadBookmarks for the bookmarks of every book.
		return bookmarksByBookId(-1);
	}

	/**
	 * The visible bookmarks of one book, newest first.
	 */
	public static List<Bookmark> bookmarksByBookId(long bookId) {
		final BooksDatabase database = BooksDatabase.Instance();
		return database != null ? database.loadBookmarks(bookId) : new ArrayList<Bookmark>();
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getBookTitle() {
		return myBookTitle;
	}

	public String getText() {
		return myText;
	}

	public long getCreationTime() {
		return myCreationTime;
	}

	public long getAccessTime() {
		return myAccessTime;
	}

	long getLatestTime() {
		return Math.max(myCreationTime, myAccessTime);
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	@Override
	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	@Override
	public int getElementIndex() {
		return myElementIndex;
	}

	@Override
	public int getCharIndex() {
		return myCharIndex;
	}

	public ZLTextPosition getPosition() {
		// A separate position fixed at these three indexes, carrying none of the bookmark's other
		// fields.
		return new ZLTextFixedPosition(this);
	}

	public void onOpen() {
		myAccessTime = System.currentTimeMillis();
	}

	public void save() {
		final BooksDatabase database = BooksDatabase.Instance();
		if (database != null) {
			// The returned id replaces the old one, so a bookmark made with id -1 holds its stored
			// id afterwards.
			myId = database.saveBookmark(this);
		}
	}

	public void delete() {
		final BooksDatabase database = BooksDatabase.Instance();
		// Resetting the id to -1 makes a second delete do nothing.
		if (myId != -1 && database != null) {
			database.deleteBookmark(this);
			myId = -1;
		}
	}
}
