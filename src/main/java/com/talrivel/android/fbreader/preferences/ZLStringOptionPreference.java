package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * Edits a string option as text.
 */
class ZLStringOptionPreference extends ZLStringPreference {
    private final ZLStringOption myOption;

    ZLStringOptionPreference(Context context, ZLStringOption option, ZLResource rootResource, String resourceKey) {
        super(context, rootResource, resourceKey);
        myOption = option;
        setValue(option.getValue());
    }

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if (result) {
            setValue(getEditText().getText().toString());
        }
    }

    @Override
    public void onAccept() {
        myOption.setValue(getValue());
    }
}
