/*
 * Tests StopActivity's tabs, alerts and menu, the several ways a stop can be named, and line
 * picking in FavouriteRoutesActivity. open installs the database before launching; the no-database
 * test launches directly so that the dialog appears. list waits for a fragment of the given type
 * whose list has rows, then returns that list. link resolves a VIEW intent against the manifest
 * and asserts that StopActivity is the target before the test launches it. Stops are checked by
 * id: 101 is Balti jaam, 104 Tartu and 105 Tapa.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obvara.transit.activity.FavouriteRoutesActivity;
import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.activity.MapActivity;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.activity.TripDeparturesActivity;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.fragment.CurrentDeparturesFragment;
import com.obvara.transit.fragment.LinesForStopFragment;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The stop screen and picking favourite lines. */
public class StopTest extends AppTestCase {

    private static final Stop BALTI_JAAM = stop("101", "Balti jaam", 59.44, 24.737);

    private StopActivity open(Intent intent) {
        installDatabase();
        return launch(StopActivity.class, intent.setClass(app, StopActivity.class));
    }

    private static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        // Because the condition requires a view and a non-empty adapter, the returned list already
        // has rows. The lookup uses isInstance, so subclasses of the type also match.
        waitFor(type.getSimpleName(), () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.getView() != null
                        && ((ListView) f.getView().findViewById(R.id.lvList)).getAdapter().getCount() > 0));
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance)
                .findFirst().get().getView().findViewById(R.id.lvList);
    }

    /** A link as another app sends it, resolved through the manifest's intent filters. */
    private Intent link(String url) {
        // The BROWSABLE category is added, so only intent filters that accept browser links can
        // match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The url serves as the assertion message, so a failing link names itself. A null target
        // fails here, before setClassName would throw.
        assertEquals(url, StopActivity.class.getName(), target == null ? null : target.activityInfo.name);
        return intent.setClassName(app, target.activityInfo.name);
    }

    private static String title(StopActivity activity) {
        // The title is set only once the stop has loaded, so this wait also covers the lookup by
        // id or by link.
        waitFor("stop", () -> activity.getSupportActionBar() != null && activity.getSupportActionBar().getTitle() != null);
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void stopScreenShowsLiveDeparturesLinesAlertsAndMenu() {
        StopActivity activity = open(new Intent().putExtra(StopActivity.EXTRA_STOP, BALTI_JAAM));
        assertEquals("Balti jaam", title(activity));
        TabPageIndicator tabs = activity.findViewById(R.id.piIndicator);
        assertEquals("Now", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Lines", ((TextView) tabs.getChildAt(1)).getText().toString());

        ListView now = list(activity, CurrentDeparturesFragment.class);
        // the database's departures show until the server's live ones arrive
        waitFor("live departures", () -> column(now, "realtime").stream().allMatch("1"::equals));
        // Row 0 is clicked only after live rows have arrived, and the started
        // TripDeparturesActivity must carry that row's tripId.
        click(now, 0);
        Intent trip = started(app, TripDeparturesActivity.class);
        assertEquals(Integer.parseInt(column(now, "tripId").get(0)), ((Time) trip.getSerializableExtra(TripDeparturesActivity.EXTRA_TIME)).getTripId());

        ListView lines = list(activity, LinesForStopFragment.class);
        // The lines are compared as a set, so this check does not fix their order.
        assertEquals(Set.of("R10", "R20", "B5"), Set.copyOf(column(lines, "route_id")));
        click(lines, 0);
        Intent times = started(activity, ScheduleTimesActivity.class);
        assertEquals(column(lines, "route_id").get(0), ((SimpleTrip) times.getSerializableExtra(ScheduleTimesActivity.EXTRA_TRIP)).getRouteId());

        View alert = activity.findViewById(R.id.vServiceAlert);
        waitFor("alerts", () -> alert.getVisibility() == View.VISIBLE);

        // Menu items are passed straight to onOptionsItemSelected as RoboMenuItem objects instead
        // of being clicked in the toolbar.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
        started(activity, FavouriteRoutesActivity.class);
        // The location item's icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_location, shadowOf(activity.getToolbar().getMenu().findItem(R.id.menu_stop_location).getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop_location));
        Intent map = started(activity, MapActivity.class);
        assertEquals("101", ((Stop) map.getSerializableExtra(MapActivity.EXTRA_STOP)).getStopId());
    }

    @Test
    public void stopIsFoundByIdByScanTagAndByLinkParameter() {
        StopActivity byId = open(new Intent().putExtra(StopActivity.EXTRA_STOP_ID, "104"));
        assertEquals("Tartu", title(byId));
        // Home must start MainActivity and finish the stop screen.
        byId.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        started(byId, MainActivity.class);
        assertTrue(byId.isFinishing());
        // The log is cleared so that the scan event found below comes from this launch alone.
        ShadowLog.clear();
        // The scan path ending in T101 opens stop 101. The analytics log must then hold a
        // received_scan event with tag_id=qr.
        StopActivity byTag = launch(StopActivity.class, link("https://scan.transit.example/qr/T101"));
        assertEquals("Balti jaam", title(byTag));
        View alert = byTag.findViewById(R.id.vServiceAlert);
        waitFor("alerts of the scanned stop", () -> alert.getVisibility() == View.VISIBLE);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("received_scan")
                && log.msg.contains("tag_id=qr")));
        // A link with an id query parameter opens stop 105; the extra orig parameter does not
        // prevent this.
        assertEquals("Tapa", title(launch(StopActivity.class, link("https://transit.example/stop?id=105&orig=poster"))));
    }

    @Test
    public void withoutServerNowTabShowsNextDayOfDatabaseDepartures() {
        // With live departures off, every row comes from the database and shows realtime 0.
        withoutLiveDepartures();
        ListView now = list(open(new Intent().putExtra(StopActivity.EXTRA_STOP, BALTI_JAAM)), CurrentDeparturesFragment.class);

        List<Long> times = column(now, "departureTime").stream()
                .map(time -> Util.getDepartureCalendar(time).getTimeInMillis()).collect(Collectors.toList());
        assertTrue(column(now, "realtime").stream().allMatch("0"::equals));
        // The allowed window starts one minute before now and spans 24 hours plus one minute,
        // which leaves room for time passing during the test.
        long start = System.currentTimeMillis() - 60_000;
        assertTrue(times.stream().allMatch(time -> time >= start && time <= start + 24 * 3600_000L + 60_000));
        // The times must already be in ascending order.
        assertEquals(times.stream().sorted().collect(Collectors.toList()), times);
        // "Next day" stands above the first of tomorrow's departures alone
        LocalDate today = LocalDate.now();
        // tomorrow holds at most one index: the first row whose date is not today. The separator
        // must be visible on exactly that row, or on no row when every departure is today.
        List<Integer> tomorrow = IntStream.range(0, times.size()).filter(i -> !today.equals(Instant.ofEpochMilli(times.get(i))
                .atZone(ZoneId.systemDefault()).toLocalDate())).boxed().limit(1).collect(Collectors.toList());
        assertEquals(tomorrow, IntStream.range(0, times.size()).filter(i -> now.getAdapter().getView(i, null, now)
                .findViewById(R.id.tvSeparator).getVisibility() == View.VISIBLE).boxed().collect(Collectors.toList()));
    }

    @Test
    public void noDatabaseShowsDialogAndUnknownStopGoesBack() {
        // The database is not installed, so the no-database dialog appears. After its positive
        // button is clicked and the looper is idled, MainActivity must have been started.
        StopActivity withoutDatabase = launch(StopActivity.class, new Intent(app, StopActivity.class).putExtra(StopActivity.EXTRA_STOP_ID, "101"));
        assertEquals(app.getString(R.string.text_no_database), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        started(withoutDatabase, MainActivity.class);

        // An unknown id makes the screen show the unknown-stop toast, finish and start
        // MainActivity.
        StopActivity unknown = open(new Intent().putExtra(StopActivity.EXTRA_STOP_ID, "999"));
        waitFor("back to main", unknown::isFinishing);
        assertEquals(app.getString(R.string.error_unknown_stop_id), ShadowToast.getTextOfLatestToast());
        started(unknown, MainActivity.class);

        // a scanned address without a tag names no stop either
        StopActivity withoutTag = launch(StopActivity.class, link("https://scan.transit.example/qr"));
        waitFor("back to main", withoutTag::isFinishing);
        started(withoutTag, MainActivity.class);
    }

    @Test
    public void pickingLinesTogglesFavouritesAndTheStopsStar() {
        installDatabase();
        FavouriteRoutesActivity activity = launch(FavouriteRoutesActivity.class,
                new Intent(app, FavouriteRoutesActivity.class).putExtra(FavouriteRoutesActivity.EXTRA_STOP, BALTI_JAAM));
        ListView lines = list(activity, LinesForStopFragment.class);
        // Row 1's route id is read before the click, so it can be compared with the stored
        // favourites.
        String route = column(lines, "route_id").get(1);

        View row = lines.getAdapter().getView(1, null, lines);
        // Clicking the row checks its box and stores that route as stop 101's only favourite,
        // which a newly launched StopActivity shows as a selected star. A second click unchecks
        // the box and leaves the stop with no favourites.
        lines.performItemClick(row, 1, 1);
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox_favourite)).isChecked());
        assertEquals(List.of(route), SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("101"));
        StopActivity stop = launch(StopActivity.class, new Intent(app, StopActivity.class).putExtra(StopActivity.EXTRA_STOP, BALTI_JAAM));
        assertEquals(R.drawable.ic_star_menu_selected, shadowOf(stop.getToolbar().getMenu().findItem(R.id.menu_favorite).getIcon()).getCreatedFromResId());

        lines.performItemClick(row, 1, 1);
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox_favourite)).isChecked());
        assertTrue(SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("101").isEmpty());
    }
}
