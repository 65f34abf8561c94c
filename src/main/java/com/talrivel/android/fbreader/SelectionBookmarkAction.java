package com.talrivel.android.fbreader;

import android.widget.Toast;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

/**
 * Saves a bookmark at the selection's start with the selected text, or at the given position
 * (second param) with the given text (first param).
 */
public class SelectionBookmarkAction extends FBAndroidAction {
	SelectionBookmarkAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final String text;
		final ZLTextPosition position;
		if (params.length > 1) {
			text = (String) params[0];
			position = (ZLTextPosition) params[1];
		} else {
			text = Reader.getTextView().getSelectedText();
			position = Reader.getTextView().getSelectionStartPosition();
		}
		Reader.getTextView().clearSelection();
		new Bookmark(Reader.Model.Book, text, position, true).save();
		Toast.makeText(BaseActivity, R.string.selection_bookmark_added, Toast.LENGTH_SHORT).show();
	}
}
