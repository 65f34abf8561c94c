/*
 * Checks options kept through ZLSQLiteConfig under Robolectric. Values set through one config are
 * read back by fresh option objects after a second config is built on the same context, a key
 * never set yields its default, and an integer range option clamps values to its bounds.
 */
package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.talrivel.zlibrary.core.options.ZLBooleanOption;
import com.talrivel.zlibrary.core.options.ZLColorOption;
import com.talrivel.zlibrary.core.options.ZLIntegerRangeOption;
import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import com.talrivel.zlibrary.core.util.ZLColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void optionKeepsItsValueAcrossANewConfigOnTheSameDatabase() {
		final Context context = RuntimeEnvironment.getApplication();
		// Made before the storage, like the Application's field initialisers.
		final ZLBooleanOption early = new ZLBooleanOption("LookNFeel", "ShowStatusBar", false);
		new ZLSQLiteConfig(context);
		// The option was made before the config yet still writes to it once the config exists.
		early.setValue(true);
		new ZLStringOption("userInfo", "userIdOption", "").setValue("u-42");
		// The colour is given as one int whose top byte 0x80 is kept, so the full int can be
		// compared later.
		new ZLColorOption("Colors", "Background", new ZLColor(255, 255, 255)).setValue(new ZLColor(0x80102030));

		new ZLSQLiteConfig(context);
		assertEquals(true, new ZLBooleanOption("LookNFeel", "ShowStatusBar", false).getValue());
		assertEquals("u-42", new ZLStringOption("userInfo", "userIdOption", "").getValue());
		// The default ZLColor(0) differs from the stored value, so a match proves the value came
		// from storage.
		assertEquals(0x80102030, new ZLColorOption("Colors", "Background", new ZLColor(0)).getValue().intValue());
		assertEquals("default", new ZLStringOption("userInfo", "other", "default").getValue());
	}

	@Test
	public void rangeOptionClampsToItsBounds() {
		new ZLSQLiteConfig(RuntimeEnvironment.getApplication());
		final ZLIntegerRangeOption option = new ZLIntegerRangeOption("LookNFeel", "ScreenBrightnessLevel", 0, 100, 0);
		// 150 is above the maximum 100 and is stored as 100; -3 below the minimum 0 is stored as
		// 0.
		option.setValue(150);
		assertEquals(100, option.getValue());
		option.setValue(-3);
		assertEquals(0, option.getValue());
	}
}
