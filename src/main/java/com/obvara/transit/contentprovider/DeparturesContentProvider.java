/*
 * Serves departure lists from the GTFS tables over content URIs, choosing one of four SQL queries
 * by URI path and binding stop, trip, route and date values parsed from its segments. Live stop
 * departures, plain or limited to a stop's favourite routes, go through a recursive helper that
 * queries one service day at a time, cuts at the first departure beyond the requested hours, and
 * merges the following day's results while trips are still wanted. The shared date formatters are
 * used only inside the synchronized query. Insert, update and delete change nothing.
 */
package com.obvara.transit.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obvara.transit.database.DbHelper;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.TrimmedCursor;
import com.obvara.transit.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import timber.log.Timber;

public class DeparturesContentProvider extends ContentProvider {
	
	/**
	 * Codes returned by sURIMatcher for the four supported paths; any other URI gets NO_MATCH and
	 * query rejects it.
	 */
	private static final int URI_TYPE_CURRENT_STOP_DEPARTURES = 1;
	private static final int URI_TYPE_STOP_DEPARTURES_BY_DAY_AND_TRIP = 2;
	private static final int URI_TYPE_TRIP_DEPARTURES = 3;
	private static final int URI_TYPE_CURRENT_FAVOURITE_STOP_DEPARTURES = 4;
	
	private static final String AUTHORITY = "com.obvara.transit.elron.contentprovider.departurescontentprovider";
	private static final String BASE_PATH = "departures";
	/**
	 * Callers append path segments to these bases; the matcher patterns in the static block fix
	 * how many there are and whether each must be numeric.
	 */
	public static final Uri CONTENT_URI_DEPARTURES_FOR_STOP = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/stopdepartures");
	public static final Uri CONTENT_URI_DEPARTURES_FOR_FAVOURITE_STOP = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/favouritestopdepartures");
	public static final Uri CONTENT_URI_STOP_DEPARTURES_BY_DAY_AND_TRIP = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/stoptripdepartures");
	public static final Uri CONTENT_URI_TRIP_DEPARTURES = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH + "/tripdepartures");
	
	/**
	 * Lists upcoming departures at one stop for one service day. The first branch takes trips
	 * whose regular calendar runs on weekday column %2$s, minus services removed for the date; the
	 * second adds services added for the date. Joining each stop time to the trip's later stops
	 * excludes a trip's final stop and yields the trip end as the latest later arrival, and GROUP
	 * BY folds those rows to one per trip. %1$s prefixes the date onto clock times; the nine
	 * placeholders bind in order: date, date, date, stop, time, stop, time, date, limit.
	 */
	private static final String CURRENT_DEPARTURES_QUERY = "SELECT 1 _id, * FROM(\n"
			+ "SELECT '%1$s ' || st.departure_time departureTime, \n"
			+ "tr.trip_id tripId, \n"
			+ "r.route_short_name routeShortName, \n"
			+ "r.route_id routeId, \n"
			+ "tr.trip_long_name tripLongName, \n"
			+ "tr.trip_headsign tripHeadsign, \n"
			+ "tr.direction_id directionId, \n"
			+ "r.route_type routeType, \n"
			+ "'%1$s ' || MAX(st2.arrival_time) tripEndTime, \n"
			+ "0 realtime \n"
			+ "FROM gtfs_stop_times AS st, \n"
			+ "gtfs_stop_times AS st2, \n"
			+ "gtfs_trips AS tr, \n"
			+ "gtfs_routes AS r, \n"
			+ "gtfs_calendar AS c\n"
			+ "WHERE \n"
			+ "c.start_date <= ? AND c.end_date >= ? AND c.%2$s=1 AND\n"
			+ "c.service_id NOT IN (SELECT service_id FROM gtfs_calendar_dates WHERE date=? AND exception_type=2 ORDER BY service_id) AND\n"
			+ "st.trip_id=tr.trip_id AND \n"
			+ "st2.trip_id=tr.trip_id AND \n"
			+ "st2.stop_sequence>st.stop_sequence AND \n"
			+ "tr.route_id=r.route_id AND \n"
			+ "c.service_id=tr.service_id AND \n"
			+ "st.stop_id = ? AND \n"
			+ "st.departure_time >= ? \n"
			+ "GROUP BY tripId \n" 
			+ "UNION\n" 
			+ "SELECT '%1$s ' || st.departure_time departureTime, \n"
			+ "tr.trip_id tripId, \n"
			+ "r.route_short_name routeShortName, \n"
			+ "r.route_id routeId, \n"
			+ "tr.trip_long_name tripLongName, \n"
			+ "tr.trip_headsign tripHeadsign, \n"
			+ "tr.direction_id directionId, \n"
			+ "r.route_type routeType, \n"
			+ "'%1$s ' || MAX(st2.arrival_time) tripEndTime, \n"
			+ "0 realtime \n"
			+ "FROM gtfs_stop_times AS st, \n"
			+ "gtfs_stop_times AS st2, \n"
			+ "gtfs_trips AS tr, \n"
			+ "gtfs_routes AS r, \n"
			+ "gtfs_calendar_dates AS cd\n"
			+ "WHERE \n"
			+ "st.trip_id=tr.trip_id AND \n"
			+ "st2.trip_id=tr.trip_id AND \n"
			+ "st2.stop_sequence>st.stop_sequence AND \n"
			+ "tr.route_id=r.route_id AND \n"
			+ "cd.service_id=tr.service_id AND \n"
			+ "st.stop_id = ? AND \n"
			+ "st.departure_time >= ? AND\n"
			+ "cd.date = ? AND\n"
			+ "cd.exception_type=1\n"
			+ "GROUP BY tripId \n"
			+ "ORDER BY departureTime) \n"
			+ "LIMIT ?";

	/**
	 * Same as the query above with a route_id IN list (%3$s) in both branches; its placeholders
	 * follow the stop placeholder in the first branch and the date placeholder in the second,
	 * which is where queryDepartures inserts the route ids.
	 */
	private static final String CURRENT_DEPARTURES_FOR_FAVOURITE_STOP_QUERY = "SELECT 1 _id, * FROM(\n"
			+ "SELECT '%1$s ' || st.departure_time departureTime, \n"
			+ "tr.trip_id tripId, \n"
			+ "r.route_short_name routeShortName, \n"
			+ "r.route_id routeId, \n"
			+ "tr.trip_long_name tripLongName, \n"
			+ "tr.trip_headsign tripHeadsign, \n"
			+ "tr.direction_id directionId, \n"
			+ "r.route_type routeType, \n"
			+ "'%1$s ' || MAX(st2.arrival_time) tripEndTime, \n"
			+ "0 realtime \n"
			+ "FROM gtfs_stop_times AS st, \n"
			+ "gtfs_stop_times AS st2, \n"
			+ "gtfs_trips AS tr, \n"
			+ "gtfs_routes AS r, \n"
			+ "gtfs_calendar AS c\n"
			+ "WHERE \n"
			+ "c.start_date <= ? AND c.end_date >= ? AND c.%2$s=1 AND\n"
			+ "c.service_id NOT IN (SELECT service_id FROM gtfs_calendar_dates WHERE date=? AND exception_type=2 ORDER BY service_id) AND\n"
			+ "st.trip_id=tr.trip_id AND \n"
			+ "st2.trip_id=tr.trip_id AND \n"
			+ "st2.stop_sequence>st.stop_sequence AND \n"
			+ "tr.route_id=r.route_id AND \n"
			+ "c.service_id=tr.service_id AND \n"
			+ "st.stop_id = ? AND \n"
			+ "tr.route_id IN (%3$s) AND \n"
			+ "st.departure_time >= ? \n"
			+ "GROUP BY tripId \n" 
			+ "UNION\n" 
			+ "SELECT '%1$s ' || st.departure_time departureTime, \n"
			+ "tr.trip_id tripId, \n"
			+ "r.route_short_name routeShortName, \n"
			+ "r.route_id routeId, \n"
			+ "tr.trip_long_name tripLongName, \n"
			+ "tr.trip_headsign tripHeadsign, \n"
			+ "tr.direction_id directionId, \n"
			+ "r.route_type routeType, \n"
			+ "'%1$s ' || MAX(st2.arrival_time) tripEndTime, \n"
			+ "0 realtime \n"
			+ "FROM gtfs_stop_times AS st, \n"
			+ "gtfs_stop_times AS st2, \n"
			+ "gtfs_trips AS tr, \n"
			+ "gtfs_routes AS r, \n"
			+ "gtfs_calendar_dates AS cd\n"
			+ "WHERE \n"
			+ "st.trip_id=tr.trip_id AND \n"
			+ "st2.trip_id=tr.trip_id AND \n"
			+ "st2.stop_sequence>st.stop_sequence AND \n"
			+ "tr.route_id=r.route_id AND \n"
			+ "cd.service_id=tr.service_id AND \n"
			+ "st.stop_id = ? AND \n"
			+ "st.departure_time >= ? AND\n"
			+ "cd.date = ? AND\n"
			+ "tr.route_id IN (%3$s) AND \n"
			+ "cd.exception_type=1\n"
			+ "GROUP BY tripId \n"
			+ "ORDER BY departureTime) \n"
			+ "LIMIT ?";

	/**
	 * Lists every stop of one trip in stop_sequence order, bound with trip id then today twice; it
	 * checks only that the service's date range covers today, not the weekday.
	 */
	private static final String DEPARTURES_FOR_TRIP_QUERY = "SELECT 1 _id, st.trip_id tripId, '%1$s ' || st.departure_time departureTime, s.stop_name stopName, s.stop_id stopId, t.primary_trip primaryTrip FROM gtfs_stop_times AS st, gtfs_stops AS s, gtfs_calendar AS c, gtfs_trips AS t, gtfs_routes AS r WHERE st.trip_id = ? AND c.start_date <= ? AND c.end_date >= ? AND s.stop_id = st.stop_id AND c.service_id = t.service_id AND t.trip_id = st.trip_id AND r.route_id = t.route_id ORDER BY st.stop_sequence";
	/**
	 * Timetable of one stop for a route and direction on weekday column %2$s, bound with stop,
	 * route, direction, then today twice, and sorted by clock time. Unlike the others it has no
	 * _id column.
	 */
	private static final String DEPARTURES_FOR_STOP_BY_DAY_AND_TRIP_QUERY = "SELECT st.trip_id tripId, '%1$s ' || st.departure_time departureTime, s.stop_name stopName, t.primary_trip primaryTrip FROM gtfs_stop_times AS st, gtfs_trips AS t, gtfs_calendar AS c, gtfs_stops AS s WHERE st.stop_id = ? AND t.route_id = ? AND t.direction_id = ? AND c.start_date <= ? AND c.end_date >= ? AND st.trip_id = t.trip_id AND c.service_id = t.service_id AND c.%2$s = 1 AND s.stop_id = st.stop_id ORDER BY st.departure_time";
	/**
	 * Applied only to timeFormat, at the start of each query call.
	 */
	private static final String TIMEZONE = "Europe/Tallinn";
	// The formatters are not thread-safe; only query uses them, and it is synchronized.
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Parses the date-prefixed departureTime values; parse reads a leading match and ignores
	 * trailing text such as seconds, and with default lenient parsing an hour of 24 or more rolls
	 * into the next day.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm");
	
	/**
	 * Column aliases produced by the SQL above; callers read result columns by these names.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DEPARTURE_TIME = "departureTime";
	public static final String COLUMN_STOP_NAME = "stopName";
	public static final String COLUMN_TRIP_ID = "tripId";
	public static final String COLUMN_ROUTE_ID = "routeId";
	public static final String COLUMN_STOP_ID = "stopId";
	public static final String COLUMN_TRIP_LONG_NAME = "tripLongName";
	public static final String COLUMN_TRIP_HEADSIGN = "tripHeadsign";
	public static final String COLUMN_DIRECTION_ID = "directionId";
	public static final String COLUMN_ROUTE_TYPE = "routeType";
	public static final String COLUMN_ROUTE_SHORT_NAME = "routeShortName";
	public static final String COLUMN_PRIMARY_TRIP = "primaryTrip";
	public static final String COLUMN_TRIP_END_TIME = "tripEndTime";
	public static final String COLUMN_REALTIME = "realtime";
	
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// After the type name come stop id, maximum hours, maximum trip count and one more number;
		// # admits digits only, so these ids must be numeric.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/stopdepartures" + "/#/#/#/#", URI_TYPE_CURRENT_STOP_DEPARTURES);
		// Stop id, route id (any text), direction id and weekday column name, in that order.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/stoptripdepartures" + "/#/*/#/*", URI_TYPE_STOP_DEPARTURES_BY_DAY_AND_TRIP);
		// Trip id, read back as the last path segment.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/tripdepartures" + "/#", URI_TYPE_TRIP_DEPARTURES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/favouritestopdepartures" + "/#/#/#/#", URI_TYPE_CURRENT_FAVOURITE_STOP_DEPARTURES);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// No setup happens here; query builds a new DbHelper on each call.
		return false;
	}

	/**
	 * Each call opens its own DbHelper and readable database, builds the cursor for the matched
	 * URI type, registers the URI for change notification, and returns what
	 * dbHelper.closeWithCursor gives back for that cursor.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor;
		
		DbHelper dbHelper = new DbHelper(getContext());
		SQLiteDatabase sqliteDB = dbHelper.getReadableDatabase();
		
		// NO_MATCH falls to the default branch, which throws.
		int uriType = sURIMatcher.match(uri);
		
		List<String> uriPathSegments;
		Calendar calendar = Calendar.getInstance();
		String[] queryArgs;
		timeFormat.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
		
		switch (uriType) {
		case URI_TYPE_CURRENT_STOP_DEPARTURES:
			uriPathSegments = uri.getPathSegments();
			// Segments 2 to 5 are stop id, maximum hours, maximum trips and the fourth number;
			// parseInt throws if a digit string overflows int.
			cursor = queryDepartures(sqliteDB, uriPathSegments.get(2), Integer.parseInt(uriPathSegments.get(3)), Integer.parseInt(uriPathSegments.get(4)), Integer.parseInt(uriPathSegments.get(5)));
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case URI_TYPE_CURRENT_FAVOURITE_STOP_DEPARTURES:
			uriPathSegments = uri.getPathSegments();
			final String stopId = uriPathSegments.get(2);
			// Segment 5 is matched by the URI but ignored here.
			// A stop without favourite routes shows all its departures, as the live ones do.
			final List<String> routeIds = SharedPrefsHelper.getFavouritesHelper(getContext()).getFavouriteRouteIdsForStop(stopId);
			cursor = queryDeparturesFilteredByRoutes(sqliteDB, stopId, 
					Integer.parseInt(uriPathSegments.get(3)), 
					Integer.parseInt(uriPathSegments.get(4)), 
					routeIds.isEmpty() ? null : routeIds);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case URI_TYPE_TRIP_DEPARTURES:
			queryArgs = new String[3];
			// The trip id binds the first placeholder, today the two calendar range checks.
			queryArgs[0] = uri.getLastPathSegment();
			String currentDate = dateFormat.format(calendar.getTime());
			queryArgs[1] = currentDate;
			queryArgs[2] = currentDate;
			
			// Today's date, from the device clock, goes into the SQL text as the prefix of each
			// departure time.
			cursor = sqliteDB.rawQuery(String.format(DEPARTURES_FOR_TRIP_QUERY, currentDate), queryArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case URI_TYPE_STOP_DEPARTURES_BY_DAY_AND_TRIP:
			queryArgs = new String[5];
			uriPathSegments = uri.getPathSegments();
			// Stop id, route id and direction id bind the first three placeholders in order.
			queryArgs[0] = uriPathSegments.get(2);
			queryArgs[1] = uriPathSegments.get(3);
			queryArgs[2] = uriPathSegments.get(4);
			String dayOfWeek = uriPathSegments.get(5);
			// the day is used as a column name in the query, so only a plain identifier is allowed
			if (!dayOfWeek.matches("[A-Za-z_]+")) {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			currentDate = dateFormat.format(calendar.getTime());
			queryArgs[3] = currentDate;
			queryArgs[4] = currentDate;
			
			cursor = sqliteDB.rawQuery(String.format(DEPARTURES_FOR_STOP_BY_DAY_AND_TRIP_QUERY, currentDate, dayOfWeek), queryArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri); 
		}
		
		return dbHelper.closeWithCursor(cursor);
	}
	
	/**
	 * Start and current time are both now, in separate calendars because the recursive helper
	 * moves currentCalendar while startCalendar stays fixed as the origin of the hours limit.
	 */
	private Cursor queryDepartures(SQLiteDatabase sqliteDB, String stopId, Integer maxHrs, Integer maxTrpCnt, Integer historyMinutes) {
		Calendar startCalendar = Calendar.getInstance();
		Calendar currentCalendar = (Calendar) startCalendar.clone();
		
		return queryDepartures(sqliteDB, stopId, maxHrs, maxTrpCnt, startCalendar, currentCalendar, null);
	}
	
	/**
	 * Same start as above, with the route filter carried through every day of the recursion.
	 */
	private Cursor queryDeparturesFilteredByRoutes(SQLiteDatabase sqliteDB, String stopId, Integer maxHrs, Integer maxTrpCnt, List<String> routeIds) {
		Calendar startCalendar = Calendar.getInstance();
		Calendar currentCalendar = (Calendar) startCalendar.clone();
		
		return queryDepartures(sqliteDB, stopId, maxHrs, maxTrpCnt, startCalendar, currentCalendar, routeIds);
	}

	/**
	 * Queries one service day from currentCalendar, walks its rows moving currentCalendar to each
	 * departure, and cuts at the first departure more than maxHrs after startCalendar. If no row
	 * passed that limit and trips are still wanted, it recurses for the next day with the
	 * remaining count and merges both cursors, so rows run by day, then time. Recursion ends once
	 * the hours limit is passed or the trip count is used up.
	 */
	private Cursor queryDepartures(SQLiteDatabase sqliteDB, String stopId, Integer maxHrs, Integer maxTrpCnt,
			Calendar startCalendar, Calendar currentCalendar, List<String> routeIds) {
		final String dayOfWeek = Util.getWeekdayString(currentCalendar);
		
		final String currentDate = dateFormat.format(currentCalendar.getTime());
		final String currentTime = timeFormat.format(currentCalendar.getTime());
		// Bound in CURRENT_DEPARTURES_QUERY's placeholder order; after the midnight reset below,
		// currentTime is 00:00 on later days, so the whole day is listed.
		String[] queryArgs = { currentDate, currentDate, currentDate, stopId, currentTime, stopId, currentTime, currentDate, String.valueOf(maxTrpCnt) };
		
		String query = null;
		
		if (routeIds == null) {
			query = String.format(CURRENT_DEPARTURES_QUERY, currentDate, dayOfWeek);
		} else {
			// trying to filter by favourite routes
			StringBuilder strBuilder = new StringBuilder();
			// One ? per route id, e.g. three ids give "?, ?, ?" for %3$s.
			for (int i = 0; i < routeIds.size(); i++) {
				if (i == 0) {
					strBuilder.append("?");
				} else {
					strBuilder.append(", ?");
				}
			}
			query = String.format(CURRENT_DEPARTURES_FOR_FAVOURITE_STOP_QUERY, currentDate, dayOfWeek, strBuilder.toString());
			final ArrayList<String> args = new ArrayList<String>();
			args.addAll(Arrays.asList(queryArgs));
			// Puts the route ids after the first branch's stop id, then again before the final
			// LIMIT value. With two routes the nine arguments become eleven, routes at indexes 4
			// and 5, then thirteen, routes also at 10 and 11.
			args.addAll(4, routeIds);
			args.addAll(args.size() - 1, routeIds);
			queryArgs = new String[args.size()];
			queryArgs = args.toArray(queryArgs);
		}
		
		Cursor cursor = sqliteDB.rawQuery(query, queryArgs);
		// Timing starts after rawQuery, so the logged figure covers the first moveToFirst.
		long startTime = System.currentTimeMillis();
		
		boolean dateChanged = false;
		
        if (cursor.moveToFirst()) {
        	Timber.d("query time " + (System.currentTimeMillis() - startTime) + " ms" + " maxResults " + maxTrpCnt);
        	
        	do {
        		String departureTime = Util.getString(cursor, COLUMN_DEPARTURE_TIME);
        		Date date = null;
        		try {
					date = dateTimeFormat.parse(departureTime);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
        		Calendar departureCalendar = Calendar.getInstance();
        		departureCalendar.setTime(date);
        		
        		// A departure on another day of month than the previous position means the rows
        		// crossed midnight, e.g. a 24:10 time parsed leniently into the next day; the
        		// next-day step then keeps this time instead of resetting to midnight.
        		if (currentCalendar.get(Calendar.DAY_OF_MONTH) != departureCalendar.get(Calendar.DAY_OF_MONTH)) {
        			dateChanged = true;
        		}
        		
        		// currentCalendar now marks the latest departure seen; the hours check and the
        		// next-day step both start from it.
        		currentCalendar.setTimeInMillis(departureCalendar.getTimeInMillis());
        		
        		// Example: start 22:30 and maxHrs 2 keep a departure at 00:20 (1.83 h) but cut at
        		// 00:45 (2.25 h).
        		if (diffHours(currentCalendar, startCalendar) <= maxHrs) {
        			// departure is still within the requested number of hours, continue adding
        		} else {
        			// stop query task, current calendar has outreached number of requested hours
        			final int trimmedCursorPos = cursor.getPosition();
        			// The cursor is wrapped in TrimmedCursor at the position of this first
        			// out-of-range row; leaving the loop with currentCalendar beyond the limit
        			// also skips the next-day query below.
        			cursor = new TrimmedCursor(cursor, trimmedCursorPos);
        			break;
        		}
        	} while(cursor.moveToNext());
        }
        
        // Reached with an empty cursor too; currentCalendar then still holds this day's start
        // time.
        if (diffHours(currentCalendar, startCalendar) <= maxHrs && maxTrpCnt > 0) {
        	final int cursorCount = cursor.getCount();
        	// Never negative, since LIMIT caps the untrimmed cursor at maxTrpCnt; a zero remainder
        	// makes the next call run with LIMIT 0 and stop recursing.
        	final int remainingTripCnt = maxTrpCnt - cursorCount;
        	
        	if (!dateChanged) { // date did not change
        		// Moves to the next midnight so the following call lists that whole day; when rows
        		// already crossed midnight, currentCalendar is already on the next date.
        		currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        		currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        		currentCalendar.set(Calendar.MINUTE,      0);
        		currentCalendar.set(Calendar.SECOND, 	  0);
        	}
        	
        	final Cursor[] cursors = { cursor,
        			queryDepartures(sqliteDB, stopId, maxHrs, remainingTripCnt, startCalendar, currentCalendar, routeIds) };
        	
        	// Rows of this day come first, then those of the following days.
        	cursor = new MergeCursor(cursors);
        }
        
        return cursor;
	}
	
	/**
	 * Fractional hours from earlier to later, e.g. 90 minutes gives 1.5; negative if later
	 * precedes earlier.
	 */
	private static float diffHours(Calendar later, Calendar earlier) {
		final long diffInMS = later.getTimeInMillis() - earlier.getTimeInMillis();
		return (float) diffInMS / (1000 * 60 * 60);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
