package com.talrivel.zlibrary.core.options;

import com.talrivel.zlibrary.core.util.ZLColor;

/**
 * A colour, stored as its packed 0xAARRGGBB value. getValue returns a new object each time.
 */
public class ZLColorOption extends ZLOption {
	private final ZLColor myDefault;

	public ZLColorOption(String group, String name, ZLColor defaultValue) {
		super(group, name, String.valueOf(defaultValue.intValue()));
		myDefault = defaultValue;
	}

	public ZLColor getValue() {
		try {
			return new ZLColor(Integer.parseInt(getConfigValue()));
		} catch (NumberFormatException e) {
			return new ZLColor(myDefault.intValue());
		}
	}

	public void setValue(ZLColor value) {
		setConfigValue(String.valueOf(value.intValue()));
	}
}
