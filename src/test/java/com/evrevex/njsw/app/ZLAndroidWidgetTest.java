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

import com.talrivel.fbreader.bookmodel.BookModel;
import com.talrivel.fbreader.bookmodel.BookReader;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.fbreader.FBView;
import com.talrivel.fbreader.fbreader.ScrollingPreferences;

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
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		widget = new ZLAndroidWidget(activity);
		widget.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 60, 300);
		app = new FBReaderApp(null);
		new ZLAndroidApplicationWindow(app);
		view = app.getTextView();
		app.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(20);
		final BookModel model = new BookModel(null);
		final BookReader reader = new BookReader(model);
		reader.setMainTextModel();
		for (int i = 0; i < 20; ++i) {
			reader.beginParagraph();
			reader.addData(("第" + i + "段，春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。").toCharArray());
			reader.endParagraph();
		}
		view.setModel(model.BookTextModel);
		app.showBookTextView();
		widget.draw(canvas);
	}

	/** Draws frames until the running turn ends. */
	private void animate() {
		for (int i = 0; i < 50; ++i) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			widget.draw(canvas);
		}
	}

	@Test
	public void volumeKeysTurnPagesThroughTheAppsActionWithAnAnimation() {
		assertEquals(1, view.pagePosition().Current);
		assertTrue(widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(1, view.pagePosition().Current);
		animate();
		assertEquals(2, view.pagePosition().Current);
		widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		animate();
		assertEquals(1, view.pagePosition().Current);
		assertFalse(widget.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void verticalTurnsFoldThroughUpDownSlide() {
		ScrollingPreferences.Instance().HorizontalOption.setValue(false);
		widget.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		animate();
		assertEquals(2, view.pagePosition().Current);
		ScrollingPreferences.Instance().HorizontalOption.setValue(true);
	}

	@Test
	public void dragTurnsToTheNextPageAndATapOnTheLeftTurnsBack() {
		widget.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		widget.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 100, 0));
		widget.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100, 0));
		animate();
		assertEquals(2, view.pagePosition().Current);

		widget.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
		widget.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 100, 0));
		animate();
		assertEquals(1, view.pagePosition().Current);
	}
}
