/*
 * Shows the timetable of one trip at one stop as three day tabs and lets the user star that stop
 * and route pair as a favourite. onCreate reads the stop and trip from serialized intent extras
 * and keeps them in fields, and the menu code later reads them for the favourite key. Favourites
 * are read from shared preferences each time they are used and written back after a toggle.
 * Invalidating the menu then makes onPrepareOptionsMenu redraw the star.
 */
package com.obvara.transit.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.R;
import com.obvara.transit.adapter.FragmentPagerAdapter;
import com.obvara.transit.data.FavouriteItem;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.BaseFragment;
import com.obvara.transit.fragment.ScheduleTimeFragment;
import com.obvara.transit.util.FlavourUtil;
import com.obvara.transit.util.SharedPrefsHelper;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import timber.log.Timber;

public class ScheduleTimesActivity extends BaseActivity {

    /**
     * Day keys passed to ScheduleTimeFragment; the workday tab is represented by the Monday key.
     */
    public static final String DAY_WORKDAY = "monday";
    public static final String DAY_HOLYDAY = "sunday";
    public static final String DAY_SATURDAY = "saturday";

    /** Extras */
    public static final String EXTRA_STOP = "com.obvara.transit.activity.ScheduleTimesActivity" + ".EXTRA_STOPS";
    public static final String EXTRA_TRIP = "com.obvara.transit.activity.ScheduleTimesActivity" + ".EXTRA_TRIP";

    private SimpleTrip trip;
    private Stop stop;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Callers must supply both EXTRA_STOP and EXTRA_TRIP, because the trip and the stop name
        // go into the toolbar right away.
        stop = (Stop) extras.getSerializable(EXTRA_STOP);
        trip = (SimpleTrip) extras.getSerializable(EXTRA_TRIP);
        String tripName = FlavourUtil.getScheduleTimesTitle(this, trip);
        setupToolbar(null, tripName, stop.getStopName(), true);
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(ScheduleTimeFragment.newInstance(getString(R.string.label_workday), DAY_WORKDAY, stop, trip));
        fragments.add(ScheduleTimeFragment.newInstance(getString(R.string.label_saturday), DAY_SATURDAY, stop, trip));
        fragments.add(ScheduleTimeFragment.newInstance(getString(R.string.label_holyday), DAY_HOLYDAY, stop, trip));
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this, getSupportFragmentManager(), fragments);
        ViewPager viewPager = findViewById(R.id.vpPager);
        // With three pages, a limit of 2 keeps all day tabs in memory, so swiping between them
        // never rebuilds a fragment.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator tabPageIndicator = findViewById(R.id.piIndicator);
        tabPageIndicator.setViewPager(viewPager);
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_with_tabs_activity;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Timber.d("onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.schedule_times_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Timber.d("onPrepareOptionsMenu");
        // The favourite item is found by its position, taken from an integer resource, so that
        // value must match the item's order in the menu XML.
        MenuItem favouritesMenuItem = menu.getItem(getResources().getInteger(R.integer.menu_favourite_order));
        if (favouritesMenuItem == null) {
            Timber.d("onPrepareOptionsMenu: Favourite menu item not found");
            return false; // Menu item not yet added, no need to update it.
        }

        // Favourites are keyed by stop id and route id together, so the same stop on another route
        // is a separate entry.
        favouritesMenuItem.setIcon(getFavouritesHelper().isDepartureInFavourites(stop.getStopId(), trip.getRouteId()) ? R.drawable.ic_star_menu_selected : R.drawable.ic_star_menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.d("onOptionsItemSelected");
        if (R.id.menu_favorite == item.getItemId()) {
            FavouritesHelper favouritesHelper = getFavouritesHelper();
            String stopId = stop.getStopId();
            String routeId = trip.getRouteId();
            // The toggle is persisted by saveFavouritesHelper after the add or remove.
            // invalidateOptionsMenu then reruns onPrepareOptionsMenu, so the star matches the
            // stored state.
            if (favouritesHelper.isDepartureInFavourites(stopId, routeId)) {
                favouritesHelper.removeFavouriteItem(stopId, routeId);
            } else {
                favouritesHelper.addFavouriteItem(new FavouriteItem(stopId, routeId));
            }

            saveFavouritesHelper(favouritesHelper);
            invalidateOptionsMenu(); // Let the activity recreate the favourites menu item.
        }
        // Every item, the favourite one included, is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    private FavouritesHelper getFavouritesHelper() {
        return SharedPrefsHelper.getFavouritesHelper(this);
    }

    private void saveFavouritesHelper(FavouritesHelper favouritesHelper) {
        SharedPrefsHelper.saveFavouritesHelper(this, favouritesHelper);
    }

}
