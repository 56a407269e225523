/*
 * Shows a single map fragment. It is centred on a stop passed in the intent, or else on the
 * current location or the configured default, and an optional trip from the intent goes to the
 * fragment as well. The fragment is added once under a fixed tag, so a recreated activity keeps
 * the existing fragment instead of adding another on top.
 */
package com.obvara.transit.activity;

import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obvara.transit.Configuration;
import com.obvara.transit.R;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.MapFragment;

/**
 * MapActivity is used for showing a stop or trip on the map
 */
public class MapActivity extends BaseActivity {

    public static final String FRAGMENT_TAG_MAP = "com.obvara.transit.activity.FRAGMENT_TAG_MAP";

    public static final String EXTRA_STOP = "com.obvara.transit.activity.EXTRA_STOP";
    public static final String EXTRA_TRIP = "com.obvara.transit.activity.EXTRA_TRIP";


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(getString(R.string.title_map_activity), true);

        double latitude;
        double longitude;
        Stop stop;
        SimpleTrip trip;

        enableLocationWatcher();

        Location location = new Location("");

        // With a stop extra, the stop's coordinates are used instead of the device location.
        if (getIntent().hasExtra(EXTRA_STOP)) {
            stop = (Stop) getIntent().getExtras().getSerializable(EXTRA_STOP);
            location.setLatitude(stop.getLatitude());
            location.setLongitude(stop.getLongitude());
        }
        else {
            stop = null;
            // Replaces the blank Location made above; the default is applied only when the watcher
            // has no location.
            location = locationWatcher.getLocation();
            if (location == null) {
                location = new Location("");
                // Tallinn
                location.setLatitude(Configuration.DEFAULT_LATITUDE);
                location.setLongitude(Configuration.DEFAULT_LONGITUDE);
            }
        }
        // The trip is optional and is passed through even when no stop is given.
        trip = getIntent().hasExtra(EXTRA_TRIP) ? (SimpleTrip) getIntent().getExtras().getSerializable(EXTRA_TRIP) : null;

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        setupMapFragment(latitude, longitude, stop, trip);
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }

    /**
     * Setup map fragment to be used by this activity
     *
     * @param stop the stop to center the map on
     * @param trip the trip to show on the map
     */
    public void setupMapFragment(double latitude, double longitude, Stop stop, SimpleTrip trip) {

        FragmentManager fm = getSupportFragmentManager();

        MapFragment currentFragment = (MapFragment) fm.findFragmentByTag(FRAGMENT_TAG_MAP);

        // Returning early when a fragment is already attached avoids a second map after
        // recreation; the restored fragment keeps its own arguments.
        if (currentFragment != null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        MapFragment mapFragment = MapFragment.newInstance(latitude, longitude, stop, trip);
        ft.add(R.id.container_fragment, mapFragment, FRAGMENT_TAG_MAP);
        ft.commitAllowingStateLoss();
    }
}
