package com.talrivel.zlibrary.core.util;

public final class ZLArrayUtils {
	private ZLArrayUtils() {
	}

	/** A new array of newLength elements holding the first length elements of array. */
	public static short[] createCopy(short[] array, int length, int newLength) {
		final short[] copy = new short[newLength];
		if (length > 0) {
			System.arraycopy(array, 0, copy, 0, Math.min(length, newLength));
		}
		return copy;
	}
}
