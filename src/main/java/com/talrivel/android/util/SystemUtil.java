package com.talrivel.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sizes, the screen and files.
 */
public class SystemUtil {

	/** A size in the given TypedValue unit, in pixels. */
	public static float getSizePx(Context context, int unit, float value) {
		return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
	}

	/** The theme's background colour (android:colorBackground), white when the theme has none. */
	public static int getBackgroundColor(Context context) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		try {
			return a.getColor(0, Color.WHITE);
		} finally {
			a.recycle();
		}
	}

	/** wh[0], wh[1]: the whole display's width and height in pixels. */
	public static void getRealDeviceSizeInPixels(WindowManager windowManager, int[] wh) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getRealMetrics(metrics);
		wh[0] = metrics.widthPixels;
		wh[1] = metrics.heightPixels;
	}

	/** @return false when dst exists and overwrite is false, or when copying fails */
	public static boolean copyFile(File src, File dst, boolean overwrite) {
		if (dst.exists() && !overwrite) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
