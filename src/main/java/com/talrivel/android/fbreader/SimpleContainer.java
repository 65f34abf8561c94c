package com.talrivel.android.fbreader;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A plain vertical container used as a whole content view.
 */
public class SimpleContainer extends LinearLayout {
	public SimpleContainer(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}
}
