/*
 * Base for text-entry preferences titled from a resource. setValue keeps the summary, the edit
 * text and a cached copy in step, and onAccept does nothing unless a subclass overrides it.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.EditTextPreference;

import com.evrevex.njsw.R;
import com.talrivel.zlibrary.core.resources.ZLResource;

abstract class ZLStringPreference extends EditTextPreference implements ZLPreference {
    private String myValue;

    ZLStringPreference(Context context, ZLResource rootResource, String resourceKey) {
        super(context);
        setLayoutResource(R.layout.mypreference);
        final ZLResource resource =
                rootResource.getResource(resourceKey);
        setTitle(resource.getValue());
    }

    protected final void setValue(String val) {
        setSummary(val);
        setText(val);
        // getValue returns this cached copy, which changes only through setValue.
        myValue = val;
    }

    protected final String getValue() {
        return myValue;
    }

    public void onAccept() {
    }
}
