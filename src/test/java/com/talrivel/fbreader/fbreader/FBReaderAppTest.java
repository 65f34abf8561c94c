/*
 * Writes a 30-line GBK text file, registers it in the books database and opens it through
 * FBReaderApp. It then closes the window at page 3 and reopens the file, expecting the same page
 * and start position. open() serves both sessions, and each paints a fresh 60 by 300 view.
 */
package com.talrivel.fbreader.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evrevex.njsw.app.ZLAndroidPaintContext;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.fbreader.library.Book;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.view.ZLView;
import com.talrivel.zlibrary.text.view.ZLTextFixedPosition;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FBReaderAppTest {
	private static FBView open(String path) {
		// Each call makes a new FBReaderApp on the file; one paint of the current page lays it
		// out, so the start and end cursors hold its bounds.
		final FBReaderApp app = new FBReaderApp(path, null);
		app.initWindow();
		final FBView view = app.getTextView();
		view.paint(new ZLAndroidPaintContext(new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888)), 60, 300, 1f),
			ZLView.PageIndex.current);
		return view;
	}

	@Test
	public void opensATxtFileIntoPagesAndReopensItWhereTheReaderLeft() throws Exception {
		// The books database is built first, so that insertIntoBookList and the stored position
		// have somewhere to go.
		new SQLiteBooksDatabase(RuntimeEnvironment.getApplication(), "READER");
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.txt");
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; ++i) {
			text.append("第").append(i).append("行，床前明月光，疑是地上霜。举头望明月，低头思故乡。\n");
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.toString().getBytes("GBK"));
		}
		Book.getByFile(ZLFile.createFileByPath(file.getPath())).insertIntoBookList();

		FBView view = open(file.getPath());
		assertTrue(view.getSelectedText(view.getStartCursor(), view.getEndCursor()).startsWith("第0行，床前明月光"));
		view.gotoPage(3);
		// A fixed copy, because the live cursor moves with the view; onWindowClosing then stores
		// the position for the second open.
		final ZLTextPosition start = new ZLTextFixedPosition(view.getStartCursor());
		((FBReaderApp) FBReaderApp.Instance()).onWindowClosing();

		view = open(file.getPath());
		assertEquals(3, view.pagePosition().Current);
		assertEquals(start, new ZLTextFixedPosition(view.getStartCursor()));
	}
}
