/*
 * Action that only shows a long toast saying the search key was pressed, using the activity held
 * by the base action.
 */
package com.talrivel.android.fbreader;

import android.widget.Toast;

import com.talrivel.fbreader.fbreader.FBReaderApp;

public class SearchKeyAction extends FBAndroidAction {

	public SearchKeyAction(FBReader baseActivity, FBReaderApp fbreader) {
		super(baseActivity, fbreader);
	}

	@Override
	protected void run(Object... params) {
		Toast.makeText(BaseActivity, "search key down", Toast.LENGTH_LONG).show();
	}

}
