/*
 * Abstract storage that Book, Bookmark, FileInfoSet and Library reach through the static
 * Instance(). Subclasses implement each group of queries, and the protected factories let them
 * build Book and Bookmark through those classes' package-private constructors. The constructor
 * assigns the instance, so each newly made database replaces the previous one as Instance().
 */
package com.talrivel.fbreader.library;

import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

/**
 * The store behind books, files, positions, bookmarks, notes, covers, downloaded books and
 * footprints. The first instance made becomes Instance().
 */
public abstract class BooksDatabase {
	/**
	 * Null until a subclass is constructed; callers in this package check for null and then skip
	 * their database work.
	 */
	private static BooksDatabase ourInstance;

	public static BooksDatabase Instance() {
		return ourInstance;
	}

	protected BooksDatabase() {
		ourInstance = this;
	}

	// books
	public abstract long getBookId(long fileId, String name);
	public abstract long insertBookInfo(ZLFile file, String encoding, String language, String title, String font);
	public abstract void deleteBooks(long bookId);
	protected abstract Book loadBook(long bookId);
	protected abstract List<Book> loadBooks();
	protected abstract void saveAuthors(long bookId, List<Author> authors);

	protected Book createBook(long id, ZLFile file, String title, String encoding, String language) {
		// A null file yields null instead of a Book, since Book's equals and hashCode read the
		// file path.
		return file != null ? new Book(id, file, title, encoding, language) : null;
	}

	protected void addAuthor(Book book, String name) {
		// Goes through Book.addAuthor, so blank names are dropped and repeated names are kept
		// once.
		book.addAuthor(name);
	}

	// files
	protected abstract long loadFileId(String path);
	protected abstract long loadFileSize(long fileId);
	protected abstract long saveFileInfo(long fileId, String path, long size);
	protected abstract void removeFileInfo(long fileId);

	// positions
	protected abstract ZLTextPosition getStoredPosition(long bookId);
	protected abstract void storePosition(long bookId, ZLTextPosition position);

	// bookmarks
	protected abstract List<Bookmark> loadBookmarks(long bookId);
	/**
	 * Bookmark.save keeps the returned id as the bookmark's own.
	 */
	protected abstract long saveBookmark(Bookmark bookmark);
	protected abstract void deleteBookmark(Bookmark bookmark);

	protected Bookmark createBookmark(long id, long bookId, String bookTitle, String text, long creationTime, long accessTime, int paragraph, int element, int charIndex, boolean visible) {
		return new Bookmark(id, bookId, bookTitle, text, creationTime, accessTime, paragraph, element, charIndex, visible);
	}

	// notes and highlights
	public abstract long insertBookNotes(long bookId, ZLTextPosition start, ZLTextPosition end, long type, String content);
	public abstract List<Map<String, Object>> selectBookNotesByBookID(long bookId);
	public abstract void updateBookNotes(long notesId, String content);
	public abstract void deleteBookNotes(long notesId);

	// covers
	public abstract Bitmap loadBitmap(long bookId);
	public abstract void insertBookBitmap(long bookId, Bitmap bitmap);
	public abstract void updateBookBitmap(long bookId, Bitmap bitmap);

	// downloaded books
	public abstract void insertDownloadedBook(String path, String name, long bookId, String type);
	public abstract void deleteDownloadedBook(String fileName);
	/** Rows with the keys of BookShelfEntity: file_name, book_name, books_id, book_type; the latest first. */
	public abstract List<Map<String, String>> loadDownloadedBooks();

	// footprints
	public abstract void saveFootPrint(Map<String, String> footPrint);
	public abstract List<Map<String, String>> loadFootPrints();
}
