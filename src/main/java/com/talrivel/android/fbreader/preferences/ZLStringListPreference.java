/*
 * Base for list choices whose title, dialog title and item labels all come from one resource node.
 * Subclasses call setList with stored values, or setLists with their own labels, and then
 * setInitialValue. The summary follows the selected entry after each dialog. onAccept here writes
 * nothing, so subclasses override it to save the choice.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.ListPreference;

import com.evrevex.njsw.R;
import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * A choice from a list of strings; the texts shown come from the resource of each value when it
 * has one. Subclasses store the choice in onDialogClosed.
 */
abstract class ZLStringListPreference extends ListPreference implements ZLPreference {
    private final ZLResource myResource;

    ZLStringListPreference(Context context, ZLResource rootResource, String resourceKey) {
        super(context);
        setLayoutResource(R.layout.mypreference);
        myResource = rootResource.getResource(resourceKey);
        setTitle(myResource.getValue());
        setDialogTitle(myResource.getValue());
    }

    protected final void setList(String[] values) {
        final String[] texts = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            final String text = myResource.getResource(values[i]).getValue();
            // A value without its own resource is shown as itself: for values {"a","b"} where only
            // "a" has the text "Alpha", the labels are {"Alpha","b"}.
            texts[i] = ZLResource.MISSING_VALUE.equals(text) ? values[i] : text;
        }
        setLists(values, texts);
    }

    protected final void setLists(String[] values, String[] texts) {
        // ListPreference pairs entries with values by index, so both arrays need the same length
        // and order.
        setEntries(texts);
        setEntryValues(values);
    }

    protected final boolean setInitialValue(String value) {
        final int index = findIndexOfValue(value);
        // An unknown value leaves the selection and summary unset and returns false.
        if (index < 0) {
            return false;
        }
        setValueIndex(index);
        setSummary(getEntry());
        return true;
    }

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        // Runs for OK and for cancel; after a cancel the entry is unchanged, so the summary stays
        // the same.
        setSummary(getEntry());
    }

    public void onAccept() {
    }
}
