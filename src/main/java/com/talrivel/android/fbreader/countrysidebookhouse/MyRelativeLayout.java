/*
 * A RelativeLayout that notices touch-downs falling outside one chosen direct child, identified by
 * setOutId, and passes them to a listener. The listener can consume such a touch or let normal
 * dispatch go on. Touches inside that child, and all other actions, are dispatched as usual.
 * Checking stays off until both an id of 0 or more and a listener have been set.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
	private int outId = -1;
	private OnTouchOutListener myTouchOutListener;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int count, idx;
		float x, y;
		// getAction is compared without masking, so only the first pointer going down is checked,
		// and its index is 0.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if ( myTouchOutListener!=null&& outId >= 0) {
				View v;
				boolean isOut = true;
				count = this.getChildCount();
				idx = ev.getActionIndex();
				x = ev.getX(idx);
				y = ev.getY(idx);
				
				// The search stops at the first direct child that has the id and contains the
				// point. Nested views with that id are not searched.
				for (int i = 0; i < count; i++) {
					v = this.getChildAt(i);
					if (v.getId() == outId
							&& isTransformedTouchPointInView(x, y, v)) {
						isOut = false;
						break;
					}
				}
				if (!isOut) {
					return super.dispatchTouchEvent(ev);
				}else{
					// the listener consumes the touch outside the child when it returns true
					boolean bflag=myTouchOutListener.touchOut();
					if (!bflag) {
						return super.dispatchTouchEvent(ev);
					} else {
						return true;
					}
				}
			}
		} 
		return super.dispatchTouchEvent(ev);
	}

	public void setOutId(int outId) {
		this.outId = outId;
	}

	public interface OnTouchOutListener {
		boolean touchOut();
	}

	public void setOnTouchOutListener(OnTouchOutListener myTouchOutListener) {
		this.myTouchOutListener = myTouchOutListener;
	}

	/**
	 * getX and getY include translation and are in this layout's coordinates, like the event. The
	 * strict comparisons put the edges outside: for a child at left 10 with width 100, x = 10 is
	 * outside and x = 50 is inside.
	 */
	private boolean isTransformedTouchPointInView(float x, float y, View view) {
		float left = view.getX();
		float top = view.getY();
		float right = left + view.getWidth();
		float bottom = top + view.getHeight();

		return x - left > 0 && right - x > 0 && y - top > 0 && bottom - y > 0;

	}
}
