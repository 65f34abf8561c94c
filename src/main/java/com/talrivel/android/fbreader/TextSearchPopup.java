/*
 * Search popup with previous, close and next buttons. Hiding it clears the text view's find
 * results before the base hide runs.
 */
package com.talrivel.android.fbreader;

import android.widget.RelativeLayout;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;

final class TextSearchPopup extends ButtonsPopupPanel {
	static final String ID = "TextSearchPopup";

	TextSearchPopup(FBReaderApp fbReader) {
		super(fbReader);
	}

	public String getId() {
		return ID;
	}

	protected void hide_() {
		getReader().getTextView().clearFindResults();
		super.hide_();
	}

	public void createControlPanel(FBReader activity, RelativeLayout root, PopupWindow.Location location) {
		// The window and its three buttons are built once per FBReader activity. A different
		// activity gets a fresh PopupWindow, so buttons are never added twice to one window.
		if (myWindow == null || activity != myWindow.getActivity()) {
			myWindow = new PopupWindow(activity, root, location, false);
			addButton("findPrevious", false, R.drawable.text_search_previous);
			addButton("clearFindResults", true, R.drawable.text_search_close);
			addButton("findNext", false, R.drawable.text_search_next);
		}
	}
}
