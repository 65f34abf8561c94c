/*
 * Dismisses the note-content popup held by the reader screen if it exists; when that field is null
 * the action does nothing.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Closes the bubble that shows a note's text.
 */
public class SelectionHideNotesContentActon extends FBAndroidAction {

	SelectionHideNotesContentActon(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		if (BaseActivity.mySelectionNotesContent != null) {
			BaseActivity.mySelectionNotesContent.dismiss();
		}
	}
}
