/*
 * Drives ShowHelpActivity with key events. Opened from the mine screen, volume down moves to the
 * next of four pages and volume up to the previous one, and moving past the last page finishes
 * without starting anything. Opened from the splash screen, back starts HomeActivity and finishes.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ViewAnimator;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help slideshow: four pages by the volume keys, then back where it came from. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static ShowHelpActivity open(String action) {
        return Robolectric.buildActivity(ShowHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowHelpActivity.class).setAction(action)).setup().get();
    }

    private static void key(ShowHelpActivity help, int code) {
        // onKeyDown is called directly rather than through the window's key dispatch.
        help.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void pagesThroughAndLeavesToWhereItCameFrom() {
        ShowHelpActivity help = open(ShowHelpActivity.ACTION_FROM_MINE_FRAGMENT);
        ViewAnimator pages = help.findViewById(R.id.imageSwitcher);
        assertEquals(4, pages.getChildCount());
        // Three steps forward go from page 0 to page 3, the last, and one step back leaves page 2.
        for (int i = 0; i < 3; i++) {
            key(help, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        key(help, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(2, pages.getDisplayedChild());
        key(help, KeyEvent.KEYCODE_VOLUME_DOWN);
        // The first of these reaches page 3 again and the second goes past it.
        key(help, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(help.isFinishing());
        // No activity is started, so leaving returns to whatever opened the help.
        assertNull(shadowOf(help).getNextStartedActivity());

        ShowHelpActivity first = open(ShowHelpActivity.ACTION_FROM_SPLASH);
        key(first, KeyEvent.KEYCODE_BACK);
        assertEquals(HomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }
}
