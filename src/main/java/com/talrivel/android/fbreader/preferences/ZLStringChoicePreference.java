/*
 * Choice list over the given values that starts at option. After each dialog close it keeps the
 * current list value in its own myOption field rather than writing it to any outside option.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.talrivel.zlibrary.core.resources.ZLResource;

class ZLStringChoicePreference extends ZLStringListPreference {
    private String myOption;

    ZLStringChoicePreference(Context context, ZLResource rootResource, String resourceKey, String option, String[] values) {
        super(context, rootResource, resourceKey);
        setList(values);
        setInitialValue(option);
        myOption = option;
    }

    @Override
    protected void onDialogClosed(boolean flag) {
        super.onDialogClosed(flag);
        myOption = getValue();
    }
}
