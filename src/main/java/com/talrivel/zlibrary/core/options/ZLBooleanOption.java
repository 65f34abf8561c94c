/*
 * Stores a boolean as "true" or "false". Any other text, even "TRUE", reads back as false.
 */
package com.talrivel.zlibrary.core.options;

public class ZLBooleanOption extends ZLOption {
	public ZLBooleanOption(String group, String name, boolean defaultValue) {
		super(group, name, String.valueOf(defaultValue));
	}

	public boolean getValue() {
		return "true".equals(getConfigValue());
	}

	public void setValue(boolean value) {
		setConfigValue(String.valueOf(value));
	}
}
