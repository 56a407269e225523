/*
 * Tests the search fragment that MainActivity's search box opens. Typed text fills one list with
 * matching stops followed by routes ordered by TripSearchComparator. Rows open the stop or route
 * screen, and both up and back close the fragment without finishing the activity. openSearch must
 * run before searchOpen, because it sets the activity field that searchOpen reads. One test calls
 * TripSearchComparator directly on trips built by hand.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.activity.RouteActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.comparator.TripSearchComparator;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.SearchFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Search. */
public class SearchTest extends AppTestCase {

    private MainActivity activity;

    private SearchFragment openSearch() {
        installDatabase();
        activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        activity.findViewById(R.id.search_box).performClick();
        // get fails the test if clicking the search box added no SearchFragment.
        return (SearchFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchFragment).findFirst().get();
    }

    private boolean searchOpen() {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment);
    }

    @Test
    public void typingShowsMatchingStopsThenRoutesAndTapsOpenThem() {
        SearchFragment search = openSearch();
        // the toolbar with the field is drawn over the shadow that animateViewsIn raises
        assertTrue(search.getView().findViewById(R.id.toolbar).getZ() > search.getView().findViewById(R.id.toolbar_shadow).getZ());
        EditText input = search.getView().findViewById(R.id.input_search_string);
        ListView list = search.getView().findViewById(R.id.lvList);

        // For balti the list holds seven rows: row 0 is the Balti jaam stop and rows 1 to 6 are
        // routes. The three routes that start at Balti jaam come before the three that end there.
        input.setText("balti");
        List<String> routes = List.of("Balti jaam - Ülemiste", "Balti jaam - Tartu", "Balti jaam - Keila",
                "Ülemiste - Balti jaam", "Tartu - Balti jaam", "Keila - Balti jaam");
        waitFor("stops, then routes by TripSearchComparator", () -> list.getAdapter() != null
                && list.getAdapter().getCount() == 7 && routes.equals(column(list, "trip_long_name").subList(1, 7)));
        View stopRow = list.getAdapter().getView(0, null, list);
        TextView stopName = stopRow.findViewById(R.id.tvStopName);
        assertEquals("Balti jaam", stopName.getText().toString());
        // Exactly one bold span covers offsets 0 to 5, the five letters of balti at the start of
        // Balti jaam.
        StyleSpan[] bold = ((Spanned) stopName.getText()).getSpans(0, stopName.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(0, ((Spanned) stopName.getText()).getSpanStart(bold[0]));
        assertEquals(5, ((Spanned) stopName.getText()).getSpanEnd(bold[0]));
        assertEquals("Tallinn", ((TextView) stopRow.findViewById(R.id.tvSubtitle)).getText().toString());

        // Row 0 opens StopActivity for stop 101, and row 1, the first route, opens RouteActivity
        // for B5.
        click(list, 0);
        Intent stop = started(activity, StopActivity.class);
        assertEquals("101", ((Stop) stop.getSerializableExtra(StopActivity.EXTRA_STOP)).getStopId());
        click(list, 1);
        Intent route = started(activity, RouteActivity.class);
        assertEquals("B5", ((SimpleTrip) route.getSerializableExtra(RouteActivity.EXTRA_TRIP)).getRouteId());

        input.setText("qwerty");
        TextView noResults = search.getView().findViewById(R.id.tvNoResults);
        waitFor("no results", () -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.text_no_results_found), noResults.getText().toString());

        // Clearing the text removes the adapter altogether instead of leaving an empty one.
        input.setText("");
        assertNull(list.getAdapter());
    }

    @Test
    public void routesWithoutTheTextInTheirNameSortAfterTheOnesWithIt() {
        List<SimpleTrip> trips = new ArrayList<>();
        for (String name : List.of("Balti jaam - Keila", "Balti jaam - Tartu", "Tartu - Balti jaam")) {
            SimpleTrip trip = new SimpleTrip();
            trip.setRouteShortName("10");
            trip.setTripLongName(name);
            trips.add(trip);
        }
        // With the query tartu, the name that starts with Tartu sorts first, then the name that
        // contains it later, then the name without it. The input list is in a different order.
        trips.sort(new TripSearchComparator("tartu"));
        assertEquals(List.of("Tartu - Balti jaam", "Balti jaam - Tartu", "Balti jaam - Keila"),
                trips.stream().map(SimpleTrip::getTripLongName).collect(Collectors.toList()));
    }

    @Test
    public void upButtonAndBackCloseSearch() {
        SearchFragment search = openSearch();
        // Up and back must each remove the fragment while MainActivity stays open. The search box
        // is clicked again in between to reopen search.
        search.getView().findViewById(R.id.btn_up).performClick();
        waitFor("search closed by up", () -> !searchOpen());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.search_box).performClick();
        assertTrue(searchOpen());
        activity.onBackPressed();
        waitFor("search closed by back", () -> !searchOpen());
        assertFalse(activity.isFinishing());
    }
}
