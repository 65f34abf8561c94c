/*
 * Drives the settings screen through two flows. Dismissing the rest reminder with its no-remind
 * box turns the reminder row's hint to off. The eye-care row opens ProtectionEyeSetting, whose
 * switch makes ColorFilterService add a tinted view to its window manager. The service is bound
 * through Robolectric's shadow, so the screens reach this one instance and the test can inspect
 * the window it draws.
 */
package com.talrivel.android.fbreader.protectioneye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.fbreader.menu.SetUpActivity;
import com.talrivel.android.fbreader.menu.SetUpItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The eye-care and rest-reminder screen: the colour filter over the screen, the reminder turned off. */
@RunWith(RobolectricTestRunner.class)
public class EyeCareTest {
	/**
	 * Each settings row is a SetUpItemView whose first child carries both the click target and the
	 * hint text.
	 */
	private static View row(SetUpActivity screen, int id) {
		return ((SetUpItemView) screen.findViewById(id)).getChildAt(0);
	}

	private static String hint(SetUpActivity screen, int id) {
		return ((TextView) row(screen, id).findViewById(R.id.setup_item_view_tishi)).getText().toString();
	}

	@Test
	public void eyeCareTintsTheScreenAndTheReminderTurnsOff() {
		final Application context = RuntimeEnvironment.getApplication();
		final ColorFilterService service = Robolectric.setupService(ColorFilterService.class);
		// After this registration, any bindService call in the application for ColorFilterService
		// receives this service's binder.
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, ColorFilterService.class), service.onBind(null));

		final SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class).setup().get();
		// the reminder's "don't remind again" turns it off, and the settings say so
		final RemindRest remind = Robolectric.buildActivity(RemindRest.class).setup().get();
		((CheckBox) remind.findViewById(R.id.rest_remind_noremind)).setChecked(true);
		remind.findViewById(R.id.rest_remind_know).performClick();
		// With the box checked, the confirm button finishes the reminder with result code 5.
		assertEquals(5, shadowOf(remind).getResultCode());
		// The hint is read from a settings screen built after the reminder closed, not from setUp.
		assertEquals("关闭", hint(Robolectric.buildActivity(SetUpActivity.class).setup().get(), R.id.activity_setup_xiuxitixing));

		row(setUp, R.id.activity_setup_huyanmoshi).performClick();
		final Intent intent = shadowOf(setUp).getNextStartedActivity();
		final ProtectionEyeSetting eyeCare = Robolectric.buildActivity(ProtectionEyeSetting.class, intent).setup().get();
		// the proportion bar stands where its listener reads the stored 25 %
		assertEquals(24, ((SeekBar) eyeCare.findViewById(R.id.protection_eye_setting_lgglbl)).getProgress());
		eyeCare.findViewById(R.id.protection_eye_setting_rl3).performClick();
		// Runs the work the click posted to the main looper before the manager's flag is read.
		ShadowLooper.idleMainLooper();
		assertTrue(ProtectionEyeManage.Instance().IsProtectionEye.getValue());

		// the filter window over the screen is tinted with the 1500 K colour at 25 %
		final ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		final View filter = windows.getViews().get(0);
		// A one-slot array, because the anonymous Canvas below can only write into an effectively
		// final local.
		final int[] tint = new int[1];
		filter.draw(new Canvas() {
			@Override
			public void drawColor(int color) {
				tint[0] = color;
			}
		});
		assertEquals(ProtectionEyeUtil.Instance().getProportion(25), Color.alpha(tint[0]));
		// 1500 K is a warm colour, so the red channel must outweigh the blue one.
		assertTrue(Color.red(tint[0]) > Color.blue(tint[0]));

		eyeCare.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// Delivers the eye-care screen's result under request code HUYAN, as happens after the
		// back key finishes it; the row then shows its on hint.
		shadowOf(setUp).receiveResult(intent, SetUpActivity.HUYAN, null);
		assertEquals("开启", hint(setUp, R.id.activity_setup_huyanmoshi));
	}
}
