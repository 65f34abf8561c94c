package com.talrivel.zlibrary.core.view;

import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.util.ZLColor;

/**
 * What a view draws and measures with; the Android widget gives one over a Canvas.
 */
public abstract class ZLPaintContext {
	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void clear(ZLColor color);

	public abstract void setFont(String family, int size, boolean bold, boolean italic);

	public abstract void setTextColor(ZLColor color);

	public abstract void setFillColor(ZLColor color, int alpha);

	/** Width of one character in the current font. */
	public abstract float getCharWidth(char ch);

	/** Height of a line of text in the current font: never less than the font size. */
	public abstract int getStringHeight();

	public abstract int getDescent();

	public abstract void drawString(int x, int y, char[] string, int offset, int length);

	public abstract void fillRectangle(int x0, int y0, int x1, int y1);

	/** Width and height of an image scaled down to fit the box, or null when it can't be shown. */
	public abstract int[] imageSize(ZLImage image, int maxWidth, int maxHeight);

	/** Draws an image scaled down to fit the box, with its bottom left corner at (x, y). */
	public abstract void drawImage(int x, int y, ZLImage image, int maxWidth, int maxHeight);
}
