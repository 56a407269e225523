/*
 * Loads route search results: the parent query runs first, and when there is a search string every
 * row is read into SimpleTrip objects, ranked with TripSearchComparator and returned in a new
 * in-memory cursor. With an empty or null search string the query's cursor is returned unchanged.
 * Any exception during this work is logged, reported to Crashlytics and turned into an empty
 * cursor.
 */
package com.obvara.transit.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.transit.comparator.TripSearchComparator;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Loads Cursor for route search results
 */
public class SearchRoutesCursorLoader extends SafeCursorLoader {

    private String searchString;
    private String[] projectionCopy;

    public SearchRoutesCursorLoader(Context context, String searchQuery, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.searchString = searchQuery;
        // The projection must be non-null, since it is copied here without a check, and its
        // columns must line up with the six values SearchRoutesCursor adds per row.
        this.projectionCopy = Arrays.copyOf(projection, projection.length);
    }

    @Override
    protected Cursor onLoadInBackground() {
        try {
            Cursor dbCursor = super.onLoadInBackground();
            if (TextUtils.isEmpty(searchString)) {
                Timber.d("onLoadInBackground return database cursor");
                return dbCursor;
            } else {
                Timber.d("onLoadInBackground return SearchRoutesCursor");
                return getSearchRoutesCursorFromDbCursor(dbCursor);
            }
        } catch (Exception e) {
            Timber.e(e, "onLoadInBackground");
            FirebaseCrashlytics.getInstance().recordException(e);
            return createEmptyCursor();
        }
    }

    private Cursor getSearchRoutesCursorFromDbCursor(Cursor dbCursor) {
        List<SimpleTrip> dbTrips = new ArrayList<>(dbCursor.getCount());

        // Rewinds before reading so no row is skipped if the cursor was already moved.
        dbCursor.moveToPosition(-1);
        while (dbCursor.moveToNext()) {
            //read trips from database
            SimpleTrip trip = Util.readTripFromCursor(dbCursor);
            dbTrips.add(trip);
        }
        // Every row is in dbTrips now, so the database cursor is done with.
        dbCursor.close();

        //sort trips according to algorithm
        TripSearchComparator comparator = new TripSearchComparator(searchString);
        Collections.sort(dbTrips, comparator);

        return new SearchRoutesCursor(projectionCopy, dbTrips);
    }

    private static class SearchRoutesCursor extends MatrixCursor {


        public SearchRoutesCursor(String[] projection, List<SimpleTrip> trips) {
            super(projection, trips.size());

            int cursorId = 0;
            for (SimpleTrip trip : trips) {
                RowBuilder row = this.newRow();
                // Values go in column order: position as _id, then route id, short name, long
                // name, route type and direction id; a projection with fewer columns makes add
                // throw, which onLoadInBackground turns into an empty cursor.
                row.add(cursorId);
                row.add(trip.getRouteId());
                row.add(trip.getRouteShortName());
                row.add(trip.getTripLongName());
                row.add(trip.getRouteType());
                row.add(trip.getDirectionId());
                cursorId++;
            }
        }

    }
}
