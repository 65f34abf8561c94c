package com.talrivel.fbreader.fbreader;

import android.app.Activity;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.view.ZLViewWidget;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;
import com.talrivel.zlibrary.text.view.style.ZLTextStyleCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The reader application: it opens a file through the format plugins into a book model, shows
 * it in its text view, keeps the reading options, colours, notes and bookmarks, and registers
 * the actions its own views raise.
 */
public final class FBReaderApp extends ZLApplication {
	public final ZLStringOption TTSEngineOption = new ZLStringOption("Options", "TTSEngine", "");
	public final ZLStringOption TextSearchPatternOption = new ZLStringOption("TextSearch", "Pattern", "");
	private final ZLStringOption myColorProfileOption = new ZLStringOption("Options", "ColorProfile", ColorProfile.DAY);
	private final ZLStringOption myNotNightColorProfileOption = new ZLStringOption("Options", "NotNightColorProfile", ColorProfile.DAY);

	public final FBView BookTextView;
	public BookModel Model;
	public List<Map<String, Object>> myNotesList = new ArrayList<Map<String, Object>>();

	private final String myPath;
	private final ZLTextPosition myPosition;
	private ZLTextStyleCollection myTextStyleCollection;
	private ZLTextPosition myCancelPosition;
	private final List<Runnable> myRepaintFinishedRunnables = new ArrayList<Runnable>();

	public FBReaderApp(String path) {
		this(path, null, null);
	}

	public FBReaderApp(String path, ZLTextPosition position) {
		this(path, position, null);
	}

	public FBReaderApp(String path, ZLTextPosition position, Activity activity) {
		myPath = path;
		myPosition = position;
		BookTextView = new FBView(this);
		addAction("findNext", new FBAction(this) {
			@Override
			public boolean isEnabled() {
				return Reader.BookTextView.canFindNext();
			}

			@Override
			protected void run(Object... params) {
				Reader.BookTextView.findNext();
				Reader.repaintView();
			}
		});
		addAction("findPrevious", new FBAction(this) {
			@Override
			public boolean isEnabled() {
				return Reader.BookTextView.canFindPrevious();
			}

			@Override
			protected void run(Object... params) {
				Reader.BookTextView.findPrevious();
				Reader.repaintView();
			}
		});
		addAction("clearFindResults", new FBAction(this) {
			@Override
			protected void run(Object... params) {
				Reader.BookTextView.clearFindResults();
				Reader.hideActivePopup();
				Reader.repaintView();
			}
		});
		addAction("selectionClear", new FBAction(this) {
			@Override
			protected void run(Object... params) {
				Reader.BookTextView.clearSelection();
				Reader.doAction("selectionHidePanel");
				Reader.repaintView();
			}
		});
		addAction("volumeKeyScrollForward", new VolumeKeyTurnPageAction(this, true));
		addAction("volumeKeyScrollBackward", new VolumeKeyTurnPageAction(this, false));
	}

	void repaintView() {
		final ZLViewWidget widget = getViewWidget();
		if (widget != null) {
			widget.reset();
			widget.repaint();
		}
	}

	public FBView getTextView() {
		return BookTextView;
	}

	public ZLTextStyleCollection getTextStyleCollection() {
		if (myTextStyleCollection == null) {
			myTextStyleCollection = new ZLTextStyleCollection();
		}
		return myTextStyleCollection;
	}

	/** Forgets the styles the last book's CSS gave; the base style's options stay. */
	public void clearTextStyleCollection() {
		myTextStyleCollection = null;
	}

	public void clearTextCaches() {
		BookTextView.clearCaches();
	}

	public ColorProfile getColorProfile() {
		return ColorProfile.get(getColorProfileName());
	}

	public String getColorProfileName() {
		return myColorProfileOption.getValue();
	}

	/** The last profile chosen other than the night one: the one the day/night switch returns to. */
	public String getNotNightColorProfileName() {
		return myNotNightColorProfileOption.getValue();
	}

	public void setColorProfileName(String name) {
		myColorProfileOption.setValue(name);
		if (!ColorProfile.NIGHT.equals(name)) {
			myNotNightColorProfileOption.setValue(name);
		}
	}

	public void addOnRepaintFinishedRunnable(Runnable runnable) {
		synchronized (myRepaintFinishedRunnables) {
			myRepaintFinishedRunnables.add(runnable);
		}
	}

	/** Run by the widget after each repaint. */
	public void onRepaintFinished() {
		final Runnable[] runnables;
		synchronized (myRepaintFinishedRunnables) {
			runnables = myRepaintFinishedRunnables.toArray(new Runnable[myRepaintFinishedRunnables.size()]);
		}
		for (Runnable runnable : runnables) {
			runnable.run();
		}
	}

	@Override
	public void initWindow() {
		if (myPath != null) {
			openFile(ZLFile.createFileByPath(myPath), myPosition);
		}
		setView(BookTextView);
	}

	@Override
	public void openFile(ZLFile file, ZLTextPosition position) {
		if (file != null) {
			openBook(Book.getByFile(file), position);
		}
	}

	/**
	 * Shows a book at a position, or where it was last read when the position is null. A book
	 * that is open already is not read again.
	 */
	public synchronized void openBook(Book book, ZLTextPosition position) {
		if (book == null) {
			return;
		}
		if (Model == null || !book.equals(Model.Book)) {
			onWindowClosing();
			clearTextStyleCollection();
			final BookModel model = BookModel.createModel(book);
			if (model == null) {
				return;
			}
			Model = model;
			BookTextView.setModel(model.BookTextModel);
			if (position == null) {
				position = book.getStoredPosition();
			}
			final BooksDatabase database = BooksDatabase.Instance();
			myNotesList = database != null
				? database.selectBookNotesByBookID(book.getId()) : new ArrayList<Map<String, Object>>();
		}
		if (position != null) {
			BookTextView.gotoPosition(position);
		}
		setView(BookTextView);
	}

	public void openBook(Book book, Bookmark bookmark) {
		openBook(book, bookmark != null ? bookmark.getPosition() : null);
	}

	public void gotoBookmark(Bookmark bookmark) {
		addInvisibleBookmark();
		BookTextView.gotoPosition(bookmark.getPosition());
		showBookTextView();
	}

	public void showBookTextView() {
		setView(BookTextView);
	}

	/** A bookmark (not saved yet) at the current page's start, with up to maxLength characters of its text. */
	public Bookmark addBookmark(int maxLength, boolean visible) {
		if (Model == null || Model.Book == null) {
			return null;
		}
		final ZLTextWordCursor cursor = BookTextView.getStartCursor();
		if (cursor.isNull()) {
			return null;
		}
		final ZLTextFixedPosition start = new ZLTextFixedPosition(cursor);
		final ZLTextWordCursor end = BookTextView.getEndCursor();
		String text = BookTextView.getSelectedText(start, end).trim();
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		return new Bookmark(Model.Book, text, start, visible);
	}

	/** Marks where the reader leaves before a jump, so the cancel action can return there. */
	public void addInvisibleBookmark() {
		if (Model != null) {
			myCancelPosition = new ZLTextFixedPosition(BookTextView.getStartCursor());
			final Bookmark bookmark = addBookmark(20, false);
			if (bookmark != null) {
				bookmark.save();
			}
		}
	}

	/** Action 0 returns to where the reader was before the last jump. */
	public void runCancelAction(int index) {
		if (index == 0 && myCancelPosition != null && Model != null) {
			BookTextView.gotoPosition(myCancelPosition);
			myCancelPosition = null;
			showBookTextView();
		}
	}

	public void clearModel() {
		onWindowClosing();
		Model = null;
		BookTextView.setModel(null);
		myNotesList = new ArrayList<Map<String, Object>>();
	}

	/** Keeps the reading position of the open book. */
	@Override
	public void onWindowClosing() {
		if (Model != null && Model.Book != null && BookTextView.getModel() != null) {
			Model.Book.storePosition(new ZLTextFixedPosition(BookTextView.getStartCursor()));
		}
	}
}
