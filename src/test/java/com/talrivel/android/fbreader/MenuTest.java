/*
 * Opens a 300-line text book, taps the page centre to show the menu, and uses its bottom tabs in
 * turn for pages, font size, brightness, night mode and settings, along with the top bookmark and
 * contents buttons. The plus helper clicks a tab and then the image2 button of the first visible
 * child under menu_bottom_rl1. Only the panel that tab revealed should therefore be visible, and
 * if none is visible the test fails.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evrevex.njsw.R;
import com.talrivel.android.fbreader.preferences.PreferenceActivity;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.zlibrary.core.application.ZLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/** The visible slider panel's plus button, after a tap on the menu's tab number tab. */
	private static void plus(FBReader reader, int tab) {
		((ViewGroup) ((ViewGroup) reader.findViewById(R.id.menu_bottom_rl2)).getChildAt(0)).getChildAt(tab).performClick();
		final ViewGroup panels = reader.findViewById(R.id.menu_bottom_rl1);
		for (int i = 0; i < panels.getChildCount(); ++i) {
			if (panels.getChildAt(i).getVisibility() == View.VISIBLE) {
				panels.getChildAt(i).findViewById(R.id.image2).performClick();
				return;
			}
		}
		throw new AssertionError("no panel shows");
	}

	@Test
	public void theMenuMovesOnAPageChangesFontBrightnessAndNightAndKeepsABookmark() throws Exception {
		final ActivityController<FBReader> controller = ReaderBooks.open(ReaderBooks.txt("menu.txt", 300));
		final FBReader reader = controller.get();
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		final View widget = reader.findViewById(R.id.main_view);
		ReadingTest.settle(widget);
		final MenuPopup menu = (MenuPopup) app.getPopupById(MenuPopup.ID);

		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		assertTrue(menu.IsShow());
		plus(reader, 0);
		ReadingTest.settle(widget);
		// One press of the page panel's plus leaves the reader on page 2.
		assertEquals(2, app.getTextView().pagePosition().Current);

		final int size = app.getTextStyleCollection().getBaseStyle().FontSizeOption.getValue();
		plus(reader, 1);
		// The font panel's plus raises the base font size by exactly one.
		assertEquals(size + 1, app.getTextStyleCollection().getBaseStyle().FontSizeOption.getValue());

		final float brightness = reader.getWindow().getAttributes().screenBrightness;
		plus(reader, 2);
		// Brightness is a float, so it is compared with a tolerance of 0.001.
		assertNotEquals(brightness, reader.getWindow().getAttributes().screenBrightness, 0.001f);

		((ViewGroup) ((ViewGroup) reader.findViewById(R.id.menu_bottom_rl2)).getChildAt(0)).getChildAt(3).performClick();
		// Tab 3 switches to the defaultDark profile and closes the menu, so the bookmark below
		// needs a new tap to reopen it.
		assertEquals("defaultDark", app.getColorProfileName());
		assertFalse(menu.IsShow());

		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		reader.findViewById(R.id.menu_top_bookmark).performClick();
		assertEquals(1, Bookmark.bookmarksByBookId(app.Model.Book.getId()).size());

		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		reader.findViewById(R.id.menu_top_toc).performClick();
		final Intent toc = shadowOf(reader).getNextStartedActivity();
		assertEquals(TocBookmarkActivity.class.getName(), toc.getComponent().getClassName());
		assertEquals("toc", toc.getStringExtra("tabName"));

		// The menu is still up after the contents button, so tab 4 can be clicked without another
		// tap.
		assertTrue(menu.IsShow());
		((ViewGroup) ((ViewGroup) reader.findViewById(R.id.menu_bottom_rl2)).getChildAt(0)).getChildAt(4).performClick();
		assertFalse(menu.IsShow());
		final Intent settings = shadowOf(reader).getNextStartedActivity();
		// The intent's text is the failure message, so a wrong target shows what was started.
		assertEquals(settings.toString(), PreferenceActivity.class.getName(), settings.getComponent().getClassName());
		controller.pause().stop().destroy();
	}
}
