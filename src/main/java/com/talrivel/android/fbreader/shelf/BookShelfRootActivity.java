/*
 * Shows the bookshelf root screen, where tagged views open a year folder and a search image opens
 * BookTocSearchActivity. A click on a tagged view turns its tag into a file under
 * Library.getDuzhe30YearFile(), converts that path with StringUtil.findFileBetweenEncode, and
 * looks for a FileTree child of Library.myDuzhe30YearsTree with the same path. A match hands the
 * tree's unique key to BookShelfActivity and closes this screen; otherwise an error message is
 * shown. Back asks before quitting, and quitting kills every process of the app. A
 * NetworkMonitorUtil is created on each resume and unbound on pause and destroy.
 */
package com.talrivel.android.fbreader.shelf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.UncaughtExceptionHandler;
import com.talrivel.android.util.CheckUpdateUtil;
import com.talrivel.android.util.CheckUpdateUtilBase;
import com.talrivel.android.util.StringUtil;
import com.talrivel.android.util.UIUtil;
import com.talrivel.android.util.service.NetworkMonitorUtil;
import com.talrivel.fbreader.library.FileTree;
import com.talrivel.fbreader.library.Library;
import com.talrivel.fbreader.library.LibraryTree;
import com.talrivel.fbreader.tree.FBTree;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.util.List;

public class BookShelfRootActivity extends Activity {

	protected static final String LOG_TAG = null;
	private NetworkMonitorUtil networkMonitorUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Being the default handler, it covers every thread of the process from here on, not only
		// this activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.book_shelf_root);

		ViewGroup linearView = null;
		ViewStub viewStub = null;

		// Views inside a ViewStub exist only after inflate(), so this must run before the lookups
		// below.
		viewStub = (ViewStub) findViewById(R.id.firstViewStub);
		viewStub.inflate();

		linearView = (ViewGroup) findViewById(R.id.firstLayout1);
		linearView.setScrollbarFadingEnabled(false);
		linearView.setVerticalScrollBarEnabled(false);
		linearView.setHorizontalFadingEdgeEnabled(false);
		linearView.setHorizontalScrollBarEnabled(false);
		linearView.setVerticalFadingEdgeEnabled(false);
		// Runs after inflation so the tagged views inside firstLayout1 get the year listener.
		enumViews(linearView);

		ImageView imageRight1 = (ImageView) findViewById(R.id.imageRight1);
		imageRight1.setImageResource(R.drawable.button_search);
		final View.OnClickListener searchOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(BookShelfRootActivity.this, BookTocSearchActivity.class));
			}
		};
		imageRight1.setOnClickListener(searchOnClickListener);


		Intent intent = getIntent();
		// The default is true, so a missing extra still triggers the check; only callers that pass
		// false skip it.
		if (intent.getBooleanExtra("isCheckUpdateKey", true)) {
			CheckUpdateUtilBase.startCheckVersion(this, CheckUpdateUtil.class, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bound on every resume: onPause unbinds it
		networkMonitorUtil = new NetworkMonitorUtil(this);
	}

	@Override
	protected void onPause() {
		networkMonitorUtil.unbind();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		networkMonitorUtil.unbind();
		super.onDestroy();
	}

	// Attaches the year listener to every tagged view, descending into untagged groups
	private void enumViews(ViewGroup linear) {
		// A null or childless group returns without doing anything.
		if (linear != null && linear.getChildCount() > 0) {
			for (int i = 0; i < linear.getChildCount(); i++) {
				View view = linear.getChildAt(i);

				// A tagged view counts as a leaf, so the views inside a tagged group are not
				// searched.
				if (view.getTag() != null) {
					view.setOnClickListener(yearOnClickListener);
				} else if (view instanceof ViewGroup) {
					enumViews((ViewGroup) view);
				}
			}
		}
	}

	/**
	 * One listener is shared by all tagged views; each view's tag is a path relative to the year
	 * root folder.
	 */
	private final View.OnClickListener yearOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ZLFile file = com.talrivel.zlibrary.core.filesystem.ZLFile.createFile(Library.getDuzhe30YearFile(),
					(String) arg0.getTag());
			if (file != null) {
				Log.d(LOG_TAG, String.format("year click: %s", file.getPath()));

				// The comparison below uses this converted path, not the raw one; null skips the
				// lookup and falls through to the error.
				String encodePath = StringUtil.findFileBetweenEncode(file.getPath());
				com.talrivel.fbreader.library.LibraryTree tree = Library.myDuzhe30YearsTree;

				if (encodePath != null) {
					Log.d(LOG_TAG, String.format("year translated: %s", encodePath));
					Log.d(LOG_TAG, String.format("current tree: %s %d", tree.getName(), tree.subTrees().size()));

					// Only direct subtrees are searched, and the first FileTree whose file path
					// equals the converted path wins; the return skips the error below.
					for (final FBTree t : tree.subTrees()) {
						Log.d(LOG_TAG, String.format("compare: %s", t.getTreeTitle()));
						if (t instanceof FileTree) {
							if (((FileTree) t).getFile().getPath().equals(encodePath)) {
								openTree(t);
								return;
							}
						}
					}
				}
			}

			// Reached when the file is null, the converted path is null, or no subtree matched.
			Log.d(LOG_TAG, String.format("year not found: %s", (String) arg0.getTag()));
			UIUtil.showErrorMessage(BookShelfRootActivity.this, "yearNotFound");
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and opens the confirm dialog instead of closing; every other key
		// returns false.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				confirmQuit();
				result = true;
				break;

			default:
				break;
		}
		return result;
	}

	protected void openTree(final FBTree tree) {
		// Only the tree's unique key travels in the intent, under "TreeKey"; finish() keeps this
		// screen out of the back stack.
		startActivity(new Intent(BookShelfRootActivity.this, BookShelfActivity.class).putExtra("TreeKey",
				tree.getUniqueKey()));
		finish();
	}

	private void confirmQuit() {
		ZLResource dialogResource = ZLResource.resource("dialog").getResource("quit");
		ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");
		// Captured before the dialog so the OK handler can match sibling processes by name prefix
		// and leave its own pid for last.
		final String packageName = getApplicationInfo().packageName;
		final int pid = android.os.Process.myPid();

		new AlertDialog.Builder(this).setMessage(dialogResource.getResource("quitConfirm").getValue())
				.setPositiveButton(buttonResource.getResource("ok").getValue(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						// Kill the app's other processes first, then this one
						ActivityManager activityManager = (ActivityManager) BookShelfRootActivity.this
								.getSystemService(BookShelfRootActivity.this.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo proc : procList) {
							// Matches the package name and any process name that extends it, such
							// as a ":"-suffixed one.
							if (proc.processName.startsWith(packageName)) {
								if (proc.pid != pid) {
									android.os.Process.killProcess(proc.pid);
								}
							}
						}
						android.os.Process.killProcess(pid);
						System.exit(0);
					}
				}).setNegativeButton(buttonResource.getResource("cancel").getValue(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
}
