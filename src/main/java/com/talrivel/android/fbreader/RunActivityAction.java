/*
 * Opens the activity class given at construction with an explicit intent from the reader screen.
 * Any params passed to run are ignored, so a subclass only has to supply the class.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.content.Intent;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * Opens a screen of the reader.
 */
abstract class RunActivityAction extends FBAndroidAction {
	private final Class<? extends Activity> myActivityClass;

	RunActivityAction(FBReader baseActivity, FBReaderApp fbreader, Class<? extends Activity> activityClass) {
		super(baseActivity, fbreader);
		myActivityClass = activityClass;
	}

	@Override
	protected void run(Object... params) {
		BaseActivity.startActivity(new Intent(BaseActivity, myActivityClass));
	}
}
