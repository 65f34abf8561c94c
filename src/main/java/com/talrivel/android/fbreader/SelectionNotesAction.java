/*
 * Opens SelectionNotes for the current selection. With three or more params it edits a note:
 * params[0] is the Long note id, params[1] the original text and params[2] the content. With
 * fewer, the selected text is used and the id stays -1, which makes SelectionNotes insert.
 * Positions go into the intent before the selection is cleared.
 */
package com.talrivel.android.fbreader;

import android.content.Intent;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;

public class SelectionNotesAction extends FBAndroidAction {

	SelectionNotesAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		final FBView fbview = Reader.getTextView();
		String selectedText = null;
		String content = null;
		long booknotes_id = -1;
		if (params.length > 2) {
			booknotes_id = (Long) params[0];
			selectedText = (String) params[1];
			content = (String) params[2];
		} else {
			// 获取选中的文本
			selectedText = fbview.getSelectedText();
		}

		long value = Reader.Model.Book.getId();
		Intent intent = new Intent();
		intent.setClass(BaseActivity, SelectionNotes.class);
		intent.putExtra("original", selectedText);
		intent.putExtra("bookid", value);
		intent.putExtra("star", fbview.getSelectionStartPosition());
		intent.putExtra("end", fbview.getSelectionEndPosition());
		intent.putExtra("content", content);

		intent.putExtra("booknotes_id", booknotes_id);

		BaseActivity.startActivity(intent);

		fbview.clearSelection();
	}

}
