/*
 * Looks up UI strings in one resource bundle, loaded once when the class initializes.
 */
package com.evrevex.njsw.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.talrivel.zlibrary.ui.android.duzhecloud.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back marked, for example title becomes !title!.
			return '!' + key + '!';
		}
	}
}
