/*
 * Integer codes for CSS border-style keywords, which BorderInfo stores as shorts; NONE is also
 * what BorderInfo gives unrecognized keywords, and its parser never yields INHERI.
 */
package com.talrivel.fbreader.formats.css;

public interface BorderStyle {
	public static final int NONE = 0x00;
	public static final int HIDDEN = 0x01;
	public static final int DOTTED = 0x02;
	public static final int DASHED = 0x03;
	public static final int SOLID = 0x04;
	public static final int DOUBLE = 0x05;
	public static final int GROOVE = 0x06;
	public static final int RIDGE = 0x07;
	public static final int INSET = 0x08;
	public static final int OUTSET = 0x09;
	public static final int INHERI = 0x0A;
}
