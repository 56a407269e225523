package com.obvara.transit.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvara.transit.util.Util;

import timber.log.Timber;

/**
 * Opens the database file named by Util.getCurrentDbName at Util.getDbPath. onCreate and onUpgrade
 * do nothing, so no schema is built here.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;


    public DbHelper(Context context) {
        super(context, Util.getDbPath( context, Util.getCurrentDbName( context ) ), null, DATABASE_VERSION);
        Timber.d("DB PATH " + Util.getDbPath( context, Util.getCurrentDbName( context ) ));
    }

    /**
     * The providers open a helper for each query; the cursor that the query returns closes it, and
     * with it the database connection, when the cursor itself is closed.
     */
    public Cursor closeWithCursor(Cursor cursor) {
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                DbHelper.this.close();
            }
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
