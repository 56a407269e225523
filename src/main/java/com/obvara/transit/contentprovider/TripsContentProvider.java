/*
 * Serves read-only queries over transit trips joined with their routes and service calendars,
 * limited to services whose date range covers today. Every query starts from the same base:
 * distinct rows, primary trips only, the route and calendar joins, and a date filter built from
 * today's yyyyMMdd string. The matched URI code then adds a route-type filter or a text search,
 * sets a grouping, or swaps the tables to reach trips through a stop. The caller's projection is
 * first rewritten into table-qualified columns, and the cursor from a fresh DbHelper database is
 * returned through helper.closeWithCursor.
 */
package com.obvara.transit.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.obvara.transit.database.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;

public class TripsContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.obvara.transit.elron.contentprovider.tripscontentprovider";
    private static final String BASE_PATH = "trips";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final Uri CONTENT_URI_PRIMARY_TRIPS = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/primary");
    public static final Uri CONTENT_URI_PRIMARY_TRIPS_BY_CONSTRAINT = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/primaryconst");
    public static final Uri CONTENT_URI_ROUTE_TYPES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/routetypes");
    public static final Uri CONTENT_URI_DISTINCT_TRIPS_FOR_STOP = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/stoptrips");

    private static final int URI_TYPE_TRIPS = 1;
    private static final int URI_TYPE_PRIMARY_TRIPS_FOR_ROUTE_TYPE = 2;
    private static final int URI_TYPE_ROUTE_TYPES = 3;
    private static final int URI_TYPE_ALL_PRIMARY_TRIPS = 4;
    private static final int URI_TYPE_DISTINCT_TRIPS_FOR_STOP = 5;
    private static final int URI_TYPE_PRIMARY_TRIPS_BY_CONSTRAINT = 6;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, URI_TYPE_TRIPS);
        // Route-type paths are matched with "#", so only digits reach the route-type filter in
        // query; "primary/" with no code selects all primary trips.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/primary/#", URI_TYPE_PRIMARY_TRIPS_FOR_ROUTE_TYPE);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/routetypes", URI_TYPE_ROUTE_TYPES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/primary/", URI_TYPE_ALL_PRIMARY_TRIPS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/primaryconst/*", URI_TYPE_PRIMARY_TRIPS_BY_CONSTRAINT);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/stoptrips/#", URI_TYPE_DISTINCT_TRIPS_FOR_STOP);
    }

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ROUTE_ID = "route_id";
    public static final String COLUMN_ROUTE_SHORT_NAME = "route_short_name";
    public static final String COLUMN_ROUTE_SHORT_NAME_SORTABLE = "short_name_sortable";
    public static final String COLUMN_TRIP_ID = "trip_id";
    public static final String COLUMN_TRIP_LONG_NAME = "trip_long_name";
    public static final String COLUMN_ROUTE_TYPE = "route_type";
    public static final String COLUMN_TRIP_HEADSIGN = "trip_headsign";
    public static final String COLUMN_PRIMARY_TRIP = "primary_trip";
    public static final String COLUMN_DIRECTION_ID = "direction_id";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_END_DATE = "end_date";

    private static final HashMap<String,String> colPrefix;

    static {
        colPrefix = new HashMap<>();
        // Uses the same prefix scheme: "r." for routes, "t." for trips, "c." for the calendar, and
        // "1 " so that _id selects the constant 1 under that name.
        colPrefix.put(COLUMN_ID, "1 ");
        colPrefix.put(COLUMN_ROUTE_ID, "r.");
        colPrefix.put(COLUMN_ROUTE_SHORT_NAME, "r.");
        colPrefix.put(COLUMN_ROUTE_SHORT_NAME_SORTABLE, "r.");
        colPrefix.put(COLUMN_TRIP_ID, "t.");
        colPrefix.put(COLUMN_TRIP_LONG_NAME, "t.");
        colPrefix.put(COLUMN_ROUTE_TYPE, "t.");
        colPrefix.put(COLUMN_TRIP_HEADSIGN, "t.");
        colPrefix.put(COLUMN_PRIMARY_TRIP, "t.");
        colPrefix.put(COLUMN_DIRECTION_ID, "t.");
        colPrefix.put(COLUMN_START_DATE, "c.");
        colPrefix.put(COLUMN_END_DATE, "c.");
    }

    /**
     * Looks up the alias prefix and prepends it; a missing or empty prefix is logged together with
     * the whole map, and the concatenation is still returned.
     */
    private static String qualifiedColumn(String col) {
        String r = colPrefix.get(col);
        if (TextUtils.isEmpty(r)) {
            Timber.e("t empty colPrefix col=%s colPrefix=%s", col, colPrefix);
        }
        return r + col;
    }
    private static String columnAlias(String col) {
        return COLUMN_ID.equals(col) ?"":col;
    }
    /**
     * Rewrites the caller's array in place, e.g. route_short_name becomes "r.route_short_name
     * route_short_name".
     */
    private static void aliasProjection(String[] projection) {
        for (int i = 0; i < projection.length; ++i) {
            projection[i] = qualifiedColumn(projection[i]) + " " + columnAlias(projection[i]);
        }
    }

    /**
     * The zero-padded, year-first pattern makes a text comparison of two such strings follow date
     * order, which the start and end filters in query rely on.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * No setup happens at creation; each query opens its own DbHelper.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        aliasProjection(projection);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        // The derived table t keeps only rows with primary_trip=1, so every code except the stop
        // lookup sees only primary trips.
        queryBuilder.setTables("gtfs_routes r, (select * from gtfs_trips where primary_trip=1) t, gtfs_calendar c");

        // The joins are written into the WHERE clause, and every later condition starts with AND,
        // so this clause must come first.
        queryBuilder.appendWhere("r.route_id = t.route_id AND t.service_id = c.service_id ");
        // Computed on each query so the filter follows the current day.
        // The shared formatter is not thread-safe, so concurrent queries take turns with it.
        String today;
        synchronized (DATE_FORMAT) {
            today = DATE_FORMAT.format(new Date());
        }
        // Keeps calendars that have started by today and have not yet ended; both values are
        // quoted, so the bounds compare as text.
        queryBuilder.appendWhere("AND " + qualifiedColumn(COLUMN_START_DATE) + "<= ");
        queryBuilder.appendWhereEscapeString(today);
        queryBuilder.appendWhere(" AND " + qualifiedColumn(COLUMN_END_DATE) + ">= ");
        queryBuilder.appendWhereEscapeString(today);
        // The trailing space separates the date filter from the "AND" that the matched case
        // appends next.
        queryBuilder.appendWhere(" ");
        String groupBy = null;
        switch (sURIMatcher.match(uri)) {
            case URI_TYPE_TRIPS:
                // Do nothing as default query works
                break;
            case URI_TYPE_PRIMARY_TRIPS_FOR_ROUTE_TYPE:
                final String route = uri.getLastPathSegment();
                // For "trips/primary/3" this adds t.route_type=3.
                queryBuilder.appendWhere("AND " + qualifiedColumn(COLUMN_ROUTE_TYPE) + "=" + route + " ");
                break;
            case URI_TYPE_ALL_PRIMARY_TRIPS:
                // Do nothing as default query works
                break;
            case URI_TYPE_ROUTE_TYPES:
                // Grouping by route type leaves one row per route type among today's primary
                // trips.
                groupBy = qualifiedColumn(COLUMN_ROUTE_TYPE);
                break;
            case URI_TYPE_DISTINCT_TRIPS_FOR_STOP:
                final String stopid = uri.getLastPathSegment();
                // Replacing the tables drops the primary-only derived table, so every trip through
                // the stop is joined; the join and date conditions appended earlier still apply.
                // Grouping by route id then gives one row per route that calls at the stop.
                queryBuilder.setTables("gtfs_routes r, gtfs_trips t, gtfs_calendar c, gtfs_stop_times st");
                queryBuilder.appendWhere("AND " + qualifiedColumn(COLUMN_TRIP_ID) + "=st.trip_id ");
                queryBuilder.appendWhere("AND st.stop_id=" + stopid);
                groupBy = qualifiedColumn(COLUMN_ROUTE_ID);
                break;
            case URI_TYPE_PRIMARY_TRIPS_BY_CONSTRAINT:
                final String constraint = uri.getLastPathSegment();
                // The parentheses keep the OR inside the AND chain: "trips/primaryconst/12" adds
                // AND (r.route_short_name LIKE '%12%' OR t.trip_long_name LIKE '%12%').
                queryBuilder.appendWhere("AND (");
                queryBuilder.appendWhere(qualifiedColumn(COLUMN_ROUTE_SHORT_NAME) + " LIKE ");
                queryBuilder.appendWhereEscapeString("%" + constraint + "%");
                queryBuilder.appendWhere(" OR ");
                queryBuilder.appendWhere(qualifiedColumn(COLUMN_TRIP_LONG_NAME) + " LIKE ");
                queryBuilder.appendWhereEscapeString("%" + constraint + "%");
                queryBuilder.appendWhere(")");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        DbHelper helper = new DbHelper(getContext());
        SQLiteDatabase database = helper.getReadableDatabase();
        // The grouping chosen by the matched case is passed here, and the caller's selection and
        // args are combined with the built WHERE.
        Cursor cursor = queryBuilder.query(
                database,
                projection,
                selection,
                selectionArgs,
                groupBy,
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
