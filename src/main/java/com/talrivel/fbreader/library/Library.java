package com.talrivel.fbreader.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.talrivel.fbreader.Paths;
import com.talrivel.fbreader.formats.FormatPlugin;
import com.talrivel.fbreader.formats.PluginCollection;
import com.talrivel.fbreader.tree.FBTree;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.image.ZLImage;

/**
 * The books the database holds, arranged in trees by title and author, beside the tree of the
 * thirty-years archive folder on the card. The trees are built off the UI thread by startBuild().
 */
public final class Library {
	public static interface ChangeListener {
		public enum Code {
			NotFound,
			StatusChanged,
			Found
		}

		void onLibraryChanged(Code code);
	}

	private static final String ROOT_FOLDER = "Njsw/Duzhe30Year";

	public static LibraryTree myDuzhe30YearsTree;

	private static Library ourInstance;

	public static synchronized Library Instance() {
		if (ourInstance == null) {
			ourInstance = new Library();
		}
		return ourInstance;
	}

	public static ZLFile getDuzhe30YearFile() {
		return ZLFile.createFileByPath(Paths.cardDirectory() + ROOT_FOLDER);
	}

	public static ZLFile getDuzhe30YearDatabaseFile(String name) {
		return ZLFile.createFile(getDuzhe30YearFile(), name);
	}

	/**
	 * The cover the file's format plugin finds, or null.
	 */
	public static ZLImage getCover(ZLFile file) {
		if (file == null) {
			return null;
		}
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(file);
		return plugin != null ? plugin.readCover(file) : null;
	}

	private final List<ChangeListener> myListeners = Collections.synchronizedList(new ArrayList<ChangeListener>());

	private final RootTree myRootTree = new RootTree();
	private final FirstLevelTree myByTitle = new FirstLevelTree(myRootTree, "byTitle", "byTitle");
	private final FirstLevelTree myByAuthor = new FirstLevelTree(myRootTree, "byAuthor", "byAuthor");

	private static final int STATUS_NOT_BUILT = 0;
	private static final int STATUS_BUILDING = 1;
	private static final int STATUS_BUILT = 2;
	private volatile int myStatus = STATUS_NOT_BUILT;

	private static final class RootTree extends LibraryTree {
		@Override
		public String getName() {
			return "@Root";
		}
	}

	public Library() {
	}

	public void addChangeListener(ChangeListener listener) {
		myListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		myListeners.remove(listener);
	}

	private void fireChanged(ChangeListener.Code code) {
		for (ChangeListener listener : new ArrayList<ChangeListener>(myListeners)) {
			listener.onLibraryChanged(code);
		}
	}

	public boolean isLibraryBuilt() {
		return myStatus != STATUS_NOT_BUILT;
	}

	public boolean isUpToDate() {
		return myStatus == STATUS_BUILT;
	}

	public LibraryTree getRootTree() {
		return myRootTree;
	}

	/**
	 * The node with that key, or null when the library has no such node (any more).
	 */
	public LibraryTree getLibraryTree(FBTree.Key key) {
		if (key == null) {
			return null;
		}
		if (key.Parent == null) {
			return key.equals(myRootTree.getUniqueKey()) ? myRootTree : null;
		}
		final LibraryTree parent = getLibraryTree(key.Parent);
		if (parent == null) {
			return null;
		}
		for (FBTree tree : parent.subTrees()) {
			if (key.equals(tree.getUniqueKey())) {
				return (LibraryTree)tree;
			}
		}
		return null;
	}

	/**
	 * Builds the trees on a thread of its own; listeners hear StatusChanged when it starts and
	 * when it ends.
	 */
	public synchronized void startBuild() {
		if (myStatus != STATUS_NOT_BUILT) {
			return;
		}
		myStatus = STATUS_BUILDING;
		fireChanged(ChangeListener.Code.StatusChanged);
		final Thread thread = new Thread("Library.build") {
			public void run() {
				build();
			}
		};
		thread.setPriority((Thread.MIN_PRIORITY + Thread.NORM_PRIORITY) / 2);
		thread.start();
	}

	private void build() {
		try {
			final FirstLevelTree archive = new FirstLevelTree(myRootTree, "duzhe30YearsLibrary", "duzhe30YearsLibrary");
			final ZLFile root = getDuzhe30YearFile();
			if (root != null && root.exists() && root.isDirectory()) {
				for (ZLFile child : root.children()) {
					if (!child.getShortName().startsWith(".")
							&& (child.isDirectory() || child.isArchive() || PluginCollection.Instance().getPlugin(child) != null)) {
						new FileTree(archive, child, child.getShortName());
					}
				}
			}
			myDuzhe30YearsTree = archive;

			final BooksDatabase database = BooksDatabase.Instance();
			if (database != null) {
				for (Book book : database.loadBooks()) {
					addBook(book);
				}
			}
		} finally {
			myStatus = STATUS_BUILT;
			fireChanged(ChangeListener.Code.StatusChanged);
		}
	}

	/**
	 * Puts the book under its title and its authors, once.
	 */
	synchronized void addBook(Book book) {
		if (book == null || myByTitle.containsBook(book)) {
			return;
		}
		new BookTree(myByTitle, book);
		for (Author author : book.authors()) {
			AuthorTree authorTree = null;
			for (FBTree tree : myByAuthor.subTrees()) {
				if (author.equals(((AuthorTree)tree).Author)) {
					authorTree = (AuthorTree)tree;
					break;
				}
			}
			if (authorTree == null) {
				authorTree = new AuthorTree(myByAuthor, author);
			}
			new BookTree(authorTree, book);
		}
	}

	/**
	 * Takes the book out of the library trees and out of the database (the file stays). Only
	 * removeMode 1, the one the shelf asks for, exists.
	 */
	public synchronized void removeBook(Book book, int removeMode) {
		if (book == null) {
			return;
		}
		myRootTree.removeBook(book);
		final BooksDatabase database = BooksDatabase.Instance();
		if (database != null && book.getId() != -1) {
			database.deleteBooks(book.getId());
			book.setId(-1);
		}
	}

	/**
	 * Reads the book's stored information again, so that its nodes show the changes.
	 */
	public synchronized void refreshBookInfo(Book book) {
		if (book == null) {
			fireChanged(ChangeListener.Code.NotFound);
			return;
		}
		book.reloadInfoFromDatabase();
		myRootTree.removeBook(book);
		addBook(book);
		fireChanged(ChangeListener.Code.Found);
	}
}
