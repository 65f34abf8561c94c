/*
 * Passes the current selection's start and end positions to the activity's highlight method, then
 * clears the selection, so both are read before it is gone.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;

public class SelectionHighLightingAction extends FBAndroidAction {
	FBReader myReader;

	SelectionHighLightingAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
		myReader = baseActivity;
	}

	@Override
	protected void run(Object... params) {
		final FBView fbview = Reader.getTextView();
		myReader.highlight(fbview.getSelectionStartPosition(), fbview.getSelectionEndPosition());
		fbview.clearSelection();
	}
}
