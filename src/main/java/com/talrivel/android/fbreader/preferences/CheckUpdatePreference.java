/*
 * A settings entry with the given title and summary. When clicked, it starts a version check
 * through CheckUpdateUtilBase, passing CheckUpdateUtil as the class to use. onAccept does nothing,
 * since the entry stores no value.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.Preference;

import com.evrevex.njsw.R;
import com.talrivel.android.util.CheckUpdateUtil;
import com.talrivel.android.util.CheckUpdateUtilBase;

public class CheckUpdatePreference extends Preference implements ZLPreference {
	
	public CheckUpdatePreference(Context context, String title, String summary) {
		super(context);
		setLayoutResource(R.layout.mypreference);
		setTitle(title);
		setSummary(summary);
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			

			public boolean onPreferenceClick(Preference preference) {
				
				CheckUpdateUtilBase.startCheckVersion(getContext(), CheckUpdateUtil.class, true);
				
				// Returning true marks the click as handled.
				return true;
			}

		});
		
	}

	public void onAccept() {
	}
}
