/*
 * Lists the departures for one stop. newInstance stores the stop and a display name in the
 * arguments, and onCreate reads the stop and builds an adapter with favourites enabled for that
 * stop. onResume starts or restarts a CurrentDeparturesLoader that returns up to 200 rows as a
 * Cursor, and onPause stops it. onLoadFinished hands a non-empty cursor to the adapter or shows a
 * message, and a tapped row's position goes with the stop to the adapter's
 * startTripDeparturesIntent.
 */
package com.obvara.transit.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.adapter.BaseDeparturesListAdapter;
import com.obvara.transit.adapter.DeparturesListAdapter;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.CurrentDeparturesLoader;

import timber.log.Timber;

public class CurrentDeparturesFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Package-private so FavouriteItemFragment uses the same row limit for its loader.
     */
    static final int MAX_RESULTS = 200;
    private static final String ARG_STOP = "com.obvara.transit.ARG_STOP";
    private static final String ARG_NAME = "com.obvara.transit.fragment.CurrentDeparturesFragment.ARG_NAME";
    private static final int LOADER_ID_DEPARTURES = 435;

    private BaseDeparturesListAdapter adapter;

    private Stop stop;

    public CurrentDeparturesFragment() {
        // Constructor is not allowed to do anything
    }

    public static CurrentDeparturesFragment newInstance(String name, Stop stop) {
        CurrentDeparturesFragment fragment = new CurrentDeparturesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STOP, stop);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArgumentsOrThrow throws IllegalArgumentException if newInstance was not used. The
        // stop must be present, since favourites, the loader and item clicks all use it.
        stop = (Stop) getArgumentsOrThrow().getSerializable(ARG_STOP);

        // The adapter starts without a cursor; one arrives later through changeCursor in
        // onLoadFinished.
        adapter = new DeparturesListAdapter(getActivity(), null, false);
        adapter.enableFavourites(stop.getStopId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped while paused; onResume uses isStarted to see that the loader needs a restart.
        getLoaderManager().getLoader(LOADER_ID_DEPARTURES).stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume creates the loader. A later resume finds it stopped by onPause and
        // restarts it, so the departures are queried again each time the fragment returns to the
        // foreground.
        if (getLoaderManager().getLoader(LOADER_ID_DEPARTURES) == null) {
            getLoaderManager().initLoader(LOADER_ID_DEPARTURES, null, this);
        } else if (!getLoaderManager().getLoader(LOADER_ID_DEPARTURES).isStarted()) {
            getLoaderManager().restartLoader(LOADER_ID_DEPARTURES, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already run by now, so the adapter exists when it is set on the list.
        View view = inflater.inflate(R.layout.fragment_listview, null);
        ListView listView = view.findViewById(R.id.lvList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        adapter.startTripDeparturesIntent(stop, position);
    }

    @Override
    public String getName() {
        return getArgumentsOrThrow().getString(ARG_NAME);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Timber.d("onCreateLoader with stopId " + stop.getStopId());
        // new Handler() binds to the looper of the calling thread, the main thread when
        // LoaderManager creates a loader.
        return new CurrentDeparturesLoader(getActivity(), new Handler(), stop.getStopId(), MAX_RESULTS);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        TextView viewNoResults = getView().findViewById(R.id.tvNoResults);

        // An empty cursor only shows the message and leaves the adapter's previous cursor in
        // place. INVISIBLE rather than GONE keeps the message's space in the layout.
        if (cursor.getCount() > 0 ) {
            viewNoResults.setVisibility(View.INVISIBLE);
            adapter.changeCursor(cursor);
        } else {
            viewNoResults.setText(getString(R.string.text_no_current_departures));
            viewNoResults.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor because the loader is about to release its data.
        adapter.changeCursor(null);
    }
}
