/*
 * Draws on one canvas of fixed size and keeps a text paint and a fill paint as state between
 * calls. setFont and setTextColor shape every later measure and drawString. setFillColor prepares
 * fillRectangle. clear also sets the fill colour, so a fillRectangle after clear without
 * setFillColor uses the clear colour.
 */
package com.evrevex.njsw.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.evrevex.njsw.util.fbreader.ZLAndroidColorUtil;
import com.evrevex.njsw.view.image.ZLAndroidImageData;
import com.talrivel.zlibrary.core.image.ZLImage;
import com.talrivel.zlibrary.core.image.ZLImageManager;
import com.talrivel.zlibrary.core.util.ZLColor;
import com.talrivel.zlibrary.core.view.ZLPaintContext;

/**
 * The paint context over an Android canvas. Font sizes are scaled by the screen's text scale.
 */
public final class ZLAndroidPaintContext extends ZLPaintContext {
	private final Canvas myCanvas;
	private final int myWidth;
	private final int myHeight;
	private final float myScale;
	private final Paint myTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint myFillPaint = new Paint();
	/**
	 * One reused buffer lets getCharWidth measure a single char without allocating.
	 */
	private final char[] myChar = new char[1];

	public ZLAndroidPaintContext(Canvas canvas, int width, int height, float scale) {
		myCanvas = canvas;
		myWidth = width;
		myHeight = height;
		myScale = scale;
	}

	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	/**
	 * Overwrites the fill paint's colour as a side effect.
	 */
	public void clear(ZLColor color) {
		myFillPaint.setColor(ZLAndroidColorUtil.rgb(color));
		myCanvas.drawRect(0, 0, myWidth, myHeight, myFillPaint);
	}

	public void setFont(String family, int size, boolean bold, boolean italic) {
		// Both flags combine into BOLD_ITALIC; neither gives the normal style.
		final int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		myTextPaint.setTypeface(Typeface.create(family, style));
		// Sizes are scaled here: size 18 with scale 1.5 gives a text size of 27 pixels.
		myTextPaint.setTextSize(size * myScale);
	}

	public void setTextColor(ZLColor color) {
		myTextPaint.setColor(ZLAndroidColorUtil.rgb(color));
	}

	public void setFillColor(ZLColor color, int alpha) {
		myFillPaint.setColor(ZLAndroidColorUtil.rgba(color, alpha));
	}

	public float getCharWidth(char ch) {
		myChar[0] = ch;
		// Measures only index 0 of the buffer.
		return myTextPaint.measureText(myChar, 0, 1);
	}

	public int getStringHeight() {
		final Paint.FontMetricsInt metrics = myTextPaint.getFontMetricsInt();
		// The larger of the rounded-up text size and the font's full extent. For text size 27 with
		// ascent -25 and descent 7 it is max(27, 32) = 32.
		return Math.max((int) Math.ceil(myTextPaint.getTextSize()), metrics.descent - metrics.ascent);
	}

	public int getDescent() {
		return myTextPaint.getFontMetricsInt().descent;
	}

	public void drawString(int x, int y, char[] string, int offset, int length) {
		myCanvas.drawText(string, offset, length, x, y, myTextPaint);
	}

	public void fillRectangle(int x0, int y0, int x1, int y1) {
		// Corners may come in any order: (10, 20, 5, 8) fills the rectangle from (5, 8) to (10,
		// 20).
		myCanvas.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), myFillPaint);
	}

	private static ZLAndroidImageData imageData(ZLImage image) {
		final ZLImageManager manager = ZLImageManager.Instance();
		// Null when no image manager exists; the cast assumes the manager hands back
		// ZLAndroidImageData.
		return manager != null ? (ZLAndroidImageData) manager.getImageData(image) : null;
	}

	public int[] imageSize(ZLImage image, int maxWidth, int maxHeight) {
		final ZLAndroidImageData data = imageData(image);
		if (data == null) {
			return null;
		}
		final Point full = data.getFullSize();
		// An image with no positive width and height has no size, so drawImage draws nothing for
		// it.
		if (full.x <= 0 || full.y <= 0) {
			return null;
		}
		// The scaled size comes from ZLAndroidImageData within the given maximum width and height.
		final Point size = ZLAndroidImageData.getScaledSize(full.x, full.y, maxWidth, maxHeight);
		return new int[] { size.x, size.y };
	}

	public void drawImage(int x, int y, ZLImage image, int maxWidth, int maxHeight) {
		final ZLAndroidImageData data = imageData(image);
		final int[] size = imageSize(image, maxWidth, maxHeight);
		final Bitmap bitmap = data != null && size != null ? data.getBitmap(size[0], size[1]) : null;
		if (bitmap != null && !bitmap.isRecycled()) {
			// y is the image's bottom edge, as for a text baseline, so the rectangle spans y minus
			// the height up to y; the null source rectangle draws the whole bitmap into it.
			myCanvas.drawBitmap(bitmap, null, new Rect(x, y - size[1], x + size[0], y), myTextPaint);
		}
	}
}
