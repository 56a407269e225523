package com.obvara.transit.database;

import android.content.Context;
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

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
