/*
 * Exercises three screens under Robolectric: a route's stop list, a line's hour-by-hour timetable
 * at one stop, and one trip's stops with times. Each test calls installDatabase, launches its
 * activity with the R10 trip from tallinnTartu() plus a Stop or Time extra where the screen needs
 * one, then waits in filledList until a shown list has rows. Rows are checked by asking the
 * adapter for a fresh view per position. Clicks, spans and menu items are followed to the Intent
 * they start, and that Intent's extras are checked.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvara.transit.activity.MapActivity;
import com.obvara.transit.activity.RouteActivity;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.activity.TripDeparturesActivity;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.util.SharedPrefsHelper;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The route screen, a line's timetable at a stop, a trip's stops and times. */
public class TimetableTest extends AppTestCase {

    /**
     * Stop 101 is where the extra timetable trip starts and the stop whose favourite routes are
     * checked.
     */
    private static final Stop BALTI_JAAM = stop("101", "Balti jaam", 59.44, 24.737);

    /**
     * The R10 trip, direction 0, handed to every screen; map intents are expected to carry R10
     * back.
     */
    private static SimpleTrip tallinnTartu() {
        SimpleTrip trip = new SimpleTrip();
        trip.setRouteId("R10");
        trip.setRouteShortName("10");
        trip.setTripLongName("Balti jaam - Tartu");
        trip.setRouteType(2);
        trip.setDirectionId(0);
        return trip;
    }

    private static ListView filledList(android.app.Activity activity) {
        // The lambda's result is thrown away, so once waitFor returns, the list is looked up a
        // second time.
        waitFor("list", () -> visibleList(activity) != null);
        return visibleList(activity);
    }

    /** The shown list that has rows, or null. */
    private static ListView visibleList(android.app.Activity activity) {
        List<View> found = new ArrayList<>();
        // Gathers every ListView under the decor view. isShown then skips lists with a hidden
        // parent, and the first match in depth-first order wins; a list with no adapter or zero
        // rows counts as not ready yet.
        collect(activity.getWindow().getDecorView(), found);
        for (View view : found) {
            if (view.isShown() && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) {
                return (ListView) view;
            }
        }
        return null;
    }

    private static void collect(View view, List<View> found) {
        // Stops at a ListView without looking inside it, so a list inside another list's rows is
        // never collected.
        if (view instanceof ListView) {
            found.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void routeScreenListsStopsInTravelOrderWithDashedLine() {
        installDatabase();
        RouteActivity activity = launch(RouteActivity.class, new Intent(app, RouteActivity.class).putExtra(RouteActivity.EXTRA_TRIP, tallinnTartu()));
        ListView stops = filledList(activity);

        assertEquals(List.of("Balti jaam", "Ülemiste", "Tapa", "Tartu"), column(stops, "stop_name"));
        // getView with a null convertView inflates a fresh row, so the checks don't depend on
        // which rows are on screen.
        View first = stops.getAdapter().getView(0, null, stops);
        View middle = stops.getAdapter().getView(1, null, stops);
        View last = stops.getAdapter().getView(3, null, stops);
        // The first stop gets only the lower half of the dashed line, middle stops the full line
        // and the last stop the upper half, so the line joins the stops without running past
        // either end.
        assertEquals(R.drawable.ic_dashed_line_bottom, shadowOf(((android.widget.ImageView) first.findViewById(R.id.dashed_line)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_dashed_line, shadowOf(((android.widget.ImageView) middle.findViewById(R.id.dashed_line)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_dashed_line_top, shadowOf(((android.widget.ImageView) last.findViewById(R.id.dashed_line)).getDrawable()).getCreatedFromResId());

        // Row 2 is Tapa, stop 105, whose timetable should open.
        click(stops, 2);
        Intent times = started(activity, ScheduleTimesActivity.class);
        assertEquals("105", ((Stop) times.getSerializableExtra(ScheduleTimesActivity.EXTRA_STOP)).getStopId());
        // Selects the location item the way the options panel would, through onMenuItemSelected.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_route_location));
        Intent map = started(activity, MapActivity.class);
        assertEquals("R10", ((SimpleTrip) map.getSerializableExtra(MapActivity.EXTRA_TRIP)).getRouteId());
    }

    @Test
    public void timetableShowsHoursWithMinutesAndHighlightsTheCurrentHour() throws Exception {
        // one more trip that leaves Balti jaam in the current hour, so the current hour has a row
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Minute 59 of the current hour, e.g. 14:59:00 when run at 14:20; the trip's last stop,
        // 104, is reached at 23:59.
        String time = String.format("%02d:59:00", hour);
        publishNewData("INSERT INTO gtfs_trips VALUES (1999, 'R10', 'DAILY', 'Balti jaam - Tartu', 'Tartu', 0, 'A', 0, 2);\n"
                + "INSERT INTO gtfs_stop_times VALUES (1999, 101, 1, '" + time + "', '" + time + "'), (1999, 104, 4, '23:59:00', '23:59:00');\n");
        installDatabase();
        ScheduleTimesActivity activity = launch(ScheduleTimesActivity.class, new Intent(app, ScheduleTimesActivity.class)
                .putExtra(ScheduleTimesActivity.EXTRA_STOP, BALTI_JAAM).putExtra(ScheduleTimesActivity.EXTRA_TRIP, tallinnTartu()));

        TabPageIndicator tabs = activity.findViewById(R.id.piIndicator);
        assertEquals("Workday", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Holiday", ((TextView) tabs.getChildAt(2)).getText().toString());
        ListView hours = filledList(activity);
        // Hour 0 is expected as "24", so a run just after midnight looks for row "24"; at 7
        // o'clock it looks for "07".
        String currentHour = String.format("%02d", hour == 0 ? 24 : hour);
        // Stays -1 until a row matches. Every row is checked: the current one for colorPrimary,
        // all others for text_dark.
        int current = -1;
        for (int i = 0; i < hours.getAdapter().getCount(); i++) {
            View row = hours.getAdapter().getView(i, null, hours);
            TextView hourText = row.findViewById(R.id.tvHour);
            if (hourText.getText().toString().equals(currentHour)) {
                current = i;
                assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), hourText.getCurrentTextColor());
            } else {
                assertEquals(ContextCompat.getColor(app, R.color.text_dark), hourText.getCurrentTextColor());
            }
        }
        assertTrue("a row for hour " + currentHour, current >= 0);
        // The list must have scrolled so that the current hour's row lies between the first and
        // last visible positions.
        assertTrue("scrolled to the current hour", hours.getFirstVisiblePosition() <= current && current <= hours.getLastVisiblePosition());

        View seven = hours.getAdapter().getView(sevenOClockRow(hours), null, hours);
        Spanned minutes = (Spanned) ((TextView) seven.findViewById(R.id.tvMinutes)).getText();
        assertTrue(minutes.toString().startsWith("05*"));
        assertEquals(1, minutes.getSpans(0, minutes.length(), ForegroundColorSpan.class).length);
        // Index + 1 is the row after 07, whatever hour it shows. It must have exactly one span
        // that changes text metrics, and its first clickable span opens the trip screen for trip
        // 1008.
        View eight = hours.getAdapter().getView(sevenOClockRow(hours) + 1, null, hours);
        Spanned other = (Spanned) ((TextView) eight.findViewById(R.id.tvMinutes)).getText();
        assertEquals(1, other.getSpans(0, other.length(), MetricAffectingSpan.class).length);

        other.getSpans(0, other.length(), ClickableSpan.class)[0].onClick(eight);
        Intent trip = started(app, TripDeparturesActivity.class);
        assertEquals(1008, ((Time) trip.getSerializableExtra(TripDeparturesActivity.EXTRA_TIME)).getTripId());

        // The favourite item toggles: the first selection stores R10 for stop 101, and the second
        // removes it, leaving an empty list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
        assertEquals(List.of("R10"), SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("101"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
        assertTrue(SharedPrefsHelper.getFavouritesHelper(app).getFavouriteRouteIdsForStop("101").isEmpty());
    }

    /**
     * Searches by the tvHour text, building each row afresh; an AssertionError fails the test when
     * no row reads 07.
     */
    private static int sevenOClockRow(ListView hours) {
        for (int i = 0; i < hours.getAdapter().getCount(); i++) {
            if (((TextView) hours.getAdapter().getView(i, null, hours).findViewById(R.id.tvHour)).getText().toString().equals("07")) {
                return i;
            }
        }
        throw new AssertionError("no 07 row");
    }

    @Test
    public void tripScreenListsItsStopsWithTheOpeningStopHighlighted() {
        installDatabase();
        // Opens the trip at Tapa, stop 105, with a Time for trip 1007 at 07:05.
        TripDeparturesActivity activity = launch(TripDeparturesActivity.class, new Intent(app, TripDeparturesActivity.class)
                .putExtra(TripDeparturesActivity.EXTRA_STOP, stop("105", "Tapa", 59.26, 25.958))
                .putExtra(TripDeparturesActivity.EXTRA_TRIP, tallinnTartu())
                .putExtra(TripDeparturesActivity.EXTRA_TIME, new Time("20261218 07:05:00", 1007, 1)));
        ListView stops = filledList(activity);

        assertEquals(List.of("Balti jaam", "Ülemiste", "Tapa", "Tartu"), column(stops, "stopName"));
        View tapa = stops.getAdapter().getView(2, null, stops);
        assertEquals("08:00", ((TextView) tapa.findViewById(R.id.tvDepartureTime)).getText().toString());
        // The opening stop's name is in primary_color, while other stops, checked on row 0, stay
        // text_dark.
        assertEquals(ContextCompat.getColor(app, R.color.primary_color), ((TextView) tapa.findViewById(R.id.tvDepartureStopName)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.text_dark),
                ((TextView) stops.getAdapter().getView(0, null, stops).findViewById(R.id.tvDepartureStopName)).getCurrentTextColor());

        // Row 3 is Tartu, stop 104, which opens the stop screen with a string id rather than a
        // Stop object.
        click(stops, 3);
        Intent stop = started(activity, StopActivity.class);
        assertEquals("104", stop.getStringExtra(StopActivity.EXTRA_STOP_ID));
        assertEquals(R.drawable.ic_location, shadowOf(activity.getToolbar().getMenu().findItem(R.id.menu_route_location).getIcon()).getCreatedFromResId());
        // The map gets both the opening stop and the trip.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_route_location));
        Intent map = started(activity, MapActivity.class);
        assertEquals("105", ((Stop) map.getSerializableExtra(MapActivity.EXTRA_STOP)).getStopId());
        assertEquals("R10", ((SimpleTrip) map.getSerializableExtra(MapActivity.EXTRA_TRIP)).getRouteId());
    }
}
