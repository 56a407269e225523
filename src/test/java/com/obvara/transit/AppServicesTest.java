/*
 * Checks two start-up services of the app. The first test seeds the preferences with a
 * favourite-stop list in the older JSON form, installs the database and launches the main
 * activity. It then waits until that list is emptied, expects each route of the stop to be a
 * favourite, and expects the favourites tab to show the stop. The second test checks that Timber
 * lines reach Crashlytics by priority, and that the app's uncaught-exception handler records the
 * crash, starts LogPostActivity and still passes the error on to the handler that was installed
 * before it.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.fragment.FavouritesFragment;
import com.obvara.transit.util.SharedPrefsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import mobi.lab.scrolls.LogPost;
import mobi.lab.scrolls.LogPostActivity;
import mobi.lab.scrolls.LogPostBuilder;
import timber.log.Timber;

/** Old favourites migration; crash reporting and analytics. */
public class AppServicesTest extends AppTestCase {

    /**
     * The preferences key the older favourite stops are read from, holding a JSON list of Stop
     * objects.
     */
    private static final String OLD_FAVOURITE_STOPS = "com.obvara.transit.util.PREF_SELECTED_COUNTRY";

    /**
     * Robolectric's ShadowLog keeps each logged line by tag, so the Crashlytics output can be
     * checked by its text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void oldFavouriteStopsBecomeFavouritesForEveryRouteOfTheStop() {
        // commit writes synchronously, so the value is in place before the database download and
        // the activity start.
        SharedPrefsHelper.getSharedPrefs(app).edit().putString(OLD_FAVOURITE_STOPS,
                "[{\"stopId\":\"102\",\"stopName\":\"Ülemiste\",\"latitude\":59.422,\"longitude\":24.799}]").commit();
        installDatabase();
        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class));

        // The app empties the old stop list once it has turned it into route favourites, which
        // marks the migration as done.
        waitFor("migration", () -> SharedPrefsHelper.getFavouriteStops(app).isEmpty());
        // Sorted because the order of the stored route ids is not what is tested; stop 102 has the
        // routes B5 and R10.
        assertEquals(List.of("B5", "R10"), SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("102").stream().sorted().toList());
        waitFor("favourites tab refreshed", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FavouritesFragment && f.getView() != null
                        && ((ViewPager) f.getView().findViewById(R.id.favourites_pager)).getAdapter() != null
                        && "Ülemiste".contentEquals(((TextView) f.getView().findViewById(R.id.title)).getText())));
    }

    @Test
    public void warningsAndErrorsReachCrashlyticsAndCrashLaunchesLogPost() {
        // Debug is below the tree's threshold and must not appear; the warning appears with a
        // "log: " prefix.
        Timber.d("debug line");
        Timber.w("warning line");
        assertFalse(logged("FirebaseCrashlytics", "debug line"));
        assertTrue(logged("FirebaseCrashlytics", "log: warning line"));

        // A one-element array lets the lambda hand back the error it received.
        Throwable[] handed = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        // onCreate runs again after the capturing handler is set, so the app's handler is
        // installed on top of it and can pass errors on.
        app.onCreate();
        RuntimeException crash = new RuntimeException("crash");
        // Calling the handler directly, instead of throwing, keeps the test thread alive.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertTrue(logged("FirebaseCrashlytics", "exception: java.lang.RuntimeException: crash"));
        Intent logPost = started(app, LogPostActivity.class);
        assertEquals(List.of(LogPost.LOG_TAG_CRASH), logPost.getStringArrayListExtra(LogPostBuilder.EXTRA_TAGS));
        assertSame(crash, handed[0]);
    }
}
