/*
 * Edits a string option in a text dialog that starts from the option's value, and writes the text
 * back on accept only when it changed.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * Edits a string option as text.
 */
class ZLStringOptionPreference extends ZLStringPreference {
    private final ZLStringOption myOption;
    private final String myInitialValue;

    ZLStringOptionPreference(Context context, ZLStringOption option, ZLResource rootResource, String resourceKey) {
        super(context, rootResource, resourceKey);
        myOption = option;
        myInitialValue = option.getValue();
        setValue(myInitialValue);
    }

    @Override
    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if (result) {
            // Only OK copies the text in the edit box into the value.
            setValue(getEditText().getText().toString());
        }
    }

    @Override
    public void onAccept() {
        // TextUtils.equals treats two nulls as equal, so a null value left untouched is not
        // rewritten.
        if (!TextUtils.equals(getValue(), myInitialValue)) {
            myOption.setValue(getValue());
        }
    }
}
