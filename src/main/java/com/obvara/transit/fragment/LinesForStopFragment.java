/*
 * Lists the trips that serve one stop, which is passed in through the fragment arguments. A loader
 * queries the trips content provider for distinct trips at that stop's id and hands the cursor to
 * RoutesAdapter. In favourite-picking mode a tap toggles the stop and route pair in the stored
 * favourites and updates the row's checkbox. Otherwise a tap opens ScheduleTimesActivity for the
 * stop and the tapped trip.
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
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.adapter.RoutesAdapter;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.data.FavouriteItem;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.util.SharedPrefsHelper;

/**
 * Displays lines for specified stop
 */
public class LinesForStopFragment extends BaseFragment implements
                                   	AdapterView.OnItemClickListener,
                                    LoaderManager.LoaderCallbacks<Cursor> {
	
    /**
     * Argument keys are prefixed with the class name so they stay distinct inside the arguments
     * bundle.
     */
    private static final String ARG_NAME = "com.obvara.transit.fragment.LinesForStopFragment" + ".ARG_NAME";
    private static final String ARG_STOP = "com.obvara.transit.fragment.LinesForStopFragment" + ".ARG_STOP";
    private static final String ARG_IS_FAVOURITE_PICKING_ENABLED = "com.obvara.transit.fragment.ARG_IS_FAVOURITE_PICKING_ENABLED";

    private RoutesAdapter adapter;
    private Stop stop;
    private FavouritesHelper favouritesHelper;
    /**
     * Read once from the arguments; it is passed to the adapter for the row checkboxes and picks
     * the tap behaviour in onItemClick.
     */
    private boolean isFavouriteSelectingEnabled;

    public LinesForStopFragment() {
    }

    /**
     * The stop is stored as Serializable in the arguments, so a fragment the system recreates gets
     * the same stop back.
     */
    public static LinesForStopFragment newInstance(String name, Stop stop, boolean isFavouriteSelectingEnabled) {
        LinesForStopFragment fragment = new LinesForStopFragment();

        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putSerializable(ARG_STOP, stop);
        args.putBoolean(ARG_IS_FAVOURITE_PICKING_ENABLED, isFavouriteSelectingEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stop = (Stop) getArguments().getSerializable(ARG_STOP);

        isFavouriteSelectingEnabled = getArguments().getBoolean(ARG_IS_FAVOURITE_PICKING_ENABLED, false);
        if(isFavouriteSelectingEnabled){
            // Loaded only in picking mode, the only mode in which onItemClick uses it.
            favouritesHelper = SharedPrefsHelper.getFavouritesHelper(getContext());
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, null);

        ListView listView = view.findViewById(R.id.lvList);
        listView.setOnItemClickListener(this);
        // Starts with no cursor; onLoadFinished supplies the rows once the query completes.
        adapter = new RoutesAdapter(getActivity(), null, stop, isFavouriteSelectingEnabled, false);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader this fragment uses.
        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
        if(isFavouriteSelectingEnabled){

            // Favourites are keyed by the pair of stop id and route id, so the same route can be a
            // favourite at several stops.
            String selectedRouteId = adapter.getItem(position).getRouteId();
            boolean isFavourite;

            // Toggles membership: an absent pair is added and saved with isFavourite true, and a
            // present pair is removed and saved with false. Each tap is saved at once, so
            // FavouritesFragment sees the change through refreshFavourites.
            if (!favouritesHelper.isRouteInFavourites(stop.getStopId(), selectedRouteId)) {
                // need to add favourite
                isFavourite = true;
                FavouriteItem favouriteItem = new FavouriteItem(stop.getStopId(), selectedRouteId);
                favouritesHelper.addFavouriteItem(favouriteItem);
                // commit favourites
                SharedPrefsHelper.saveFavouritesHelper(getContext(), favouritesHelper);
            } else {
                // need to remove favourite
                isFavourite = false;
                favouritesHelper.removeFavouriteItem(stop.getStopId(), selectedRouteId);
                // commit favourites
                SharedPrefsHelper.saveFavouritesHelper(getContext(), favouritesHelper);
            }

            // Sets the tapped row's checkbox directly so it shows the new state at once;
            // notifyDataSetChanged then rebinds the visible rows.
            CheckBox checkBox = view.findViewById(R.id.checkbox_favourite);
            checkBox.setChecked(isFavourite);

            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(getActivity(), ScheduleTimesActivity.class);
            intent.putExtra(ScheduleTimesActivity.EXTRA_STOP, getArgumentsOrThrow().getSerializable(ARG_STOP));
            intent.putExtra(ScheduleTimesActivity.EXTRA_TRIP, adapter.getItem(position));
            startActivity(intent);
        }
    }

    @Override
    public String getName() {
        return getArgumentsOrThrow().getString(ARG_NAME);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        final String projection[] = new String[]{
                "_id",
                "route_short_name",
                "trip_long_name",
                "route_type",
                "route_id",
                "trip_id",
                "trip_headsign",
                "direction_id"
        };

        Stop stop = (Stop) getArgumentsOrThrow().getSerializable(ARG_STOP);
        String stopId = stop.getStopId();

        // The stop id is the last path segment of the query URI; the selection and its args are
        // null.
        Uri uri = Uri.parse(TripsContentProvider.CONTENT_URI_DISTINCT_TRIPS_FOR_STOP + "/" + stopId);

        return new SafeCursorLoader(getActivity(), uri, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands each new cursor to the adapter, which the list rows read from.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
