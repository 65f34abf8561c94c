/*
 * Shows the notes-content popup for a selection at a point. It creates the activity's
 * SelectionNotesContent on first use and moves that same instance on later runs.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

public class SelectionShowNotesContentActon extends FBAndroidAction {

	SelectionShowNotesContentActon(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		// Expects x, y, content and word height in that order. With fewer than four parameters the
		// action does nothing.
		if (params.length > 3) {
			int x = (Integer)params[0];
			int y = (Integer)params[1];
			String content = (String)params[2];
			int wordHeight = (Integer)params[3];
			if (BaseActivity.mySelectionNotesContent == null){
				BaseActivity.mySelectionNotesContent = new SelectionNotesContent(BaseActivity);
			}
			BaseActivity.mySelectionNotesContent.move(x, y,  content, wordHeight);
		}
	}

}
