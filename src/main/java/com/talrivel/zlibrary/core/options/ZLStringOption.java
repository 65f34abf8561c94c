/*
 * Stores text unchanged; getValue returns the stored string or the default given here.
 */
package com.talrivel.zlibrary.core.options;

public class ZLStringOption extends ZLOption {
	public ZLStringOption(String group, String name, String defaultValue) {
		super(group, name, defaultValue);
	}

	public String getValue() {
		return getConfigValue();
	}

	public void setValue(String value) {
		setConfigValue(value);
	}
}
