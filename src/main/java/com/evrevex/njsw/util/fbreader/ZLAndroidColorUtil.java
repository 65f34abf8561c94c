/*
 * Converts ZLColor values to Android packed colour ints, and estimates a bitmap's background
 * colour from its top-left corner.
 */
package com.evrevex.njsw.util.fbreader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.talrivel.zlibrary.core.util.ZLColor;

public abstract class ZLAndroidColorUtil {
	public static int rgba(ZLColor color, int alpha) {
		return Color.argb(alpha, color.getRed(), color.getGreen(), color.getBlue());
	}

	public static int rgb(ZLColor color) {
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
	}
	
	/**
	 * Samples at most a 7x7 corner. Red and green are summed while still shifted, so they are
	 * shifted down only after the division. A zero-width or zero-height bitmap makes w*h zero, and
	 * the long division throws ArithmeticException.
	 */
	public static ZLColor getAverageColor(Bitmap bitmap){
		int w = Math.min(bitmap.getWidth(), 7);
		int h = Math.min(bitmap.getHeight(), 7);
		long r = 0;
		long g = 0;
		long b = 0;
		for(int i=0;i<w;i++){
			for(int j=0;j<h;j++){
				int color = bitmap.getPixel(i, j);
				r += (color&0xFF0000);
				g += (color&0xFF00);
				b += (color&0xFF);
			}
		}
		r /= (w*h);
		g /= (w*h);
		b /= (w*h);
		r=r>>16;
		g=g>>8;
		return new ZLColor((int)(r&0xFF),(int)(g&0xFF),(int) (b&0xFF));
	}
}
