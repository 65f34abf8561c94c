/*
 * Opens a real text book in a minimal reader activity and checks that it renders into the main
 * widget and that the volume key turns the page. Reader supplies the app factory and reads the
 * book path from the intent. The test waits for the book to load, draws the widget, then simulates
 * frames until the turn finishes.
 */
package com.evrevex.njsw.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.evrevex.njsw.R;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZLAndroidActivityReaderTest {
	/** The reader screen as the book reader subclasses it: a path extra, the reader app. */
	public static class Reader extends ZLAndroidActivity {
		@Override
		protected ZLApplication createApplication(ZLFile file) {
			// A missing file yields a null path, which FBReaderApp receives as is.
			return new FBReaderApp(file != null ? file.getPath() : null);
		}

		@Override
		protected ZLApplication createApplication(ZLFile file, ZLTextPosition position) {
			return new FBReaderApp(file != null ? file.getPath() : null, position, this);
		}

		@Override
		protected ZLFile fileFromIntent(Intent intent) {
			// The path comes from the BookPath extra, the same extra the detail screen sets when
			// it opens the reader.
			return ZLFile.createFileByPath(intent.getStringExtra("BookPath"));
		}

		@Override
		protected ZLTextPosition positionFromIntent(Intent intent) {
			return null;
		}
	}

	@Test
	public void theReaderScreenOpensTheBookInItsTextWidgetAndTheVolumeKeyTurnsThePage() throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 200; ++i) {
				// 200 lines encoded as GBK make a file long enough for more than one page, which
				// the page-2 check at the end relies on.
				out.write(("第" + i + "行，白日依山尽，黄河入海流。\n").getBytes("GBK"));
			}
		}
		final Reader activity = Robolectric.buildActivity(Reader.class,
			new Intent().putExtra("BookPath", file.getPath())).setup().get();
		final FBReaderApp app = (FBReaderApp) ZLApplication.Instance();
		// Polls at most 1000 times, 20 ms apart, until the model holds this file and a view is
		// current; the sleep lets background loading run, and each idle runs what it posted to the
		// main thread.
		for (int i = 0; i < 1000 && (app.Model == null || !file.getPath().equals(app.Model.Book.File.getPath()) || app.getCurrentView() == null); ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();

		final View widget = activity.findViewById(R.id.main_view);
		assertTrue(widget instanceof ZLAndroidWidget);
		assertSame(widget, app.getViewWidget());
		assertSame(app.getTextView(), app.getCurrentView());
		// Math.max keeps the bitmap at least 1x1, because creating a bitmap with a zero side
		// throws when the widget has no layout size.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, widget.getWidth()), Math.max(1, widget.getHeight()), Bitmap.Config.ARGB_8888));
		widget.draw(canvas);
		assertTrue(app.getTextView().getSelectedText(app.getTextView().getStartCursor(), app.getTextView().getEndCursor()).startsWith("第0行"));

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		for (int i = 0; i < 50; ++i) {
			// 50 frames of 50 ms give the page-turn animation 2.5 simulated seconds to finish.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			widget.draw(canvas);
		}
		assertEquals(2, app.getTextView().pagePosition().Current);
	}
}
