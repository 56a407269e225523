/*
 * Shows the schedule for one trip passed as a serializable intent extra. The toolbar title is the
 * trip's long name, and a RouteFragment for the trip is added under a fixed tag.
 */
package com.obvara.transit.activity;

import android.os.Bundle;

import com.obvara.transit.R;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.fragment.RouteFragment;

/**
 * RouteActivity is used for showing the schedule for a particular route
 */
public class RouteActivity extends BaseActivity {

    public static final String EXTRA_TRIP = "com.obvara.transit.activity.EXTRA_TRIP";
    private static final String FRAGMENT_TAG_TRIP = "com.obvara.transit.activity.FRAGMENT_TAG_TRIP";


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required here; it is read with no presence check.
        SimpleTrip trip = (SimpleTrip)getIntent().getExtras().getSerializable(EXTRA_TRIP);
        setupToolbar(trip.getTripLongName(), true);
        RouteFragment routeFragment = RouteFragment.newInstance(trip);
        // The fragment is built on every create; whether it is added is left to
        // addFragmentIfNeeded with this tag.
        addFragmentIfNeeded(FRAGMENT_TAG_TRIP, R.id.container_fragment, routeFragment);
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }
}
