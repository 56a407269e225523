/*
 * Shows a tabbed pager of schedules whose pages come from a query of route types. onCreate wires
 * the pager to an adapter that has no cursor and starts loader 0. When the query finishes,
 * onLoadFinished hands the cursor to the adapter and sizes the pager and tab strip from the row
 * count.
 */
package com.obvara.transit.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.R;
import com.obvara.transit.adapter.SchedulePagerAdapter;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.loader.SafeCursorLoader;
import com.viewpagerindicator.TabPageIndicator;

import timber.log.Timber;

public class ScheduleActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private SchedulePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabPageIndicator tabPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_schedules_pager);
        viewPager = findViewById(R.id.vpPager);
        // The adapter starts without a cursor and only gets rows in onLoadFinished, so the pager
        // stays empty until the first load completes.
        pagerAdapter = new SchedulePagerAdapter(this, getSupportFragmentManager(), null);
        viewPager.setAdapter(pagerAdapter);
        tabPageIndicator = findViewById(R.id.piIndicator);
        tabPageIndicator.setViewPager(viewPager);
        // Loader 0 is served by this activity's own callbacks, and initLoader reuses an existing
        // loader and its result when the activity is recreated.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Timber.d("onCreateLoader");
        String[] projection = new String[] {"_id", "route_type"};
        return new SafeCursorLoader(this, TripsContentProvider.CONTENT_URI_ROUTE_TYPES, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Timber.d("onLoadFinished");
        pagerAdapter.swapCursor(data);
        // Keeps every page but the visible one alive, so 3 route types give a limit of 2. A count
        // of 0 or 1 gives a limit below 1, which ViewPager raises to its default.
        viewPager.setOffscreenPageLimit(data.getCount() - 1);
        if (data.getCount() > 1) {
            tabPageIndicator.notifyDataSetChanged();
        } else {
            // INVISIBLE hides the tab strip but keeps its space in the layout.
            tabPageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Not used
    }
}
