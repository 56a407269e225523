/*
 * Lists the departures of one trip, one row per stop, and scrolls so that a given stop is in view.
 * The trip id and stop id come from the arguments set by newInstance; the trip id picks the
 * provider URI and the stop id is passed to the adapter and used to find the row to scroll to.
 * Tapping a row opens that row's stop.
 */
package com.obvara.transit.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.adapter.TripDepartureAdapter;
import com.obvara.transit.contentprovider.DeparturesContentProvider;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.util.Util;

import timber.log.Timber;

public class TripDeparturesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Argument keys; both are set only by newInstance and read through getArgumentsOrThrow.
     */
    private static final String ARG_STOP_ID = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_STOP_ID";
    private static final String ARG_TRIP_ID = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_TRIP_ID";

    private TripDepartureAdapter adapter;


    public static TripDeparturesFragment newInstance(int tripId, String stopId) {
        TripDeparturesFragment f = new TripDeparturesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STOP_ID, stopId);
        args.putInt(ARG_TRIP_ID, tripId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listview, null);
        ListView lv = v.findViewById(R.id.lvList);

        adapter = new TripDepartureAdapter(getActivity(), null, false, getArgumentsOrThrow().getString(ARG_STOP_ID));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The only loader of this fragment, so id 0 and no args; the trip id is taken from the
        // arguments in onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Trip id is appended as a path segment, e.g. trip 42 gives CONTENT_URI_TRIP_DEPARTURES +
        // "/42"; projection, selection and order are left to the provider.
        Uri u = Uri.parse(DeparturesContentProvider.CONTENT_URI_TRIP_DEPARTURES + "/" + getArgumentsOrThrow().getInt(ARG_TRIP_ID));

        return new SafeCursorLoader(getActivity(), u, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Timber.d("Cursor loader: " + cursor.getCount());

        adapter.swapCursor(cursor);

        ListView lv = getView().findViewById(R.id.lvList);
        lv.setDivider(null);

        // scroll to the row of the requested stop, centred on the row before it
        for (int i = 0; i < adapter.getCount(); i++) {
            // Moves the adapter's own cursor while scanning rows in order; the first row whose
            // stopId matches ends the scan, and with no match the list stays where it is.
            Cursor c = adapter.getCursor();
            c.moveToPosition(i);
            String stopId = Util.getString(c, "stopId");

            if (TextUtils.equals(stopId, getArgumentsOrThrow().getString(ARG_STOP_ID))) {
                if (i != 0) {
                    // The previous row is built and measured at its natural height. Its negative
                    // half-height offset, e.g. −40 for an 80 px row, leaves half of it above the
                    // top edge so the matched stop appears just below it. A match on the first row
                    // is simply selected.
                    View v = adapter.getView(i - 1, null, lv);
                    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    lv.setSelectionFromTop(i - 1, v.getMeasuredHeight() / -2);

                } else {
                    lv.setSelection(i);

                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter returns its cursor moved to the clicked row, or null, in which case nothing
        // is opened.
        Cursor c = (Cursor) adapter.getItem(i);
        if (c == null) return;
        String id = Util.getString(c, "stopId");

        Intent intent = new Intent(getContext(), StopActivity.class);
        intent.putExtra(StopActivity.EXTRA_STOP_ID, id);
        startActivity(intent);
    }
}
