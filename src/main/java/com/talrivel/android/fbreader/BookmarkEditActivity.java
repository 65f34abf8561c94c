/*
 * Builds an activity with no title bar whose whole content is a SimpleContainer made for this
 * activity.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BookmarkEditActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		SimpleContainer simpleContainer = new SimpleContainer(this);
	  	
		setContentView(simpleContainer);
	}
}
