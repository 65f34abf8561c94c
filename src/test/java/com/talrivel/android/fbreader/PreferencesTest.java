/*
 * Both tests reach the settings through the reader menu's tab 4 and launch each screen from the
 * intent the previous one started. The first opens the display screen at row 2 of the top screen
 * and flips the status bar option with its row 0. It then closes both screens and reopens the same
 * book to see the window's fullscreen flag change. The second opens the set-up screen at row 4,
 * picks a rest reminder from a dialog grid and turns on eye care on its own screen, then reads
 * back the stored interval and the eye-care flag.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.talrivel.android.fbreader.menu.SetUpActivity;
import com.talrivel.android.fbreader.menu.SetUpItemView;
import com.talrivel.android.fbreader.preferences.PreferenceActivity;
import com.talrivel.android.fbreader.protectioneye.ProtectionEyeManage;
import com.talrivel.android.fbreader.protectioneye.ProtectionEyeSetting;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private static int fullScreen(FBReader reader) {
		// The result is either 0 or the FLAG_FULLSCREEN bit, whatever other window flags are set.
		return reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	private static void click(android.preference.PreferenceActivity screen, int position) {
		final ListView list = screen.getListView();
		// The row is built by the adapter with no view to reuse, then passed to the item click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The reader's menu, its settings button: the top settings screen it opens. */
	private static ActivityController<PreferenceActivity> settings(FBReader reader) {
		final android.view.View widget = reader.findViewById(R.id.main_view);
		ReadingTest.settle(widget);
		ReadingTest.tap(widget, widget.getWidth() / 2f, widget.getHeight() / 2f);
		final ViewGroup tabs = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.menu_bottom_rl2)).getChildAt(0);
		tabs.getChildAt(4).performClick();
		// The controller is returned, not the activity, so callers can drive its lifecycle.
		return Robolectric.buildActivity(PreferenceActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
	}

	@Test
	public void aSettingChangedOnASubScreenIsWhatTheReaderThenUses() throws Exception {
		final java.io.File book = ReaderBooks.txt("settings.txt", 50);
		ActivityController<FBReader> reader = ReaderBooks.open(book);
		final int before = fullScreen(reader.get());
		final boolean statusBar = ZLAndroidApplication.Instance().ShowStatusBarOption.getValue();

		final ActivityController<PreferenceActivity> top = settings(reader.get());
		assertEquals("设置", ((TextView) top.get().findViewById(R.id.preference_setting_title_text)).getText().toString());
		click(top.get(), 2);
		// The top screen is paused as the display screen comes over it.
		top.pause();
		final ActivityController<PreferenceActivity> display = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(top.get()).getNextStartedActivity()).setup();
		assertEquals("显示", ((TextView) display.get().findViewById(R.id.preference_setting_title_text)).getText().toString());
		click(display.get(), 0);
		// The display screen ends before the top one resumes and ends; the option is read only
		// after both are destroyed.
		display.pause().stop().destroy();
		// back on the top screen, then back to the reader
		top.resume().pause().stop().destroy();
		// One click on the display screen's row 0 inverts the option.
		assertEquals(!statusBar, ZLAndroidApplication.Instance().ShowStatusBarOption.getValue());

		reader.pause().stop().destroy();
		reader = ReaderBooks.open(book);
		// The reader opened afresh on the same file shows a different fullscreen flag after the
		// change.
		assertNotEquals(before, fullScreen(reader.get()));
		reader.pause().stop().destroy();
	}

	@Test
	public void eyeCareAndTheRestReminderAreSetFromTheReadersSettings() throws Exception {
		final ActivityController<FBReader> reader = ReaderBooks.open(ReaderBooks.txt("eyecare.txt", 50));
		final PreferenceActivity top = settings(reader.get()).get();
		click(top, 4);
		final SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();

		((SetUpItemView) setUp.findViewById(R.id.activity_setup_xiuxitixing)).getChildAt(0).performClick();
		((GridView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.selection_share_grid)).performItemClick(null, 1, 1);
		((SetUpItemView) setUp.findViewById(R.id.activity_setup_huyanmoshi)).getChildAt(0).performClick();
		final ProtectionEyeSetting eyeCare = Robolectric.buildActivity(ProtectionEyeSetting.class, shadowOf(setUp).getNextStartedActivity()).setup().get();
		eyeCare.findViewById(R.id.protection_eye_setting_rl3).performClick();

		// what the reader reads: the reminder's interval when it opens a book, the eye-care flag
		assertEquals(90, new ZLIntegerOption("Options", "remindOption", 45).getValue());
		assertTrue(ProtectionEyeManage.Instance().IsProtectionEye.getValue());
		reader.pause().stop().destroy();
	}
}
