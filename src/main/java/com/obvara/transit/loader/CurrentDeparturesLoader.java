/*
 * Supplies a stop's upcoming departures as a Cursor, preferring fresh network data over the
 * content provider. Starting the loader schedules a timer task that fetches departures on the
 * timer thread every 15 seconds, stores them in remoteDepartures and posts forceLoad through the
 * given Handler. Each load then wraps the last fetch in an in-memory cursor, or runs the provider
 * query when there is none. Stopping or resetting the loader cancels the timer.
 */
package com.obvara.transit.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;

import androidx.loader.content.CursorLoader;

import com.obvara.transit.Configuration;
import com.obvara.transit.contentprovider.DeparturesContentProvider;
import com.obvara.transit.data.Departure;
import com.obvara.transit.util.NetworkClient;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Loads Stop's current departures
 */
public class CurrentDeparturesLoader extends CursorLoader {

    /**
     * Sent as the history-minutes value both in the provider URI and in the network request, so
     * both sources ask for the same window.
     */
    private static final int HISTORY_MINUTES = 0;

    private String stopId;
    private int maxResults;
    /**
     * Written by the timer thread and read in onLoadInBackground; null, before the first fetch or
     * after a failed one, makes the load fall back to the provider query.
     */
    private Departure[] remoteDepartures;
    private Handler mHandler;
    private Timer timer;

    public CurrentDeparturesLoader(final Context context, Handler handler, String stopId, int maxResults) {
        // The URI path carries stop id, hours ahead, max results and history minutes as segments,
        // in that order.
        super(context, Uri.parse(DeparturesContentProvider.CONTENT_URI_DEPARTURES_FOR_STOP + "/" + stopId + "/" + Configuration.DEPARTURE_LOADER_MAX_HOURS + "/" + maxResults + "/" + HISTORY_MINUTES), null, null, null, null);
        this.stopId = stopId;
        this.maxResults = maxResults;
        mHandler = handler;
    }

    private void startLoadingRemoteDepartures() {
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                //get remote current departures in background thread
                try {
                    remoteDepartures = NetworkClient.getStopDepartures(stopId, maxResults, HISTORY_MINUTES);
                } catch (Exception e) {
                    Timber.e(e, "getStopDepartures error");
                    // Clearing the previous result makes the next load use the provider rather
                    // than show departures from an older fetch.
                    remoteDepartures = null;
                }

                //forceLoad on main thread
                mHandler.post(new Runnable() {
                    public void run() {
                        forceLoad();
                    }
                });
            }
        };
        timer = new Timer();
        // With no initial delay, the first fetch and its forceLoad happen right after loading
        // starts.
        timer.scheduleAtFixedRate(doAsynchronousTask, 0, 15000); // between each 15 seconds
    }

    private void stopLoadingRealtime() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    protected Cursor onLoadInBackground() {
        if (remoteDepartures != null) {
            return new DeparturesCursor(remoteDepartures);
        } else {
            return super.onLoadInBackground();
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        startLoadingRemoteDepartures();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // cancel stops further runs; a run already under way still finishes and posts its
        // forceLoad.
        stopLoadingRealtime();
    }

    @Override
    protected void onReset() {
        super.onReset();
        stopLoadingRealtime();
    }

    private static class DeparturesCursor extends MatrixCursor {

        /**
         * Column order here must match the order of the row.add calls below; _id is the row's
         * position, so three departures get ids 0, 1 and 2.
         */
        private static String[] COLUMNS = new String[]{
                "_id",
                "departureTime",
                "tripId",
                "realtime",
                "routeShortName",
                "tripHeadsign",
                "tripLongName",
                "routeType",
                "routeId",
                "directionId",
                "tripEndTime"
        };

        public DeparturesCursor(Departure[] rows) {
            // The row count is only the initial capacity; newRow is called once per departure.
            super(COLUMNS, rows.length);

            int cursorId = 0;
            for (Departure departure : rows) {
                RowBuilder row = this.newRow();
                row.add(cursorId);
                row.add(departure.getDepartureTime());
                row.add(departure.getTripId());
                row.add(departure.isRealtimeAsInt());
                row.add(departure.getRouteShortName());
                row.add(departure.getTripHeadsign());
                row.add(departure.getTripLongName());
                row.add(departure.getRouteType());
                row.add(departure.getRouteId());
                row.add(departure.getDirectionId());
                row.add(departure.getTripEndTime());
                cursorId++;
            }
        }

    }

}
