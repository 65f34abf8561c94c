package com.talrivel.android.fbreader.countrysidebookhouse;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (down) or closes a view by animating its height between 0 and the given height. The view
 * is made visible when opening starts and gone when closing ends.
 */
public class DropDownAnimation extends Animation {
	private final View myTarget;
	private final int myHeight;
	private final boolean myDown;

	public DropDownAnimation(View target, int height, boolean down) {
		myTarget = target;
		myHeight = height;
		myDown = down;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float part = myDown ? interpolatedTime : 1 - interpolatedTime;
		if (myDown && interpolatedTime == 0) {
			myTarget.setVisibility(View.VISIBLE);
		}
		myTarget.getLayoutParams().height = (int) (myHeight * part);
		if (!myDown && interpolatedTime == 1) {
			myTarget.setVisibility(View.GONE);
			myTarget.getLayoutParams().height = myHeight;
		}
		myTarget.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
