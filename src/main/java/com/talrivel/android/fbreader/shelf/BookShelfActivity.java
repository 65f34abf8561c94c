/*
 * Runs a book shelf screen that browses a library tree. The year-overview tree is shown as a
 * scrolling layout of tagged views, and every other tree as a grid of its subtrees fed by a
 * ShelfAdapter. init reads the tree key, selected book path and back-history from the intent,
 * rebuilds the frame layout and passes the tree to newOpenTree. Later navigation goes through
 * openTree, which either opens a book in the reader or re-enters init through onNewIntent with an
 * OPEN_TREE_ACTION intent carrying the updated history. The back key and the return button pop
 * that history, and at the year tree they ask whether to quit.
 */
package com.talrivel.android.fbreader.shelf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.app.UncaughtExceptionHandler;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.fbreader.library.BookInfoActivity;
import com.talrivel.android.fbreader.library.DownloadAsyncTask;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.android.util.StringUtil;
import com.talrivel.android.util.UIUtil;
import com.talrivel.android.util.service.NetworkMonitorUtil;
import com.talrivel.fbreader.Paths;
import com.talrivel.fbreader.library.Book;
import com.talrivel.fbreader.library.BookTree;
import com.talrivel.fbreader.library.FileTree;
import com.talrivel.fbreader.library.Library;
import com.talrivel.fbreader.library.LibraryTree;
import com.talrivel.fbreader.tree.FBTree;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.resources.ZLResource;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Handles library change callbacks, item clicks and item long clicks on the shelf grid. The menu
 * callback returns false, so it consumes no menu item.
 */
public class BookShelfActivity extends Activity implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, Library.ChangeListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code sent by onItemLongClick and matched in onActivityResult before the book info is
	 * refreshed.
	 */
	private static final int BOOK_INFO_REQUEST = 1;

	private static final String LOG_TAG = "BookShelf";

	/**
	 * When true, showTheView shows the list and hides the grid; when false it does the reverse.
	 */
	private boolean isList = false;

	/**
	 * Set in onCreate when the library is not up to date yet; onLibraryChanged clears it and runs
	 * the deferred init on StatusChanged.
	 */
	private boolean needInit = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Storage permission is requested at run time only on API 23 and above; requestEach emits
		// one Permission result per requested name.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			RxPermissions rxPermissions = new RxPermissions(this);
			rxPermissions.requestEach("android.permission.READ_EXTERNAL_STORAGE")
					.subscribe(new Action1<Permission>() {
						@Override
						public void call(Permission permission) {
							if (permission.granted) {

							}
						}
					});

		}

		// Installs the handler for uncaught exceptions on threads that have no handler of their
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		// The database is constructed only when no instance exists yet, so later onCreate calls
		// reuse it.
		if (SQLiteBooksDatabase.Instance() == null)
			new SQLiteBooksDatabase(this, "READER");
		// Registers the change listener only once; onDestroy removes it and nulls the field.
		if (myLibrary == null) {
			myLibrary = Library.Instance();
			myLibrary.addChangeListener(this);
		}
		
		// Start building the library if it has not been built yet
		if (!Library.Instance().isLibraryBuilt()) {
			Library.Instance().startBuild();
		}
		
		// myRootTree is the year tree. goBack never falls back to Parent while the current tree is
		// this one.
		myRootTree = Library.myDuzhe30YearsTree;

		setContentView(R.layout.book_shelf);
		imageRight1 = (ImageView)findViewById(R.id.imageRight1);
		// The adapter is created before init so that both the grid and onLibraryChanged have
		// something to fill.
		adapter = new ShelfAdapter(this, null);
		// When the library is current, init runs now; otherwise it waits until a StatusChanged
		// callback finds the library up to date.
		if (myLibrary.isUpToDate()) {
			needInit = false;
			init(getIntent());
		} else {
			needInit = true;
		}
	}

	/**
	 * Each view is null-checked because init clears all three view fields and inflates only the
	 * part its branch needs.
	 */
	private void showTheView(){
		Log.d(LOG_TAG, isList ? "list" : "grid");
		if(isList){
			if(shelfView != null){
				shelfView.setVisibility(View.GONE);
			}
			if(listView != null){
				listView.setVisibility(View.VISIBLE);
			}
		}else{
			if(shelfView != null){
				shelfView.setVisibility(View.VISIBLE);
			}
			if(listView != null){
				listView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		// Releases the monitor that onResume creates, so each resume/pause pair binds and unbinds
		// exactly once.
		networkMonitorUtil.unbind();
		super.onPause();
	}

	protected void init(Intent intent) {
		// A missing key resolves to the year tree inside getTreeByKey; a key the library cannot
		// resolve yields null.
		FBTree.Key treeKey = (FBTree.Key) intent.getSerializableExtra(TREE_KEY_KEY);
		myCurrentTree = getTreeByKey(treeKey);
		// Falls back in order: key lookup, then the year tree, then the library root tree, so
		// myCurrentTree is non-null from here on unless all three are null.
		if (myCurrentTree == null) {
			Log.i(LOG_TAG, "tree is null, use default");
			myCurrentTree = Library.myDuzhe30YearsTree;
			if (myCurrentTree == null) {
				Log.i(LOG_TAG, "myDuzhe30YearsTree is null, use default");
				myCurrentTree = myLibrary.getRootTree();
			}
		}
		Log.d(LOG_TAG, String.format("init %s", myCurrentTree.getTreeTitle()));
		// Remembered so openTreeInternal can push it onto the history, and skip pushing when the
		// same tree is reopened.
		myCurrentKey = myCurrentTree.getUniqueKey();
		// The optional selected book path; isSelected tests each tree against the book it resolves
		// to, which stays null without a path.
		String selectedBookPath = intent.getStringExtra(SELECTED_BOOK_PATH_KEY);
		mySelectedBook = null;
		if (selectedBookPath != null) {
			final ZLFile file = ZLFile.createFileByPath(selectedBookPath);
			if (file != null) {
				mySelectedBook = Book.getByFile(file);
			}
		}

		// The history travels inside the intent as a serializable ArrayList; when the extra is
		// missing, navigation starts with an empty list.
		myHistory = (ArrayList<FBTree.Key>) intent.getSerializableExtra(HISTORY_KEY);
		if (myHistory == null) {
			myHistory = new ArrayList<FBTree.Key>();
		}
		ViewGroup vg = (ViewGroup) findViewById(R.id.frameLayout1);
		// Removes the previous part so that each init shows exactly one inflated layout. The
		// fields are nulled so showTheView and invalidateListViews never touch views that are no
		// longer attached.
		vg.removeAllViews();

		firstLayout1 = null;
		listView = null;
		shelfView = null;

		View vv;
		// The layout is chosen by identity with the year tree. That tree gets the scrolling
		// overview with the search button; any other tree gets the shelf grid with the return
		// button.
		if (myCurrentTree == Library.myDuzhe30YearsTree) {
			vv = LayoutInflater.from(this).inflate(R.layout.book_shelf_part_first, vg, false);
			vg.addView(vv);
			firstLayout1 = (ScrollView)vv.findViewById(R.id.firstLayout1);
			if (firstLayout1 != null) {
				firstLayout1.setScrollbarFadingEnabled(false);
				firstLayout1.setVerticalScrollBarEnabled(false);
				firstLayout1.setHorizontalFadingEdgeEnabled(false);
				firstLayout1.setHorizontalScrollBarEnabled(false);
				firstLayout1.setVerticalFadingEdgeEnabled(false);
				
				// Wires the year click listener onto tagged views inside the overview.
				enumViews(firstLayout1);
			}
			imageRight1.setImageResource(R.drawable.button_search);
			imageRight1.setOnClickListener(searchOnClickListener);
		} else {
			vv = LayoutInflater.from(this).inflate(R.layout.book_shelf_part_shelf, vg, false);
			vg.addView(vv);
			shelfView = (ShelfGridView)vv.findViewById(R.id.ShelfView1);
			if (shelfView != null) {
				shelfView.setAdapter(adapter);
				shelfView.setScrollbarFadingEnabled(false);
				shelfView.setVerticalScrollBarEnabled(false);
				shelfView.setHorizontalFadingEdgeEnabled(false);
				shelfView.setHorizontalScrollBarEnabled(false);
				shelfView.setVerticalFadingEdgeEnabled(false);
			}
			// listView was set to null just above, so only the grid receives the adapter and the
			// listeners here.
			if (listView != null) {
				listView.setAdapter(adapter);
			}

			if (shelfView != null) {
				shelfView.setOnItemClickListener(this);
				shelfView.setOnItemLongClickListener(this);
			}
			if (listView != null) {
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
			}
			showTheView();
			// Fills the grid at once from the subtrees; newOpenTree fills it again once the tree
			// reports it is ready.
			if(myCurrentTree.subTrees() != null){
				adapter.replaceAll(myCurrentTree.subTrees());
			}
			
			imageRight1.setImageResource(R.drawable.button_return);
			imageRight1.setOnClickListener(goBackOnClickListener);
		}

		// Waits for the tree if its status requires it, then either opens its book or loads its
		// subtrees into the adapter.
		newOpenTree(myCurrentTree);
	}
	
	// Attaches the year click listener to every tagged view in the hierarchy
	private void enumViews(ViewGroup vg) {
		// A null or empty group ends the recursion. A tagged ViewGroup receives the listener
		// itself, and its children are not scanned.
		if (vg == null || vg.getChildCount() <= 0) {
			return;
		}
		for (int i = 0; i < vg.getChildCount(); ++i) {
			View v = vg.getChildAt(i);
			if (v.getTag() != null)
				v.setOnClickListener(yearOnClickListener);
			else if (v instanceof ViewGroup) {
				enumViews((ViewGroup)v);
			}
		}
	}	
	
	protected void onResume() {
		super.onResume();
		// bound on every resume: onPause unbinds it
		networkMonitorUtil = new NetworkMonitorUtil(BookShelfActivity.this);
	}

	/**
	 * Callers check the result for null: init falls back to a default, and goBack keeps popping
	 * history.
	 */
	protected FBTree getTreeByKey(FBTree.Key key) {
		FBTree tree = Library.myDuzhe30YearsTree;
		if (key != null) {
			tree = myLibrary.getLibraryTree(key);
		}
		return tree;
	}

	protected void onDestroy() {
		// The listener is removed before myLibrary is nulled, so that later change callbacks,
		// whose runnable reads myLibrary, are not delivered to this activity.
		networkMonitorUtil.unbind();
		myLibrary.removeChangeListener(this);
		myLibrary = null;
		android.util.Log.d(LOG_TAG, "BookShelfActivity.onDestroy");
		super.onDestroy();
	}

	/**
	 * The cast means any FBTree that is not a LibraryTree throws ClassCastException. The result is
	 * true only for selectable trees that contain the selected book.
	 */
	public boolean isSelected(FBTree t) {
		LibraryTree lTree = (LibraryTree) t;
		return lTree.isSelectable() && lTree.containsBook(mySelectedBook);
	}

	/**
	 * Redraws whichever views exist, so rows show refreshed book info without replacing the
	 * adapter data.
	 */
	public void invalidateListViews() {
		if (shelfView != null) {
			shelfView.invalidateViews();
		}
		if (listView != null) {
			listView.invalidateViews();
		}
	}

	protected void onNewIntent(final Intent intent) {
		// Only OPEN_TREE_ACTION rebuilds the screen. setIntent runs first so that later getIntent
		// calls, in openBook and in the deferred init, see the new tree and history.
		if (OPEN_TREE_ACTION.equals(intent.getAction())) {
			runOnUiThread(new Runnable() {
				public void run() {
					setIntent(intent);
					init(intent);
				}
			});
		} else {
			super.onNewIntent(intent);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// The item may be a book, a file or a folder tree; openTree decides whether to open a book
		// or descend.
		final FBTree item = adapter.getItem(position);
		Log.d(LOG_TAG, String.format("itemClick %s %s", item.getClass().getName(), item.getTreeTitle()));

		openTree(item);

	}

	/**
	 * Returns true only when a parent tree was found and opened. Otherwise the key is left
	 * unconsumed, including at the year tree, where goBack has already shown the quit dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FBTree parent = goBack();
			if (parent != null) {
				if (!isTreeInvisible(parent)) {
					// Going back does not add to the history, and it passes the tree being left as
					// the tree to select.
					openTree(parent, myCurrentTree, false);
					value = true;
				}
			}
			break;
		default:
			break;
		}

		return value;
	}

	private void confirmQuit() {
		final ZLResource dialogResource = ZLResource.resource("dialog");
		final ZLResource rootResource = dialogResource.getResource("quit");
		final ZLResource boxResource = dialogResource.getResource("button");
		// The package name and pid are captured up front for the confirm handler. That handler
		// kills every running process whose name starts with the package name other than this one,
		// and then kills this process.
		final String packageName = getApplicationInfo().packageName;
		final int myPid = android.os.Process.myPid();

		new AlertDialog.Builder(this)
				.setMessage(rootResource.getResource("quitConfirm").getValue())
				.setPositiveButton(boxResource.getResource("ok").getValue(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// finish is called before any process is killed; System.exit
								// follows the self-kill in case the process is still running.
								finish();
								ActivityManager mActivityMgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								List<RunningAppProcessInfo> procList = mActivityMgr.getRunningAppProcesses();
								for (RunningAppProcessInfo proc : procList) {
									if (proc.processName.startsWith(packageName)
											&& proc.pid != myPid) {
										android.os.Process.killProcess(proc.pid);
									}
								}
								android.os.Process.killProcess(myPid);
								System.exit(0);
							}
						}).setNegativeButton(boxResource.getResource("cancel").getValue(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Do nothing
					}
				}).show();
	}

	
	/**
	 * At the year tree this only shows the quit dialog and returns null. Elsewhere it pops keys
	 * from the end of the history until one resolves to a tree. Example: with history [A, B] where
	 * B no longer resolves, B is dropped and A is tried next. With nothing left, it falls back to
	 * the Parent field unless the current tree is the root.
	 */
	private FBTree goBack() {
		FBTree parent = null;
		
		if (myCurrentTree == Library.myDuzhe30YearsTree) {
			confirmQuit();
		} else {
			while (parent == null && !myHistory.isEmpty()) {
				parent = getTreeByKey(myHistory.remove(myHistory.size() - 1));
			}
			if (parent == null && myCurrentTree != myRootTree) {
				parent = myCurrentTree.Parent;
			}
		}
		
		return parent;
	}

	/**
	 * Returns false here, so every parent that goBack finds is opened.
	 */
	protected boolean isTreeInvisible(FBTree tree) {
		return false;
	}

	/**
	 * Forward navigation: stores the current key in the history and selects nothing.
	 */
	public void openTree(FBTree tree) {
		openTree(tree, null, true);
	}

	private void openTree(FBTree tree, FBTree treeToSelect, boolean storeInHistory) {
		// The year tree is not rebuilt in place; BookShelfRootActivity is started and this
		// activity finishes.
		if (tree == Library.myDuzhe30YearsTree) {
			startActivity(new Intent(this, BookShelfRootActivity.class));
			finish();
		} else {
			// Statuses that need loading call waitForOpening before the open. With a message key,
			// UIUtil.runWithMessage receives the wait and the open as two runnables; without one,
			// both run here one after the other.
			switch (tree.getOpeningStatus()) {
				case WAIT_FOR_OPEN:
				case ALWAYS_RELOAD_BEFORE_OPENING:
					final String messageKey = tree.getOpeningStatusMessage();
					if (messageKey != null) {
						UIUtil.runWithMessage(this, messageKey,
								new Runnable() {
									public void run() {
										tree.waitForOpening();
									}
								},
								new Runnable() {
									public void run() {
										openTreeInternal(tree, treeToSelect, storeInHistory);
									}
								});
					} else {
						tree.waitForOpening();
						openTreeInternal(tree, treeToSelect, storeInHistory);
					}
					break;
				default:
					openTreeInternal(tree, treeToSelect, storeInHistory);
					break;
			}
		}
	}

	private void openTreeInternal(FBTree tree, FBTree treeToSelect, boolean storeInHistory) {
		android.util.Log.d(LOG_TAG, String.format("openTreeInternal \"%s\" %s", tree.getTreeTitle(), tree.getOpeningStatus().toString()));

		// The status is read again after any wait. CANNOT_OPEN shows the tree's message, and any
		// other status does nothing.
		switch (tree.getOpeningStatus()) {
			case READY_TO_OPEN:
			case ALWAYS_RELOAD_BEFORE_OPENING:
				book = null;
				if (tree instanceof BookTree) {
					book = ((BookTree) tree).getBook();
				} else if (tree instanceof FileTree) {
					book = ((FileTree) tree).getBook();
				}
				if (book != null) {
					// The book is opened only when isNeedFont reports that no font download is
					// required.
					if(isNeedFont(book)) {
						openBook(book);
					}
				} else {
					// Example: at tree K, opening child C pushes K so that back returns to K.
					// Reopening K itself pushes nothing, and back navigation never pushes.
					if (storeInHistory && !myCurrentKey.equals(tree.getUniqueKey())) {
						myHistory.add(myCurrentKey);
					}
					// Calls onNewIntent directly instead of starting an activity, so init rebuilds
					// this same screen on the UI thread with the new key and history.
					onNewIntent(new Intent(this, getClass())
							.setAction(OPEN_TREE_ACTION)
							.putExtra(TREE_KEY_KEY, tree.getUniqueKey())
							.putExtra(SELECTED_TREE_KEY_KEY, treeToSelect != null ? treeToSelect.getUniqueKey() : null)
							.putExtra(HISTORY_KEY, myHistory));
				}
				break;
			case CANNOT_OPEN:
				UIUtil.showErrorMessage(this, tree.getOpeningStatusMessage());
				break;
		}
	}

	/**
	 * Holds the last book that openTreeInternal found; a local variable with the same name shadows
	 * it in newOpenTreeInternal and onItemLongClick.
	 */
	Book book = null;
	// Returns false and offers a download when the book's font file is missing
	private boolean isNeedFont(Book book) {
		// Starts true, so when no font name is set the caller proceeds. The name comes from the
		// static Book.getFont, not from the book argument.
		boolean result = true;
		if(Book.getFont() != null && !Book.getFont().equals("") && Book.getFont() != ""){
			// The expected font location is a fixed folder under the card directory, joined with
			// the font name.
			final String filepath = Paths.cardDirectory()+"Njsw/Duzhe30Year/fonts/"+Book.getFont();
			boolean b = false;
			try {
				File f = new File(filepath);
				// A missing file, or any exception while checking for it, marks the font as
				// needed.
				if(!f.exists()){
					b = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = true;
			}
			if (b) {
				// Returns false at once; the dialog is only posted to the UI thread, so
				// openTreeInternal does not open the book while the user decides.
				result = false;
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
						builder.setMessage("该书需要" + Book.getFont() + "字体文件，而本地没有此文件.\n是否下载？");
						builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The task receives the local target path, the font name and a
								// base location as its three parameters, and starts only after the
								// positive button is pressed.
								DownloadAsyncTask dat = new DownloadAsyncTask(BookShelfActivity.this);
								dat.setOnDownloadFinish(new DownloadAsyncTask.DownloadFinish() {
									public void onDownloadFinish() {
									}
								});
								dat.execute(filepath, Book.getFont(), "http://files.example/fonts/");
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog ad = builder.create();
						// The dialog cannot be dismissed by touching outside it; a button or the
						// back key must close it.
						ad.setCanceledOnTouchOutside(false);
						ad.show();
					}
				});
			}
		}
		return  result;
	}

	private Bitmap getBitmap(FBTree tree) {
		Bitmap bitmap = null;
		final String name = tree.getTreeTitle();
		final String baseName = Library.getDuzhe30YearFile().getLongName();
		if (name.startsWith(baseName)) {
			// Inserts a thumbnail folder after the base name and appends a jpg extension. Example:
			// base "/sd/Y" and title "/sd/Y/1990" give "/sd/Y/.thumb/1990.jpg". Titles outside the
			// base get no thumbnail attempt.
			String str = baseName + "/.thumb" + name.substring(baseName.length()) + ".jpg";
			try {
				// findFileBetweenEncode returns another path for the same name, or null; null
				// keeps the built path.
				String str2 = StringUtil.findFileBetweenEncode(str);
				if (str2 == null) {
					str2 = str;
				}
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 stores 2 bytes per pixel instead of the 4 bytes of ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(new FileInputStream(str2), null, options);
				android.util.Log.d(LOG_TAG, String.format("thumb %s %s", (bitmap != null), str2));
			} catch (FileNotFoundException e) {
				android.util.Log.d(LOG_TAG, "FileNotFoundException: " + str);
			} catch (Exception e) {
				android.util.Log.d(LOG_TAG, "Exception: " + str);
				e.printStackTrace();
			}
		}
		// The fallback crops the placeholder cover with integer division. Example: a 150x300 image
		// gives x=10, y=5, width 130 and height 240, which stays inside the source bounds.
		if (bitmap == null) {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_cover);
			int width = bm.getWidth();
			int height = bm.getHeight();
			bitmap = Bitmap.createBitmap(bm, width / 15, height / 60, width * 13 / 15, height * 4 / 5);
		}

		return bitmap;
	}

	/**
	 * The same waiting logic as openTree, but without the year-tree redirect or the history. init
	 * uses it for the tree it has just laid out.
	 */
	private void newOpenTree(final FBTree tree) {
		switch (tree.getOpeningStatus()) {
			case WAIT_FOR_OPEN:
			case ALWAYS_RELOAD_BEFORE_OPENING:
				final String messageKey = tree.getOpeningStatusMessage();
				if (messageKey != null) {
					UIUtil.runWithMessage(this, messageKey,
							new Runnable() {
								public void run() {
									tree.waitForOpening();
								}
							},
							new Runnable() {
								public void run() {
									newOpenTreeInternal(tree);
								}
							});
				} else {
					tree.waitForOpening();
					newOpenTreeInternal(tree);
				}
				break;
			default:
				newOpenTreeInternal(tree);
				break;
		}
	}

	private void newOpenTreeInternal(FBTree tree) {
		android.util.Log.d(LOG_TAG, String.format("openTreeInternal \"%s\" %s", tree.getTreeTitle(), tree.getOpeningStatus().toString()));

		// Unlike openTreeInternal, a book opens here without the font check, and a non-book tree
		// replaces the adapter contents with its subtrees.
		switch (tree.getOpeningStatus()) {
			case READY_TO_OPEN:
			case ALWAYS_RELOAD_BEFORE_OPENING:
				Book book = null;
				if (tree instanceof BookTree) {
					book = ((BookTree) tree).getBook();
				} else if (tree instanceof FileTree) {
					book = ((FileTree) tree).getBook();
				}
				if (book != null) {
					openBook(book);
				} else {
					adapter.replaceAll(tree.subTrees());
				}

				break;
			case CANNOT_OPEN:
				UIUtil.showErrorMessage(this, tree.getOpeningStatusMessage());
				break;
		}
	}

	/**
	 * Passes the book path and this activity's current intent, which the reader can use to come
	 * back. CLEAR_TOP reuses an existing reader instance lower in the task.
	 */
	protected void openBook(Book book) {
		startActivity(new Intent(getApplicationContext(), FBReader.class)
				.setAction(Intent.ACTION_VIEW)
				.putExtra("BookPath", book.File.getPath())
				.putExtra("BookGoBackIntent", getIntent())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void onLibraryChanged(final Library.ChangeListener.Code code) {
		// The work is posted to the UI thread because it touches views, the adapter and the
		// needInit flag.
		runOnUiThread(new Runnable() {
			public void run() {
                int subtreeCount = 0;
                try {
                    // The count is only logged; any exception, such as myCurrentTree still being
                    // null before init, leaves it at 0.
                    subtreeCount = myCurrentTree.subTrees().size();
                }catch (Exception ex){}
				Log.d(LOG_TAG, String.format("onLibraryChanged code:%s count:%d", code.toString(), subtreeCount));
				switch (code) {
					case NotFound:
						UIUtil.showErrorMessage(BookShelfActivity.this, "bookNotFound");
						break;

					case StatusChanged:
						// Shows the indeterminate progress indicator in the title while the
						// library is still updating.
						setProgressBarIndeterminateVisibility(!myLibrary.isUpToDate());

							// needInit is cleared here, so init runs only once after the library
							// becomes up to date.
							if (myLibrary.isUpToDate() && needInit) {
								needInit = false;
								init(getIntent());
							}
						break;
					// Found needs no action. Every other code refills the grid from the current
					// tree, but only after init has set that tree.
					case Found:
						break;
					default:
						if (myCurrentTree == null || adapter == null)
							return;
						adapter.replaceAll(myCurrentTree.subTrees());
						break;
				}
			}
		});
	}

	public boolean onMenuItemClick(final MenuItem item) {
		return false;
	}


	/**
	 * A book opens its info screen for a result and consumes the long click. A non-book returns
	 * false, so the press is not consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

		final FBTree item = adapter.getItem(position);
		Book book = null;
		if (item instanceof BookTree) {
			book = ((BookTree) item).getBook();
		} else if (item instanceof FileTree) {
			book = ((FileTree) item).getBook();
		}
		if (book != null) {
			startActivityForResult(new Intent(getApplicationContext(), BookInfoActivity.class).putExtra("CurrentBookPath", book.File.getPath()), BOOK_INFO_REQUEST);
			return true;
		} else {
			return false;
		}
	}

	protected void onActivityResult(int requestCode, int returnCode, Intent intent) {
		// Only the book info request with returned data refreshes the book. The book is looked up
		// again from the path the info screen sends back.
		if (requestCode == BOOK_INFO_REQUEST && intent != null) {
			String path = intent.getStringExtra("CurrentBookPath");
			Book book = Book.getByFile(ZLFile.createFileByPath(path));
			myLibrary.refreshBookInfo(book);
			invalidateListViews();
		} else {
			super.onActivityResult(requestCode, returnCode, intent);
		}
	}

	private ImageView imageRight1;

	private ScrollView firstLayout1;
	private ShelfGridView shelfView;
	private ListView listView;
	
	private ShelfAdapter adapter;
	private FBTree myRootTree;
	private FBTree myCurrentTree;
	private FBTree.Key myCurrentKey;
	private Book mySelectedBook;
	private ArrayList<FBTree.Key> myHistory;
	private Library myLibrary;
	private NetworkMonitorUtil networkMonitorUtil;
	
	/**
	 * Each tag holds a folder name relative to the year file. Unlike getBitmap, a null result from
	 * findFileBetweenEncode is treated as not found here. The current tree's subtrees are scanned
	 * for the first FileTree with that exact path; when none matches, the yearNotFound error is
	 * shown.
	 */
	private final View.OnClickListener yearOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ZLFile f = ZLFile.createFile(Library.getDuzhe30YearFile(), (String)v.getTag());
			if (f != null) {
				android.util.Log.d(LOG_TAG, String.format("year click: %s", f.getPath()));
				String str = StringUtil.findFileBetweenEncode(f.getPath());
				if (str != null) {
					android.util.Log.d(LOG_TAG, String.format("year translated: %s", str));
					android.util.Log.d(LOG_TAG, String.format("current tree: %s %d", myCurrentTree.getName(), myCurrentTree.subTrees().size()));
					for (FBTree tree : myCurrentTree.subTrees()) {
						android.util.Log.d(LOG_TAG, String.format("compare: %s", tree.getTreeTitle()));
						if (tree instanceof FileTree) {
							if (((FileTree)tree).getFile().getPath().equals(str)) {
								openTree(tree);
								return;
							}
						}
					}
				}
			}
			android.util.Log.d(LOG_TAG, String.format("year not found: %s", (String)v.getTag()));
			UIUtil.showErrorMessage(BookShelfActivity.this, "yearNotFound");
		}
	};
	
	Thread workerThread;
	// Maps a tap position on the year overview to a year folder and opens it
	private final class YearGestureListener implements GestureDetector.OnGestureListener {

		/**
		 * Per the lookups below: xpos holds column right edges, ypos holds row bottoms measured
		 * from the group's top, ygroup holds group bottoms, yearGroup holds each group's first
		 * year with 0 meaning no group, and yearGroupYCount holds the rows per group. The
		 * MAX_VALUE and large last entries end the scan loops.
		 */
		final private int [] xpos = {110, 230, Integer.MAX_VALUE};
		final private int [] ypos = {45, 90, 135, 180, 10000000};
		final private int [] ygroup = {70, 310, 690, 980, Integer.MAX_VALUE};
		final private int [] yearGroup = {0, 1981, 1990, 2000, 2010, 2013};
		final private int [] yearGroupYCount = {0, 3, 4, 4, 1}; 
		
		public boolean onDown(MotionEvent arg0) {

			return true;
		}

		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		public void onLongPress(MotionEvent arg0) {

		}

		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		public void onShowPress(MotionEvent arg0) {

		}

		/**
		 * Example tap at (150, 400): ygroup stops at 690, so groupId is 2 and the year starts at
		 * 1990. yBase is 310, and rows end at 355 and 400, so yId is 2, which is below the 4
		 * allowed rows. x passes 110 but not 230, so xId is 1. The year is 1990+2*3+1=1997, which
		 * is under the 2000 bound. A tap with y below 70 lands in group 0 and returns false.
		 */
		public boolean onSingleTapUp(MotionEvent arg0) {
			int x = (int)arg0.getX();
			int y = (int)arg0.getY();
			android.util.Log.d(LOG_TAG, String.format("imageLong1 click (%d, %d)", x, y));
			int groupId = 0;
			while (ygroup[groupId] <= y) {
				++groupId;
			}
			android.util.Log.d(LOG_TAG, String.format("groupId: %d", groupId));
			int year = yearGroup[groupId];
			if (year == 0) {
				return false;
			}
			int yBase = ygroup[groupId-1];
			int yId = 0;
			while (y >= ypos[yId]+yBase) {
				++yId;
			}
			android.util.Log.d(LOG_TAG, String.format("yId: %d", yId));
			if (yId >= yearGroupYCount[groupId]) {
				return false;
			}
			int xId = 0;
			while (x >= xpos[xId]) {
				++xId;
			}
			android.util.Log.d(LOG_TAG, String.format("xId: %d", xId));
			year += yId*3+xId;
			android.util.Log.d(LOG_TAG, String.format("calcYear: %d, bound: %d", year, yearGroup[groupId+1]));
			if (year < yearGroup[groupId+1]) {
				// The folder name is the year followed by a suffix character, resolved against the
				// year file like the overview tags.
				String str = String.format("%d年", year);
				ZLFile f = ZLFile.createFile(Library.getDuzhe30YearFile(), str);
				String str2 = StringUtil.findFileBetweenEncode(f.getPath());
				if (str2 == null)
					str2 = f.getPath();
					android.util.Log.d(LOG_TAG, String.format("file: %s", str2));
					for (FBTree tree : myCurrentTree.subTrees()) {
						android.util.Log.d(LOG_TAG, String.format("tree item: %s", tree.getName()));
						if (tree instanceof FileTree) {
							if (((FileTree)tree).getFile().getPath().equals(str2)) {
								android.util.Log.d(LOG_TAG, String.format("jump: %s", tree.getName()));
								openTree(tree);
								return true;
							}
						}
					}
				// Retry with the folder name reinterpreted as GBK
				try {
					// The UTF-8 bytes of the name are decoded as GBK, and candidates are compared
					// with ZLFile.equals instead of by path string.
					byte[] data = str.getBytes("utf-8");
					f = ZLFile.createFile(Library.getDuzhe30YearFile(), new String(data, "gbk"));
					for (FBTree tree : myCurrentTree.subTrees()) {
						android.util.Log.d(LOG_TAG, String.format("tree item: %s", tree.getName()));
						if (tree instanceof FileTree) {
							if (((FileTree)tree).getFile().equals(f)) {
								android.util.Log.d(LOG_TAG, String.format("jump: %s", tree.getName()));
								openTree(tree);
								return true;
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Once the year is in range, the tap counts as handled even if no folder matched.
				return true;
			}			
			return false;
		}
	}
	
	private final View.OnClickListener searchOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			startActivity(new Intent(BookShelfActivity.this,
					BookTocSearchActivity.class));
		}
	};

	/**
	 * Opens the parent without storing history, or asks to quit when goBack finds no parent.
	 */
	private final View.OnClickListener goBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			FBTree parent = goBack();
			if (parent != null && !isTreeInvisible(parent)) {
				openTree(parent, myCurrentTree, false);
			} else {
				confirmQuit();
			}
		}
	};
	
	/**
	 * Intent extra keys read by init. The private action below is the only one that onNewIntent
	 * routes into init.
	 */
	public static final String SELECTED_BOOK_PATH_KEY = "SelectedBookPath";
	public static final String IS_CHECK_UPDATE_KEY = "isCheckUpdateKey";
	private static final String OPEN_TREE_ACTION = "android.fbreader.action.OPEN_TREE";
	public static final String TREE_KEY_KEY = "TreeKey";
	public static final String SELECTED_TREE_KEY_KEY = "SelectedTreeKey";
	public static final String HISTORY_KEY = "HistoryKey";
}
