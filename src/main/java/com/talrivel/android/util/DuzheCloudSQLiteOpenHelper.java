/*
 * Opens, or on first use creates, the app's SQLite database file through the platform helper,
 * which runs onCreate to make both tables the first time the file is created.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's small key-value database: the persistent data cache and the configuration (cart).
 */
public class DuzheCloudSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "duzhecloud.db";
	private static final int DB_VERSION = 1;

	public DuzheCloudSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists persist_cache (`key` TEXT PRIMARY KEY, `value` BLOB, `time` INTEGER)");
		// Both tables use a text primary key, so each holds at most one row per key.
		db.execSQL("create table if not exists config (key TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
