/*
 * Tests ZLApplication's action and popup registries through an anonymous subclass whose openFile
 * does nothing; creating it makes it the instance that ZLApplication.Instance() returns. Popups
 * pass that app to the superclass constructor and write their update, show and hide calls into a
 * shared log, so each test compares the log with the calls it expects in order.
 */
package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationTest {
	/**
	 * JUnit builds a new test object for each method, so each test starts with an empty log and a
	 * fresh app.
	 */
	private final List<String> log = new ArrayList<String>();

	private final ZLApplication app = new ZLApplication() {
		@Override
		public void openFile(ZLFile file, ZLTextPosition position) {
		}
	};

	/** Registers under the id its subclass gives, as the reader's popups do. */
	private abstract class Popup extends ZLApplication.PopupPanel {
		Popup() {
			super(app);
		}

		@Override
		protected void update() {
			log.add("update " + getId());
		}

		@Override
		protected void show_() {
			log.add("show " + getId());
		}

		@Override
		protected void hide_() {
			log.add("hide " + getId());
		}
	}

	private class MenuPopup extends Popup {
		@Override
		public String getId() {
			return "MenuPopup";
		}
	}

	private class SearchPopup extends Popup {
		@Override
		public String getId() {
			return "TextSearchPopup";
		}
	}

	@Test
	public void actionsRunByIdWithTheirParameters() {
		// An array element lets the anonymous action read the flag after the test changes it.
		final boolean[] enabled = { true };
		app.addAction("selectionShowPanel", new ZLApplication.ZLAction() {
			@Override
			protected void run(Object... params) {
				log.add("panel " + Arrays.toString(params));
			}

			@Override
			public boolean isEnabled() {
				return enabled[0];
			}
		});
		assertSame(app, ZLApplication.Instance());
		app.doAction("selectionShowPanel", 10, 20);
		enabled[0] = false;
		// Only the first call gets logged: a disabled action is not run, an unknown id is ignored,
		// and a removed action stays gone even once enabled again.
		app.doAction("selectionShowPanel", 30, 40);
		app.doAction("unknown");
		app.removeAction("selectionShowPanel");
		enabled[0] = true;
		app.doAction("selectionShowPanel", 50, 60);
		assertEquals(Arrays.asList("panel [10, 20]"), log);
	}

	@Test
	public void popupsRegisterThemselvesAndOneIsActive() {
		final MenuPopup menu = new MenuPopup();
		final SearchPopup search = new SearchPopup();
		assertSame(menu, app.getPopupById("MenuPopup"));
		assertSame(search, app.getPopupById("TextSearchPopup"));

		// Showing a second popup hides the first, giving update, show, hide for MenuPopup before
		// TextSearchPopup's calls; only one is ever active.
		app.showPopup("MenuPopup");
		app.showPopup("TextSearchPopup");
		assertSame(search, app.getActivePopup());
		app.hideActivePopup();
		assertNull(app.getActivePopup());
		assertEquals(Arrays.asList(
			"update MenuPopup", "show MenuPopup", "hide MenuPopup",
			"update TextSearchPopup", "show TextSearchPopup", "hide TextSearchPopup"
		), log);

		// Clearing drops the registrations, so lookups by id return null.
		app.clearMyPopups();
		assertNull(app.getPopupById("MenuPopup"));
	}
}
