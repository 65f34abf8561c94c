package com.evrevex.njsw.app;

import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.application.ZLApplicationWindow;
import com.talrivel.zlibrary.core.view.ZLViewWidget;

/**
 * The application's window on Android: it registers itself with the application, hands it the
 * reader screen's text widget and keeps the battery level the screen reports.
 */
public final class ZLAndroidApplicationWindow extends ZLApplicationWindow {
	private int myBatteryLevel = 100;

	public ZLAndroidApplicationWindow(ZLApplication application) {
		super(application);
	}

	@Override
	public ZLViewWidget getViewWidget() {
		return ZLAndroidWidget.getInstance();
	}

	@Override
	public int getBatteryLevel() {
		return myBatteryLevel;
	}

	public void setBatteryLevel(int level) {
		myBatteryLevel = level;
	}
}
