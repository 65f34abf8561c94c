/*
 * Edits a colour option in a dialog holding a ColorSelectView, and shows the chosen colour as a
 * #RRGGBB summary. The working colour lives in myColor. The constructor loads it from the option,
 * and a confirmed dialog replaces it. onAccept writes it back only when it differs from the
 * starting colour.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.view.View;

import com.evrevex.njsw.R;
import com.talrivel.android.util.ColorSelectView;
import com.talrivel.zlibrary.core.options.ZLColorOption;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.talrivel.zlibrary.core.util.ZLColor;

/**
 * A colour option, picked in a dialog holding the colour selector; the row shows the colour.
 */
class ZLColorPreference extends DialogPreference implements ZLPreference {
    private final ZLColorOption myOption;
    private int myColor;
    private final int myInitialColor;
    private ColorSelectView mySelector;

    ZLColorPreference(Context context, ZLResource rootResource, String resourceKey, ZLColorOption option) {
        super(context, null);
        setLayoutResource(R.layout.mypreference);
        myOption = option;
        final String title = rootResource.getResource(resourceKey).getValue();
        setTitle(title);
        setDialogTitle(title);
        setColor(option.getValue().intValue());
        myInitialColor = myColor;
    }

    private void setColor(int color) {
        // Alpha is forced to opaque so comparisons and the summary ignore it: 0x3366CC becomes
        // 0xFF3366CC, and the summary reads #3366CC.
        myColor = color | 0xFF000000;
        setSummary(String.format("#%06X", myColor & 0xFFFFFF));
    }

    @Override
    protected View onCreateDialogView() {
        // Each time the dialog opens it gets a new selector seeded with the current colour, so an
        // earlier cancelled pick is not carried over.
        mySelector = new ColorSelectView(getContext());
        mySelector.setColor(myColor);
        return mySelector;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only OK changes the colour; cancelling keeps the previous value.
        if (positiveResult && mySelector != null) {
            setColor(mySelector.getColor());
        }
    }

    public void onAccept() {
        if (myColor != myInitialColor) {
            // Only the red, green and blue channels are stored in the option.
            myOption.setValue(new ZLColor(Color.red(myColor), Color.green(myColor), Color.blue(myColor)));
        }
    }
}
