package com.talrivel.zlibrary.core.xml;

import java.util.LinkedHashMap;

/**
 * The attributes of one XML element, by qualified name (e.g. "xlink:href"), in document order.
 */
public final class ZLStringMap {
	private final LinkedHashMap<String, String> myMap = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		myMap.put(key, value);
	}

	/** The value, or null when the attribute is absent. */
	public String getValue(String key) {
		return myMap.get(key);
	}

	public int getSize() {
		return myMap.size();
	}

	public String getKey(int index) {
		int i = 0;
		for (String key : myMap.keySet()) {
			if (i++ == index) {
				return key;
			}
		}
		return null;
	}

	public void clear() {
		myMap.clear();
	}
}
