package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;

import com.evrevex.njsw.R;
import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * A check box for a boolean option; the option takes the box's state when the screen is left, if
 * the box was changed there.
 */
class ZLBooleanPreference extends CheckBoxPreference implements ZLPreference {
    private final ZLBooleanOption myOption;
    private final boolean myInitialValue;

    ZLBooleanPreference(Context context, ZLBooleanOption option, ZLResource rootResource, String resourceKey) {
        super(context);
        setLayoutResource(R.layout.mypreference);
        myOption = option;
        final ZLResource resource = rootResource.getResource(resourceKey);
        setTitle(resource.getValue());
        myInitialValue = option.getValue();
        setChecked(myInitialValue);
    }

    public void onAccept() {
        if (isChecked() != myInitialValue) {
            myOption.setValue(isChecked());
        }
    }
}
