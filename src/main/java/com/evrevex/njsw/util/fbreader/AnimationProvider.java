package com.evrevex.njsw.util.fbreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.talrivel.zlibrary.core.view.ZLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page-turn animation of the text widget. A turn is dragged by hand (ManualScrolling) or
 * runs by itself (the two animated modes, Auto) towards a target page; subclasses draw the
 * frames from the bitmaps of the current page and the target page.
 */
public abstract class AnimationProvider {
	public enum Mode {
		NoScrolling(false),
		ManualScrolling(false),
		AnimatedScrollingForward(true),
		AnimatedScrollingBackward(true);

		public final boolean Auto;

		Mode(boolean auto) {
			Auto = auto;
		}
	}

	private final BitmapManager myBitmapManager;
	private Mode myMode = Mode.NoScrolling;
	private ZLView.PageIndex myTarget;

	protected int myStartX;
	protected int myStartY;
	protected int myEndX;
	protected int myEndY;
	protected ZLView.Direction myDirection;
	protected float mySpeed;
	protected int myWidth;
	protected int myHeight;

	protected AnimationProvider(BitmapManager bitmapManager) {
		myBitmapManager = bitmapManager;
	}

	public Mode getMode() {
		return myMode;
	}

	public boolean inProgress() {
		return myMode != Mode.NoScrolling;
	}

	public final void terminate() {
		myMode = Mode.NoScrolling;
		mySpeed = 0;
	}

	/** Prepares a turn in a direction over a page of the given size. */
	public final void setup(ZLView.Direction direction, int width, int height) {
		myDirection = direction;
		myWidth = width;
		myHeight = height;
		myTarget = null;
		setupInternal();
	}

	public final void startManualScrolling(int x, int y) {
		if (!myMode.Auto) {
			myMode = Mode.ManualScrolling;
			myEndX = myStartX = x;
			myEndY = myStartY = y;
			startManualScrollingInternal(x, y);
		}
	}

	public final void scrollTo(int x, int y) {
		if (myMode == Mode.ManualScrolling) {
			myEndX = x;
			myEndY = y;
			scrollToInternal(x, y);
		}
	}

	/**
	 * Runs the turn to its end on the target page: from where a drag left it, or, when there
	 * was none, from the point given (an edge when x and y are null).
	 */
	public final void startAnimatedScrolling(ZLView.PageIndex target, Integer x, Integer y, int speed) {
		myTarget = target;
		if (myMode != Mode.ManualScrolling) {
			mySpeed = target == ZLView.PageIndex.next ? -speed : speed;
			setupAnimatedScrollingStart(x, y);
		} else {
			mySpeed = target == ZLView.PageIndex.next ? -speed : speed;
		}
		myMode = target == ZLView.PageIndex.current ? Mode.AnimatedScrollingBackward : Mode.AnimatedScrollingForward;
		startAnimatedScrollingInternal(speed);
	}

	/** The page the running turn ends on, or null when none was started. */
	public ZLView.PageIndex getTarget() {
		return myTarget;
	}

	public ZLView.PageIndex getPageToScrollTo() {
		return myTarget != null ? myTarget : getPageToScrollTo(myEndX, myEndY);
	}

	/**
	 * Draws the next frame: advances the turn one step, then draws it on a saved canvas state,
	 * which a subclass may restore and save again for its clips.
	 */
	public void draw(Canvas canvas) {
		doStep();
		final int count = canvas.save();
		drawInternal(canvas);
		canvas.restoreToCount(count);
	}

	protected Bitmap getBitmapFrom() {
		return myBitmapManager.getBitmap(ZLView.PageIndex.current);
	}

	protected Bitmap getBitmapTo() {
		return myBitmapManager.getBitmap(getPageToScrollTo());
	}

	/** How much of the page the turn has covered, 0 to 100. */
	protected int getScrolledPercent() {
		final boolean horizontal = myDirection == null || myDirection.IsHorizontal;
		final int full = horizontal ? myWidth : myHeight;
		final int shift = horizontal ? Math.abs(myEndX - myStartX) : Math.abs(myEndY - myStartY);
		return full > 0 ? Math.min(100, 100 * shift / full) : 0;
	}

	protected Context getContext() {
		return myBitmapManager.getContext();
	}

	protected abstract void setupInternal();

	protected abstract void startManualScrollingInternal(int x, int y);

	protected abstract void scrollToInternal(int x, int y);

	protected abstract void startAnimatedScrollingInternal(int speed);

	protected abstract void setupAnimatedScrollingStart(Integer x, Integer y);

	abstract void doStep();

	protected abstract void drawInternal(Canvas canvas);

	abstract ZLView.PageIndex getPageToScrollTo(int x, int y);

	protected abstract void drawGLFrame(GL10 gl);
}
