/*
 * Groups preferences so they can be enabled or disabled together. Each member must also be an
 * android Preference, since setEnabled casts it.
 */
package com.talrivel.android.fbreader.preferences;

import android.preference.Preference;

import java.util.LinkedList;

class ZLPreferenceSet {
    private final LinkedList<ZLPreference> myPreferences = new LinkedList<ZLPreference>();

    final void add(ZLPreference preference) {
        myPreferences.add(preference);
    }

    final void setEnabled(boolean enabled) {
        for (ZLPreference p : myPreferences) {
            ((Preference) p).setEnabled(enabled);
        }
    }
}
