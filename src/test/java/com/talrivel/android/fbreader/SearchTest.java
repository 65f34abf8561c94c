package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** The search box hands the pattern back to the reader, which searches behind a wait message. */
	private static void search(ActivityController<FBReader> controller, String pattern) throws Exception {
		assertTrue(controller.get().onSearchRequested());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, pattern));
		for (int i = 0; i < 100; ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static boolean shows(int paragraph) {
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		return app.getTextView().getStartCursor().getParagraphIndex() <= paragraph
			&& paragraph <= app.getTextView().getEndCursor().getParagraphIndex();
	}

	@Test
	public void theBookIsSearchedAndTheSearchBarStepsThroughTheFinds() throws Exception {
		final ActivityController<FBReader> controller = ReaderBooks.open(ReaderBooks.txt("search.txt", 300));
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		ReadingTest.settle(controller.get().findViewById(R.id.main_view));
		final TextSearchPopup popup = (TextSearchPopup) app.getPopupById(TextSearchPopup.ID);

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

		search(controller, "无此文字");
		assertNull(app.getActivePopup());
		assertEquals("未找到文本。", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
