/*
 * A colour of four 8-bit components, each masked to 0..255 as it is set; equality and hash go by
 * the packed ARGB int, so two colours with the same components are equal.
 */
package com.talrivel.zlibrary.core.util;

/**
 * A mutable ARGB colour. The three-component forms are opaque.
 */
public final class ZLColor {
	private int myAlpha;
	private int myRed;
	private int myGreen;
	private int myBlue;

	public ZLColor(int red, int green, int blue) {
		setColor(red, green, blue);
	}

	/** The argument is a packed 0xAARRGGBB value. */
	public ZLColor(int argb) {
		// 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
		setColor((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, argb >>> 24);
	}

	public int getRed() {
		return myRed;
	}

	public int getGreen() {
		return myGreen;
	}

	public int getBlue() {
		return myBlue;
	}

	public int getAlpha() {
		return myAlpha;
	}

	public void setColor(ZLColor color) {
		setColor(color.myRed, color.myGreen, color.myBlue, color.myAlpha);
	}

	public void setColor(int red, int green, int blue) {
		setColor(red, green, blue, 0xFF);
	}

	public void setColor(int red, int green, int blue, int alpha) {
		// Only the low 8 bits are kept, so 300 becomes 44.
		myRed = red & 0xFF;
		myGreen = green & 0xFF;
		myBlue = blue & 0xFF;
		myAlpha = alpha & 0xFF;
	}

	/** The packed 0xAARRGGBB value. */
	public int intValue() {
		// An alpha of 128 or more gives a negative int.
		return (myAlpha << 24) | (myRed << 16) | (myGreen << 8) | myBlue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZLColor && ((ZLColor) o).intValue() == intValue();
	}

	@Override
	public int hashCode() {
		return intValue();
	}
}
