/*
 * A plain Preference that keeps its own list of child preferences, added in order and read back by
 * index. The shown code only stores the children; it does not attach or display them.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class MyPreferenceGroup extends Preference{

	List<Preference> preferenceList = new ArrayList<Preference>();
	
	public MyPreferenceGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addPreference(Preference preference) {
		preferenceList.add(preference);
	}
	
	public int getPreferenceCount() {
		return preferenceList.size();
	}
	
	public Preference getPreference(int i) {
		// Throws IndexOutOfBoundsException for any index outside 0 to getPreferenceCount() minus
		// one.
		return preferenceList.get(i);
	}

}
