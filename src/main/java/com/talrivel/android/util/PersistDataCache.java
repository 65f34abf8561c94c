/*
 * Persists cached values in the SQLite table persist_cache, with key, value blob and absolute
 * expiry time, through a process-wide singleton. JSON objects and arrays are stored as a marker, a
 * type byte and their text; other values go through Java serialization. Reads drop entries that
 * have expired, and reduce purges every expired row. Each operation opens its own database
 * connection and closes it before returning, using the static context supplied by setContext.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistDataCache extends DataCache {

	private static final String WHERE_CAUSE = "`key` = ?";

	/**
	 * Marks a blob as JSON text; it is followed by 'O' for an object or 'A' for an array.
	 */
	private final static byte[] JSON_PREFIX = "__JsonPrefix".getBytes();

	static private Context context = null;

	// 设置应用程序上下文
	public static void setContext(Context context) {
		// Stores the application context, because this static field outlives any single activity.
		PersistDataCache.context = context.getApplicationContext();
	}

	private static PersistDataCache instance = null;

	protected PersistDataCache() {

	}

	// 取得缓冲对象的实例
	public static PersistDataCache getInstance() {
		if (instance == null) {
			instance = new PersistDataCache();
		}
		return instance;
	}

	@Override
	public void put(String id, Object data) {
		// The expiry is an absolute time in milliseconds, DEFAULT_TIMEOUT after now.
		put(id, data, new Date().getTime() + DEFAULT_TIMEOUT);
	}

	// 设置缓存数据
	@Override
	public void put(String id, Object data, long timeout) {

		// An expiry already in the past means the value is not written at all.
		if (timeout < new Date().getTime()) return;

		SQLiteDatabase db = null;

		try {
			DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);

			db = dbHelper.getWritableDatabase();

			// 将对象转换为blob
			byte[] ba = objectToBlob(data);

			// 执行保存的sql语句
			db.execSQL("insert or replace"
					+ " into persist_cache"
					+ " (`key`, `value`, `time`)"
					+ " values( ?, ?, ? )",
					new Object[] { id, ba, timeout});

		} catch (Exception e) {
			// Any failure, including a value that cannot be serialized, is only logged, and
			// nothing is stored.
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	protected byte[] objectToBlob(Object data) throws IOException {
		byte[] bs;
		if (data instanceof JSONObject || data instanceof JSONArray) {
			byte[] ba = data.toString().getBytes();
			// The buffer holds the marker, one type byte, and the JSON text; for a JSONArray "[1]"
			// that is the marker, 'A', then "[1]".
			bs = new byte[JSON_PREFIX.length + ba.length + 1];
			System.arraycopy(JSON_PREFIX, 0, bs, 0, JSON_PREFIX.length);
			bs[JSON_PREFIX.length] = (byte)(data instanceof JSONObject ? 'O' : 'A');
			System.arraycopy(ba, 0, bs, JSON_PREFIX.length + 1, ba.length);
		} else {
			// Non-JSON values must be Serializable, otherwise writeObject throws and put only logs
			// the failure.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// 将缓冲对象转换为byte数组
			ObjectOutputStream os2 = new ObjectOutputStream(os);

			os2.writeObject(data);
			// The stream is closed first so that all buffered bytes are flushed before toByteArray
			// reads them.
			os2.close();
			os.close();
			bs = os.toByteArray();
		}
		return bs;
	}

	// 取得缓存数据
	@Override
	public Object get(String id) {
		boolean del = false;
		String[] keyData = { id };
		Object o = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);

			// A writable connection is needed because an expired row is deleted on this same
			// connection.
			db = dbHelper.getWritableDatabase();

			cursor = db.query("persist_cache",
					new String[] { "value", "time" },
					WHERE_CAUSE,
					keyData, null, null, null);

			// Only the first matching row is used.
			while (cursor.moveToNext()) {
				long time = cursor.getLong(1);

				// An expired entry is marked for deletion and null is returned.
				if (time < new Date().getTime()) {
					del = true;
					break;
				}
				o = blobToObject(cursor.getBlob(0));
				break;
			}

		} catch (Exception e) {
			// On any error the result is null.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				// The delete runs after the cursor is closed and before the connection is closed.
				if (del)
					db.delete("persist_cache", WHERE_CAUSE, keyData);
				db.close();
			}
		}

		return o;
	}

	@Override
	public Object remove(String id) {
		String[] keyData = { id };
		Object o = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);

			db = dbHelper.getWritableDatabase();

			cursor = db.query("persist_cache",
					new String[] { "value" },
					WHERE_CAUSE,
					keyData, null, null, null);

			while (cursor.moveToNext()) {
				o = blobToObject(cursor.getBlob(0));
				break;
			}

			// The row is deleted whether or not it could be read; an absent key returns null.
			db.delete("persist_cache", WHERE_CAUSE, keyData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return o;
	}

	@Override
	public void reduce() {

		DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Unlike the other operations, this does not catch database errors, so they reach the
		// caller.
		db.execSQL("delete from persist_cache where `time` < ?", new Object[] {new Date().getTime()});
		
		db.close();
	}

	protected Object blobToObject(byte[] data) throws Exception {
		// A blob must be longer than the marker plus the type byte to count as JSON; anything else
		// falls through to deserialization.
		if (data.length > JSON_PREFIX.length + 1) {
			boolean isPrefix = true;
			for (int i=0; i<JSON_PREFIX.length; i++){
				if (JSON_PREFIX[i] != data[i]) {
					isPrefix = false;
					break;
				}
			}
			if (isPrefix) {
				// Decoded with the default charset, the same one getBytes used in objectToBlob.
				String str = new String(data, JSON_PREFIX.length + 1, data.length - JSON_PREFIX.length - 1);
				// Any type byte other than 'O' is parsed as an array.
				return data[JSON_PREFIX.length] == 'O' ? new JSONObject(str) : new JSONArray(str);
			}
		}
		// 读取被blob处理过的对象
		ObjectInputStream is =  new ObjectInputStream(new ByteArrayInputStream(
				data));
		return is.readObject();
	}

}
