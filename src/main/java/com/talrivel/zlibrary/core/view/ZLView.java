package com.talrivel.zlibrary.core.view;

import com.talrivel.zlibrary.core.util.ZLColor;

/**
 * A view the application shows in its widget: it paints its previous, current and next page
 * through a paint context and answers the finger and scroll events the widget passes on.
 */
public abstract class ZLView {
	public enum PageIndex {
		previous, current, next;

		public PageIndex getNext() {
			return this == previous ? current : next;
		}

		public PageIndex getPrevious() {
			return this == next ? current : previous;
		}
	}

	public enum Direction {
		leftToRight(true), rightToLeft(true), up(false), down(false);

		public final boolean IsHorizontal;

		Direction(boolean isHorizontal) {
			IsHorizontal = isHorizontal;
		}
	}

	public abstract void paint(ZLPaintContext context, PageIndex pageIndex);

	public abstract ZLColor getBackgroundColor();

	/** True when the page the index names exists. */
	public abstract boolean canScroll(PageIndex pageIndex);

	/** Called by the widget when a page turn ends on the page the index names. */
	public abstract void onScrollingFinished(PageIndex pageIndex);

	public boolean onFingerSingleTap(int x, int y) {
		return false;
	}

	public boolean onFingerMove(int x, int y) {
		return false;
	}

	public boolean onFingerRelease(int x, int y) {
		return false;
	}

	public boolean onFingerLongPress(int x, int y) {
		return false;
	}
}
