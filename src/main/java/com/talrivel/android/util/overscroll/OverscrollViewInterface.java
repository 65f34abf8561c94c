/*
 * Contract a scrolling view fulfils so OverscrollUtil can install drawables, overscroll limits, a
 * listener and overscroll mode, read its context and trigger accessibility scrolling.
 */
package com.talrivel.android.util.overscroll;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public interface OverscrollViewInterface {
	void setOverscrollHeader(Drawable header);

	void setOverscrollFooter(Drawable footer);

	void setMaxOverscroll(int maxOverscrollX, int maxOverscrollY);

	Context getContext();

	void setOnOverscrollListener(OnOverscrollListener listener);

	boolean performAccessibilityAction(int action, Bundle arguments);

	void setOverScrollMode(int overScrollMode);
}
