package com.talrivel.fbreader.fbreader;

import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;

/**
 * How pages turn: horizontally (slide) or vertically (fold), and how fast (1 slow to 10 fast).
 */
public class ScrollingPreferences {
	private static ScrollingPreferences ourInstance;

	public static ScrollingPreferences Instance() {
		if (ourInstance == null) {
			ourInstance = new ScrollingPreferences();
		}
		return ourInstance;
	}

	public final ZLBooleanOption HorizontalOption = new ZLBooleanOption("Scrolling", "Horizontal", true);
	public final ZLIntegerRangeOption AnimationSpeedOption = new ZLIntegerRangeOption("Scrolling", "AnimationSpeed", 1, 10, 7);

	private ScrollingPreferences() {
	}
}
