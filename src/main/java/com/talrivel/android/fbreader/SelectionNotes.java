/*
 * Activity for writing or editing a note on a passage, locked to portrait. A booknotes_id extra
 * other than -1 means editing that note, prefilled with the content extra. Otherwise Save inserts
 * a new note for the bookid extra between the star and end positions. After either save, the
 * app-wide note list is reloaded from the database and the reader view is reset and repainted, so
 * the change shows at once.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.SystemUtil;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.fbreader.library.BooksDatabase;
import com.talrivel.zlibrary.text.view.ZLTextPosition;

public class SelectionNotes extends Activity {
	private EditText et;
	/**
	 * True only when editing an existing note, decided once in onCreate from booknotes_id.
	 */
	private boolean isUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.select_notes);
		final Intent intent = getIntent();

		TextView tv = (TextView) findViewById(R.id.select_notes_yuanwen);
		tv.setText("原文:");

		TextView tv2 = (TextView) findViewById(R.id.select_notes_text);
		tv2.setText(intent.getStringExtra("original"));

		et = (EditText) findViewById(R.id.select_notes_edittext);

		String content = intent.getStringExtra("content");
		// -1 is the value SelectionNotesAction sends for a new note.
		final long booknotesId = intent.getLongExtra("booknotes_id", -1);
		if (booknotesId != -1) {
			isUpdate = true;
			et.setText(content);
			Editable etext = et.getText();
			// Puts the cursor after the existing text, so typing appends to it.
			Selection.setSelection(etext, etext.length());	
		}
		
		
		int[] screenSize = new int[2];
		SystemUtil.getRealDeviceSizeInPixels(getWindowManager(), screenSize);
		// Each button is set to a third of the real screen width.
		int myScreenW = screenSize[0];
		
		Button cancel = (Button) findViewById(R.id.select_notes_cancel);
		cancel.setWidth(myScreenW/3);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button save = (Button) findViewById(R.id.select_notes_save);
		save.setWidth(myScreenW/3);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isUpdate) {
				// Positions come back as the serialized ZLTextPosition objects the action put in;
				// bookid falls back to 0 if absent.
				BooksDatabase.Instance().insertBookNotes(intent.getLongExtra("bookid", 0),
						(ZLTextPosition) intent.getSerializableExtra("star"),
						(ZLTextPosition) intent.getSerializableExtra("end"), 2, et.getText().toString());
				} else {
					BooksDatabase.Instance().updateBookNotes(booknotesId, et.getText().toString());
				}
				
				FBReaderApp fbreader = (FBReaderApp) FBReaderApp.Instance();
				// Reloading the whole list keeps the in-memory notes equal to the database after
				// either an insert or an update.
				fbreader.myNotesList = BooksDatabase.Instance().selectBookNotesByBookID(intent.getLongExtra("bookid", 0));
				fbreader.getViewWidget().reset();
				fbreader.getViewWidget().repaint();
				
				isUpdate = false;
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		et.requestFocus();
		// Focus is requested first so the forced keyboard targets the edit field on every resume.
		inputMethodManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
	}
}
