package com.talrivel.zlibrary.core.application;

import com.talrivel.zlibrary.core.view.ZLViewWidget;

/**
 * The platform window that shows an application; it links itself to the application when made.
 */
public abstract class ZLApplicationWindow {
	protected final ZLApplication Application;

	protected ZLApplicationWindow(ZLApplication application) {
		Application = application;
		application.setWindow(this);
	}

	/** The widget that draws the application's current view, or null before there is one. */
	public abstract ZLViewWidget getViewWidget();

	/** The battery charge in percent. */
	public abstract int getBatteryLevel();
}
