/*
 * Opens the book information screen for the open book's file path. It uses REPAINT_CODE as the
 * request code, so the reader screen's result handling can react when that screen closes.
 */
package com.talrivel.android.fbreader;

import android.content.Intent;

import com.talrivel.android.fbreader.library.BookInfoActivity;
import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Opens the open book's information; the reader reloads it when the screen returns.
 */
class ShowBookInfoAction extends FBAndroidAction {
	ShowBookInfoAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isVisible() {
		return Reader.Model != null;
	}

	@Override
	protected void run(Object... params) {
		// Reader.Model is assumed non-null here, which is the same condition isVisible requires.
		BaseActivity.startActivityForResult(
			new Intent(BaseActivity, BookInfoActivity.class)
				.putExtra(BookInfoActivity.CURRENT_BOOK_PATH_KEY, Reader.Model.Book.File.getPath()),
			FBReader.REPAINT_CODE
		);
	}
}
