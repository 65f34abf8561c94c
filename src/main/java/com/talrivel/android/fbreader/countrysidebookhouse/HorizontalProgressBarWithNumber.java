/*
 * A horizontal ProgressBar that draws its whole-number percentage in black, 12sp text centred over
 * the bar after the bar itself is drawn.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that writes its percentage over the bar.
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HorizontalProgressBarWithNumber(Context context) {
		this(context, null);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		// The horizontal progress bar style attribute is passed as the default style, so this view
		// draws as a bar without a style in the layout.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		textPaint.setColor(Color.BLACK);
		// Converts 12sp to pixels with the screen's scaled density.
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The text drawn over the bar, e.g. "45%". */
	public String getProgressText() {
		int max = getMax();
		// Integer division rounds down: progress 45 of max 200 gives 4500 / 200 = 22, shown as
		// "22%". A max of 0 or less shows "0%".
		return (max <= 0 ? 0 : getProgress() * 100 / max) + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ascent is negative and the descent positive, so shifting by half their sum puts the
		// text's vertical centre on the view's centre line.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(getProgressText(), getWidth() / 2f, y, textPaint);
	}
}
