package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.talrivel.android.fbreader.preferences.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private static int fullScreen(FBReader reader) {
		return reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	private static void click(android.preference.PreferenceActivity screen, int position) {
		final ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aSettingChangedOnTheSettingsScreenIsWhatTheReaderThenUses() throws Exception {
		final java.io.File book = ReaderBooks.txt("settings.txt", 50);
		ActivityController<FBReader> reader = ReaderBooks.open(book);
		final int before = fullScreen(reader.get());
		final boolean statusBar = ZLAndroidApplication.Instance().ShowStatusBarOption.getValue();

		// the menu's settings button, then the display screen
		final android.view.View widget = reader.get().findViewById(R.id.main_view);
		ReadingTest.settle(widget);
		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) reader.get().findViewById(R.id.menu_bottom_rl2)).getChildAt(0);
		tabs.getChildAt(4).performClick();
		final Intent start = shadowOf(reader.get()).getNextStartedActivity();
		final PreferenceActivity top = Robolectric.buildActivity(PreferenceActivity.class, start).setup().get();
		assertEquals("设置", ((TextView) top.findViewById(R.id.preference_setting_title_text)).getText().toString());
		click(top, 2);
		final ActivityController<PreferenceActivity> display = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(top).getNextStartedActivity()).setup();
		assertEquals("显示", ((TextView) display.get().findViewById(R.id.preference_setting_title_text)).getText().toString());
		click(display.get(), 0);
		display.pause().stop().destroy();
		assertEquals(!statusBar, ZLAndroidApplication.Instance().ShowStatusBarOption.getValue());

		reader.pause().stop().destroy();
		reader = ReaderBooks.open(book);
		assertNotEquals(before, fullScreen(reader.get()));
		reader.pause().stop().destroy();
	}
}
