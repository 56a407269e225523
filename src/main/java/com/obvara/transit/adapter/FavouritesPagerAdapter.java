/*
 * Pager over a fixed list of favourite stops, with one FavouriteItemFragment per stop in list
 * order. Page titles and stop ids are obtained by building a fresh fragment for the position and
 * asking it, not by looking at the page already on screen.
 */
package com.obvara.transit.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obvara.transit.data.NamedObject;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.FavouriteItemFragment;

import java.util.List;

public class FavouritesPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private final List<Stop> stops;

    public FavouritesPagerAdapter(Context context, FragmentManager fm, List<Stop> stops) {
        super(fm);
        this.context = context;
        this.stops = stops;
    }

    @Override
    public Fragment getItem(int position) {
        return FavouriteItemFragment.newInstance(stops.get(position));
    }

    /**
     * Ids are based on the stop id's hash so a page keeps its id when the list order changes; a
     * null list entry falls back to the default position-based id.
     */
    @Override
    public long getItemId(int position) {
        Stop stop = stops.get(position);
        if (stop == null) {
            return super.getItemId(position);
        }
        return stop.getStopId().hashCode();
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    /**
     * Creates a new fragment on every call and returns null when that fragment is not a
     * NamedObject.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = getItem(position);
        return fragment instanceof NamedObject ? ((NamedObject) fragment).getName() : null;
    }

    /**
     * Like getPageTitle, this builds a new fragment and returns null when it is not a
     * FavouriteItemFragment.
     */
    public String getStopId(int position) {
        Fragment fragment = getItem(position);
        return fragment instanceof FavouriteItemFragment ? ((FavouriteItemFragment) fragment)
                .getStopId() : null;
    }
}
