/*
 * Draws count dots evenly across the view, with the one at index progress in white. Lifting the
 * finger selects the dot under it, redraws it and reports its index to the listener. Both setters
 * invalidate, so callers need not redraw.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of page dots: the current page's dot is filled, and a tap on a dot reports its index.
 */
public class ProgressGuideView extends View {
	public interface OnProgressChangeListener {
		void progressChanged(int progress);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count;
	private int progress;
	private OnProgressChangeListener listener;

	public ProgressGuideView(Context context) {
		this(context, null);
	}

	public ProgressGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgressCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		this.listener = listener;
	}

	private float slotWidth() {
		return count == 0 ? 0 : (float) getWidth() / count;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float slot = slotWidth();
		// A quarter of the slot's smaller side: a 100 px slot in a 40 px tall view gives radius
		// 10.
		float radius = Math.min(slot, getHeight()) / 4;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == progress ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(slot * i + slot / 2, getHeight() / 2f, radius, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && count > 0) {
			// Maps x to a slot and clamps it: width 300 and count 3 give slot 100, so x=250 picks
			// 2, and x beyond either edge picks 0 or 2.
			int index = Math.min(count - 1, Math.max(0, (int) (event.getX() / slotWidth())));
			setProgress(index);
			if (listener != null) {
				listener.progressChanged(index);
			}
		}
		// True for every event, so the view keeps receiving the gesture up to its ACTION_UP.
		return true;
	}
}
