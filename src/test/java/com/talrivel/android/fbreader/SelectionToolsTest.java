/*
 * Opens the reader on a 100-line GBK text book written to the cache directory, selects text with a
 * long press and a drag, and checks each selection tool: copy, bookmark, translate, highlight with
 * delete, notes, share, error report, and read-aloud with its notification control. openBook and
 * closeBook bracket every test, and the fields they set hold the application, reader, view and
 * speech engine that the helpers use. select, tap and click each end with draw, so the view
 * reflects the new state before the assertions run. notes reads the book's stored notes from the
 * database, where highlights, notes and shares all show up.
 */
package com.talrivel.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.stubserver.StubServer;
import com.evrevex.njsw.util.BdttsUtil;
import com.evrevex.njsw.util.Constants;
import com.talrivel.android.fbreader.protectioneye.MyTimer;
import com.talrivel.android.util.service.NetworkMonitorService;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Bookmark;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The reader's selection toolbar and what its buttons open, driven with the finger on a book the test writes. */
@RunWith(RobolectricTestRunner.class)
public class SelectionToolsTest {
	private Application context;
	private FBReader reader;
	private FBReaderApp app;
	private View widget;
	/**
	 * The speech engine that BdttsUtil creates in openBook, kept so tests can check what it was
	 * asked to speak.
	 */
	private TextToSpeech baiduEngine;

	@Before
	public void openBook() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// the serial-check service binds as on a device
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, NetworkMonitorService.class),
			Robolectric.setupService(NetworkMonitorService.class).onBind(null));
		// destory followed by init gives each test a new engine, which ShadowTextToSpeech reports
		// as its last instance; the test then calls that engine's init listener with SUCCESS, as a
		// device engine would once it is ready.
		BdttsUtil.getInstance().destory();
		BdttsUtil.init(context);
		baiduEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(baiduEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		final File file = new File(context.getCacheDir(), "selection.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < 100; ++i) {
				out.write(("第" + i + "行，白日依山尽，黄河入海流。\n").getBytes("GBK"));
			}
		}
		reader = Robolectric.buildActivity(FBReader.class, new Intent()
			.putExtra(FBReader.BOOK_PATH_KEY, file.getPath())
			.putExtra(FBReader.BOOK_ID_KEY, "1001")
			.putExtra(FBReader.BOOK_NAME_KEY, "登鹳雀楼")).setup().get();
		app = (FBReaderApp) ZLApplication.Instance();
		// The book model loads in the background, so up to 100 rounds of 20 ms, 2 s of wall time,
		// wait for it before the view is fetched and drawn.
		for (int i = 0; i < 100 && app.Model == null; ++i) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		widget = reader.findViewById(R.id.main_view);
		draw();
	}

	@After
	public void closeBook() {
		// Clears the proxy that textErrorIsReportedToTheServer sets; that test stops its own
		// server but leaves the proxy to be cleared here.
		StubServer.clearProxy();
		// back until the reader returns to the shelf, as a user leaves it
		for (int i = 0; i < 5 && !reader.isFinishing(); ++i) {
			// Up to five back presses, each followed by an idle, because a press may close a popup
			// or dialog before the reader itself finishes.
			reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Idles first, then draws once at the widget's size so that layout, selection and popups
	 * reflect the last input.
	 */
	private void draw() {
		ShadowLooper.idleMainLooper();
		widget.draw(new Canvas(Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void touch(int action, int x, int y) {
		widget.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Holds a finger on the page's third line and drags it along the line. */
	private String select() {
		// One eighth of the height is y=100 on an 800-high view. The drag then runs from a sixth
		// of the width to half of it, x=80 to x=240 on a 480-wide view.
		final int y = widget.getHeight() / 8;
		touch(MotionEvent.ACTION_DOWN, widget.getWidth() / 6, y);
		// Holding still for 1 s of looper time lets the long press fire and start a selection
		// before the drag extends it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(MotionEvent.ACTION_MOVE, widget.getWidth() / 2, y);
		touch(MotionEvent.ACTION_UP, widget.getWidth() / 2, y);
		draw();
		final String text = app.getTextView().getSelectedText();
		assertFalse(text.isEmpty());
		assertTrue(reader.myTSPW.textSelectPopup.isShowing());
		return text;
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		draw();
	}

	private void click(int id) {
		// The buttons live in the selection popup's content view, not in the reader's layout, so
		// they are looked up there.
		reader.myTSPW.textSelectPopup.getContentView().findViewById(id).performClick();
		draw();
	}

	private List<Map<String, Object>> notes() {
		// Returns one map per stored note of the current book, looked up by the book's id; the
		// tests read its content column.
		return BooksDatabase.Instance().selectBookNotesByBookID(app.Model.Book.getId());
	}

	private Intent nextStarted() {
		return shadowOf(context).getNextStartedActivity();
	}

	@Test
	public void toolbarCopiesBookmarksAndTranslatesTheSelection() {
		final String text = select();
		click(R.id.text_select_popup_copy);
		// Copy puts the selection on the clipboard, clears the selection and hides the toolbar, so
		// the next select starts fresh.
		assertEquals(text, ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(app.getTextView().isSelectionEmpty());
		assertFalse(reader.myTSPW.textSelectPopup.isShowing());

		final String marked = select();
		click(R.id.text_select_popup_bookmark);
		boolean found = false;
		// Any of the book's bookmarks may hold the text, so the loop ORs a match over all of them.
		for (Bookmark b : Bookmark.bookmarksByBookId(app.Model.Book.getId())) {
			found |= marked.equals(b.getText());
		}
		assertTrue(found);

		final String word = select();
		// Translate is run by its action id rather than by a button, and it starts an
		// ACTION_TRANSLATE activity with the selection as EXTRA_TEXT.
		app.doAction("selectionTranslate");
		final Intent translate = nextStarted();
		assertEquals(Intent.ACTION_TRANSLATE, translate.getAction());
		assertEquals(word, translate.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void highlightShowsInTheTextAndItsToolbarDeletesIt() {
		select();
		// One highlight gives one stored note row and one entry in the in-memory notes list.
		click(R.id.text_select_popup_highlighting);
		assertEquals(1, notes().size());
		assertEquals(1, app.myNotesList.size());

		// a tap on the highlight opens the toolbar for an existing mark
		tap(widget.getWidth() / 3, widget.getHeight() / 8);
		// A third of the width on the selected line falls inside the span selected from a sixth to
		// a half of the width, so the tap hits the highlight and opens myTSPWFD, the toolbar for
		// an existing mark.
		assertTrue(reader.myTSPWFD.textSelectPopup.isShowing());
		// Delete removes the mark from the database and from the in-memory list alike.
		reader.myTSPWFD.textSelectPopup.getContentView().findViewById(R.id.text_select_popup_delete).performClick();
		draw();
		assertTrue(notes().isEmpty());
		assertTrue(app.myNotesList.isEmpty());
	}

	@Test
	public void noteIsWrittenStoredAndShownOnATap() {
		final String text = select();
		click(R.id.text_select_popup_notes);
		// The notes button starts SelectionNotes with the selection in the original extra, and the
		// test builds that activity from the same intent.
		final Intent intent = nextStarted();
		assertEquals(SelectionNotes.class.getName(), intent.getComponent().getClassName());
		assertEquals(text, intent.getStringExtra("original"));

		final SelectionNotes editor = Robolectric.buildActivity(SelectionNotes.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.select_notes_edittext)).setText("千里目");
		// Saving finishes the editor and stores the typed text as the note's content.
		editor.findViewById(R.id.select_notes_save).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("千里目", notes().get(0).get("content"));
		// Drawing again lets the note's mark show before the tap at its place.
		draw();

		tap(widget.getWidth() / 3, widget.getHeight() / 8);
		assertTrue(reader.mySelectionNotesContent.isShowing());
		// A tap near the bottom, away from the mark, closes the note's content view.
		tap(widget.getWidth() / 2, widget.getHeight() * 7 / 8);
		assertFalse(reader.mySelectionNotesContent.isShowing());
	}

	/** Picks a share target in the dialog, with its app installed and the book's cover (as a download leaves it) at hand. */
	private Intent shareTo(int item, String app) throws Exception {
		// Installing a package with the given name makes that share target available. The cover is
		// an 85x125 PNG under BOOK_COVER_PATH, named after the book file plus .png.
		final PackageInfo info = new PackageInfo();
		info.packageName = app;
		info.versionCode = 0x21020001;
		shadowOf(context.getPackageManager()).installPackage(info);
		final File cover = new File(Constants.BOOK_COVER_PATH + "selection.txt.png");
		cover.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cover)) {
			Bitmap.createBitmap(85, 125, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final String text = select();
		click(R.id.text_select_popup_share);
		assertTrue(reader.myShareDialog.myDialog.isShowing());
		final GridView grid = reader.myShareDialog.myDialog.getWindow().findViewById(R.id.selection_share_grid);
		// item serves as both the position and the id. The tests use grid positions 2 and 0, whose
		// intents carry tag extras 0 and 1.
		grid.performItemClick(grid.getChildAt(item), item, item);
		final Intent intent = nextStarted();
		assertEquals(text, intent.getStringExtra("original"));
		return intent;
	}

	@Test
	public void shareToWeiboSignsInThenPosts() throws Exception {
		final Intent intent = shareTo(2, "com.sina.weibo");
		assertEquals(0, intent.getIntExtra("tag", -1));
		final SelectionShareContent share = Robolectric.buildActivity(SelectionShareContent.class, intent).setup().get();
		// The share screen starts an activity for a result, and the test answers it with RESULT_OK
		// plus a uid, token and expiry; sharing then shows the success toast and finishes the
		// screen.
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
			new Intent().putExtra("uid", "42").putExtra("access_token", "token").putExtra("expires_in", "3600"));
		share.findViewById(R.id.selection_share_share).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void shareToWeChatSendsThePictureAndKeepsANote() throws Exception {
		final Intent intent = shareTo(0, "com.tencent.mm");
		assertEquals(1, intent.getIntExtra("tag", -1));

		final SelectionShareContent share = Robolectric.buildActivity(SelectionShareContent.class, intent).setup().get();
		((CheckBox) share.findViewById(R.id.selection_share_checkbox)).setChecked(true);
		((EditText) share.findViewById(R.id.selection_share_edittext)).setText("好诗");
		// With the checkbox on and a comment typed, sharing starts an activity in the target's
		// package, finishes the screen and keeps the comment as the book's note.
		share.findViewById(R.id.selection_share_share).performClick();
		final Intent toWeChat = nextStarted();
		assertEquals("com.tencent.mm", toWeChat.getPackage());
		assertTrue(share.isFinishing());
		assertEquals("好诗", notes().get(0).get("content"));
	}

	@Test
	public void textErrorIsReportedToTheServer() throws Exception {
		final StubServer server = new StubServer();
		// The proxy routes the report to the stub server; closeBook clears it.
		StubServer.useProxy(server.start());
		try {
			final String text = select();
			click(R.id.tv_select_popu_error);
			final Intent intent = nextStarted();
			assertEquals(text, intent.getStringExtra(SelectionError.CONTENT));
			final SelectionError screen = Robolectric.buildActivity(SelectionError.class, intent).setup().get();
			screen.findViewById(R.id.tv_error_one).performClick();
			// Up to 200 rounds of 10 ms, 2 s of wall time, give the server's answer time to close
			// the screen.
			for (int i = 0; i < 200 && !screen.isFinishing(); ++i) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void readAloudFromTheMenuAndStopFromTheNotification() {
		// The last engine created, made when the book opened, also gets its init callback; the
		// spoken text itself is checked on baiduEngine.
		final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// A tap in the middle of the page opens the menu, whose speech button starts reading.
		tap(widget.getWidth() / 2, widget.getHeight() / 2);
		final MenuPopup menu = (MenuPopup) app.getPopupById("MenuPopup");
		assertTrue(menu.IsShow());
		reader.findViewById(R.id.menu_top_speech).performClick();
		assertTrue(reader.isReading);
		assertTrue(shadowOf(baiduEngine).getLastSpokenText().startsWith("第0行"));
		// the engine's progress goes on paragraph by paragraph and turns the pages
		for (int i = 0; i < 20; ++i) {
			// Twenty rounds of 100 ms of looper time, 2 s in all, each with a draw, let the
			// utterances and page turns advance.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			draw();
		}
		assertTrue(shadowOf(baiduEngine).getSpokenTextList().get(1).startsWith("第1行"));
		assertTrue(app.getTextView().pagePosition().Current > 1);
		// and the rest reminder counts the reading time
		assertTrue(ReflectionHelpers.<MyTimer>getField(reader, "myTimer").isRunning());

		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The reading notification is posted under id 201.
		assertNotNull(shadowOf(manager).getNotification(201));
		// the notification's button stops the reading, and starts it again
		final Intent button = new Intent(FBReader.ACTION_BUTTON).putExtra(FBReader.INTENT_BUTTONID_TAG, FBReader.BUTTON_PALY_ID);
		// The same broadcast toggles reading: the first send stops reading and the engine, and the
		// second starts reading again.
		context.sendBroadcast(button);
		ShadowLooper.idleMainLooper();
		assertFalse(reader.isReading);
		assertTrue(shadowOf(baiduEngine).isStopped());
		context.sendBroadcast(button);
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isReading);

		// while reading, a tap shows the voice panel, whose button stops
		tap(widget.getWidth() / 2, widget.getHeight() / 2);
		// While reading, the middle tap shows BaiduPopup instead of the menu, and its baidu_jsld
		// button stops reading.
		assertTrue(((BaiduPopup) app.getPopupById("BaiduPopup")).IsShow());
		reader.findViewById(R.id.baidu_jsld).performClick();
		assertFalse(reader.isReading);
	}
}
