package com.talrivel.zlibrary.core.application;

import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.library.ZLibrary;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.core.view.ZLViewWidget;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The running application: one per process, registered when made. It holds the actions and
 * popups by id, the current view, the link to its window, and periodic tasks.
 */
public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	private ZLApplicationWindow myWindow;
	private ZLView myView;
	private final HashMap<String, ZLAction> myIdToActionMap = new HashMap<String, ZLAction>();
	private final HashMap<String, PopupPanel> myPopups = new HashMap<String, PopupPanel>();
	private PopupPanel myActivePopup;
	private final Map<Runnable, Long> myTimerTasks = new LinkedHashMap<Runnable, Long>();
	private Timer myTimer;

	protected ZLApplication() {
		ourInstance = this;
	}

	final void setWindow(ZLApplicationWindow window) {
		myWindow = window;
	}

	public final ZLView getCurrentView() {
		return myView;
	}

	/** Shows view in the widget. */
	protected final void setView(ZLView view) {
		if (view != null) {
			myView = view;
			final ZLViewWidget widget = getViewWidget();
			if (widget != null) {
				widget.reset();
				widget.repaint();
			}
		}
	}

	public ZLViewWidget getViewWidget() {
		return myWindow != null ? myWindow.getViewWidget() : null;
	}

	/** The battery charge in percent; 100 while there is no window. */
	public int getBatteryLevel() {
		return myWindow != null ? myWindow.getBatteryLevel() : 100;
	}

	/** Called once the window exists, to show the first view. */
	public void initWindow() {
	}

	/** Called when the window goes to the background or memory is low: time to save state. */
	public void onWindowClosing() {
	}

	public void openFile(ZLFile file) {
		openFile(file, null);
	}

	/** Opens file at position (null: where reading stopped last). */
	public abstract void openFile(ZLFile file, ZLTextPosition position);

	/**
	 * Runs runnable off the UI thread while the message resource("dialog").getResource("waitMessage")
	 * .getResource(key) is shown; afterwards the widget is redrawn on the UI thread.
	 */
	public void wait(String key, Runnable runnable) {
		final Runnable redraw = new Runnable() {
			public void run() {
				final ZLViewWidget widget = getViewWidget();
				if (widget != null) {
					widget.reset();
					widget.repaint();
				}
			}
		};
		final ZLibrary library = ZLibrary.Instance();
		if (library == null) {
			runnable.run();
			redraw.run();
			return;
		}
		final String message = ZLResource.resource("dialog").getResource("waitMessage").getResource(key).getValue();
		library.runWithMessage(message, runnable, redraw);
	}

	/** Closes what shows on top of the view when the window leaves the screen. */
	public void dismiss() {
		hideActivePopup();
	}

	// Actions

	public final void addAction(String actionId, ZLAction action) {
		myIdToActionMap.put(actionId, action);
	}

	public final void removeAction(String actionId) {
		myIdToActionMap.remove(actionId);
	}

	public final boolean isActionVisible(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isVisible();
	}

	public final boolean isActionEnabled(String actionId) {
		final ZLAction action = myIdToActionMap.get(actionId);
		return action != null && action.isEnabled();
	}

	/** Runs the action registered as actionId, if there is one and it is enabled. */
	public final void doAction(String actionId, Object... params) {
		final ZLAction action = myIdToActionMap.get(actionId);
		if (action != null && action.isEnabled()) {
			action.run(params);
		}
	}

	// Popups

	public final PopupPanel getPopupById(String id) {
		return myPopups.get(id);
	}

	public final PopupPanel getActivePopup() {
		return myActivePopup;
	}

	/** Hides the active popup, then updates and shows the popup registered as id. */
	public final void showPopup(String id) {
		hideActivePopup();
		final PopupPanel popup = myPopups.get(id);
		if (popup != null) {
			myActivePopup = popup;
			popup.update();
			popup.show_();
		}
	}

	public final void hideActivePopup() {
		final PopupPanel popup = myActivePopup;
		if (popup != null) {
			myActivePopup = null;
			popup.hide_();
		}
	}

	/** Every registered popup. */
	public final java.util.Collection<PopupPanel> popupPanels() {
		return myPopups.values();
	}

	/** Forgets every popup, e.g. when the activity that made them goes away. */
	public final void clearMyPopups() {
		myActivePopup = null;
		myPopups.clear();
	}

	// Timers

	/** Runs task every periodMillis while the timer is on (between startTimer and stopTimer). */
	public final synchronized void addTimerTask(Runnable task, long periodMillis) {
		removeTimerTask(task);
		myTimerTasks.put(task, periodMillis);
		if (myTimer != null) {
			schedule(task, periodMillis);
		}
	}

	public final synchronized void removeTimerTask(Runnable task) {
		myTimerTasks.remove(task);
		if (myTimer != null) {
			stopTimer();
			startTimer();
		}
	}

	public final synchronized void startTimer() {
		if (myTimer == null) {
			myTimer = new Timer(true);
			for (Map.Entry<Runnable, Long> e : myTimerTasks.entrySet()) {
				schedule(e.getKey(), e.getValue());
			}
		}
	}

	public final synchronized void stopTimer() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
	}

	private void schedule(final Runnable task, long period) {
		myTimer.schedule(new TimerTask() {
			public void run() {
				task.run();
			}
		}, period, period);
	}

	/**
	 * Something the user can do, registered under an id and run by {@link #doAction}.
	 */
	public static abstract class ZLAction {
		protected abstract void run(Object... params);

		public boolean isVisible() {
			return true;
		}

		public boolean isEnabled() {
			return isVisible();
		}
	}

	/**
	 * A panel shown over the view; it registers itself under getId() when made.
	 */
	public static abstract class PopupPanel {
		protected final ZLApplication Application;

		protected PopupPanel(ZLApplication application) {
			Application = application;
			application.myPopups.put(getId(), this);
		}

		public abstract String getId();

		protected abstract void update();

		protected abstract void show_();

		protected abstract void hide_();
	}
}
