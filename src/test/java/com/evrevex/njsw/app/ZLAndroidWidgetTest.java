/*
 * Exercises ZLAndroidWidget alone against a 20-paragraph book built in memory. setUp lays the
 * widget out at 60x300, attaches an FBReaderApp with no file to a window and draws the first page.
 * The tests then feed it key and touch events. Turns are animated, so animate draws timed frames
 * until the page changes, and record registers recorder actions so the events the widget raises
 * can be checked.
 */
package com.evrevex.njsw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;

import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZLAndroidWidgetTest {
	private FBReaderApp app;
	private FBView view;
	private ZLAndroidWidget widget;
	/**
	 * Same size as the widget, so each draw covers the whole view.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		widget = new ZLAndroidWidget(activity);
		activity.setContentView(widget, new ViewGroup.LayoutParams(60, 300));
		// Measured and laid out by hand so the widget has its 60x300 size before the first draw;
		// the page breaks depend on it.
		widget.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 60, 300);
		app = new FBReaderApp(null);
		// Constructed only for its effect on app; the test keeps no reference to it.
		new ZLAndroidApplicationWindow(app);
		view = app.getTextView();
		// Together with the 60 pixel width, this base font size keeps lines short, so the 20
		// paragraphs span more than one page.
		app.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(20);
		final BookModel model = new BookModel(null);
		final BookReader reader = new BookReader(model);
		// The paragraphs added below go into the main text model selected here.
		reader.setMainTextModel();
		for (int i = 0; i < 20; ++i) {
			reader.beginParagraph();
			reader.addData(("第" + i + "段，春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。").toCharArray());
			reader.endParagraph();
		}
		view.setModel(model.BookTextModel);
		app.showBookTextView();
		// The first draw lays out page 1, where every test starts.
		widget.draw(canvas);
	}

	/** Draws frames until the running turn ends. */
	private void animate() {
		// 50 frames of 50 ms give 2.5 simulated seconds, enough for a turn started by a key or a
		// touch.
		for (int i = 0; i < 50; ++i) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			widget.draw(canvas);
		}
	}

	@Test
	public void volumeKeysTurnPagesThroughTheAppsActionWithAnAnimation() {
		assertEquals(1, view.pagePosition().Current);
		// The key is consumed at once, but the page number changes only after the animation has
		// run.
		assertTrue(widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(1, view.pagePosition().Current);
		animate();
		assertEquals(2, view.pagePosition().Current);
		widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		animate();
		assertEquals(1, view.pagePosition().Current);
		// The widget returns false for Back, leaving it to the activity.
		assertFalse(widget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	private List<Object[]> record(String actionId) {
		final List<Object[]> calls = new ArrayList<Object[]>();
		// Each call's parameters are kept, so a test can check how often the widget raised the
		// action and with what.
		app.addAction(actionId, new ZLApplication.ZLAction() {
			@Override
			protected void run(Object... params) {
				calls.add(params);
			}
		});
		return calls;
	}

	private void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0; only the action and position vary.
		widget.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void longPressSelectsAWordAndRaisesThePanelsAndATapOnANoteShowsIt() {
		final List<Object[]> shown = record("selectionShowPanel");
		final List<Object[]> hidden = record("selectionHidePanel");
		final List<Object[]> noteShown = record("selectionShowNotesContent");

		// the first line: 第0段，春..., one unit a character from the left margin (16)
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		// Idling a full second passes the long-press delay before the finger lifts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(MotionEvent.ACTION_UP, 20, 30);
		assertEquals("春", view.getSelectedText());
		assertEquals(1, shown.size());
		// The panel action receives two integers, the first smaller than the second.
		assertTrue((Integer) shown.get(0)[0] < (Integer) shown.get(0)[1]);

		touch(MotionEvent.ACTION_DOWN, 30, 100);
		// A tap away from the selection clears it and raises the hide action once.
		touch(MotionEvent.ACTION_UP, 30, 100);
		assertTrue(view.isSelectionEmpty());
		assertEquals(1, hidden.size());

		final Map<String, Object> note = new HashMap<String, Object>();
		// The note spans elements 0 to 5 of paragraph 0, which covers the point tapped again
		// below.
		note.put("starPosition", new ZLTextFixedPosition(0, 0, 0));
		note.put("endPosition", new ZLTextFixedPosition(0, 5, 0));
		note.put("content", "a note");
		app.myNotesList.add(note);
		touch(MotionEvent.ACTION_DOWN, 20, 30);
		touch(MotionEvent.ACTION_UP, 20, 30);
		// Parameter 2 of the notes action is the note's content.
		assertEquals("a note", noteShown.get(0)[2]);
	}

	@Test
	public void verticalTurnsFoldThroughUpDownSlide() {
		// The option lives on a shared singleton, so it is set back to horizontal at the end; that
		// reset is skipped if the assertion fails.
		ScrollingPreferences.Instance().HorizontalOption.setValue(false);
		widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		animate();
		assertEquals(2, view.pagePosition().Current);
		ScrollingPreferences.Instance().HorizontalOption.setValue(true);
	}

	@Test
	public void dragTurnsToTheNextPageAndATapOnTheLeftTurnsBack() {
		touch(MotionEvent.ACTION_DOWN, 50, 100);
		// Down at 50, move to 30, up at 10: a leftward drag turns forward.
		touch(MotionEvent.ACTION_MOVE, 30, 100);
		touch(MotionEvent.ACTION_UP, 10, 100);
		animate();
		assertEquals(2, view.pagePosition().Current);

		// A tap 5 pixels from the left edge turns back.
		touch(MotionEvent.ACTION_DOWN, 5, 100);
		touch(MotionEvent.ACTION_UP, 5, 100);
		animate();
		assertEquals(1, view.pagePosition().Current);
	}
}
