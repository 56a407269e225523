/*
 * Serves read-only queries over stored transit stops through content URIs. query matches the URI
 * against the codes registered in the static UriMatcher and picks the tables and WHERE clause for
 * that code. It rewrites the caller's projection into table-qualified, aliased columns and runs
 * the statement with SQLiteQueryBuilder on a database opened from a fresh DbHelper. The cursor
 * gets the request URI as its notification URI and is returned through helper.closeWithCursor.
 * insert, update and delete change nothing and return null or zero.
 */
package com.obvara.transit.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.obvara.transit.database.DbHelper;

import java.util.HashMap;
import java.util.List;

public class StopsContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.obvara.transit.elron.contentprovider.stopscontentprovider";


    private static final String BASE_PATH = "stops";

    /**
     * Request URIs are built from these bases plus extra segments, e.g.
     * CONTENT_URI_STOPS_FOR_ROUTE plus a route and a numeric direction, or
     * CONTENT_URI_SINGLE_STOP_BY_ID plus a stop id.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final Uri CONTENT_URI_STOPS_FOR_ROUTE = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/stoproutes");
    public static final Uri CONTENT_URI_SINGLE_STOP_BY_TAGID = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/singlestoptagid");
    public static final Uri CONTENT_URI_SINGLE_STOP_BY_ID = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/singlestop");
    public static final Uri CONTENT_URI_STOPS_BY_ID = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/stops");

    private static final int URI_TYPE_STOPS = 1;
    private static final int URI_TYPE_STOPS_FOR_ROUTE = 2;
    private static final int URI_TYPE_SINGLE_STOP_BY_TAG_ID = 3;
    private static final int URI_TYPE_STOPS_BY_CONSTRAINT = 4;
    private static final int URI_TYPE_SINGLE_STOP_BY_ID = 5;
    private static final int URI_TYPE_STOPS_BY_IDS = 6;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, URI_TYPE_STOPS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/stoproutes/*/#", URI_TYPE_STOPS_FOR_ROUTE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/singlestoptagid/*", URI_TYPE_SINGLE_STOP_BY_TAG_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/singlestop/*", URI_TYPE_SINGLE_STOP_BY_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/stops", URI_TYPE_STOPS_BY_IDS);
        // Registered last so the literal segments above, such as "stops/stops", keep their own
        // codes; any other single segment after "stops" is treated as search text for a name
        // search.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/*", URI_TYPE_STOPS_BY_CONSTRAINT);
    }


    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STOP_ID = "stop_id";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_STOP_NAME = "stop_name";
    public static final String COLUMN_STOP_LAT = "stop_lat";
    public static final String COLUMN_STOP_LON = "stop_lon";
    public static final String COLUMN_TRIPS_AGGREGATED = "trips_aggregated";
    public static final String COLUMN_DIRECTION_CODE = "direction_code";
    public static final String COLUMN_STOP_DESCRIPTION = "stop_desc";

    /**
     * Maps each public column name to the prefix that places it in the SQL: "s." for the stops
     * alias, "t." for the trips alias, and "1 " for _id, which turns that column into the constant
     * 1.
     */
    private static final HashMap<String,String> colPrefix;

    static {
        colPrefix = new HashMap<>();
        colPrefix.put(COLUMN_ID, "1 ");
        colPrefix.put(COLUMN_STOP_ID, "s.");
        colPrefix.put(COLUMN_STOP_NAME, "s.");
        colPrefix.put(COLUMN_STOP_LAT, "s.");
        colPrefix.put(COLUMN_STOP_LON, "s.");
        colPrefix.put(COLUMN_TRIPS_AGGREGATED, "s.");
        colPrefix.put(COLUMN_DIRECTION_CODE, "t.");
        colPrefix.put(COLUMN_STOP_DESCRIPTION, "s.");
        colPrefix.put(COLUMN_TRIP_ID, "t.");
    }

    private static String qualifiedColumn(String col) {
        return colPrefix.get(col) + col;
    }
    /**
     * _id gets no alias because its prefix already yields "1 _id"; every other column is aliased
     * back to its bare name so cursor column names match the constants.
     */
    private static String columnAlias(String col) {
        return COLUMN_ID.equals(col) ?"":col;
    }
    /**
     * Rewrites the caller's array in place: stop_name becomes "s.stop_name stop_name" and _id
     * becomes "1 _id ".
     */
    private static void aliasProjection(String[] projection) {
        for (int i = 0; i < projection.length; ++i) {
            projection[i] = qualifiedColumn(projection[i]) + " " + columnAlias(projection[i]);
        }
    }

    /**
     * No setup happens at creation; each query opens its own DbHelper.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        aliasProjection(projection);

        switch (sURIMatcher.match(uri)) {
            case URI_TYPE_STOPS:
                queryBuilder.setTables("gtfs_stops s");
                break;
            // The last path segment is wrapped in % wildcards and quoted by
            // appendWhereEscapeString, so "stops/tall" gives s.stop_name LIKE '%tall%'.
            case URI_TYPE_STOPS_BY_CONSTRAINT:
                queryBuilder.setTables("gtfs_stops s");
                String constraint = uri.getLastPathSegment();
                queryBuilder.appendWhere(qualifiedColumn(COLUMN_STOP_NAME) + " LIKE ");
                queryBuilder.appendWhereEscapeString("%" + constraint + "%");
                break;
            case URI_TYPE_SINGLE_STOP_BY_TAG_ID:
                final String tagid = uri.getLastPathSegment();
                // Joins stops to tags_to_stops on stop id and keeps the rows whose tag id equals
                // the quoted last segment.
                queryBuilder.setTables("gtfs_stops s, tags_to_stops ts");
                queryBuilder.appendWhere(qualifiedColumn(COLUMN_STOP_ID) + "=ts.stop_id ");
                queryBuilder.appendWhere("AND ts.tag_id=");
                queryBuilder.appendWhereEscapeString(tagid);
                break;
            case URI_TYPE_SINGLE_STOP_BY_ID:
                final String stopid = uri.getLastPathSegment();
                queryBuilder.setTables("gtfs_stops s");
                queryBuilder.appendWhere("s.stop_id=? ");
                // The caller's selectionArgs are replaced, so the only bound value is the stop id
                // from the URI.
                selectionArgs = new String[] {stopid};
                break;
            case URI_TYPE_STOPS_BY_IDS:
                // Without ids there is nothing to match, so no query runs and null is returned.
                if (selectionArgs == null || selectionArgs.length == 0) {
                    return null;
                }
                queryBuilder.setTables("gtfs_stops s");
                // Adds one placeholder per caller argument, joined with OR: three ids produce
                // "s.stop_id=? OR s.stop_id=? OR s.stop_id=? ".
                for (int i = 0; i < selectionArgs.length; i++) {
                    if (i == 0) {
                        queryBuilder.appendWhere("s.stop_id=? ");
                    } else {
                        queryBuilder.appendWhere("OR s.stop_id=? ");
                    }
                }
                break;
            case URI_TYPE_STOPS_FOR_ROUTE:
                // The route id and direction code are the last two segments, so
                // "stops/stoproutes/R1/0" yields route "R1" and direction "0".
                List<String> segments = uri.getPathSegments();
                final String directionCode = segments.get(segments.size() - 1);
                final String route = segments.get(segments.size() - 2);
                // Joins stops through stop_times to the primary trips of the requested route and
                // direction. The rows are distinct and ordered by trip id, then stop sequence, and
                // the caller's selectionArgs and sortOrder are overwritten.
                queryBuilder.setTables("gtfs_stops s, gtfs_trips t, gtfs_stop_times st");
                queryBuilder.appendWhere("s.stop_id=st.stop_id ");
                queryBuilder.appendWhere("AND st.trip_id=t.trip_id ");
                queryBuilder.appendWhere("AND t.primary_trip=1 ");
                queryBuilder.appendWhere("AND t.route_id=? ");
                queryBuilder.appendWhere("AND t.direction_id=?");
                queryBuilder.setDistinct(true);
                selectionArgs = new String[] {route, directionCode};
                sortOrder = "t.trip_id, st.stop_sequence";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        DbHelper helper = new DbHelper(getContext());
        SQLiteDatabase database = helper.getReadableDatabase();
        // SQLiteQueryBuilder combines the caller's selection, if any, with the WHERE text appended
        // above; no grouping or HAVING is used.
        Cursor cursor = queryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return helper.closeWithCursor(cursor);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
