/*
 * Turns one page when this action runs: forward goes to the next page, otherwise to the previous
 * one. The scroll goes right-to-left if the horizontal preference is on, otherwise upward, at the
 * configured animation speed.
 */
package com.talrivel.fbreader.fbreader;

import com.talrivel.zlibrary.core.view.ZLView;

class VolumeKeyTurnPageAction extends FBAction {
	private final boolean myForward;

	VolumeKeyTurnPageAction(FBReaderApp fbreader, boolean forward) {
		super(fbreader);
		myForward = forward;
	}

	@Override
	public void run(Object... params) {
		final ScrollingPreferences preferences = ScrollingPreferences
				.Instance();
		Reader.getViewWidget().startAnimatedScrolling(
				myForward ? ZLView.PageIndex.next : ZLView.PageIndex.previous,
				preferences.HorizontalOption.getValue() ? ZLView.Direction.rightToLeft
						: ZLView.Direction.up, preferences.AnimationSpeedOption
						.getValue());
	}
}
