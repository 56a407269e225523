package com.obvara.transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import com.obvara.transit.model.Model;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import timber.log.Timber;
import transitapi.TransitApiServer;

/**
 * Base of the app's tests: the stand-in API server on loopback (the app is pointed at it through
 * transit.baseUrl), WorkManager as the platform would set it up, and the app's process-wide
 * singletons reset after each test, since Robolectric keeps static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static TransitApiServer server;
    protected Application app;
    private final List<String> overrides = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new TransitApiServer(0);
            System.setProperty("transit.baseUrl", server.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        // The framework's clock (DateUtils.isToday) starts near 1970; the app's code reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Robolectric's network is connected but not validated, which WorkManager's CONNECTED
        // constraint asks for from API 26 on.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        TestWorkManager.init(app);
    }

    @After
    public void resetApp() throws Exception {
        for (String path : overrides) {
            try {
                server.http().removeContext(path);
            } catch (IllegalArgumentException alreadyRemoved) {
                // the test put the server back itself
            }
        }
        if (changedData) {
            server.load(TransitApiServer.defaultDataSet());
        }
        Timber.uprootAll();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        reset(Model.class, "instance");
        reset(com.obvara.transit.model.Bus.class, "instance");
        reset(org.greenrobot.eventbus.EventBus.class, "defaultInstance");
        reset(com.obvara.transit.util.LocationWatcher.class, "instance");
        reset(com.obvara.transit.util.EasyTracker.class, "instance");
    }

    private boolean changedData;

    /** Publishes a new data version: the default data set with its timestamp raised, plus the given SQL. */
    protected long publishNewData(String extraSql) throws Exception {
        changedData = true;
        long next = server.timestamp() + 86400;
        server.load(TransitApiServer.defaultDataSet().replaceFirst("timestamp: \\d+", "timestamp: " + next) + extraSql);
        return next;
    }

    /** Answers one API path (below .../elron/) with the given handler until the test ends. */
    protected void answer(String path, HttpHandler handler) {
        String full = TransitApiServer.PATH + "elron/" + path;
        server.http().createContext(full, handler);
        overrides.add(full);
    }

    /** The server answers departures with 503, so the app falls back to the database's departures. */
    protected void withoutLiveDepartures() {
        answer("departures", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
    }

    /** Clears a singleton field, as a new process would find it. */
    protected static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, while background work goes on; live data loaders poll every 15 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Downloads the timetable the way the app's model does. */
    protected void installDatabase() {
        Model.getInstance(app).downloadDatabase();
        waitFor("database", () -> Util.getCurrentDbName(app) != null && !Model.getInstance(app).isDownloadRunning());
    }

    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The intent that the given context started last, which must start an activity of the given type. */
    protected static Intent started(ContextWrapper from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return next;
    }

    /** Starts the activity that the given one started last, as the platform would. */
    protected <A extends Activity> A follow(Activity from, Class<A> type) {
        return launch(type, started(from, type));
    }

    protected static void click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Stores favourites as (stop id, route id) pairs, in order. */
    protected void storeFavourites(String... stopAndRouteIds) {
        com.obvara.transit.data.FavouritesHelper favourites = new com.obvara.transit.data.FavouritesHelper();
        for (int i = 0; i < stopAndRouteIds.length; i += 2) {
            favourites.addFavouriteItem(new com.obvara.transit.data.FavouriteItem(stopAndRouteIds[i], stopAndRouteIds[i + 1]));
        }
        SharedPrefsHelper.saveFavouritesHelper(app, favourites);
    }

    /** The values of a column in every row of a list's cursor. */
    protected static List<String> column(ListView list, String column) {
        android.widget.Adapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        android.database.Cursor cursor = adapter instanceof android.widget.CursorAdapter
                ? ((android.widget.CursorAdapter) adapter).getCursor()
                : ((androidx.cursoradapter.widget.CursorAdapter) adapter).getCursor();
        List<String> values = new ArrayList<>();
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            int index = cursor.getColumnIndex(column);
            values.add(index < 0 ? null : cursor.getString(index));
        }
        return values;
    }

    protected static com.obvara.transit.data.Stop stop(String id, String name, double latitude, double longitude) {
        com.obvara.transit.data.Stop stop = new com.obvara.transit.data.Stop();
        stop.setStopId(id);
        stop.setStopName(name);
        stop.setLatitude(latitude);
        stop.setLongitude(longitude);
        return stop;
    }
}
