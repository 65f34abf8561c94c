/*
 * Holds one book's file, database id and metadata. getByFile prefers the stored book; otherwise it
 * makes a new Book with id -1 and has the plugin fill in its metadata. An id of -1 means the book
 * is not stored: insertIntoBookList stores it once and adds it to Library, and the position
 * methods do nothing until then. Database work is skipped whenever BooksDatabase.Instance() is
 * null. Equality and hashing go by file path, so two objects for one file count as the same book.
 */
package com.talrivel.fbreader.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.formats.PluginCollection;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

/**
 * A book file with the metadata its format plugin reads, kept in the books database once it has
 * an id.
 */
public class Book {
	/**
	 * Shared by all books; insertBookInfo records whatever value it holds at the moment a book is
	 * first stored.
	 */
	private static String ourFont;

	public final ZLFile File;

	private long myId;
	private String myEncoding;
	private String myLanguage;
	private String myTitle;
	private List<Author> myAuthors;

	Book(long id, ZLFile file, String title, String encoding, String language) {
		myId = id;
		File = file;
		myTitle = title;
		myEncoding = encoding;
		myLanguage = language;
	}

	Book(ZLFile file) {
		this(-1, file, null, null, null);
	}

	/**
	 * The book stored for the file, or a new one read by the file's format plugin; null when the
	 * file is missing or no plugin reads it.
	 */
	public static Book getByFile(ZLFile file) {
		if (file == null) {
			return null;
		}
		final ZLPhysicalFile physicalFile = file.getPhysicalFile();
		// Only a physical file known to be missing is rejected; a null physical file passes on.
		if (physicalFile != null && !physicalFile.exists()) {
			return null;
		}
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(file);
		if (plugin == null) {
			return null;
		}
		final BooksDatabase database = BooksDatabase.Instance();
		if (database != null) {
			// getId stores a file row when the path has none yet, so this lookup can write to the
			// database even when no book is found.
			final FileInfoSet fileInfos = new FileInfoSet(file);
			final long bookId = database.getBookId(fileInfos.getId(file), file.getShortName());
			// A stored id whose book fails to load falls through to reading the file anew.
			if (bookId != -1) {
				final Book book = database.loadBook(bookId);
				if (book != null) {
					return book;
				}
			}
		}
		final Book book = new Book(file);
		if (!plugin.readMetaInfo(book)) {
			return null;
		}
		// Example: "tales.fb2" with no title gets "tales"; ".hidden" keeps its whole name, since
		// the dot must lie past index 0.
		if (book.myTitle == null || book.myTitle.length() == 0) {
			final String name = file.getShortName();
			final int dot = name.lastIndexOf('.');
			book.myTitle = dot > 0 ? name.substring(0, dot) : name;
		}
		return book;
	}

	public static Book getById(long bookId) {
		final BooksDatabase database = BooksDatabase.Instance();
		if (database == null) {
			return null;
		}
		final Book book = database.loadBook(bookId);
		if (book == null) {
			return null;
		}
		final ZLPhysicalFile physicalFile = book.File.getPhysicalFile();
		return physicalFile == null || physicalFile.exists() ? book : null;
	}

	/**
	 * The font the last book read asks for, or null.
	 */
	public static String getFont() {
		return ourFont;
	}

	public static void setFont(String font) {
		ourFont = font;
	}

	public long getId() {
		return myId;
	}

	void setId(long id) {
		myId = id;
	}

	public String getTitle() {
		return myTitle;
	}

	public void setTitle(String title) {
		myTitle = title;
	}

	public String getEncoding() {
		return myEncoding;
	}

	public void setEncoding(String encoding) {
		myEncoding = encoding;
	}

	public String getLanguage() {
		return myLanguage;
	}

	public void setLanguage(String language) {
		myLanguage = language;
	}

	public List<Author> authors() {
		return myAuthors != null ? Collections.unmodifiableList(myAuthors) : Collections.<Author>emptyList();
	}

	public void addAuthor(String name) {
		if (name == null || name.trim().length() == 0) {
			return;
		}
		final Author author = new Author(name.trim());
		if (myAuthors == null) {
			myAuthors = new ArrayList<Author>();
		}
		// Authors compare by their trimmed display name, so " Li " and "Li" are kept once.
		if (!myAuthors.contains(author)) {
			myAuthors.add(author);
		}
	}

	/**
	 * Stores the book (once) and puts it on the library's list of books.
	 */
	public void insertIntoBookList() {
		final BooksDatabase database = BooksDatabase.Instance();
		if (database == null) {
			return;
		}
		// Only an unstored book is inserted, so a second call just offers it to Library again,
		// which skips books already under byTitle.
		if (myId == -1) {
			myId = database.insertBookInfo(File, myEncoding, myLanguage, myTitle, ourFont);
			database.saveAuthors(myId, authors());
		}
		Library.Instance().addBook(this);
	}

	public void reloadInfoFromDatabase() {
		final BooksDatabase database = BooksDatabase.Instance();
		// With no database, or an id of -1, the fields stay as they are.
		final Book stored = database != null && myId != -1 ? database.loadBook(myId) : null;
		if (stored != null) {
			myTitle = stored.myTitle;
			myEncoding = stored.myEncoding;
			myLanguage = stored.myLanguage;
			myAuthors = stored.myAuthors;
		}
	}

	/**
	 * Where reading stopped, or null when nothing is stored.
	 */
	public ZLTextPosition getStoredPosition() {
		final BooksDatabase database = BooksDatabase.Instance();
		return database != null && myId != -1 ? database.getStoredPosition(myId) : null;
	}

	public void storePosition(ZLTextPosition position) {
		final BooksDatabase database = BooksDatabase.Instance();
		if (database != null && myId != -1 && position != null) {
			database.storePosition(myId, position);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Book && File.getPath().equals(((Book)o).File.getPath());
	}

	@Override
	public int hashCode() {
		return File.getPath().hashCode();
	}
}
