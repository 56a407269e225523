/*
 * Supplies a stop's departures as a Cursor, narrowed to the routes marked as favourites at that
 * stop. Starting the loader schedules a timer task that, every 15 seconds on the timer thread,
 * fetches the stop's departures, keeps those on favourite routes sorted by departure time, and
 * stores them in remoteDepartures before posting forceLoad through the Handler. When a favourite
 * route has no departure, the stop's persisted favourites are rewritten from the fetched
 * departures and a RouteFavouriteInvalidEvent is posted. Each load turns the stored array into an
 * in-memory cursor, or runs the provider query when the last fetch failed.
 */
package com.obvara.transit.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;

import com.obvara.transit.Configuration;
import com.obvara.transit.contentprovider.DeparturesContentProvider;
import com.obvara.transit.data.Departure;
import com.obvara.transit.data.FavouriteItem;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.event.RouteFavouriteInvalidEvent;
import com.obvara.transit.util.NetworkClient;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Loads final departures for Stop based on the favourite lines, which are persisted.
 * If a route from the persisted favorites does not have current departure, default back to
 * showing the current departures for the stop.
 */
public class FavouriteLinesDeparturesLoader extends SafeCursorLoader {

    private static final int HISTORY_MINUTES = 0;

    private String stopId;
    private int maxResults;
    /**
     * Null before the first fetch and after a failure; then onLoadInBackground queries the
     * provider instead.
     */
    private Departure[] remoteDepartures;
    private Handler mHandler;
    private Timer timer;

    public FavouriteLinesDeparturesLoader(final Context context, Handler handler, String stopId, int maxResults) {
        // The URI path carries stop id, hours ahead, max results and history minutes as segments,
        // in that order.
        super(context, Uri.parse(DeparturesContentProvider.CONTENT_URI_DEPARTURES_FOR_FAVOURITE_STOP + "/" + stopId + "/" + Configuration.DEPARTURE_LOADER_MAX_HOURS + "/" + maxResults + "/" + HISTORY_MINUTES), null, null, null, null);
        this.stopId = stopId;
        this.maxResults = maxResults;
        mHandler = handler;
    }

    private void startLoadingRemoteDepartures() {
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                //get remote current departures in background thread and filter those with favourite routes
                try {
                    Departure[] allDepartures = NetworkClient.getStopDepartures(stopId, maxResults, HISTORY_MINUTES);
                    // Favourites are read from shared preferences on every run, so changes saved
                    // there apply from the next fetch.
                    FavouritesHelper favouritesHelper = SharedPrefsHelper.getFavouritesHelper(getContext());

                    // Only this stop's favourite routes count: a stop without any shows all its
                    // departures, whatever favourites other stops have.
                    List<String> favouriteRouteIds = favouritesHelper.getFavouriteRouteIdsForStop(stopId);
                    if (favouriteRouteIds.size() > 0) {
                        ArrayList<Departure> favouriteDepartures = new ArrayList<>();
                        ArrayList<String> missingRouteIds = new ArrayList<>();
                        // Worked case: favourites A and B, fetched routes A, A and C;
                        // favouriteDepartures gets both A departures and missingRouteIds gets B.
                        for (String routeId : favouriteRouteIds) {
                            boolean foundRoute = false;

                            for (Departure departure : allDepartures) {
                                if (routeId.equals(departure.getRouteId())) {
                                    foundRoute = true;
                                    favouriteDepartures.add(departure);
                                }
                            }

                            if(!foundRoute){
                                missingRouteIds.add(routeId);
                            }
                        }

                        // With favourites present, an empty favouriteDepartures means every
                        // favourite route is missing, so the stop's full list is shown rather than
                        // nothing.
                        if (favouriteDepartures.size() == 0 && missingRouteIds.size() > 0) {
                            remoteDepartures = allDepartures;
                        } else {
                            remoteDepartures = favouriteDepartures.toArray(new Departure[favouriteDepartures.size()]);
                        }

                        Timber.d("sorting favourite departures");
                        // Sorting applies to both branches above, so the full fallback list is
                        // ordered too; times are compared as Calendars built by
                        // Util.getDepartureCalendar, earliest first.
                        Arrays.sort(remoteDepartures, new Comparator<Departure>() {
                            @Override
                            public int compare(Departure d1, Departure d2) {
                                Calendar c1 = Util.getDepartureCalendar(d1.getDepartureTime());
                                Calendar c2 = Util.getDepartureCalendar(d2.getDepartureTime());

                                if (c1.equals(c2)) {
                                    return 0;
                                } else if (c1.before(c2)) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        });

                        // This runs on the timer thread, so the favourites are saved and the event
                        // is posted from there; EventBus delivers it on whatever thread each
                        // subscriber's thread mode asks for.
                        if (missingRouteIds.size() > 0) {
                            fallbackForMissingRouteID(missingRouteIds, allDepartures);
                            EventBus.getDefault().post(new RouteFavouriteInvalidEvent());
                        }
                    } else {
                        //no favourites at this stop yet, so show all departures!
                        remoteDepartures = allDepartures;
                    }
                } catch (Exception e) {
                    Timber.e(e, "getFavouriteLineDepartures error");
                    // A failed fetch or filtering step clears the result, so the next load falls
                    // back to the provider URI for favourite stops.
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
        // Fires immediately, then every 15 seconds until stopLoadingRealtime cancels the timer.
        timer.scheduleAtFixedRate(doAsynchronousTask, 0, 15000); // between each 15 seconds
    }

    /**
     * Rewrites this stop's favourites after a favourite route had no departure: each missing route
     * is removed, then addFavouriteItem is called with the route of every fetched departure whose
     * stop id equals this stop, and the helper is saved. With favourites A and B and fetched
     * routes A, A and C, B is removed and A, A and C are passed to addFavouriteItem.
     */
    private void fallbackForMissingRouteID(ArrayList<String> missingRouteIds, Departure[] allDepartures) {
        FavouritesHelper favouritesHelper = SharedPrefsHelper.getFavouritesHelper(getContext());

        for (String routeId : missingRouteIds) {
            Timber.d("removing stopId:" + stopId + " routeId:" + routeId);
            favouritesHelper.removeFavouriteItem(stopId, routeId);
        }

        for (Departure departure : allDepartures) {
            if (departure.getStopId().equals(stopId)) {
                FavouriteItem favouriteItem = new FavouriteItem(stopId, departure.getRouteId());
                favouritesHelper.addFavouriteItem(favouriteItem);
            }
        }

        // Saving the helper persists the removals and additions so the next timer run filters with
        // the updated list.
        SharedPrefsHelper.saveFavouritesHelper(getContext(), favouritesHelper);
    }


    private void stopLoadingRealtime() {
        if (timer != null) {
            timer.cancel();
            // cancel stops further runs, and purge drops the cancelled task from the timer's
            // queue; a run already under way still finishes.
            timer.purge();
        }
    }

    @Override
    protected Cursor onLoadInBackground() {
        if (remoteDepartures != null) {
            // Rows are built from whichever array the last run stored: favourite departures, the
            // full list as fallback, or all departures when the stop has no favourites.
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
        stopLoadingRealtime();
    }

    @Override
    protected void onReset() {
        super.onReset();
        stopLoadingRealtime();
    }

    private static class DeparturesCursor extends MatrixCursor {

        /**
         * Column order must match the row.add calls below; _id is the position in the array, so
         * the earliest sorted departure gets 0.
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
