package com.talrivel.android.fbreader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.text.view.ZLTextWordCursor;

/**
 * A reader popup on Android: it registers itself with the reader under getId() and owns one
 * PopupWindow bar in the reader screen's root layout.
 */
public abstract class PopupPanel extends ZLApplication.PopupPanel {
	protected PopupWindow myWindow;
	/** Where the reader stood when a search started; null when none is kept. */
	public ZLTextWordCursor StartPosition;

	protected PopupPanel(FBReaderApp fbReader) {
		super(fbReader);
	}

	public FBReaderApp getReader() {
		return (FBReaderApp) Application;
	}

	public abstract void createControlPanel(FBReader activity, RelativeLayout root, PopupWindow.Location location);

	public void initPosition() {
		if (StartPosition == null) {
			StartPosition = new ZLTextWordCursor(getReader().getTextView().getStartCursor());
		}
	}

	@Override
	protected void show_() {
		if (myWindow != null) {
			myWindow.show();
		}
	}

	@Override
	protected void hide_() {
		if (myWindow != null) {
			myWindow.hide();
		}
	}

	/** Drops the windows built for activity, so that the next screen builds its own. */
	static void removeAllWindows(ZLApplication app, Activity activity) {
		for (ZLApplication.PopupPanel p : app.popupPanels()) {
			if (p instanceof PopupPanel) {
				final PopupPanel popup = (PopupPanel) p;
				if (popup.myWindow != null && popup.myWindow.getActivity() == activity) {
					((ViewGroup) popup.myWindow.getParent()).removeView(popup.myWindow);
					popup.myWindow = null;
				}
			}
		}
	}

	/** Shows the active popup's window again, e.g. after the screen comes back. */
	static void restoreVisibilities(ZLApplication app) {
		final ZLApplication.PopupPanel active = app.getActivePopup();
		if (active instanceof PopupPanel) {
			((PopupPanel) active).show_();
		}
	}
}
