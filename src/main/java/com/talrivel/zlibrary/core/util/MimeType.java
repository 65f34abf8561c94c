package com.talrivel.zlibrary.core.util;

public class MimeType {
	/** An image whose format is found from its data. */
	public static final String IMAGE_AUTO = "image/auto";
	/** The Palm bitmap format, which the Android image decoder cannot read. */
	public static final String IMAGE_PALM = "image/palm";
}
