/*
 * Opens TocBookmarkActivity as the contents view. It is visible only when a model is loaded and
 * its TOC tree has children.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

class ShowTOCAction extends RunActivityAction {
	ShowTOCAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, TocBookmarkActivity.class);
	}

	@Override
	public boolean isVisible() {
		return Reader.Model != null && Reader.Model.TOCTree.hasChildren();
	}
}
