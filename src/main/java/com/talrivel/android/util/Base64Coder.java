package com.talrivel.android.util;

import android.util.Base64;

/**
 * Base64 of binary data (the avatar upload), as characters.
 */
public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
