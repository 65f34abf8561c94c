/*
 * Action that opens the share dialog for a text, which is either the first run parameter or the
 * current selection, together with the selection's start and end positions and the book id, and
 * then clears the selection.
 */
package com.talrivel.android.fbreader;

import com.talrivel.fbreader.fbreader.FBReaderApp;

public class SelectionShareAction extends FBAndroidAction {
	FBReader myReader;
	SelectionShareAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
		myReader = (FBReader) baseActivity;
	}

	@Override
	protected void run(Object... params) {
		String text;
		if (params.length > 0) {
			text = (String) params[0];
		} else {
			text = Reader.getTextView().getSelectedText();
		}
		myReader.myShareDialog.show(text,Reader.getTextView().getSelectionStartPosition(),
                Reader.getTextView().getSelectionEndPosition(),Reader.Model.Book.getId());
		Reader.getTextView().clearSelection();
	}
}
