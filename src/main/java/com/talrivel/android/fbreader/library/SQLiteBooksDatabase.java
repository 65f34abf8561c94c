/*
 * Stores the library's books, files, authors, reading positions, bookmarks, notes and highlights,
 * covers, downloaded-book records and footprints in one SQLite database, behind the BooksDatabase
 * hooks. The constructor opens a writable database, creating the tables on first use, and then
 * publishes itself as the static instance. Instance() is therefore null until one is built, and
 * after that it holds the last one built. Book rows point to files rows by file_id, and several
 * tables are keyed by book_id, which deleteBooks clears together. Lookups that find nothing return
 * -1 or null, and an id of -1 passed to a save means a new row to insert.
 */
package com.talrivel.android.fbreader.library;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrivel.fbreader.library.Author;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

/**
 * The books database in the app's SQLite file "<name>.db"; making one sets
 * BooksDatabase.Instance() and Instance().
 */
public final class SQLiteBooksDatabase extends BooksDatabase {
	/**
	 * Version given to SQLiteOpenHelper; onUpgrade is empty, so raising it runs no statements on
	 * an existing database.
	 */
	private static final int VERSION = 1;

	/**
	 * onCreate runs these in order, only when the database file is first created; editing them
	 * leaves an existing database unchanged.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE files(file_id INTEGER PRIMARY KEY, path TEXT UNIQUE NOT NULL, size INTEGER)",
		"CREATE TABLE books(book_id INTEGER PRIMARY KEY, file_id INTEGER NOT NULL, file_name TEXT, title TEXT, encoding TEXT, language TEXT, font TEXT)",
		"CREATE INDEX books_file ON books(file_id)",
		"CREATE TABLE book_authors(book_id INTEGER NOT NULL, author_index INTEGER NOT NULL, name TEXT NOT NULL)",
		"CREATE TABLE book_positions(book_id INTEGER PRIMARY KEY, paragraph INTEGER, word INTEGER, char INTEGER)",
		"CREATE TABLE bookmarks(bookmark_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL, bookmark_text TEXT, creation_time INTEGER, access_time INTEGER, paragraph INTEGER, word INTEGER, char INTEGER, visible INTEGER)",
		// type 1 is a highlight, type 2 a note with text
		"CREATE TABLE book_notes(booknotes_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL, start_paragraph INTEGER, start_word INTEGER, start_char INTEGER, end_paragraph INTEGER, end_word INTEGER, end_char INTEGER, type INTEGER, content TEXT, time INTEGER)",
		"CREATE TABLE book_covers(book_id INTEGER PRIMARY KEY, bitmap BLOB)",
		"CREATE TABLE downloaded_books(file_name TEXT PRIMARY KEY, book_name TEXT, books_id INTEGER, book_type TEXT)",
		"CREATE TABLE footprints(book_id TEXT PRIMARY KEY, book_name TEXT, book_desc TEXT, book_author TEXT, updated_at TEXT)"
	};

	/**
	 * Set by the constructor, so the instance built last is the one returned.
	 */
	private static SQLiteBooksDatabase ourInstance;

	public static SQLiteBooksDatabase Instance() {
		return ourInstance;
	}

	private final SQLiteDatabase myDatabase;

	public SQLiteBooksDatabase(Context context, String name) {
		// getWritableDatabase opens the file now and runs onCreate on first use; if it throws, the
		// constructor throws and ourInstance keeps its earlier value.
		myDatabase = new SQLiteOpenHelper(context.getApplicationContext(), name + ".db", null, VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : SCHEMA) {
					db.execSQL(statement);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		ourInstance = this;
	}

	/**
	 * Converts each value with String.valueOf, so the long 42 becomes "42" and a null element
	 * becomes the text "null". Text arguments compared with INTEGER columns get numeric affinity
	 * in SQLite, so id matches still work.
	 */
	private static String[] args(Object... values) {
		final String[] strings = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			strings[i] = String.valueOf(values[i]);
		}
		return strings;
	}

	/**
	 * Reads the first column of the first row as a long. No row and a SQL NULL both give -1, and
	 * the cursor is closed even if reading throws.
	 */
	private long queryLong(String sql, String... args) {
		final Cursor cursor = myDatabase.rawQuery(sql, args);
		try {
			return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	// books

	@Override
	public long getBookId(long fileId, String name) {
		// Matches on both the file and its short name; no match gives -1.
		return queryLong("SELECT book_id FROM books WHERE file_id = ? AND file_name = ?", String.valueOf(fileId), name);
	}

	@Override
	public long insertBookInfo(ZLFile file, String encoding, String language, String title, String font) {
		// Reuses the files row for this path when one exists, and otherwise inserts one with the
		// file's current size, so the book row points at a files row.
		long fileId = loadFileId(file.getPath());
		if (fileId == -1) {
			fileId = saveFileInfo(-1, file.getPath(), file.size());
		}
		final ContentValues values = new ContentValues();
		values.put("file_id", fileId);
		values.put("file_name", file.getShortName());
		values.put("title", title);
		values.put("encoding", encoding);
		values.put("language", language);
		values.put("font", font);
		// Returns the new book_id, or -1 when the insert fails; authors are written separately
		// through saveAuthors.
		return myDatabase.insert("books", null, values);
	}

	@Override
	public void deleteBooks(long bookId) {
		final String[] id = args(bookId);
		// A single transaction, so a failure part way leaves all six tables as they were. The
		// files row is kept, and removeFileInfo deletes it separately.
		myDatabase.beginTransaction();
		try {
			for (String table : new String[] { "book_authors", "book_positions", "bookmarks", "book_notes", "book_covers", "books" }) {
				myDatabase.delete(table, "book_id = ?", id);
			}
			myDatabase.setTransactionSuccessful();
		} finally {
			myDatabase.endTransaction();
		}
	}

	/**
	 * The columns come in the order readBooks reads them: id, path, title, encoding, language.
	 */
	private static final String BOOK_QUERY =
		"SELECT b.book_id, f.path, b.title, b.encoding, b.language FROM books b JOIN files f ON f.file_id = b.file_id";

	/**
	 * Builds books from BOOK_QUERY rows and drops any for which createBook returns null. The
	 * cursor is closed before authors are loaded, so one cursor is open at a time. Authors are
	 * then read with one query per book, in author_index order.
	 */
	private List<Book> readBooks(Cursor cursor) {
		final List<Book> books = new ArrayList<Book>();
		try {
			while (cursor.moveToNext()) {
				final Book book = createBook(cursor.getLong(0), ZLFile.createFileByPath(cursor.getString(1)),
					cursor.getString(2), cursor.getString(3), cursor.getString(4));
				if (book != null) {
					books.add(book);
				}
			}
		} finally {
			cursor.close();
		}
		for (Book book : books) {
			final Cursor authors = myDatabase.rawQuery(
				"SELECT name FROM book_authors WHERE book_id = ? ORDER BY author_index", args(book.getId()));
			try {
				while (authors.moveToNext()) {
					addAuthor(book, authors.getString(0));
				}
			} finally {
				authors.close();
			}
		}
		return books;
	}

	@Override
	protected Book loadBook(long bookId) {
		// Reuses readBooks with an id filter; when no row matches, the result is null.
		final List<Book> books = readBooks(myDatabase.rawQuery(BOOK_QUERY + " WHERE b.book_id = ?", args(bookId)));
		return books.isEmpty() ? null : books.get(0);
	}

	@Override
	protected List<Book> loadBooks() {
		return readBooks(myDatabase.rawQuery(BOOK_QUERY, null));
	}

	/**
	 * Replaces the whole author list: the old rows are deleted, then each author is written with
	 * its position (0 for the first), which readBooks sorts on. This isn't wrapped in a
	 * transaction.
	 */
	@Override
	protected void saveAuthors(long bookId, List<Author> authors) {
		myDatabase.delete("book_authors", "book_id = ?", args(bookId));
		int index = 0;
		for (Author author : authors) {
			final ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("author_index", index++);
			values.put("name", author.DisplayName);
			myDatabase.insert("book_authors", null, values);
		}
	}

	// files

	@Override
	protected long loadFileId(String path) {
		return queryLong("SELECT file_id FROM files WHERE path = ?", path);
	}

	@Override
	protected long loadFileSize(long fileId) {
		return queryLong("SELECT size FROM files WHERE file_id = ?", String.valueOf(fileId));
	}

	@Override
	protected long saveFileInfo(long fileId, String path, long size) {
		final ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("size", size);
		// -1 marks a new file, and the rowid from the insert is returned as its file_id. Otherwise
		// the row is updated and the given id is returned, even when no row matched.
		if (fileId == -1) {
			return myDatabase.insert("files", null, values);
		}
		myDatabase.update("files", values, "file_id = ?", args(fileId));
		return fileId;
	}

	@Override
	protected void removeFileInfo(long fileId) {
		myDatabase.delete("files", "file_id = ?", args(fileId));
	}

	// positions

	@Override
	protected ZLTextPosition getStoredPosition(long bookId) {
		final Cursor cursor = myDatabase.rawQuery(
			"SELECT paragraph, word, char FROM book_positions WHERE book_id = ?", args(bookId));
		try {
			// No stored row gives null, meaning no saved position.
			return cursor.moveToNext() ? new ZLTextFixedPosition(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	protected void storePosition(long bookId, ZLTextPosition position) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("paragraph", position.getParagraphIndex());
		values.put("word", position.getElementIndex());
		values.put("char", position.getCharIndex());
		// replace keys on the book_id primary key, so each book keeps one position, overwritten on
		// every store.
		myDatabase.replace("book_positions", null, values);
	}

	// bookmarks

	@Override
	protected List<Bookmark> loadBookmarks(long bookId) {
		// Bookmarks with visible 0 are left out, and a bookId of -1 lists the bookmarks of every
		// book. The LEFT JOIN keeps bookmarks whose book row is gone, giving them a null title.
		// The two-argument MAX takes the later of the two times per row, so a bookmark created at
		// 100 and opened at 500 sorts as 500, newest first.
		final String sql =
			"SELECT m.bookmark_id, m.book_id, b.title, m.bookmark_text, m.creation_time, m.access_time, m.paragraph, m.word, m.char" +
			" FROM bookmarks m LEFT JOIN books b ON b.book_id = m.book_id WHERE m.visible = 1" +
			(bookId != -1 ? " AND m.book_id = ?" : "") +
			" ORDER BY MAX(m.creation_time, m.access_time) DESC";
		final Cursor cursor = myDatabase.rawQuery(sql, bookId != -1 ? args(bookId) : null);
		final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		try {
			while (cursor.moveToNext()) {
				// The final true marks each bookmark visible, which matches the filter in the
				// query.
				bookmarks.add(createBookmark(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
					cursor.getLong(4), cursor.getLong(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), true));
			}
		} finally {
			cursor.close();
		}
		return bookmarks;
	}

	@Override
	protected long saveBookmark(Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("bookmark_text", bookmark.getText());
		values.put("creation_time", bookmark.getCreationTime());
		values.put("access_time", bookmark.getAccessTime());
		values.put("paragraph", bookmark.getParagraphIndex());
		values.put("word", bookmark.getElementIndex());
		values.put("char", bookmark.getCharIndex());
		values.put("visible", bookmark.isVisible() ? 1 : 0);
		// Same insert-or-update rule as saveFileInfo, keyed by bookmark_id.
		if (bookmark.getId() == -1) {
			return myDatabase.insert("bookmarks", null, values);
		}
		myDatabase.update("bookmarks", values, "bookmark_id = ?", args(bookmark.getId()));
		return bookmark.getId();
	}

	@Override
	protected void deleteBookmark(Bookmark bookmark) {
		myDatabase.delete("bookmarks", "bookmark_id = ?", args(bookmark.getId()));
	}

	// notes and highlights

	@Override
	public long insertBookNotes(long bookId, ZLTextPosition start, ZLTextPosition end, long type, String content) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("start_paragraph", start.getParagraphIndex());
		values.put("start_word", start.getElementIndex());
		values.put("start_char", start.getCharIndex());
		values.put("end_paragraph", end.getParagraphIndex());
		values.put("end_word", end.getElementIndex());
		values.put("end_char", end.getCharIndex());
		values.put("type", type);
		values.put("content", content);
		// time is the moment of insert in epoch milliseconds; updateBookNotes resets it on each
		// edit.
		values.put("time", System.currentTimeMillis());
		return myDatabase.insert("book_notes", null, values);
	}

	/**
	 * The book's notes and highlights in text order, each a map of "booknotes_id" and "book_id"
	 * (Long), "starPosition" and "endPosition" (ZLTextPosition), "type" (Integer) and "content".
	 */
	@Override
	public List<Map<String, Object>> selectBookNotesByBookID(long bookId) {
		// Sorted by start paragraph, then word, then char, which is reading order.
		final Cursor cursor = myDatabase.rawQuery(
			"SELECT booknotes_id, book_id, start_paragraph, start_word, start_char, end_paragraph, end_word, end_char, type, content" +
			" FROM book_notes WHERE book_id = ? ORDER BY start_paragraph, start_word, start_char", args(bookId));
		final List<Map<String, Object>> notes = new ArrayList<Map<String, Object>>();
		try {
			while (cursor.moveToNext()) {
				final Map<String, Object> note = new HashMap<String, Object>();
				note.put("booknotes_id", cursor.getLong(0));
				note.put("book_id", cursor.getLong(1));
				note.put("starPosition", new ZLTextFixedPosition(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
				note.put("endPosition", new ZLTextFixedPosition(cursor.getInt(5), cursor.getInt(6), cursor.getInt(7)));
				note.put("type", cursor.getInt(8));
				// A NULL content reads as an empty string, so callers get no null text.
				note.put("content", cursor.isNull(9) ? "" : cursor.getString(9));
				notes.add(note);
			}
		} finally {
			cursor.close();
		}
		return notes;
	}

	@Override
	public void updateBookNotes(long notesId, String content) {
		final ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("time", System.currentTimeMillis());
		myDatabase.update("book_notes", values, "booknotes_id = ?", args(notesId));
	}

	@Override
	public void deleteBookNotes(long notesId) {
		myDatabase.delete("book_notes", "booknotes_id = ?", args(notesId));
	}

	// covers

	@Override
	public Bitmap loadBitmap(long bookId) {
		final Cursor cursor = myDatabase.rawQuery("SELECT bitmap FROM book_covers WHERE book_id = ?", args(bookId));
		try {
			// No cover row or a NULL blob gives null; a blob that BitmapFactory can't decode also
			// comes back as null.
			if (!cursor.moveToNext() || cursor.isNull(0)) {
				return null;
			}
			final byte[] data = cursor.getBlob(0);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			cursor.close();
		}
	}

	private void saveBitmap(long bookId, Bitmap bitmap) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Stored as PNG, which is lossless and ignores the quality argument. replace keeps one
		// cover per book, so the insert and update entry points behave the same.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("bitmap", stream.toByteArray());
		myDatabase.replace("book_covers", null, values);
	}

	@Override
	public void insertBookBitmap(long bookId, Bitmap bitmap) {
		saveBitmap(bookId, bitmap);
	}

	@Override
	public void updateBookBitmap(long bookId, Bitmap bitmap) {
		saveBitmap(bookId, bitmap);
	}

	// downloaded books

	@Override
	public void insertDownloadedBook(String path, String name, long bookId, String type) {
		final ContentValues values = new ContentValues();
		values.put("file_name", path);
		values.put("book_name", name);
		values.put("books_id", bookId);
		values.put("book_type", type);
		// file_name is the primary key, so saving the same path again replaces its record.
		myDatabase.replace("downloaded_books", null, values);
	}

	@Override
	public void deleteDownloadedBook(String fileName) {
		myDatabase.delete("downloaded_books", "file_name = ?", new String[] { fileName });
	}

	@Override
	public List<Map<String, String>> loadDownloadedBooks() {
		// rowid DESC lists the latest first. A replaced record gets a new rowid, so it moves to
		// the top.
		return readRows(myDatabase.rawQuery("SELECT file_name, book_name, books_id, book_type FROM downloaded_books ORDER BY rowid DESC", null));
	}

	/**
	 * Maps each row from column name to its text. Every value is read with getString, so books_id
	 * comes back as text such as "7", and NULL comes back as null.
	 */
	private static List<Map<String, String>> readRows(Cursor cursor) {
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			while (cursor.moveToNext()) {
				final Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); ++i) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	// footprints

	@Override
	public void saveFootPrint(Map<String, String> footPrint) {
		final ContentValues values = new ContentValues();
		// Only these five keys are copied, and a missing key stores NULL. Because book_id is the
		// primary key, saving the same book again replaces its footprint.
		for (String key : new String[] { "book_id", "book_name", "book_desc", "book_author", "updated_at" }) {
			values.put(key, footPrint.get(key));
		}
		myDatabase.replace("footprints", null, values);
	}

	/**
	 * Every footprint, the latest first.
	 */
	@Override
	public List<Map<String, String>> loadFootPrints() {
		// updated_at is text, so it is cast to an integer to sort by number: as text "99" would
		// sort above "100", while the cast puts 100 first.
		return readRows(myDatabase.rawQuery(
			"SELECT book_id, book_name, book_desc, book_author, updated_at FROM footprints ORDER BY CAST(updated_at AS INTEGER) DESC", null));
	}
}
