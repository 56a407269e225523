/*
 * Shows the departures at one stop for one trip's route and direction on one day, grouped by hour,
 * and scrolls the list to the current hour. newInstance stores the stop, trip, day and display
 * name in the arguments, and onCreateLoader builds the query from them. onLoadFinished reads the
 * cursor into Time objects, groups them with getSortedTimes and hands them to the adapter. The
 * loader is restarted in onCreate, but the adapter and list come from onCreateView, so both must
 * exist when results arrive.
 */
package com.obvara.transit.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.adapter.ScheduleTimeListAdapter;
import com.obvara.transit.contentprovider.DeparturesContentProvider;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.data.Time;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleTimeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_STOP = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_STOP";
    private static final String ARG_NAME = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_NAME";
    private static final String ARG_DAY = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_DAY";
    private static final String ARG_TRIP = "com.obvara.transit.fragment.ScheduleTimeFragment.ARG_TRIP";

    ScheduleTimeListAdapter adapter;

    public static ScheduleTimeFragment newInstance(String name, String day, Stop stop, SimpleTrip trip) {
        final ScheduleTimeFragment f = new ScheduleTimeFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_STOP, stop);
        args.putString(ARG_DAY, day);
        args.putSerializable(ARG_TRIP, trip);
        args.putString(ARG_NAME, name);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_listview, null);
        final ListView lvList = v.findViewById(R.id.lvList);

        // Starts with an empty SparseArray, so the list is blank until times load. The clock is
        // read once here, so the adapter keeps the hour and minute from when the view was made.
        adapter = new ScheduleTimeListAdapter(getActivity(), new SparseArray<>(), (Stop)getArgumentsOrThrow().getSerializable(ARG_STOP), getCurrentHour(), getCurrentMinute(), (SimpleTrip)getArgumentsOrThrow().getSerializable(ARG_TRIP));

        lvList.setAdapter(adapter);

        return v;
    }

    /**
     * Zero-padded hour with midnight as 24, e.g. "09", the format of Time.getHour; onLoadFinished
     * compares the two as strings.
     */
    private String getCurrentHour() {
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return String.format("%02d", hour == 0 ? 24 : hour);
    }

    private int getCurrentMinute() {
        final Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.MINUTE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restartLoader discards any loader already held under id 0 and queries again, so each
        // creation of the fragment reloads the departures instead of reusing earlier results.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        final Stop stop = (Stop) getArgumentsOrThrow().getSerializable(ARG_STOP);
        final SimpleTrip trip = (SimpleTrip) getArgumentsOrThrow().getSerializable(ARG_TRIP);
        // Path segments in order are stop id, route id, direction id and day, e.g. stop S1, route
        // 12, direction 0 and day D give ".../S1/12/0/D"; a null projection asks for every column.
        return new SafeCursorLoader(getActivity(), Uri.parse(DeparturesContentProvider.CONTENT_URI_STOP_DEPARTURES_BY_DAY_AND_TRIP
                + "/"+ stop.getStopId() + "/" + trip.getRouteId()
                + "/" + trip.getDirectionId() + "/" + getArgumentsOrThrow().getString(ARG_DAY)), null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {

        final ArrayList<Time> times = Util.readTimesFromCursor(cursor);

        // With no rows, only the no-results text is set; the adapter keeps its empty data and no
        // scrolling happens.
        if (cursor.getCount() == 0) {
            final TextView tvNoResults = getView().findViewById(R.id.tvNoResults);
            tvNoResults.setText(getString(R.string.text_no_departures));
            return;
        }

        final ListView lvList = getView().findViewById(R.id.lvList);

        final SparseArray<ArrayList<Time>> sortedTimes = getSortedTimes(times);

        adapter.setTimes(sortedTimes);

        //Scrolling to the current time
        for (int i = 0; i < adapter.getCount(); i++) {
            final ArrayList<Time> timesOfHour = (ArrayList<Time>) adapter.getItem(i);
            // Every group is non-empty, so its first time gives the group's hour. Both sides are
            // zero-padded strings. The loop stops at the first match, and nothing scrolls if no
            // departure falls in the current hour.
            if (TextUtils.equals(getCurrentHour(), timesOfHour.get(0).getHour())) {
                if (i != 0) {
                    // Measures the row above the match and puts it at the top, offset upward by
                    // half its height, so half of the previous hour shows above the current one;
                    // e.g. a 200-pixel row is placed at -100.
                    final View v = adapter.getView(i - 1, null, lvList);
                    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    lvList.setSelectionFromTop(i - 1, v.getMeasuredHeight() / -2);
                } else {
                    lvList.setSelection(i);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    public String getName() {
        return  getArgumentsOrThrow().getString(ARG_NAME);
    }

    /**
     * Groups times by their hour parsed as an int. SparseArray keeps keys ascending, so adapter
     * positions follow hour order whatever the cursor order. Hours "07", "07" and "08" give key 7
     * with two times and key 8 with one, and midnight as "24" sorts after 23.
     */
    private SparseArray<ArrayList<Time>> getSortedTimes(ArrayList<Time> times) {
        final SparseArray<ArrayList<Time>> sortedTimes = new SparseArray<>();

        for(final Time time : times) {
            if ( sortedTimes.get(Integer.parseInt(time.getHour())) == null) {
                sortedTimes.append(Integer.parseInt(time.getHour()), new ArrayList<>());
            }
            sortedTimes.get(Integer.parseInt(time.getHour())).add(time);
        }

        return sortedTimes;
    }

}
