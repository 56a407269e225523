/*
 * Loads the list of route types and turns it into pager pages with tabs. onCreateView builds the
 * ViewPager with an empty adapter and links the tab indicator to it. The loader's cursor then
 * reaches onLoadFinished, which gives it to the adapter, sets how many pages stay alive and
 * decides whether the tabs show.
 */
package com.obvara.transit.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.R;
import com.obvara.transit.adapter.SchedulePagerAdapter;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.loader.SafeCursorLoader;
import com.viewpagerindicator.TabPageIndicator;

import timber.log.Timber;

/**
 * A fragment which pages through the schedules, one page per route type
 */
public class SchedulesPagerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These three fields are set in onCreateView and used by onLoadFinished, which relies on the
     * view already existing.
     */
    private TabPageIndicator tabPageIndicator;
    private SchedulePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    public static SchedulesPagerFragment newInstance() {
        return new SchedulesPagerFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_schedules_pager, null);
        viewPager = v.findViewById(R.id.vpPager);
        // No cursor yet, so there are no pages until onLoadFinished passes in the route types.
        // The pages are nested fragments, so they belong to this fragment's own manager.
        pagerAdapter = new SchedulePagerAdapter(getActivity(), getChildFragmentManager(), null);
        viewPager.setAdapter(pagerAdapter);
        tabPageIndicator = v.findViewById(R.id.piIndicator);
        tabPageIndicator.setViewPager(viewPager);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onActivityCreated, so this call creates loader 0 and the later
        // initLoader with the same id reuses it without a second query.
        getLoaderManager().initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        Timber.d("SchedulesPagerFragment :: onCreateLoader");
        final String[] projection = {"_id", "route_type"};
        // Asks only for _id and route_type, with no filter or sort.
        return new SafeCursorLoader(getActivity(), TripsContentProvider.CONTENT_URI_ROUTE_TYPES, projection, null, null,  null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        // A null cursor leaves the current pages as they are.
        if (cursor == null) {
            return;
        }
        Timber.d("SchedulesPagerFragment :: onLoadFinished (" + cursor.getCount() + " items loaded)");
        pagerAdapter.swapCursor(cursor);
        // Keeps every page except the visible one alive off screen, e.g. 3 route types give a
        // limit of 2; ViewPager treats a limit below 1 as its default of 1.
        viewPager.setOffscreenPageLimit(cursor.getCount() - 1);

        // Tabs appear only with two or more pages. INVISIBLE keeps the indicator's layout space,
        // and notifyDataSetChanged rebuilds its tabs from the new pages.
        if ( cursor.getCount() > 1 ) {
            tabPageIndicator.setVisibility(View.VISIBLE);
            tabPageIndicator.notifyDataSetChanged();
        } else {
            tabPageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }


}
