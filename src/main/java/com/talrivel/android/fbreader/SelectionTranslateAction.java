/*
 * Sends the selected text as EXTRA_TEXT in an ACTION_TRANSLATE intent.
 */
package com.talrivel.android.fbreader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Hands the selected text to a translation app.
 */
public class SelectionTranslateAction extends FBAndroidAction {
	SelectionTranslateAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		// The text is read before clearSelection, so it is the selection as it stood when the
		// action ran.
		final String text = Reader.getTextView().getSelectedText();
		Reader.getTextView().clearSelection();
		final Intent intent = new Intent(Intent.ACTION_TRANSLATE);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			BaseActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no installed app handles the translate intent, a toast reports this instead of
			// the exception reaching the caller.
			Toast.makeText(BaseActivity, R.string.selection_no_translator, Toast.LENGTH_SHORT).show();
		}
	}
}
