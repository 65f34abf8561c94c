/*
 * A read-only settings row that shows a name as its title and a value as its summary. It is
 * disabled so it cannot be clicked, and onAccept does nothing.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.Preference;

import com.evrevex.njsw.R;

class InfoPreference extends Preference implements ZLPreference {
	InfoPreference(Context context, String name, String value) {
		super(context);
		setLayoutResource(R.layout.mypreference);
		setTitle(name);
		setSummary(value);
		setEnabled(false);
	}

	public void onAccept() {
	}
}
