/*
 * Base reader screen that takes the file to open from its intent, makes sure the books database
 * and the shared ZLApplication exist, and opens the book inside a "loadingBook" wait. Subclasses
 * supply the file, the start position and the application. If no book matches the file, the
 * intent's paramJson may lead to a download dialog. While resumed it applies the stored
 * brightness, follows battery changes to request or release a screen wake lock, and flags the
 * timer to start. onPause undoes each of these.
 */
package com.evrevex.njsw.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.util.Constants;
import com.talrivel.android.fbreader.library.DownloadAsyncTask;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.android.fbreader.protectioneye.MyTimer;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.core.application.ZLApplication;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.filesystem.ZLPhysicalFile;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ZLAndroidActivity extends BaseActivity {

	/**
	 * Static and shared by all instances; set true once a stored cover bitmap for the opened book
	 * was found.
	 */
	public static boolean isloading = false;

	public static Bitmap bitmap = null;

	public static Bitmap circleSoul = null;

	private static final String REQUESTED_ORIENTATION_KEY =
		"com.talrivel.zlibrary.ui.android.library.androidActiviy.RequestedOrientation";
	private static final String ORIENTATION_CHANGE_COUNTER_KEY =
		"com.talrivel.zlibrary.ui.android.library.androidActiviy.ChangeCounter";

	private ZLApplication application;

	private int myChangeCounter;

	protected MyTimer myTimer;
	protected boolean isError;
	protected Book book;

	private boolean myStartTimer;

	/**
	 * Integer option stored in the "Options" group with a default of 45.
	 */
	protected ZLIntegerOption remindOption =  new ZLIntegerOption("Options", "remindOption", 45);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected abstract ZLApplication createApplication(ZLFile file);

	private void setScreenBrightnessAuto() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(attrs);
	}
	/**
	 * Clamps to 1..100 before use and storage, e.g. 150 becomes 100 and 1.0f window brightness,
	 * and 0 becomes 1 and 0.01f.
	 */
	final void setScreenBrightness(int percent) {
		if (percent < 1) {
			percent = 1;
		} else if (percent > 100) {
			percent = 100;
		}
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = percent / 100.0f;
		getWindow().setAttributes(attrs);
		((ZLAndroidApplication) getApplication()).ScreenBrightnessLevelOption.setValue(percent);
	}

	final int getScreenBrightness() {
		// The window reports a negative value, such as BRIGHTNESS_OVERRIDE_NONE, when the system
		// controls brightness. That gives a negative percent, which is reported as 50.
		int percent = (int) (100 * getWindow().getAttributes().screenBrightness);
		if (percent < 0) {
			percent = 50;
		}
		return percent;
	}

	private void disableButtonLight() {
		try {
			final WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Looked up by reflection because buttonBrightness is not present on every platform
			// level. getField throws when it is absent, and the catches then leave the button
			// lights unchanged.
			final Field f = attrs.getClass().getField("buttonBrightness");
			if ((f != null) && "float".equals(f.getType().toString())) {
				f.setFloat(attrs, 0.0f);
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Always loads the slider drawable. If the database holds a bitmap for the book, it is
	 * published in the static bitmap field and isloading is set. Otherwise the splash drawable is
	 * stored for the book, which fills the entry for the next open; the local variable shadows the
	 * static field, so this run's static fields stay unchanged.
	 */
	private void prepareBookBitmap(final ZLFile fileToOpen){
		circleSoul = BitmapFactory.decodeResource(getResources(),R.drawable.circle_slider);
		if(book!=null) {
			final Bitmap bm = BooksDatabase.Instance().loadBitmap(book.getId());
			if (bm != null) {
				isloading = true;
				bitmap = bm;
			} else {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_splash);
				if(bitmap != null) {
					BooksDatabase.Instance().insertBookBitmap(book.getId(), bitmap);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			RxPermissions rxPermissions = new RxPermissions(this);
			rxPermissions
					.requestEach(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
					.subscribe(permission -> {
						if (permission.granted) {
						}
					});
		}
		isError = false;
        // Installed before any other setup so that failures later in onCreate reach the crash
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(
           new UncaughtExceptionHandler(this)
        );
		if(SQLiteBooksDatabase.Instance() == null) {
            new SQLiteBooksDatabase(this, "READER");
        }
        if (ZLAndroidApplication.Instance().DisableButtonLightsOption.getValue()) {
			disableButtonLight(); // 禁用小键盘灯光
		}
		setContentView(R.layout.main);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		getLibrary().setActivity(this);
		final ZLFile fileToOpen = fileFromIntent(getIntent());
		// After a format error finish() is only scheduled and onCreate keeps running, so isError
		// is what stops the loading steps below.
		if (fileToOpen instanceof ZLPhysicalFile) {
			if (((ZLPhysicalFile) fileToOpen).isFileFormatError()) {
				Toast.makeText(this, "打开文件失败！", Toast.LENGTH_SHORT).show();
				isError = true;
				finish();
			}
		}
		book = createBookForFile(fileToOpen);
		// Without a book, a non-empty paramJson leads to the download dialog. A leading "p" marks
		// a preview and is stripped, e.g. "p123" gives bookId "123" with isPreview true. A JSON
		// string without bookId throws, and the exception is only printed.
		if(book==null){
			String paraJson = getIntent().getStringExtra("paramJson");
			try {
				if(paraJson!=null && paraJson.length()>0) {
					JSONObject obj = new JSONObject(paraJson);
					String bookId = obj.getString("bookId");
					boolean isPreview = false;
					if(bookId.startsWith("p")){
						bookId = bookId.substring(1);
						isPreview = true;
					}
					downloadToast(bookId,isPreview);
				}else{
					Toast.makeText(this, "找不到文件！", Toast.LENGTH_SHORT).show();
					isError = true;
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		application = ZLApplication.Instance();
		// An application made without this window (e.g. by another screen) gets it here.
		if (application != null && ((ZLAndroidApplication) getApplication()).myMainWindow == null) {
			((ZLAndroidApplication) getApplication()).myMainWindow = new ZLAndroidApplicationWindow(application);
		}
		// A new application runs initWindow after the bitmap step. An existing one reopens the
		// file at the intent's position instead. Both are skipped on error.
		if (application == null) {
			application = createApplication(fileToOpen, positionFromIntent(getIntent()));
			((ZLAndroidApplication) getApplication()).myMainWindow = new ZLAndroidApplicationWindow(application);
			if(!isError) {
				application.wait("loadingBook", new Runnable() {
					public void run() {
						prepareBookBitmap(fileToOpen);
						application.initWindow();
					}
				});
			}
		} else if(!isError) {
			application.wait("loadingBook", new Runnable() {
                public void run() {
					prepareBookBitmap(fileToOpen);
				ZLApplication.Instance().openFile(fileToOpen, positionFromIntent(getIntent()));
                }
            });
		}
		ZLApplication.Instance().getViewWidget().repaint();
	}

	private void downloadToast(final String bookId,final boolean isPrivew){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ZLAndroidActivity.this);
				builder.setMessage("图书不存在！\n是否下载？");
				builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String paramJson = "";
						// The directory name is appended with no separator, e.g. preview "123"
						// downloads to BOOK_HOME_PATH + "preview", file "123.epub". The task
						// receives the id with its "p" prefix restored, and the file is opened at
						// path + "/" + fileName once the download finishes.
						String filePath = Constants.BOOK_HOME_PATH;
						final String fileName = bookId+".epub";
						if(isPrivew){
							filePath = filePath+"preview";
						}else{
							filePath = filePath+"book";
						}
						final String path = filePath;
						DownloadAsyncTask dat = new DownloadAsyncTask(ZLAndroidActivity.this,positionFromIntent(getIntent()));
						dat.setOnDownloadFinish(new DownloadAsyncTask.DownloadFinish() {
							@Override
							public void onDownloadFinish() {
								FBReaderApp.Instance().
										openFile(ZLFile.createFileByPath(path+"/"+fileName),positionFromIntent(getIntent()));
							}
						});
						dat.execute(new String[]{filePath,fileName,paramJson,isPrivew?"p"+bookId:bookId});
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				AlertDialog ad = builder.create();
				// Touching outside the dialog does not close it, so the user must choose to
				// download or to cancel, and cancel finishes the activity.
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});

	}

	/**
	 * Returns the book for the file itself or, for an archive, the first child that is a book,
	 * adding it to the book list in either case; returns null for a null file or when nothing
	 * matches.
	 */
	private Book createBookForFile(ZLFile file) {
		if (file == null) {
			return null;
		}
		Book book = Book.getByFile(file);
		if (book != null) {
			book.insertIntoBookList();
			return book;
		}
		if (file.isArchive()) {
			for (ZLFile child : file.children()) {
				book = Book.getByFile(child);
				if (book != null) {
					book.insertIntoBookList();
					return book;
				}
			}
		}

		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// switchWakeLock only requests the wake lock; createWakeLock acquires it
	private PowerManager.WakeLock myWakeLock;
	private boolean myWakeLockToCreate;

	/**
	 * The double check under the lock lets repeated calls create and acquire the wake lock at most
	 * once per request. The timer likewise starts only once after each onResume sets myStartTimer.
	 */
	public final void createWakeLock() {
		if (myWakeLockToCreate) {
			synchronized (this) {
				if (myWakeLockToCreate) {
					myWakeLockToCreate = false;
					myWakeLock =
						((PowerManager)getSystemService(POWER_SERVICE)).
							newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FBReader");
					myWakeLock.acquire();
				}
			}
		}
		if (myStartTimer) {
			ZLApplication.Instance().startTimer();
			myStartTimer = false;
		}
	}

	BroadcastReceiver myBatteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to 100 when the broadcast has no level. The wake lock is wanted only while
			// the level is above the threshold, e.g. threshold 50 and level 40 releases it.
			int level = intent.getIntExtra("level", 100);
			((ZLAndroidApplication)getApplication()).myMainWindow.setBatteryLevel(level);
			switchWakeLock(
				ZLAndroidApplication.Instance().BatteryLevelToTurnScreenOffOption.getValue() <
				level
			);
		}
	};

	/**
	 * Turning on only marks a request, and createWakeLock acquires it later. Turning off releases
	 * at once under the same lock.
	 */
	private final void switchWakeLock(boolean on) {
		if (on) {
			if (myWakeLock == null) {
				myWakeLockToCreate = true;
			}
		} else {
			if (myWakeLock != null) {
				synchronized (this) {
					if (myWakeLock != null) {
						myWakeLock.release();
						myWakeLock = null;
					}
				}
			}
		}
	}

	public void onResume() {
		super.onResume();
		switchWakeLock(
			ZLAndroidApplication.Instance().BatteryLevelToTurnScreenOffOption.getValue() <
			ZLApplication.Instance().getBatteryLevel()
		);
		myStartTimer = true;

		// A stored level of 0 means automatic brightness. setScreenBrightness never stores 0,
		// because it clamps to at least 1.
		int level = ((ZLAndroidApplication)getApplication()).ScreenBrightnessLevelOption.getValue();
		if (level != 0) {
			setScreenBrightness(level);
		} else {
			setScreenBrightnessAuto();
		}

		// Registered here and unregistered in onPause, so battery updates arrive only while the
		// screen is resumed.
		registerReceiver(myBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Releases in turn what onResume and createWakeLock set up: the receiver, the timer and the
	 * wake lock. It then tells the application that the window is closing.
	 */
	public void onPause() {
		application.dismiss();
		unregisterReceiver(myBatteryInfoReceiver);
		ZLApplication.Instance().stopTimer();
		switchWakeLock(false);
		ZLApplication.Instance().onWindowClosing();
		super.onPause();
	}

	public void onLowMemory() {
		ZLApplication.Instance().onWindowClosing();
		super.onLowMemory();
	}

	protected abstract ZLApplication createApplication(ZLFile file, ZLTextPosition position);
	protected abstract ZLFile fileFromIntent(Intent intent);
	protected abstract ZLTextPosition positionFromIntent(Intent intent);

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Opens the new intent's file without a position, unlike onCreate, which passes
		// positionFromIntent.
		ZLApplication.Instance().openFile(fileFromIntent(intent));
	}

	private ZLAndroidLibrary getLibrary() {
		return (ZLAndroidLibrary)ZLAndroidLibrary.Instance();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final View view = findViewById(R.id.main_view);
		// Keys go to the main view first, and the activity's default handling runs only if the
		// view does not consume them.
		if ((view != null && view.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event)) {
			return true;
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		final View view = findViewById(R.id.main_view);
		if ((view != null && view.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event)) {
			return true;
		}
		return false;
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
}
