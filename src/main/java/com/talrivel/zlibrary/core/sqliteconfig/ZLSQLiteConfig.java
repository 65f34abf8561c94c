package com.talrivel.zlibrary.core.sqliteconfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrivel.zlibrary.core.options.ZLConfig;

import java.util.HashMap;

/**
 * The options' storage: the table config of the database "config.db", with a cache in memory.
 */
public final class ZLSQLiteConfig extends ZLConfig {
	private final SQLiteDatabase myDatabase;
	private final HashMap<String, String> myCache = new HashMap<String, String>();

	public ZLSQLiteConfig(Context context) {
		myDatabase = context.openOrCreateDatabase("config.db", Context.MODE_PRIVATE, null);
		myDatabase.execSQL(
			"CREATE TABLE IF NOT EXISTS config(groupName TEXT NOT NULL, name TEXT NOT NULL, value TEXT, " +
			"PRIMARY KEY(groupName, name))"
		);
	}

	private static String key(String group, String name) {
		return group + '\u0000' + name;
	}

	@Override
	public synchronized String getValue(String group, String name, String defaultValue) {
		final String key = key(group, name);
		if (!myCache.containsKey(key)) {
			String value = null;
			final Cursor cursor = myDatabase.rawQuery(
				"SELECT value FROM config WHERE groupName = ? AND name = ?", new String[] { group, name }
			);
			try {
				if (cursor.moveToFirst()) {
					value = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
			myCache.put(key, value);
		}
		final String value = myCache.get(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public synchronized void setValue(String group, String name, String value) {
		final String key = key(group, name);
		if (myCache.containsKey(key) && value != null && value.equals(myCache.get(key))) {
			return;
		}
		myCache.put(key, value);
		final ContentValues values = new ContentValues();
		values.put("groupName", group);
		values.put("name", name);
		values.put("value", value);
		myDatabase.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public synchronized void unsetValue(String group, String name) {
		myCache.remove(key(group, name));
		myDatabase.delete("config", "groupName = ? AND name = ?", new String[] { group, name });
	}
}
