package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.BooksDatabase;

/**
 * Deletes the note or highlight whose id is the first param, then redraws the text without it.
 */
public class SelectionDeleteAction extends FBAndroidAction {
	SelectionDeleteAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		BooksDatabase.Instance().deleteBookNotes((Long) params[0]);
		Reader.getTextView().clearSelection();
		BaseActivity.updateBookNotes();
	}
}
