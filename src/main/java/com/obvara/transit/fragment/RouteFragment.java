/*
 * Lists the stops of one trip, found from the route and direction of the SimpleTrip given to
 * newInstance, and opens a stop's departure times when it is tapped. The trip is kept in the
 * fragment arguments, and onCreateLoader, onItemClick and onOptionsItemSelected each read it back
 * from there. onCreate makes an empty adapter and onCreateView attaches it to the list.
 * onActivityCreated then starts the loader, and onLoadFinished swaps its cursor into that adapter.
 * A menu action opens a map for the same trip.
 */
package com.obvara.transit.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.activity.MapActivity;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.adapter.StopsAdapter;
import com.obvara.transit.contentprovider.StopsContentProvider;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.SafeCursorLoader;

/**
 * A fragment representing the trip (full listing of stops for the trip)
 */
public class RouteFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_TRIP = "com.obvara.transit.fragment.ARG_TRIP";

    /**
     * Created without a cursor in onCreate so the list can be attached before any data arrives;
     * onLoadFinished supplies the stops later.
     */
    private StopsAdapter adapter;

    public static RouteFragment newInstance(SimpleTrip trip) {
        final RouteFragment f = new RouteFragment();
        final Bundle args = new Bundle();
        // Kept in the arguments so the trip comes back when the fragment is recreated, and can be
        // passed unchanged into activity extras.
        args.putSerializable(ARG_TRIP, trip);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new StopsAdapter(getActivity(), null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listview, null);
        ListView lv = v.findViewById(R.id.lvList);
        lv.setDivider(null);
        lv.setOnItemClickListener(this);
        lv.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses a single loader with id 0, and initLoader reuses an existing loader with that id
        // instead of querying again; setHasOptionsMenu is what makes onCreateOptionsMenu get
        // called.
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Intent intent = new Intent(getActivity(), ScheduleTimesActivity.class);
        // The adapter position maps to a Stop. The next screen gets both that stop and the whole
        // trip, so it can show the stop's times for this route and direction.
        intent.putExtra(ScheduleTimesActivity.EXTRA_STOP, (Stop) adapter.getItem(position));
        intent.putExtra(ScheduleTimesActivity.EXTRA_TRIP, getArgumentsOrThrow().getSerializable(ARG_TRIP));
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.trip_activity_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_route_location == item.getItemId()) {
            final Intent intent = new Intent(getActivity(), MapActivity.class);
            intent.putExtra(MapActivity.EXTRA_TRIP, getArgumentsOrThrow().getSerializable(ARG_TRIP));
            startActivity(intent);
        }
        // Other menu items fall through to the superclass, and its return value is also used after
        // the map is opened.
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        final String[] projection = {"_id", "stop_id", "stop_name", "stop_lat", "stop_lon", "stop_desc"};
        final SimpleTrip trip = (SimpleTrip) getArgumentsOrThrow().getSerializable(ARG_TRIP);
        // The path holds the route and then the direction, e.g. route id "12" with direction 1
        // gives CONTENT_URI_STOPS_FOR_ROUTE + "/12/1". No selection or sort order is passed, so
        // stops come in the order the provider returns them.
        final Uri uri = Uri.parse(StopsContentProvider.CONTENT_URI_STOPS_FOR_ROUTE
                + "/" + trip.getRouteId()
                + "/" + trip.getDirectionId());
        return new SafeCursorLoader(getActivity(), uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }
}
