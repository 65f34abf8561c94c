package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Opens BookmarksActivity through RunActivityAction.
 */
class ShowBookmarksAction extends RunActivityAction {
	ShowBookmarksAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, BookmarksActivity.class);
	}
	
}
