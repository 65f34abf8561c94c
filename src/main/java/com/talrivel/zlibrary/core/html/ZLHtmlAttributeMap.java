package com.talrivel.zlibrary.core.html;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;

/**
 * The attributes of one HTML tag, by lower-case name, as the raw bytes of their values.
 */
public class ZLHtmlAttributeMap {
	private final HashMap<String, byte[]> myValues = new HashMap<String, byte[]>();

	void put(String name, byte[] value) {
		myValues.put(name, value);
	}

	/** The value decoded with the given decoder, or null when the attribute is absent. */
	public String getStringValue(String name, CharsetDecoder decoder) {
		final byte[] value = myValues.get(name);
		if (value == null) {
			return null;
		}
		try {
			return decoder.reset().decode(ByteBuffer.wrap(value)).toString();
		} catch (CharacterCodingException e) {
			return new String(value);
		}
	}
}
