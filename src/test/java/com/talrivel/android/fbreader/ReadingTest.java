/*
 * Drives the reader activity under Robolectric through page turns by tap, swipe and volume keys on
 * three book formats. It checks that the page survives closing and reopening, and that a refused
 * licence closes the reader. settle and tap are package-visible helpers that SearchTest reuses.
 * page reads the current page from the single application instance that ZLApplication.Instance
 * returns, so it follows whichever reader was opened last.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evrevex.njsw.R;
import com.evrevex.njsw.stubserver.StubServer;
import com.talrivel.android.util.service.NetworkMonitorService;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	/**
	 * Runs 60 rounds of 50 ms of main-looper time, 3 s in all, and draws the widget after each
	 * round so page-turn animations advance and finish. The bitmap is at least 1x1 because
	 * Bitmap.createBitmap rejects a zero width or height, which a view not yet laid out would
	 * give.
	 */
	static void settle(View widget) {
		final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, widget.getWidth()), Math.max(1, widget.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; ++i) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			widget.draw(canvas);
		}
	}

	private static void touch(View widget, int action, float x, float y) {
		final long now = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View widget, float x, float y) {
		touch(widget, MotionEvent.ACTION_DOWN, x, y);
		touch(widget, MotionEvent.ACTION_UP, x, y);
		// Idling runs the click handling that the widget posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	private static int page() {
		// Page numbers start at 1, as read expects of a freshly opened book.
		return ((FBReaderApp) ZLApplication.Instance()).getTextView().pagePosition().Current;
	}

	/** Reads book: a tap on the right, a swipe to the left and volume down each turn a page on, volume up one back; back leaves, reopening comes back to the page. */
	private static void read(File book) throws Exception {
		ActivityController<FBReader> controller = ReaderBooks.open(book);
		FBReader reader = controller.get();
		View widget = reader.findViewById(R.id.main_view);
		settle(widget);
		assertEquals(1, page());
		final int w = widget.getWidth(), h = widget.getHeight();

		// 90% of the width is x=432 on a 480-wide view, the right-hand zone that the assertion
		// expects to turn one page on.
		tap(widget, w * 0.9f, h / 2f);
		settle(widget);
		assertEquals(2, page());

		// A drag from 80% to 10% of the width in two moves, on a 480-wide view from x=384 through
		// 240 to 48, is the leftward swipe.
		touch(widget, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2f);
		touch(widget, MotionEvent.ACTION_MOVE, w * 0.5f, h / 2f);
		touch(widget, MotionEvent.ACTION_MOVE, w * 0.1f, h / 2f);
		touch(widget, MotionEvent.ACTION_UP, w * 0.1f, h / 2f);
		settle(widget);
		assertEquals(3, page());

		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		settle(widget);
		assertEquals(4, page());
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		settle(widget);
		assertEquals(3, page());

		// Only the key down is sent, and the assertion shows that this is enough to start
		// finishing; the lifecycle is then run through to destroy before the book is opened again.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		controller.pause().stop().destroy();

		controller = ReaderBooks.open(book);
		widget = controller.get().findViewById(R.id.main_view);
		settle(widget);
		assertEquals(3, page());
		controller.pause().stop().destroy();
	}

	@Test
	public void aTxtBookIsReadAndReopensWhereItWasLeft() throws Exception {
		read(ReaderBooks.txt("read.txt", 300));
	}

	@Test
	public void anEpubBookIsReadAndReopensWhereItWasLeft() throws Exception {
		read(ReaderBooks.epub("read.epub", 3));
	}

	@Test
	public void aUmdBookIsReadAndReopensWhereItWasLeft() throws Exception {
		read(ReaderBooks.umd("read.umd"));
	}

	@Test
	public void theReaderClosesWhenTheLicenceServerRefusesTheDevice() throws Exception {
		final StubServer server = new StubServer();
		StubServer.useProxy(server.start());
		try {
			// the device is online: the monitor the reader binds asks the licence server, which refuses
			final Application app = RuntimeEnvironment.getApplication();
			final NetworkMonitorService service = Robolectric.buildService(NetworkMonitorService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkMonitorService.class), service.onBind(null));
			final FBReader reader = Robolectric.buildActivity(FBReader.class, new Intent()
				.putExtra(FBReader.BOOK_PATH_KEY, ReaderBooks.txt("licence.txt", 20).getPath())).setup().get();
			// Waits at most 500 rounds of 20 ms, 10 s of wall time, because the refusal comes from
			// the stub server off the main thread; each idle delivers whatever was posted back.
			for (int i = 0; i < 500 && !reader.isFinishing(); ++i) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(reader.isFinishing());
		} finally {
			// The proxy is cleared before the server stops, so later tests do not route to a
			// stopped server.
			StubServer.clearProxy();
			server.stop();
		}
	}
}
