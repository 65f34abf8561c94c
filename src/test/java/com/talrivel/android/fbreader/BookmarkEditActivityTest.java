/*
 * Checks that BookmarkEditActivity, once created, started and resumed, puts a SimpleContainer as
 * the first child of the window's content frame.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkEditActivityTest {
	@Test
	public void opensWithTheContainerAsItsWholeContent() {
		final BookmarkEditActivity screen = Robolectric.buildActivity(BookmarkEditActivity.class).setup().get();
		// android.R.id.content is the frame that setContentView fills.
		final ViewGroup content = screen.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof SimpleContainer);
	}
}
