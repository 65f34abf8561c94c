/*
 * Draws a slide page turn. The current page bitmap moves by the drag offset along the page's axis,
 * and the target page follows it edge to edge. For an automatic turn,
 * startAnimatedScrollingInternal fixes a start offset, an end offset and a duration. Each draw
 * then calls doStep, which moves the end point along an ease-out curve until terminate ends the
 * turn.
 */
package com.evrevex.njsw.util.fbreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * The plain turn: the current page slides out and the target page slides in beside it. A turn
 * takes 800 ms at speed 1 and 200 ms at speed 10, less the part already dragged.
 */
public final class SlideAnimationProvider extends HorizontalAnimationProvider {
	private final MyXInterpolator myInterpolator = new MyXInterpolator();
	private long myAnimationStart;
	private int myDuration;
	private int myFromShift;
	private int myToShift;

	public SlideAnimationProvider(BitmapManager bitmapManager) {
		super(bitmapManager);
	}

	/**
	 * A null direction is treated as horizontal, in the same way as the base class.
	 */
	private boolean horizontal() {
		return myDirection == null || myDirection.IsHorizontal;
	}

	private int size() {
		return horizontal() ? myWidth : myHeight;
	}

	private int shift() {
		final int shift = horizontal() ? myEndX - myStartX : myEndY - myStartY;
		// Clamps the offset to one page. For example, with a width of 1080 a drag of -1500 becomes
		// -1080.
		return Math.max(-size(), Math.min(size(), shift));
	}

	/**
	 * There is nothing to prepare here: drawInternal reads the offset directly from the start and
	 * end points on every frame.
	 */
	@Override
	protected void setupInternal() {
	}

	@Override
	protected void startManualScrollingInternal(int x, int y) {
	}

	@Override
	protected void scrollToInternal(int x, int y) {
	}

	@Override
	protected void setupAnimatedScrollingStart(Integer x, Integer y) {
		// When no point is given, the turn starts 3 px from the edge it comes from. mySpeed is
		// already negative for a turn to the next page, because the base class sets it before this
		// call, so a horizontal turn to the next page starts at x = width - 3.
		if (x == null || y == null) {
			x = horizontal() && mySpeed < 0 ? myWidth - 3 : 3;
			y = !horizontal() && mySpeed < 0 ? myHeight - 3 : 3;
		}
		myEndX = myStartX = x;
		myEndY = myStartY = y;
	}

	@Override
	protected void startAnimatedScrollingInternal(int speed) {
		speed = Math.max(1, Math.min(10, speed));
		// Maps the clamped speed 1..10 onto 800..200 ms. Speed 5 gives 800 - 2400/9 = 534 ms.
		final int full = 800 - (speed - 1) * 600 / 9;
		myFromShift = shift();
		switch (getPageToScrollTo()) {
			case next:
				myToShift = -size();
				break;
			case previous:
				myToShift = size();
				break;
			default:
				myToShift = 0;
				break;
		}
		// Scales the full duration by the distance still to cover. With a width of 1080, a drag
		// already at -270 and a turn to the next page, the distance is 810, so the duration is 800
		// * 810 / 1080 = 600 ms at speed 1.
		myDuration = size() > 0 ? Math.max(1, full * Math.abs(myToShift - myFromShift) / size()) : 1;
		myAnimationStart = SystemClock.uptimeMillis();
	}

	@Override
	void doStep() {
		if (!getMode().Auto) {
			return;
		}
		// The fraction of time elapsed is capped at 1, so a late frame lands exactly on myToShift.
		final float t = Math.min(1f, (SystemClock.uptimeMillis() - myAnimationStart) / (float) myDuration);
		final int shift = myFromShift + Math.round((myToShift - myFromShift) * myInterpolator.getInterpolation(t));
		if (horizontal()) {
			myEndX = myStartX + shift;
		} else {
			myEndY = myStartY + shift;
		}
		// terminate switches the mode out of Auto, so later doStep calls return at once and the
		// end point stays where the turn finished.
		if (t >= 1f) {
			terminate();
		}
	}

	@Override
	protected void drawInternal(Canvas canvas) {
		final int shift = shift();
		final Bitmap from = getBitmapFrom();
		// The target bitmap is fetched only when the page has moved, so an unmoved page never
		// draws the target.
		final Bitmap to = shift != 0 ? getBitmapTo() : null;
		// Places the target next to the current page on the side it enters from. With a width of
		// 1080, a shift of -300 puts the target at 780, and a shift of +300 puts it at -780.
		final int toShift = shift < 0 ? shift + size() : shift - size();
		if (horizontal()) {
			canvas.drawBitmap(from, shift, 0, null);
			if (to != null) {
				canvas.drawBitmap(to, toShift, 0, null);
			}
		} else {
			canvas.drawBitmap(from, 0, shift, null);
			if (to != null) {
				canvas.drawBitmap(to, 0, toShift, null);
			}
		}
	}

	@Override
	protected void drawGLFrame(GL10 gl) {
	}
}
