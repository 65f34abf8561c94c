/*
 * A settings row that shows a title and summary in the shared preference layout. It sets no click
 * listener and stores no value, so onAccept does nothing.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.Preference;

import com.evrevex.njsw.R;

/**
 * 显示帮助文件
 *
 */
public class ShowHelpFilePreference extends Preference implements ZLPreference {

	public ShowHelpFilePreference(Context context, String title, String summary) {
		super(context);
		setLayoutResource(R.layout.mypreference);
		setTitle(title);
		setSummary(summary);
		
	}

	public void onAccept() {
	}
}
