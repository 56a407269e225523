/*
 * Runs the normal CursorLoader query but lets no Exception escape the background load: the error
 * is logged and reported to Crashlytics, and an empty cursor with the loader's projection columns
 * is returned. A corrupt-database or missing-table SQLException first triggers the Model's
 * database-corrupt alert.
 */
package com.obvara.transit.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.transit.model.Model;

import java.util.Arrays;

import timber.log.Timber;

public class SafeCursorLoader extends CursorLoader {

    /**
     * Kept so the empty cursor has the same columns as a successful query; a null projection
     * becomes an empty array, giving a cursor with no columns.
     */
    private String[] projection;

    public SafeCursorLoader(Context context) {
        super(context);
    }

    public SafeCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        if (projection == null) {
            this.projection = new String[0];
        } else {
            this.projection = Arrays.copyOf(projection, projection.length);
        }
    }

    @Override
    protected Cursor onLoadInBackground() {
        try {
            return super.onLoadInBackground();
        } catch (Exception e) {
            if (e instanceof SQLException) {
                // Only SQLException types are inspected here; any other exception is just logged
                // and reported.
                if (e instanceof SQLiteDatabaseCorruptException
                        || (e.getMessage() != null && e.getMessage().contains("no such table:"))) {
                    Model.getInstance(getContext()).alertDatabaseCorrupt();
                }
            }

            //if we got any error log to Crashlytics and return empty result
            Timber.e(e, "onLoadInBackground");
            FirebaseCrashlytics.getInstance().recordException(e);
            return createEmptyCursor();
        }
    }

    protected Cursor createEmptyCursor() {
        return new MatrixCursor(projection, 0);
    }

}
