/*
 * An AnimationSet that drives its own repeats: when a pass ends while isRunning is true,
 * getTransformation restarts the set. It counts passes in mRepeated and reports each one to the
 * stored listener. cancel() and setRunning(false) stop further restarts, and reset() clears the
 * count.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

public final class MyAnimationSet extends AnimationSet {
	private boolean isRunning = false;
	/**
	 * The listener is kept here because the repeat callback is sent from getTransformation.
	 */
	private Animation.AnimationListener mListener;
	private int mRepeated = 0;

	public MyAnimationSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAnimationSet(boolean shareInterpolator) {
        super(shareInterpolator);
    }
    
    @Override
    public void cancel() {
    	// Clearing the flag stops getTransformation from restarting the set.
    	isRunning = false;
    	super.cancel();
    };
    
    @Override
    public void reset() {
    	// Zeroes the pass counter so a reset set runs its full repeat count again.
    	mRepeated = 0;
    	super.reset();
    }
    
    @Override
    public void start() {
    	isRunning = true;
    	super.start();
    }
    
    @Override
    public void startNow() {
    	isRunning = true;
    	super.startNow();
    };
    
    public void setRunning(boolean run) {
    	isRunning = run;
    }
    
    @Override
    public void setStartTime(long startTimeMillis) {
    	super.setStartTime(startTimeMillis);
    }
    
    @Override
    public void	setAnimationListener(Animation.AnimationListener listener) {
    	super.setAnimationListener(listener);
    	mListener = listener;
    }

	@Override
	public boolean getTransformation(final long currentTime, final Transformation t) {
		boolean ret = super.getTransformation(currentTime, t);
		if (!ret && isRunning) {
			int times = getRepeatCount();
			// Example: a repeat count of 2 restarts twice (mRepeated 1, then 2) and stops at the
			// third end, and a count of 0 stops at once. A negative count never increments
			// mRepeated and so never matches, repeating until cancel() or setRunning(false).
			if (times != mRepeated) {
				if (times > 0)
					++mRepeated;
				super.startNow();
				if (mListener != null)
					mListener.onAnimationRepeat(this);
				// Returning true tells the caller the animation is still going.
				ret = true;
			} else {
				isRunning = false;
			}
		}
		return ret;
	}
}
