/*
 * Builds spannables in which every number in a String is given a character style. A number starts
 * with a digit or '-' and continues through digits and '.'. Any CharSequence that is not a String
 * is copied without spans.
 */
package com.talrivel.android.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class NumberSpannableFactory extends Spannable.Factory {
	private CharacterStyle span;
	
	public NumberSpannableFactory(CharacterStyle span) {
		this.span = span;
	}
	
	@Override
	public Spannable newSpannable(CharSequence source) {
		return numberSpannable(span, source);
	}

	public static Spannable numberSpannable(CharacterStyle numberSpan, CharSequence source) {
		
		Spannable spannable;
		if (source instanceof String) {
			int begin = -1;
			boolean isNumber = false;
			spannable = new SpannableStringBuilder(source);
			for (int i=0; i<source.length(); i++) {
				char c = source.charAt(i);
				if (!isNumber) {
					// For "x-3.5 y", '-' at index 1 opens a run that continues through '3', '.'
					// and '5' and closes at the space, giving the span [1,5).
					if (c>='0' && c<='9' || c == '-') {
						isNumber = true;
						begin = i;
					}
				} else {
					if (!(c>='0' && c<='9' || c == '.')) {
						isNumber = false;
						// each range needs its own span object, a reused one would be moved
						spannable.setSpan(CharacterStyle.wrap(numberSpan), begin, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						begin = -1;
					}
				}
			}
			// A number that reaches the end of the text is spanned up to the end.
			if (begin != -1) {
				spannable.setSpan(numberSpan, begin, source.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}		
		} else {
			spannable = new SpannableString(source);
		}
		return spannable;
	}
}
