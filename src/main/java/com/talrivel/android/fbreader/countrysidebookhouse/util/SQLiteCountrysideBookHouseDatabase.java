/*
 * Keeps one process-wide handle to the private cbh.db SQLite file and stores a list of unique
 * search history names in it. getInstance creates the object lazily. The constructor opens the
 * file and runs migrate, which creates the historyrecord table on first use. The insert and delete
 * methods compile their statements once and reuse them, and loadHistoryRecord returns names newest
 * first.
 */
package com.talrivel.android.fbreader.countrysidebookhouse.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class SQLiteCountrysideBookHouseDatabase {
    private static SQLiteCountrysideBookHouseDatabase cbhDatabase = null;

    /**
     * Only the first call's context is used; later calls ignore theirs and return the same object.
     */
    public static SQLiteCountrysideBookHouseDatabase getInstance(Context context) {
        if (cbhDatabase == null)
            cbhDatabase = new SQLiteCountrysideBookHouseDatabase(context);
        return cbhDatabase;
    }

    private final SQLiteDatabase myDatabase;

    private SQLiteCountrysideBookHouseDatabase(Context context) {
        myDatabase = context.openOrCreateDatabase("cbh.db", android.content.Context.MODE_PRIVATE, null);
        migrate(context);
    }

    /**
     * A new file reports version 0, so the table is created inside a transaction and the version
     * is then set to 1. On later opens the version is already 1 and nothing runs. VACUUM runs
     * after endTransaction because SQLite refuses VACUUM inside a transaction.
     */
    private void migrate(Context context) {
        int version = this.myDatabase.getVersion();
        if (version < 1) {
            this.myDatabase.beginTransaction();
            switch (version) {
                case 0:
                    createSearchHistoryRecord();
                    break;
            }
            this.myDatabase.setTransactionSuccessful();
            this.myDatabase.endTransaction();

            this.myDatabase.execSQL("VACUUM");
            myDatabase.setVersion(1);
        }
    }

    private void createSearchHistoryRecord() {
        // The UNIQUE constraint on name is what lets INSERT OR IGNORE drop duplicates. time
        // defaults to the local insertion time, with one-second resolution, and sets the load
        // order.
        myDatabase.execSQL("CREATE TABLE historyrecord (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT UNIQUE," +
                "time TIMESTAMP default (datetime('now','localtime'))" +
                ")");
    }

    private SQLiteStatement myInsertHR;
    private SQLiteStatement myDeleteHR;
    private SQLiteStatement myDeleteAllHR;

    /**
     * A duplicate name is ignored and keeps its original time, so it does not move to the top of
     * the list; executeInsert then returns -1. Otherwise it returns the new row id.
     */
    public long insertHistoryRecord(String item) {
        if (myInsertHR == null) {
            myInsertHR = myDatabase.compileStatement(
                    "INSERT OR IGNORE INTO historyrecord (" +
                    "name) VALUES (?)");
        }
        myInsertHR.bindString(1, item);
        return myInsertHR.executeInsert();
    }

    public void deleteHistoryRecord(String item) {
        if (myDeleteHR == null) {
            myDeleteHR = myDatabase.compileStatement(
                    "DELETE FROM historyrecord WHERE name = ?");
        }
        myDeleteHR.bindString(1, item);
        myDeleteHR.execute();
    }

    public void deleteAllHistoryRecord() {
        if (myDeleteAllHR == null) {
            myDeleteAllHR = myDatabase.compileStatement("DELETE FROM historyrecord");
        }
        myDeleteAllHR.execute();
    }

    /**
     * Rows inserted within the same second have equal time values and no defined order between
     * them. The cursor is closed before the list is returned, and an empty table yields an empty
     * list.
     */
    public List<String> loadHistoryRecord() {
        final Cursor cursor =
                myDatabase.rawQuery("SELECT name FROM historyrecord ORDER BY time Desc", null);
        final List<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            final String item = cursor.getString(0);
            list.add(item);
        }
        cursor.close();
        return list;
    }
}
