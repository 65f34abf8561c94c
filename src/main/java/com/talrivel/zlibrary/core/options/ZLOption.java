package com.talrivel.zlibrary.core.options;

import java.util.HashMap;
import java.util.Map;

/**
 * A setting keyed by (group, name) with a default. It reaches the storage lazily: options are
 * made in field initialisers, before the storage exists. Values set before that are kept in
 * memory and written to the storage when it is first used.
 */
abstract class ZLOption {
	private static final Map<String, String> ourPending = new HashMap<String, String>();
	private static final char SEPARATOR = '\u0000';

	private final String myGroup;
	private final String myName;
	private final String myDefault;

	ZLOption(String group, String name, String defaultValue) {
		myGroup = group;
		myName = name;
		myDefault = defaultValue;
	}

	/** The storage, with the values set before it existed written into it; null while there is none. */
	private static ZLConfig config() {
		final ZLConfig config = ZLConfig.Instance();
		if (config != null) {
			synchronized (ourPending) {
				for (Map.Entry<String, String> e : ourPending.entrySet()) {
					final int index = e.getKey().indexOf(SEPARATOR);
					config.setValue(e.getKey().substring(0, index), e.getKey().substring(index + 1), e.getValue());
				}
				ourPending.clear();
			}
		}
		return config;
	}

	private String pendingKey() {
		return myGroup + SEPARATOR + myName;
	}

	final String getConfigValue() {
		final ZLConfig config = config();
		if (config != null) {
			return config.getValue(myGroup, myName, myDefault);
		}
		synchronized (ourPending) {
			final String value = ourPending.get(pendingKey());
			return value != null ? value : myDefault;
		}
	}

	final void setConfigValue(String value) {
		final ZLConfig config = config();
		if (config != null) {
			config.setValue(myGroup, myName, value);
		} else {
			synchronized (ourPending) {
				ourPending.put(pendingKey(), value);
			}
		}
	}
}
