/*
 * Opens an SQLite database for the area table through ORMLite. It creates the table on first open,
 * and drops and rebuilds it when the version number rises.
 */
package com.evrevex.njsw.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite 数据库（地区表），整个应用共用一个实例
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "njsw_area.db";
    private static final int DB_VERSION = 1;
    /**
     * The shared instance; getHelper replaces it only when it is called with a different
     * application context.
     */
    private static DatabaseHelper instance;
    private final Context appContext;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        // Keeping the application context, not the caller's context, stops the helper from holding
        // on to a screen.
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AreaBean.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true ignores errors such as a missing table; every stored area is discarded
            // before onCreate builds an empty table.
            TableUtils.dropTable(connectionSource, AreaBean.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    /** 清空地区表 */
    public void deleteAreaTable() {
        try {
            // Deletes every row but keeps the table; errors are only printed, so callers cannot
            // tell whether it worked.
            TableUtils.clearTable(getConnectionSource(), AreaBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
