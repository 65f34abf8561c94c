package com.talrivel.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device's model and serial numbers. Where the system doesn't let an app read one, it is "unknown".
 */
public class AndroidSerialNumbers {
	private static final String UNKNOWN = "unknown";

	public static String getModel() {
		return Build.MODEL;
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getSerialNumber() {
		try {
			return Build.getSerial();
		} catch (Throwable e) {
			return UNKNOWN;
		}
	}

	@SuppressLint({"HardwareIds", "MissingPermission"})
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm == null ? null : tm.getDeviceId();
			return imei == null ? UNKNOWN : imei;
		} catch (Throwable e) {
			return UNKNOWN;
		}
	}

	/** model and serial, as one id of the device */
	public static String getModelSerial() {
		return getModel() + "_" + getSerialNumber();
	}
}
