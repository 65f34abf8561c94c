package com.talrivel.fbreader;

import android.os.Environment;

/**
 * Folders on the device's shared storage; cardDirectory ends with '/'.
 */
public abstract class Paths {
	public static String cardDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static String networkCacheDirectory() {
		return cardDirectory() + "Njsw/cache";
	}
}
