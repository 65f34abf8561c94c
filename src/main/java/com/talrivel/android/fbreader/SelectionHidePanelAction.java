/*
 * Asks the reader screen to hide its selection panels through hideSelectionPanel; any params are
 * ignored.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Hides the selection toolbars.
 */
class SelectionHidePanelAction extends FBAndroidAction {
	SelectionHidePanelAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.hideSelectionPanel();
	}
}
