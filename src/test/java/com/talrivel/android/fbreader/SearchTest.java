/*
 * Runs a search in the reader the way the platform would. The search key opens the system search
 * dialog, its submitted query comes back to the same activity as a new intent, and the text search
 * popup then steps through the matches. The Searchables shadow takes the place of SearchManager's
 * lookup so the dialog can find the reader's searchable configuration. shows checks the visible
 * paragraph range after each step.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.Searchables.class)
public class SearchTest {
	/** As the system's search service: the searchable info of an activity that takes ACTION_SEARCH. */
	@Implements(SearchManager.class)
	public static class Searchables {
		/**
		 * Queries this package's activities that accept ACTION_SEARCH, with their metadata, and
		 * returns the searchable info declared on the one whose class name matches component; any
		 * other component gets null.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			final Context context = RuntimeEnvironment.getApplication();
			for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
					new Intent(Intent.ACTION_SEARCH).setPackage(context.getPackageName()), PackageManager.GET_META_DATA)) {
				if (component.getClassName().equals(info.activityInfo.name)) {
					return SearchableInfo.getActivityMetaData(context, info.activityInfo, 0);
				}
			}
			return null;
		}
	}

	/** The search key brings up the search box, whose query the system hands to the reader, which searches behind a wait message. */
	private static void search(ActivityController<FBReader> controller, String pattern) throws Exception {
		final FBReader reader = controller.get();
		// A key down followed by a key up, as a device sends them, opens the search dialog.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		final Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		// The search box uses the platform's own layout, so its view is found through the android
		// package's search_view id.
		final SearchView view = box.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
		assertEquals(reader.getString(R.string.reader_search), view.getQueryHint().toString());
		// Submitting with true makes the dialog start an activity; the shadow records that intent
		// instead of launching it, and the intent must name FBReader.
		view.setQuery(pattern, true);
		final Intent query = shadowOf(reader).getNextStartedActivity();
		assertEquals(new ComponentName(reader, FBReader.class), query.getComponent());
		// newIntent delivers the query to the reader that is already running rather than to a new
		// one.
		controller.newIntent(query);
		// 100 rounds of 20 ms, 2 s of wall time, let the search behind the wait message finish and
		// its result reach the main looper.
		for (int i = 0; i < 100; ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static boolean shows(int paragraph) {
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// True when paragraph lies between the first and last paragraph on screen, both inclusive;
		// with a page showing paragraphs 10 to 15, shows(12) is true and shows(120) is false.
		return app.getTextView().getStartCursor().getParagraphIndex() <= paragraph
			&& paragraph <= app.getTextView().getEndCursor().getParagraphIndex();
	}

	@Test
	public void theBookIsSearchedAndTheSearchBarStepsThroughTheFinds() throws Exception {
		final ActivityController<FBReader> controller = ReaderBooks.open(ReaderBooks.txt("search.txt", 300));
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		ReadingTest.settle(controller.get().findViewById(R.id.main_view));
		final TextSearchPopup popup = (TextSearchPopup) app.getPopupById(TextSearchPopup.ID);

		// The first find is in paragraph 12. In the toolbar, child 2 moves to the next find
		// (paragraph 120) and child 0 moves back to the previous one; child 1 closes the popup and
		// ends the search, so no further find remains.
		search(controller, "第12");
		assertTrue(app.getActivePopup() == popup);
		assertEquals("第12", app.TextSearchPatternOption.getValue());
		assertTrue(shows(12));
		final ViewGroup buttons = popup.myWindow.findViewById(R.id.tools_plate);
		buttons.getChildAt(2).performClick();
		assertTrue(shows(120));
		buttons.getChildAt(0).performClick();
		assertTrue(shows(12));
		buttons.getChildAt(1).performClick();
		assertNull(app.getActivePopup());
		assertFalse(app.getTextView().canFindNext());

		// A pattern with no match opens no popup and shows only the not-found toast.
		search(controller, "无此文字");
		assertNull(app.getActivePopup());
		assertEquals("未找到文本。", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
