/*
 * Copies text to the system clipboard as plain text and confirms with a short toast.
 */
package com.talrivel.android.fbreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Copies the selected text, or the text given as the first param, to the clipboard.
 */
public class SelectionCopyAction extends FBAndroidAction {
	SelectionCopyAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		// A first param, if given, is cast to String and used as the text; otherwise the current
		// selection's text is copied.
		final String text = params.length > 0 ? (String) params[0] : Reader.getTextView().getSelectedText();
		// The selection is cleared in both cases, even when the text came from a param.
		Reader.getTextView().clearSelection();
		final ClipboardManager clipboard = (ClipboardManager) BaseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
		Toast.makeText(BaseActivity, R.string.selection_copied, Toast.LENGTH_SHORT).show();
	}
}
