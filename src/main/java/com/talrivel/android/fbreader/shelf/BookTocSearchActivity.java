/*
 * Searches a SQLite "toc" table whose database file comes from Library.getDuzhe30YearDatabaseFile.
 * On create, an existing database is first opened read-write to move or delete rows still under an
 * old 2012 folder, then closed and reopened read-only for the search adapter. The adapter filters
 * rows by a substring of label and backs both the text field's dropdown and the list, so a search,
 * started by the keyboard's search action or the image, swaps the list's cursor. A clicked row
 * opens FBReader with the resolved book path and the row's "refer" value as position. Without a
 * database file the screen shows an error and closes.
 */
package com.talrivel.android.fbreader.shelf;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.fbreader.FBReader;
import com.talrivel.android.util.AutoCompleteCursorAdapter;
import com.talrivel.android.util.UIUtil;
import com.talrivel.android.util.service.NetworkMonitorUtil;
import com.talrivel.fbreader.library.Library;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

public class BookTocSearchActivity extends ListActivity {
	private NetworkMonitorUtil networkMonitorUtil;
	private SQLiteDatabase db;
	private AutoCompleteTextView text1;
	private AutoCompleteCursorAdapter autoCompleteCursorAdapter;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The item is read as a Cursor holding the clicked row's columns.
			Cursor c = (Cursor) autoCompleteCursorAdapter.getItem(position);
			if (c != null) {
				String filename = c.getString(c.getColumnIndexOrThrow("filename"));
				String refer = c.getString(c.getColumnIndexOrThrow("refer"));

				ZLFile rootFile = Library.getDuzhe30YearFile();
				ZLFile targetFile = ZLFile.createFile(rootFile, filename);
				// Fall back to the name re-read as GBK
				if (!targetFile.exists()) {
					// The name's UTF-8 bytes are decoded as GBK; if that file does not exist
					// either, the path returns to the name as stored.
					byte[] bs = filename.getBytes("utf-8");
					targetFile = ZLFile.createFile(rootFile, new String(bs, "gbk"));
				}
				if (!targetFile.exists()) {
					targetFile = ZLFile.createFile(rootFile, filename);
				}

				startActivity(new Intent(this, FBReader.class).setAction(Intent.ACTION_VIEW).putExtra("BookPath",
						targetFile.getPath()).putExtra("BookPosition", refer));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_toc_search);


		ZLFile dbFile = getMyDatabasePath("toc.db");
		if (dbFile != null && dbFile.exists()) {

			// Moves entries out of the old "2012所有" folder and drops the rest
			String[] sqls = new String[] {
					"update toc set filename = '/2012年/2012年第10期 （总第519期）.epub' where filename = '/2012年/2012所有/2012年第10期 （总第519期）.epub'",
					"update toc set filename = '/2012年/2012年第11期（总第520期.epub' where filename = '/2012年/2012所有/2012年第11期（总第520期.epub'",
					"delete from toc where filename like '/2012年/2012所有/%'" };
			try {
				db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE
						| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// Limit "1" only tests whether an old-folder row remains, so the rewrite runs once
				// and later launches change nothing.
				Cursor c = db.query("toc", null, "filename like '/2012年/2012所有/%'", null, null, null, null, "1");
				if (c.moveToNext()) {
					c.close();

					// The two updates must run before the delete, or the delete's pattern would
					// also remove the two rows they move.
					for (String sql : sqls) {
						db.execSQL(sql);
					}
				} else {
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The read-write handle is closed whether or not the rewrite succeeded, before the
				// read-only open below.
				if (db != null) {
					if (db.isOpen()) {
						db.close();
					}
				}
			}

			// This read-only handle stays open for every search and is closed in onDestroy.
			db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			autoCompleteCursorAdapter = new com.talrivel.android.util.AutoCompleteCursorAdapter(this,
					R.layout.simple_list_item_2, null, new String[] { "labeltitle", "booktitle" }, new int[] { android.R.id.text1,
							android.R.id.text2 }) {

				@Override
				protected Cursor query(String strSearch) {
					Cursor cursor = null;
					// Null or empty input returns all rows; otherwise the term is bound inside
					// wildcards, so "ab" becomes "%ab%".
					if (strSearch != null && strSearch.length() != 0) {
						// ROWID is aliased to _id because Android cursor adapters need an _id
						// column.
						cursor = db.rawQuery("select ROWID as _id, * from toc where label like ?", new String[] { "%" + strSearch
								+ "%" });
					} else {
						cursor = db.rawQuery("select ROWID as _id, * from toc", null);
					}

					return cursor;
				}
			};

			text1 = (AutoCompleteTextView) findViewById(R.id.editText1);
			text1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
					Boolean flag = false;
					// Only the search action is consumed; other editor actions return false and
					// get default handling.
					if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
						doSearch();
						flag = true;
					}
					return flag;
				}
			});
			text1.setAdapter(autoCompleteCursorAdapter);

			View view = findViewById(R.id.imageView1);
			if (view != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doSearch();
					}
				});
			}

			// The list shares the text field's adapter, so doSearch's cursor change shows in the
			// list.
			setListAdapter(autoCompleteCursorAdapter);
			ListView listView = getListView();

			listView.setSelector(R.drawable.listview_selector);
			listView.setScrollbarFadingEnabled(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalFadingEdgeEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
			listView.setVerticalFadingEdgeEnabled(false);
		} else {
			UIUtil.showErrorMessage(BookTocSearchActivity.this, "tocDatabaseNotFound");
			finish();
		}
	}

	private ZLFile getMyDatabasePath(String file) {
		return Library.getDuzhe30YearDatabaseFile(".toc.db");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bound on every resume: onPause unbinds it
		networkMonitorUtil = new NetworkMonitorUtil(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		networkMonitorUtil.unbind();
	}

	@Override
	protected void onDestroy() {
		if (networkMonitorUtil != null) // none when onCreate finished before the first resume
			networkMonitorUtil.unbind();
		// The cursor is released before the database closes; both happen only when onCreate
		// reached the database branch.
		if (autoCompleteCursorAdapter != null) {
			autoCompleteCursorAdapter.changeCursor(null);

			if (db != null) {
				if (db.isOpen()) {
					db.close();
				}
			}
		}

		super.onDestroy();
	}

	private void doSearch() {
		// The query runs on the calling thread here, and its cursor replaces the one the list
		// shows.
		Cursor cursor = autoCompleteCursorAdapter.runQueryOnBackgroundThread(text1.getText().toString());
		autoCompleteCursorAdapter.changeCursor(cursor);

		// The dropdown is closed so results show only in the list.
		text1.dismissDropDown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes only this screen, without the root screen's quit dialog; other keys
				// go to the default handling.
				finish();
				result = true;
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	private static final String LOG_TAG = "BookTocSearchActivity";

}
