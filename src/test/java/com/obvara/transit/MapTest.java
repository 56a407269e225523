/*
 * Exercises the map fragment both as a tab of MainActivity and inside MapActivity. mapOf must run
 * first for each activity: it finds the MapFragment, asks it for its map and stores both in fields
 * that markerTitles, marker, tap and lines all read. A tap turns a coordinate into a screen point
 * and dispatches a touch there on the first child of the map container. It then idles the main
 * looper so click handlers have run before the checks.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.activity.MapActivity;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.MapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** The map tab and the map screen. */
public class MapTest extends AppTestCase {

    private MapFragment fragment;
    private GoogleMap map;

    private void mapOf(androidx.fragment.app.FragmentActivity activity) {
        // Two waits are needed: the first for a MapFragment with a view, the second for the
        // callback to deliver the map, since getMapAsync may answer after it returns.
        waitFor("map", () -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MapFragment && f.getView() != null));
        fragment = (MapFragment) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MapFragment).findFirst().get();
        fragment.getMapAsync(googleMap -> map = googleMap);
        waitFor("map ready", () -> map != null);
    }

    private List<String> markerTitles() {
        // Titles are sorted so that comparisons do not depend on the order in which markers were
        // added.
        return map.getMarkers().stream().map(Marker::getTitle).sorted().collect(Collectors.toList());
    }

    private Marker marker(String title) {
        // get throws when no marker has the title, which fails the test at that point.
        return map.getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
    }

    private void tap(LatLng position) {
        PointF point = map.toScreenLocation(position);
        tap(point.x, point.y);
    }

    private void tap(float x, float y) {
        View mapView = ((ViewGroup) fragment.getView().findViewById(R.id.map_container)).getChildAt(0);
        // Only an ACTION_UP event is dispatched, with zero down time and zero event time.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs the work posted by the touch before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private TextView lines() {
        return fragment.getView().findViewById(R.id.tvLinesForStop);
    }

    @Test
    public void mapTabShowsVisibleStopsAndRoutesOfTappedStop() {
        installDatabase();
        MainActivity activity = launch(MainActivity.class, new Intent(app, MainActivity.class));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        mapOf(activity);

        // At the default camera position, exactly three stops are in view.
        waitFor("stop markers", () -> markerTitles().size() == 3);
        assertEquals(List.of("Balti jaam", "Kitseküla", "Ülemiste"), markerTitles());
        assertEquals(Configuration.DEFAULT_LATITUDE, map.getCameraPosition().target.latitude, 1e-6);

        // Moving the camera to around Tartu must add its marker, which shows that markers follow
        // the visible region. The camera is then moved back near Tallinn for the rest of the test.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(58.3730, 26.7100), 11));
        assertTrue(markerTitles().contains("Tartu"));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.4406, 24.7358), 11));

        Marker baltiJaam = marker("Balti jaam");
        // The first tap on a marker opens the info panel, switches the marker to the highlighted
        // icon and shows its info window. A second tap on the same marker starts StopActivity for
        // stop 101.
        tap(baltiJaam.getPosition());
        waitFor("lines panel", () -> lines().length() > 0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llInfoWindow).getVisibility());
        assertEquals(R.drawable.ic_stop_highlighted, baltiJaam.getIcon().getResourceId());
        assertTrue(baltiJaam.isInfoWindowShown());

        tap(baltiJaam.getPosition());
        Intent stopIntent = started(activity, StopActivity.class);
        assertEquals("101", ((Stop) stopIntent.getSerializableExtra(StopActivity.EXTRA_STOP)).getStopId());

        // The lines text holds one clickable span per line at the stop, three here. Clicking the
        // first span draws that route as one polyline, marks its stops and shows the trip holder,
        // which opens ScheduleTimesActivity for stop 101.
        ClickableSpan[] lineLinks = ((Spanned) lines().getText()).getSpans(0, lines().length(), ClickableSpan.class);
        assertEquals(3, lineLinks.length);
        lineLinks[0].onClick(lines());
        waitFor("route on map", () -> map.getPolylines().size() == 1);
        assertTrue(markerTitles().size() >= 2);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.rlTripHolder).getVisibility());

        fragment.getView().findViewById(R.id.rlTripHolder).performClick();
        Intent times = started(activity, ScheduleTimesActivity.class);
        assertEquals("101", ((Stop) times.getSerializableExtra(ScheduleTimesActivity.EXTRA_STOP)).getStopId());

        // A tap near the top-left corner, away from any marker, clears the route, brings back the
        // plain stop markers and hides the trip holder.
        tap(2, 2);
        waitFor("stops again", () -> map.getPolylines().isEmpty() && !map.getMarkers().isEmpty());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.rlTripHolder).getVisibility());
    }

    @Test
    public void mapScreenOpensAtStopWithItsLinesWithTripOrAtDefault() {
        installDatabase();
        Stop tartu = stop("104", "Tartu", 58.3730, 26.7100);
        MapActivity activity = launch(MapActivity.class, new Intent(app, MapActivity.class).putExtra(MapActivity.EXTRA_STOP, tartu));
        mapOf(activity);
        assertEquals(58.3730, map.getCameraPosition().target.latitude, 1e-6);
        waitFor("lines of the stop", () -> lines().length() > 0);

        SimpleTrip trip = new SimpleTrip();
        trip.setRouteId("R20");
        trip.setTripLongName("Tallinn - Keila");
        trip.setDirectionId(0);
        // map is cleared before each new launch, so that the wait in mapOf sees the new activity's
        // map instead of the old one still held in the field.
        map = null;
        activity = launch(MapActivity.class, new Intent(app, MapActivity.class).putExtra(MapActivity.EXTRA_TRIP, trip));
        mapOf(activity);
        // The trip's route is drawn as one polyline of three points, with its three stops as
        // markers.
        waitFor("route", () -> map.getPolylines().size() == 1);
        assertEquals(List.of("Balti jaam", "Keila", "Kitseküla"), markerTitles());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        map = null;
        // The activity is built through its controller so that it can be recreated below.
        ActivityController<MapActivity> atDefault = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup();
        mapOf(atDefault.get());
        assertEquals(Configuration.DEFAULT_LATITUDE, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(Configuration.DEFAULT_LONGITUDE, map.getCameraPosition().target.longitude, 1e-6);
        waitFor("stop markers", () -> markerTitles().size() == 3);

        // a new view of the map gets the loaded stops again, as after a rotation
        map = null;
        mapOf(atDefault.recreate().get());
        waitFor("stop markers again", () -> markerTitles().size() == 3);
    }
}
