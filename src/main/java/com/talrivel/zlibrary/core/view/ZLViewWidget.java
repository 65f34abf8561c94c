package com.talrivel.zlibrary.core.view;

public interface ZLViewWidget {
	/** Drops the cached page images, so the next repaint draws the view anew. */
	void reset();

	void repaint();

	void startAnimatedScrolling(ZLView.PageIndex pageIndex, ZLView.Direction direction, int speed);
}
