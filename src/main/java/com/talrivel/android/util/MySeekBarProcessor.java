/*
 * Connects a seek bar and a pair of minus/plus buttons so that user drags and button clicks all
 * report the resulting progress to one OnProgressChanged callback. The button step is either a
 * fraction of the bar's maximum or a fixed number of units.
 */
package com.talrivel.android.util;

import android.view.View;
import android.widget.SeekBar;

public class MySeekBarProcessor implements SeekBar.OnSeekBarChangeListener {

	private static final String LOG_TAG = "MySeekBarProcessor";

	OnProgressChanged changed;
	public MySeekBarProcessor(final SeekBar seekBar, View minus, View plus, final float deltaSize, MySeekBarProcessor.OnProgressChanged changed) {
		this.changed = changed;
		seekBar.setOnSeekBarChangeListener(this);
		minus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, with max 200 and deltaSize 0.05 the step is 10; with deltaSize 3.7
				// it is 3, because the cast truncates.
				int size;
				// a step below 1 is a fraction of the maximum
				if (Math.abs(deltaSize) < 1)
					size = (int)(seekBar.getMax() * deltaSize);
				else
					size = (int)deltaSize;
				// incrementProgressBy keeps progress within the bar's range, so the callback below
				// reports the clamped value, even when the bar is already at a bound and nothing
				// moved.
				seekBar.incrementProgressBy(0 - size);
				// A programmatic change reaches onProgressChanged with fromUser false, so the
				// callback is called here and not a second time there.
				MySeekBarProcessor.this.changed.onProgressChanged(seekBar, seekBar.getProgress());
			}
		});
		plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int size;
				if (Math.abs(deltaSize) < 1)
					size = (int)(seekBar.getMax() * deltaSize);
				else
					size = (int)deltaSize;
				seekBar.incrementProgressBy(size);
				MySeekBarProcessor.this.changed.onProgressChanged(seekBar, seekBar.getProgress());
			}
		});
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drag changes are forwarded here; button-driven changes are reported by the click
		// handlers.
		if (fromUser) {
			seekBar.setProgress(progress);
			changed.onProgressChanged(seekBar, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public interface OnProgressChanged {
		public void onProgressChanged(SeekBar seekBar, int progress);
		public void onInit(SeekBar seekBar);
	}
}
