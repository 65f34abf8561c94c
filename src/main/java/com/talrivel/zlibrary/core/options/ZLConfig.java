package com.talrivel.zlibrary.core.options;

/**
 * The storage behind the options, as text values keyed by (group, name). The storage registers
 * itself when made; until then options keep their values in memory.
 */
public abstract class ZLConfig {
	private static ZLConfig ourInstance;

	public static ZLConfig Instance() {
		return ourInstance;
	}

	protected ZLConfig() {
		ourInstance = this;
	}

	/** The stored value, or defaultValue when there is none. */
	public abstract String getValue(String group, String name, String defaultValue);

	public abstract void setValue(String group, String name, String value);

	public abstract void unsetValue(String group, String name);
}
