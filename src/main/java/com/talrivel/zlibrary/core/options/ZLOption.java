package com.talrivel.zlibrary.core.options;

/**
 * A setting keyed by (group, name) with a default. It reaches the storage lazily: options are
 * made in field initialisers, before the storage exists.
 */
abstract class ZLOption {
	private final String myGroup;
	private final String myName;
	private final String myDefault;
	/** The value set while there was no storage yet. */
	private String myPending;

	ZLOption(String group, String name, String defaultValue) {
		myGroup = group;
		myName = name;
		myDefault = defaultValue;
	}

	final String getConfigValue() {
		final ZLConfig config = ZLConfig.Instance();
		if (config == null) {
			return myPending != null ? myPending : myDefault;
		}
		if (myPending != null) {
			config.setValue(myGroup, myName, myPending);
			myPending = null;
		}
		return config.getValue(myGroup, myName, myDefault);
	}

	final void setConfigValue(String value) {
		final ZLConfig config = ZLConfig.Instance();
		if (config == null) {
			myPending = value;
		} else {
			myPending = null;
			config.setValue(myGroup, myName, value);
		}
	}
}
