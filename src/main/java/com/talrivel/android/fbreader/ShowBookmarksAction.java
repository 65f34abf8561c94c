package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Opens the bookmarks (TocBookmarkActivity) through RunActivityAction.
 */
class ShowBookmarksAction extends RunActivityAction {
	ShowBookmarksAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, TocBookmarkActivity.class);
	}
	
}
