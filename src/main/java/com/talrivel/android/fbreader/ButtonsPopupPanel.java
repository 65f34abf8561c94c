package com.talrivel.android.fbreader;

import android.view.View;
import android.widget.ImageButton;

import com.talrivel.fbreader.fbreader.FBReaderApp;

/**
 * A popup bar of image buttons, each running one reader action.
 */
public abstract class ButtonsPopupPanel extends PopupPanel {
	ButtonsPopupPanel(FBReaderApp fbReader) {
		super(fbReader);
	}

	/** Adds a button running actionId; a close button also hides the popup. */
	protected void addButton(final String actionId, final boolean isCloseButton, int imageResId) {
		final ImageButton button = new ImageButton(myWindow.getContext());
		button.setImageResource(imageResId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Application.doAction(actionId);
				if (isCloseButton) {
					Application.hideActivePopup();
				}
			}
		});
		myWindow.addView(button);
	}

	@Override
	protected void update() {
	}
}
