/*
 * Lists the trips of one route type, loaded from the trips provider, and opens the stop listing of
 * a trip when its row is tapped. newInstance puts the type and a display name into the arguments:
 * onCreateLoader reads the type to build the query, and getName returns the name. The adapter is
 * made empty in onCreate and attached in onCreateView. onLoadFinished fills it, and onLoaderReset
 * empties it again.
 */
package com.obvara.transit.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.activity.RouteActivity;
import com.obvara.transit.adapter.ScheduleAdapter;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.loader.SafeCursorLoader;

import timber.log.Timber;

/**
 * A fragment representing a route listing
 */
public class ScheduleFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String ARG_TYPE = "com.obvara.transit.fragment.ScheduleFragment.ARG_TYPE";
    protected static final String ARG_NAME = "com.obvara.transit.fragment.ScheduleFragment.ARG_NAME";

    private ScheduleAdapter adapter;

    /**
     * Creates a new instance of {@code ScheduleFragment}.
     */
    public static ScheduleFragment newInstance(String name, Integer type) {
        final ScheduleFragment f = new ScheduleFragment();
        final Bundle args = new Bundle();
        // putInt unboxes the Integer, so a null type throws NullPointerException here.
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_NAME, name);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ScheduleAdapter(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One loader, id 0, whose results arrive in onLoadFinished; initLoader reuses an existing
        // loader with that id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_listview, null);
        final ListView lv = v.findViewById(R.id.lvList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        return v;
    }

    @Override
    public String getName() {
        return getArgumentsOrThrow().getString(ARG_NAME);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Intent intent = new Intent(getActivity(), RouteActivity.class);
        // Each row maps to a SimpleTrip, which RouteActivity receives whole.
        intent.putExtra(RouteActivity.EXTRA_TRIP, (SimpleTrip) adapter.getItem(position));
        startActivity(intent);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        Timber.d("onCreateLoader");
        final String[] projection = {"_id", "route_id", "route_short_name", "trip_long_name", "route_type", "direction_id"};
        // The route type is the last path segment, e.g. type 3 gives CONTENT_URI_PRIMARY_TRIPS +
        // "/3"; rows are ordered by the short_name_sortable column.
        final Uri uri = Uri.parse(TripsContentProvider.CONTENT_URI_PRIMARY_TRIPS
                + "/" +getArgumentsOrThrow().getInt(ARG_TYPE));
        return new SafeCursorLoader(getActivity(), uri, projection, null, null, "short_name_sortable");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        Timber.d("onLoadFinished");
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor before the loader releases it, so the list no longer reads from it.
        adapter.changeCursor(null);
    }
}
