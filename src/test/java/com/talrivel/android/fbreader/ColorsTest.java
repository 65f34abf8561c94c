/*
 * Opens a 50-line text book, picks the night profile from the colour popup and checks that the
 * page background changes. It then long-presses the custom swatch, which selects that profile and
 * opens the colour selector, and taps the selector to set a new background that the page then
 * paints. Both the page colour and the profile's option are compared with their alpha byte masked
 * off.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.ColorProfile;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorsTest {
	/** The colour the page is painted on. */
	private static int background() {
		// Masking with 0xFFFFFF keeps red, green and blue and drops alpha, so 0xFF112233 reads as
		// 0x112233.
		return ((FBReaderApp) ZLApplication.Instance()).getTextView().getBackgroundColor().intValue() & 0xFFFFFF;
	}

	@Test
	public void aProfileIsChosenAndTheCustomOneIsEdited() throws Exception {
		final ActivityController<FBReader> controller = ReaderBooks.open(ReaderBooks.txt("colors.txt", 50));
		final FBReader reader = controller.get();
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		final View widget = reader.findViewById(R.id.main_view);
		final int day = background();

		reader.findViewById(R.id.tv_current_toc).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(((MyPopupPanel) app.getPopupById(ColorProfilePopup.ID)).IsShow());
		final ViewGroup grid = (ViewGroup) ((MyPopupPanel) app.getPopupById(ColorProfilePopup.ID)).myWindow.findViewById(R.id.tools_plate);
		final ViewGroup swatches = (ViewGroup) grid.getChildAt(0);
		// Swatches sit in ColorProfile.names() order, so a name's index in that list is its
		// child's position.
		swatches.getChildAt(ColorProfile.names().indexOf(ColorProfile.NIGHT)).performClick();
		assertEquals(ColorProfile.NIGHT, app.getColorProfileName());
		final int night = background();
		assertNotEquals(day, night);

		swatches.getChildAt(ColorProfile.names().indexOf(ColorProfile.CUSTOM)).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ColorProfile.CUSTOM, app.getColorProfileName());
		assertTrue(((MyPopupPanel) app.getPopupById(ColorSelectPopup.ID)).IsShow());
		final View selector = reader.findViewById(R.id.colorSelectView1);
		final int before = app.getColorProfile().BackgroundOption.getValue().intValue() & 0xFFFFFF;
		final long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, a quarter across and a third down the selector, make
		// one tap that picks a colour.
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, selector.getWidth() / 4f, selector.getHeight() / 3f, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, selector.getWidth() / 4f, selector.getHeight() / 3f, 0));
		final int edited = app.getColorProfile().BackgroundOption.getValue().intValue() & 0xFFFFFF;
		assertNotEquals(before, edited);
		// The page then paints the edited option's colour.
		assertEquals(edited, background());
		controller.pause().stop().destroy();
	}
}
