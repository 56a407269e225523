/*
 * Shows the departures of one trip from a chosen stop and can show the route on a map. The stop,
 * trip and time arrive as serialized extras. The time supplies the trip id and the stop supplies
 * its id for TripDeparturesFragment. Trip and stop are kept in fields for the title and the map
 * menu item.
 */
package com.obvara.transit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obvara.transit.R;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.fragment.TripDeparturesFragment;

public class TripDeparturesActivity extends BaseActivity {

    public static final String EXTRA_TRIP = "com.obvara.transit.activity" + ".TripDeparturesActivity.EXTRA_TRIP";
    public static final String EXTRA_TIME = "com.obvara.transit.activity" + ".TripDeparturesActivity.EXTRA_TIME";
    public static final String EXTRA_STOP = "com.obvara.transit.activity" + ".TripDeparturesActivity.EXTRA_STOP";
    
    /**
     * Tag under which addFragmentIfNeeded registers the departures fragment.
     */
    private static final String FRAGMENT_TAG_TRIP_DEPARTURES = "com.obvara.transit" + ".activity.TripDeparturesActivity.FRAGMENT_TAG_TRIP_DEPARTURES";
    
    private SimpleTrip trip;
    private Stop stop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stop = (Stop) getIntent().getExtras().getSerializable(EXTRA_STOP);
        trip = (SimpleTrip) getIntent().getExtras().getSerializable(EXTRA_TRIP);
        // All three extras are required. The time is read only here, because only its trip id is
        // needed.
        Time time = (Time) getIntent().getExtras().getSerializable(EXTRA_TIME);
        initToolbar();
        TripDeparturesFragment fragment = TripDeparturesFragment.newInstance(time.getTripId(), stop.getStopId());
        addFragmentIfNeeded(FRAGMENT_TAG_TRIP_DEPARTURES, R.id.container_fragment, fragment);
    }

    private void initToolbar() {
        // For a trip with short name "12" and long name "Centre", the title reads "12 - Centre".
        String title = trip.getRouteShortName() + " - " + trip.getTripLongName();
        setupToolbar(title, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the route location item is handled here, and every item is passed on to the base
        // class afterwards.
        if (R.id.menu_route_location == id) {
            Intent intent = new Intent(this, MapActivity.class);
            // MapActivity receives both the stop and the trip.
            intent.putExtra(MapActivity.EXTRA_STOP, stop);
            intent.putExtra(MapActivity.EXTRA_TRIP, trip);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }

}
