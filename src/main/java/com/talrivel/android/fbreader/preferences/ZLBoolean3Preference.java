/*
 * Maps a three-state option onto a three-entry list. The option's state picks the initial entry,
 * and closing the dialog maps the selected entry back to a state and writes it to the option.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.talrivel.zlibrary.core.options.ZLBoolean3Option;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.talrivel.zlibrary.core.util.ZLBoolean3;

class ZLBoolean3Preference extends ZLStringListPreference {
    /**
     * These keys are both the list values and the only strings onDialogClosed recognizes.
     */
    private static final String ON = "on";
    private static final String OFF = "off";
    private static final String UNCHANGED = "unchanged";

    private final ZLBoolean3Option myOption;

    ZLBoolean3Preference(Context context, ZLResource rootResource, String resourceKey, ZLBoolean3Option option) {
        super(context, rootResource, resourceKey);
        myOption = option;
        setList(new String[]{ON, OFF, UNCHANGED});
        // Each of the three states has a matching entry; a state outside these cases would leave
        // no initial value set.
        switch (option.getValue()) {
            case B3_TRUE:
                setInitialValue(ON);
                break;
            case B3_FALSE:
                setInitialValue(OFF);
                break;
            case B3_UNDEFINED:
                setInitialValue(UNCHANGED);
                break;
        }
    }

    @Override
    protected void onDialogClosed(boolean flag) {
        super.onDialogClosed(flag);
        final String value = getValue();
        if (ON.equals(value)) {
            myOption.setValue(ZLBoolean3.B3_TRUE);
        } else if (OFF.equals(value)) {
            myOption.setValue(ZLBoolean3.B3_FALSE);
        } else {
            myOption.setValue(ZLBoolean3.B3_UNDEFINED);
        }
    }
}
