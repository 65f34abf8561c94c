/*
 * Wraps a platform GestureDetector around one view: it registers itself as that view's touch
 * listener, feeds each touch event to the detector, and forwards each gesture callback to an
 * optional gesture listener and an optional double-tap listener. During a scroll it records the
 * total offset from the down event. On ACTION_UP, if that offset is non-zero and no fling has
 * cleared it, it sends one last onScroll that spans the whole move from the down event. Listeners
 * can be swapped later, and the double-tap path is connected to the detector only while a
 * double-tap listener is set.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	protected GestureDetector.OnGestureListener listener1;
	protected GestureDetector.OnDoubleTapListener listener2;
	protected View view;

	private GestureDetector detector;
	protected MotionEvent downMotion;
	protected float deltaX, deltaY;
	/**
	 * Offset of the latest scroll event from its down event; it is zero after a fling or after
	 * onUp has reported the move.
	 */
	public float getDeltaX() {
		return deltaX;
	}
	public float getDeltaY() {
		return deltaY;
	}

	/**
	 * The constructors set the listener fields before calling this, because it reads listener2 to
	 * decide whether the detector should deliver double-tap callbacks at all.
	 */
	private void init() {
		view.setOnTouchListener(this);
		Context context = view.getContext();
		if (context != null && context.getApplicationInfo() == null)
			context = null;
		detector = new GestureDetector(context, this);
		if (detector != null && listener2 != null)
			detector.setOnDoubleTapListener(this);
	}

	public MyGestureDetector(View view) {
		this.view = view;
		init();
	}

	public MyGestureDetector(View view, GestureDetector.OnGestureListener listener) {
		this.view = view;
		listener1 = listener;
		init();
	}

	public MyGestureDetector(View view, GestureDetector.OnGestureListener listener, GestureDetector.OnDoubleTapListener listener2) {
		this.view = view;
		this.listener1 = listener;
		this.listener2 = listener2;
		init();
	}

	public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
		listener1 = listener;
	}
	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		listener2 = listener;
		detector.setOnDoubleTapListener(listener == null ? null : this);
	}
	public void setIsLongpressEnabled(boolean isLongpressEnabled) {
		detector.setIsLongpressEnabled(isLongpressEnabled);
	}
	public boolean isLongpressEnabled() {
		return detector.isLongpressEnabled();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v != view){}
		boolean ret = false;
		if (detector == null) return ret;
		// onDown always returns true, so the detector keeps receiving the rest of each gesture and
		// this result reports whether the gesture was consumed.
		ret = detector.onTouchEvent(event);
		// onUp runs after the detector has processed the up event, so a fling triggered by that
		// same event has already zeroed the deltas and suppresses the final scroll.
		if (event.getAction() == MotionEvent.ACTION_UP)
			onUp(event);
		return ret;
	}

	protected void onUp(MotionEvent e) {
		if (downMotion != null && listener1 != null && (deltaX != 0 || deltaY != 0)) {
			// Distances are down minus up, the same sign convention GestureDetector uses for
			// onScroll; for example, a down at x=100 and an up at x=40 give distanceX 60.
			listener1.onScroll(downMotion, e, downMotion.getX() - e.getX(), downMotion.getY() - e.getY());
			deltaY = deltaX = 0;
		}
		downMotion = null;
	}


	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return listener2 != null ? listener2.onDoubleTap(e) : false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return listener2 != null ? listener2.onDoubleTapEvent(e) : false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return listener2 != null ? listener2.onSingleTapConfirmed(e) : false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Keeps its own copy for onUp, because the passed event may be reused by the framework
		// after this callback returns.
		downMotion = MotionEvent.obtain(e);
		if (listener1 != null)
			listener1.onDown(e);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Zeroing the offsets stops onUp from sending a final onScroll after a fling.
		deltaX = deltaY = 0;
		return listener1 != null ? listener1.onFling(e1, e2, velocityX, velocityY) : false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (listener1 != null)
			listener1.onLongPress(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// These are total offsets from the first down event (e1), not the step distances the
		// detector passes in.
		deltaX = e2.getX() - e1.getX();
		deltaY = e2.getY() - e1.getY();
		return listener1 != null ? listener1.onScroll(e1, e2, distanceX, distanceY) : false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if (listener1 != null)
			listener1.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return listener1 != null ? listener1.onSingleTapUp(e) : false;
	}

}
