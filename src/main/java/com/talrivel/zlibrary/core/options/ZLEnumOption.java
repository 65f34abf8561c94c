/*
 * Stores an enum constant by name, case-sensitively. A stored name the enum does not have reads
 * back as the default.
 */
package com.talrivel.zlibrary.core.options;

/**
 * An enum constant, stored by name.
 */
public class ZLEnumOption<T extends Enum<T>> extends ZLOption {
	private final T myDefault;

	public ZLEnumOption(String group, String name, T defaultValue) {
		super(group, name, defaultValue.name());
		myDefault = defaultValue;
	}

	public T getValue() {
		try {
			// getDeclaringClass rather than getClass finds the enum type even for constants with
			// their own bodies.
			return Enum.valueOf(myDefault.getDeclaringClass(), getConfigValue());
		} catch (IllegalArgumentException e) {
			return myDefault;
		}
	}

	public void setValue(T value) {
		setConfigValue(value.name());
	}
}
