/*
 * Exercises the favourites tab over the installed default database. Favourites are stored as stop
 * and route pairs, and the tab builds one child page per distinct stop with a shared title. Each
 * page lists departures from the server, or from the database when the server answers 503, and
 * shows a service alert banner when the stop has one. The helpers wait on the main looper because
 * pages, titles and lists fill in after background loads. The tests also cover the empty text,
 * favourites rewritten when a route has no departures, header and row taps, and putting the
 * nearest stop first.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.FavouriteItemFragment;
import com.obvara.transit.fragment.FavouritesFragment;
import com.obvara.transit.fragment.SearchFragment;
import com.obvara.transit.util.SharedPrefsHelper;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The favourites tab. */
public class FavouritesTest extends AppTestCase {

    /**
     * The fragment can be listed before its view exists, so the wait also needs a view.
     */
    private FavouritesFragment favouritesTab(MainActivity activity) {
        waitFor("favourites tab", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FavouritesFragment && f.getView() != null));
        return (FavouritesFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FavouritesFragment).findFirst().get();
    }

    /**
     * The database is installed before launch, so no first-start download dialog appears.
     */
    private MainActivity start() {
        installDatabase();
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /**
     * Pages are child fragments of the tab, created by the pager after its adapter is set; each is
     * matched by stop id.
     */
    private FavouriteItemFragment page(FavouritesFragment tab, String stopId) {
        waitFor("page of stop " + stopId, () -> tab.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FavouriteItemFragment && f.getView() != null && ((FavouriteItemFragment) f).getStopId().equals(stopId)));
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (f instanceof FavouriteItemFragment && ((FavouriteItemFragment) f).getStopId().equals(stopId)) {
                return (FavouriteItemFragment) f;
            }
        }
        // Reached only if the page disappears between the wait and this loop.
        throw new AssertionError();
    }

    private ListView departures(FavouriteItemFragment page) {
        // the page's view is made again when the favourites change and the pager is set up anew
        waitFor("departures", () -> page.getView() != null
                && ((ListView) page.getView().findViewById(R.id.lvList)).getAdapter().getCount() > 0);
        return page.getView().findViewById(R.id.lvList);
    }

    /**
     * The title is filled in after loading, so it is read only once it is visible and non-empty.
     */
    private String title(FavouritesFragment tab) {
        TextView title = tab.getView().findViewById(R.id.title);
        waitFor("title", () -> title.getVisibility() == View.VISIBLE && title.length() > 0);
        return title.getText().toString();
    }

    @Test
    public void noFavouritesShowsTextWhoseTapOpensSearch() {
        MainActivity activity = start();
        FavouritesFragment tab = favouritesTab(activity);
        TextView empty = tab.getView().findViewById(R.id.empty_text);
        waitFor("empty text", () -> empty.getVisibility() == View.VISIBLE);

        // Tapping the empty text must switch the activity to the search tab.
        empty.performClick();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment));
    }

    @Test
    public void favouritesShowPagePerStopWithTheirLinesDepartures() {
        // Stop 101 with R10 and B5 and stop 104 with R10 give two distinct stops, so two pages.
        storeFavourites("101", "R10", "101", "B5", "104", "R10");
        MainActivity activity = start();
        FavouritesFragment tab = favouritesTab(activity);

        ViewPager pager = tab.getView().findViewById(R.id.favourites_pager);
        waitFor("pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // With no known location the first page is stop 101, titled Balti jaam.
        assertEquals("Balti jaam", title(tab));
        ListView list = departures(page(tab, "101"));
        // the database's departures show until the server's live ones arrive
        waitFor("live departures", () -> column(list, "realtime").stream().allMatch("1"::equals));
        // Compared as sets because the rows are ordered by time, not by route.
        assertEquals(new HashSet<>(Arrays.asList("R10", "B5")), new HashSet<>(column(list, "routeId")));
        List<String> times = column(list, "departureTime");
        // A list equal to its sorted copy shows the rows come in departure time order, compared as
        // strings.
        assertEquals(times.stream().sorted().toList(), times);

        // The tab's single title follows the current page, so page 1 shows stop 104's name.
        pager.setCurrentItem(1);
        waitFor("second title", () -> "Tartu".equals(((TextView) tab.getView().findViewById(R.id.title)).getText().toString()));

        pager.setCurrentItem(0);
        // The header opens the stop of the current page, here stop 101 again.
        tab.getView().findViewById(R.id.header_container).performClick();
        Intent stopIntent = started(activity, StopActivity.class);
        assertEquals("101", ((Stop) stopIntent.getSerializableExtra(StopActivity.EXTRA_STOP)).getStopId());

        click(list, 0);
        // This start is looked for on the application, which is where the row click's start is
        // recorded.
        Intent timesIntent = started(app, ScheduleTimesActivity.class);
        assertEquals("101", ((Stop) timesIntent.getSerializableExtra(ScheduleTimesActivity.EXTRA_STOP)).getStopId());
        assertEquals(column(list, "routeId").get(0), ((SimpleTrip) timesIntent.getSerializableExtra(ScheduleTimesActivity.EXTRA_TRIP)).getRouteId());
    }

    @Test
    public void favouriteRouteWithoutDeparturesIsReplacedByTheStopsRoutes() {
        // B5 has no departures at stop 103, so the app replaces the favourite with that stop's
        // routes, here only R20.
        storeFavourites("103", "B5");
        MainActivity activity = start();
        FavouritesFragment tab = favouritesTab(activity);

        waitFor("replaced favourite", () -> SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("103").equals(List.of("R20")));
        ListView list = departures(page(tab, "103"));
        assertEquals(new HashSet<>(List.of("R20")), new HashSet<>(column(list, "routeId")));
    }

    @Test
    public void withoutServerDeparturesComeFromTheDatabase() {
        storeFavourites("101", "R20");
        // Departures answer 503, so rows come from the database and have realtime 0.
        withoutLiveDepartures();
        MainActivity activity = start();
        FavouritesFragment tab = favouritesTab(activity);

        ListView list = departures(page(tab, "101"));
        assertEquals(new HashSet<>(List.of("R20")), new HashSet<>(column(list, "routeId")));
        assertTrue(column(list, "realtime").stream().allMatch("0"::equals));
    }

    @Test
    public void pageOfStopWithoutItsOwnFavouritesShowsAllItsDepartures() {
        storeFavourites("101", "B5");
        withoutLiveDepartures();
        MainActivity activity = start();
        // Stop 104 has no favourites of its own, so its page is built directly and added over the
        // content view.
        FavouriteItemFragment page = FavouriteItemFragment.newInstance(stop("104", "Tartu", 58.373, 26.71));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertTrue(column(departures(page), "realtime").stream().allMatch("0"::equals));

        // Dropping the 503 override lets a second page of the same stop get live rows.
        server.http().removeContext(transitapi.TransitApiServer.PATH + "elron/departures");
        FavouriteItemFragment live = FavouriteItemFragment.newInstance(stop("104", "Tartu", 58.373, 26.71));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, live).commitNow();
        ListView liveList = departures(live);
        waitFor("live departures", () -> column(liveList, "realtime").stream().allMatch("1"::equals));
    }

    @Test
    public void stopServiceAlertsShowInBannerOnlyWhereThereAreSome() {
        // In the default data, stop 101 has an alert starting with "Track works" and stop 104 has
        // none.
        storeFavourites("101", "R10", "104", "R10");
        FavouritesFragment tab = favouritesTab(start());

        View withAlerts = page(tab, "101").getView().findViewById(R.id.vServiceAlert);
        waitFor("alert banner", () -> withAlerts.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) withAlerts.findViewById(R.id.tvAlert)).getText().toString().startsWith("Track works"));
        View without = page(tab, "104").getView().findViewById(R.id.vServiceAlert);
        assertEquals(View.GONE, without.getVisibility());
    }

    @Test
    public void knownLocationPutsNearestStopFirst() {
        // A last known GPS location at 58.38, 26.72 lies near stop 104 at 58.373, 26.71.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location atTartu = new Location(LocationManager.GPS_PROVIDER);
        atTartu.setLatitude(58.38);
        atTartu.setLongitude(26.72);
        atTartu.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, atTartu);
        storeFavourites("101", "R10", "104", "R10");

        FavouritesFragment tab = favouritesTab(start());
        // Tartu comes first although it was stored second, so the page order follows the distance.
        assertEquals("Tartu", title(tab));
        assertFalse(tab.getView().findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertNotNull(page(tab, "104"));
    }
}
