/*
 * Stores an int as decimal text. Text that does not parse, including "3000000000", which is beyond
 * int range, reads back as the default.
 */
package com.talrivel.zlibrary.core.options;

public class ZLIntegerOption extends ZLOption {
	private final int myDefault;

	public ZLIntegerOption(String group, String name, int defaultValue) {
		super(group, name, String.valueOf(defaultValue));
		myDefault = defaultValue;
	}

	public int getValue() {
		try {
			return Integer.parseInt(getConfigValue());
		} catch (NumberFormatException e) {
			return myDefault;
		}
	}

	public void setValue(int value) {
		setConfigValue(String.valueOf(value));
	}
}
