/*
 * Shown only while a book model is loaded. Running it calls onSearchRequested on the reader screen
 * and ignores any params.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Starts a search in the book.
 */
class SearchAction extends FBAndroidAction {
	SearchAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	public boolean isVisible() {
		return Reader.Model != null;
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.onSearchRequested();
	}
}
