package com.evrevex.njsw.util.fbreader;

import android.view.animation.Interpolator;

import com.talrivel.zlibrary.core.view.ZLView;

/**
 * A turn that moves along the page's axis: a drag towards the start of the text's flow (left,
 * or up) goes to the next page, the other way to the previous one.
 */
public abstract class HorizontalAnimationProvider extends AnimationProvider {
	/** Starts fast and slows down towards the end. */
	public static class MyXInterpolator implements Interpolator {
		public float getInterpolation(float input) {
			final float rest = 1 - input;
			return 1 - rest * rest * rest;
		}
	}

	protected HorizontalAnimationProvider(BitmapManager bitmapManager) {
		super(bitmapManager);
	}

	@Override
	ZLView.PageIndex getPageToScrollTo(int x, int y) {
		if (myDirection == null) {
			return ZLView.PageIndex.current;
		}
		final int shift = myDirection.IsHorizontal ? x - myStartX : y - myStartY;
		return shift < 0 ? ZLView.PageIndex.next : shift > 0 ? ZLView.PageIndex.previous : ZLView.PageIndex.current;
	}
}
