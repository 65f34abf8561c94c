package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Checks for a newer version of the app.
 */
class CheckUpdateAction extends RunActivityAction {
	CheckUpdateAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, CheckUpdateActivity.class);
	}
}
