/*
 * A list preference of font families, optionally headed by an "unchanged" entry, that is bound to
 * a string option. The constructor selects the entry matching the stored value. Closing the dialog
 * writes the chosen family back, storing the "unchanged" entry as an empty string.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.evrevex.njsw.R;
import com.evrevex.njsw.util.AndroidFontUtil;
import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.util.ArrayList;

class FontOption extends ZLStringListPreference {
	private static String UNCHANGED = "unchanged";

	private final ZLStringOption myOption;

	FontOption(Context context, ZLResource resource, String resourceKey, ZLStringOption option, boolean allowNotChange) {
		super(context, resource, resourceKey);
		setLayoutResource(R.layout.mypreference);
		myOption = option;

		final ArrayList<String> fonts = new ArrayList<String>();
		AndroidFontUtil.fillFamiliesList(fonts, true);
		
		if (allowNotChange) {
			fonts.add(0, UNCHANGED);
		}
		setList(fonts.toArray(new String[fonts.size()]));
		final String optionValue = option.getValue();
		// An empty stored value maps to UNCHANGED, which an entry matches exactly only when
		// allowNotChange has added it.
		final String initValue = optionValue.length() > 0 ? AndroidFontUtil.realFontFamilyName(optionValue) : UNCHANGED;
		// An exact name match wins over a match by real family name
		for (String font : fonts) {
			if (initValue.equals(font)) {
				setInitialValue(font);
				return;
			}
		}
		for (String font : fonts) {
			if (initValue.equals(AndroidFontUtil.realFontFamilyName(font))) {
				setInitialValue(font);
				break;
			}
		}
	}

	@Override
	protected void onDialogClosed(boolean result) {
		super.onDialogClosed(result);
		String value = getValue();
		// The empty string written here is the same value the constructor reads back as UNCHANGED.
		// This runs whatever result is, so the current value is written even when the dialog is
		// cancelled.
		myOption.setValue(UNCHANGED.equals(value) ? "" : value);
	}
}
