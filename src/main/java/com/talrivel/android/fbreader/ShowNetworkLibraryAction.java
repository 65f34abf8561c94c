/*
 * Action that opens NetworkLibraryActivity. Launching and visibility come unchanged from the
 * RunActivityAction base.
 */
package com.talrivel.android.fbreader;

import com.talrivel.android.fbreader.network.NetworkLibraryActivity;
import com.talrivel.fbreader.fbreader.FBReaderApp;

class ShowNetworkLibraryAction extends RunActivityAction {
	ShowNetworkLibraryAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader, NetworkLibraryActivity.class);
	}
}
