/*
 * Builds the seven layout options of the base text style, each stored in the "Style" group under a
 * key that starts with "Base:". The font family is a string option; the size, line spacing and
 * four margins are integer options, each with a lower and upper bound and a default.
 */
package com.talrivel.zlibrary.text.view.style;

import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;
import com.talrivel.zlibrary.core.options.ZLStringOption;

/**
 * The style every text is laid out with: font family and size, line spacing and page margins,
 * all kept as options.
 */
public class ZLTextBaseStyle {
	private static final String GROUP = "Style";

	public final ZLStringOption FontFamilyOption;
	public final ZLIntegerRangeOption FontSizeOption;
	public final ZLIntegerRangeOption LineSpacePercentOption;
	public final ZLIntegerRangeOption LeftMarginOption;
	public final ZLIntegerRangeOption RightMarginOption;
	public final ZLIntegerRangeOption TopMarginOption;
	public final ZLIntegerRangeOption BottomMarginOption;

	public ZLTextBaseStyle(String fontFamily, int fontSize) {
		FontFamilyOption = new ZLStringOption(GROUP, "Base:fontFamily", fontFamily);
		// The caller's font size becomes the default here, bounded by 10 and 72.
		FontSizeOption = new ZLIntegerRangeOption(GROUP, "Base:fontSize", 10, 72, fontSize);
		// Unlike the size, the line-spacing default is fixed at 140, bounded by 100 and 250.
		LineSpacePercentOption = new ZLIntegerRangeOption(GROUP, "Base:lineSpacing", 100, 250, 140);
		// All four margins share the bounds 0 to 100 and the default 16.
		LeftMarginOption = new ZLIntegerRangeOption(GROUP, "Base:leftMargin", 0, 100, 16);
		RightMarginOption = new ZLIntegerRangeOption(GROUP, "Base:rightMargin", 0, 100, 16);
		TopMarginOption = new ZLIntegerRangeOption(GROUP, "Base:topMargin", 0, 100, 16);
		BottomMarginOption = new ZLIntegerRangeOption(GROUP, "Base:bottomMargin", 0, 100, 16);
	}
}
