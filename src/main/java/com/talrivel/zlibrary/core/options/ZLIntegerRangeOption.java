/*
 * Clamps on every path: the default, each written value and each value read back.
 */
package com.talrivel.zlibrary.core.options;

/**
 * An integer kept within MinValue..MaxValue: values outside are clamped.
 */
public class ZLIntegerRangeOption extends ZLOption {
	public final int MinValue;
	public final int MaxValue;
	private final int myDefault;

	public ZLIntegerRangeOption(String group, String name, int minValue, int maxValue, int defaultValue) {
		// The default is clamped before it is stored. With range 1..100, a default of 150 becomes
		// "100".
		super(group, name, String.valueOf(Math.max(minValue, Math.min(maxValue, defaultValue))));
		MinValue = minValue;
		MaxValue = maxValue;
		myDefault = Math.max(minValue, Math.min(maxValue, defaultValue));
	}

	public int getValue() {
		try {
			// Clamping on read keeps stored text that is out of range, but was written some other
			// way, within MinValue..MaxValue.
			return clamp(Integer.parseInt(getConfigValue()));
		} catch (NumberFormatException e) {
			return myDefault;
		}
	}

	public void setValue(int value) {
		setConfigValue(String.valueOf(clamp(value)));
	}

	/**
	 * When MinValue exceeds MaxValue, every input clamps to MinValue.
	 */
	private int clamp(int value) {
		return Math.max(MinValue, Math.min(MaxValue, value));
	}
}
