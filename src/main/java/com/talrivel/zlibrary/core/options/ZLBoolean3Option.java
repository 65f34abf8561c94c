/*
 * Stores a ZLBoolean3 by constant name. Stored text naming no constant makes valueOf throw, and
 * getValue then returns the default.
 */
package com.talrivel.zlibrary.core.options;

import com.talrivel.zlibrary.core.util.ZLBoolean3;

public class ZLBoolean3Option extends ZLOption {
	private final ZLBoolean3 myDefault;

	public ZLBoolean3Option(String group, String name, ZLBoolean3 defaultValue) {
		super(group, name, defaultValue.name());
		myDefault = defaultValue;
	}

	public ZLBoolean3 getValue() {
		try {
			return ZLBoolean3.valueOf(getConfigValue());
		} catch (IllegalArgumentException e) {
			return myDefault;
		}
	}

	public void setValue(ZLBoolean3 value) {
		setConfigValue(value.name());
	}
}
