package com.talrivel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * A cursor adapter for an AutoCompleteTextView or a list: each filter run asks query() for a new cursor.
 */
public abstract class AutoCompleteCursorAdapter extends SimpleCursorAdapter {

	public AutoCompleteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	/** The rows matching what is typed. */
	protected abstract Cursor query(String strSearch);

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		return query(constraint == null ? null : constraint.toString());
	}
}
