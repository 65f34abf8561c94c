/*
 * A library node for one file or folder. A folder, or an archive that no plugin reads as a book,
 * is a container whose children waitForOpening lists. Any other file stands for the book that
 * getBook loads lazily through Book.getByFile. A container's status moves from WAIT_FOR_OPEN to
 * READY_TO_OPEN once the listing has run.
 */
package com.talrivel.fbreader.library;

import com.talrivel.fbreader.formats.PluginCollection;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

/**
 * A file or folder on the card; a folder or archive lists its folders, archives and book files
 * when it is opened.
 */
public class FileTree extends LibraryTree {
	private final ZLFile myFile;
	private final String myName;
	private Book myBook;
	private boolean myIsLoaded;

	FileTree(LibraryTree parent, ZLFile file, String name) {
		super(parent);
		myFile = file;
		myName = name;
	}

	public ZLFile getFile() {
		return myFile;
	}

	/**
	 * The book in the file, or null for a folder or a file no plugin reads.
	 */
	public Book getBook() {
		// Only a non-null book is kept, so a null result is tried again on the next call.
		if (myBook == null && !isContainer()) {
			myBook = Book.getByFile(myFile);
		}
		return myBook;
	}

	private boolean isContainer() {
		return myFile.isDirectory() || (myFile.isArchive() && PluginCollection.Instance().getPlugin(myFile) == null);
	}

	@Override
	public String getName() {
		return myName;
	}

	@Override
	public String getTreeTitle() {
		return myFile.getPath();
	}

	@Override
	protected String getStringId() {
		return myFile.getShortName();
	}

	@Override
	public boolean containsBook(Book book) {
		// Example: the folder /sdcard/books contains /sdcard/books/a.epub through the "/" prefix,
		// and an archive contains the paths that continue with ARCHIVE_SEPARATOR; the separator
		// keeps /sdcard/bookshelf out.
		return book != null && (book.File.getPath().equals(myFile.getPath())
			|| (isContainer() && book.File.getPath().startsWith(myFile.getPath() + (myFile.isDirectory() ? "/" : String.valueOf(ZLFile.ARCHIVE_SEPARATOR)))));
	}

	@Override
	public Status getOpeningStatus() {
		if (!isContainer()) {
			return Status.READY_TO_OPEN;
		}
		if (myFile.isDirectory() && !myFile.isReadable()) {
			return Status.CANNOT_OPEN;
		}
		return myIsLoaded ? Status.READY_TO_OPEN : Status.WAIT_FOR_OPEN;
	}

	@Override
	public String getOpeningStatusMessage() {
		return getOpeningStatus() == Status.CANNOT_OPEN ? "permissionDenied" : null;
	}

	@Override
	public synchronized void waitForOpening() {
		// The method is synchronized and myIsLoaded is set at the end, so each node lists its
		// children only once.
		if (myIsLoaded || !isContainer()) {
			return;
		}
		clear();
		for (ZLFile child : myFile.children()) {
			// Dot-named entries are skipped, as in Library.build.
			if (child.getShortName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory() || child.isArchive() || PluginCollection.Instance().getPlugin(child) != null) {
				new FileTree(this, child, child.getShortName());
			}
		}
		myIsLoaded = true;
	}
}
