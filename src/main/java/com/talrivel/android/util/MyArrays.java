package com.talrivel.android.util;

/**
 * Array helpers with the destination first.
 */
public class MyArrays {
	public static void copyRangeTo(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}
}
