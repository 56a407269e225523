/*
 * Shows upcoming departures of favourite lines at one stop, together with any service alerts for
 * that stop. Two loaders share the fragment's LoaderManager under separate ids, each with its own
 * callbacks object. A FavouriteLinesDeparturesLoader fills a sectioned adapter from a Cursor, and
 * a StopServiceAlertsLoader feeds a ServiceAlertView. onResume always restarts the alerts loader
 * but restarts the departures loader only when it was stopped, and onPause stops only the
 * departures loader. A tapped row's position goes with the stop to the adapter's
 * startScheduleTimesIntent.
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
import com.obvara.transit.data.ServiceAlert;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.FavouriteLinesDeparturesLoader;
import com.obvara.transit.loader.StopServiceAlertsLoader;
import com.obvara.transit.ui.ServiceAlertView;

import java.util.List;

import timber.log.Timber;

public class FavouriteItemFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final int LOADER_ID_FAVOURITE_DEPARTURES = 987;
    private static final int LOADER_ID_SERVICE_ALERTS = 986;
    private static final String ARG_FAVOURITE_STOP = "FavouriteItemFragment.ARG_FAVOURITE_STOP";

    /**
     * Both callback objects are built during field initialisation, before onCreate. They only read
     * stop when a loader is created, which happens in onResume after onCreate has set it.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> departureLoaderCallbacks = createDeparturesLoaderCallbacks();
    private final LoaderManager.LoaderCallbacks<List<ServiceAlert>> alertLoaderCallbacks = createServiceAlertsLoaderCallbacks();

    private BaseDeparturesListAdapter adapter;

    private Stop stop;
    /**
     * viewNoResults and alertView are found in onCreateView and then used by the loader callbacks
     * and showAlerts.
     */
    private TextView viewNoResults;
    private ServiceAlertView alertView;


    public FavouriteItemFragment() {
        // Constructor is not allowed to do anything
    }

    public static FavouriteItemFragment newInstance(Stop stop) {
        FavouriteItemFragment fragment = new FavouriteItemFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_FAVOURITE_STOP, stop);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the stop from the fragment arguments
        Bundle args = getArguments();
        // Reads the stop that newInstance placed in the arguments; both loaders query by its id.
        stop = (Stop) args.getSerializable(ARG_FAVOURITE_STOP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_item, null);

        // A new adapter is made with each view, with sections enabled and no cursor until the
        // departures loader delivers one.
        adapter = new DeparturesListAdapter(getActivity(), null, false);
        adapter.enableSections();
        viewNoResults = view.findViewById(R.id.tvNoResults);
        alertView = view.findViewById(R.id.vServiceAlert);

        ListView listView = view.findViewById(R.id.lvList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Nothing extra is saved, because the stop is read again from the arguments on recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Timber.d("onResume stop=%s", stop);
        // The alerts loader runs on every resume, before the departures loader is checked.
        startServiceAlertsLoader();
        // A first resume creates the departures loader; a later one restarts it only if onPause
        // stopped it.
        if (getLoaderManager().getLoader(LOADER_ID_FAVOURITE_DEPARTURES) == null) {
            getLoaderManager().initLoader(LOADER_ID_FAVOURITE_DEPARTURES, null, departureLoaderCallbacks);
        } else if (!getLoaderManager().getLoader(LOADER_ID_FAVOURITE_DEPARTURES).isStarted()) {
            getLoaderManager().restartLoader(LOADER_ID_FAVOURITE_DEPARTURES, null, departureLoaderCallbacks);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the departures loader is stopped here; the alerts loader is restarted anyway on the
        // next resume.
        getLoaderManager().getLoader(LOADER_ID_FAVOURITE_DEPARTURES).stopLoading();
    }

    /**
     * Reads the stop from the arguments rather than the field, so it works before onCreate has run
     * as long as the arguments are set.
     */
    public String getStopId() {
        Bundle args = getArguments();
        Stop stop = (Stop) args.getSerializable(ARG_FAVOURITE_STOP);
        return stop.getStopId();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        adapter.startScheduleTimesIntent(stop, position);
    }


    private void startServiceAlertsLoader() {
        // Unlike the departures loader, an existing alerts loader is always restarted, so the
        // alerts are queried again on each resume.
        if (getLoaderManager().getLoader(LOADER_ID_SERVICE_ALERTS) == null) {
            Timber.d("startServiceAlertsLoader init");
            getLoaderManager().initLoader(LOADER_ID_SERVICE_ALERTS, null, alertLoaderCallbacks);
        } else {
            Timber.d("startServiceAlertsLoader restart");
            getLoaderManager().restartLoader(LOADER_ID_SERVICE_ALERTS, null, alertLoaderCallbacks);
        }
    }

    private void showAlerts(List<ServiceAlert> alerts) {
        // A null or empty list hides the alert view with GONE, so it takes no space in the layout.
        if (alerts == null || alerts.isEmpty()) {
            alertView.setVisibility(View.GONE);
            return;
        }

        alertView.setAlerts(alerts);
        alertView.setVisibility(View.VISIBLE);
    }

    private LoaderManager.LoaderCallbacks<List<ServiceAlert>> createServiceAlertsLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<List<ServiceAlert>>() {

            @Override
            public Loader<List<ServiceAlert>> onCreateLoader(int id, Bundle args) {
                // A loader is created only for the alerts id; any other id gets null.
                if (LOADER_ID_SERVICE_ALERTS == id) {
                    return new StopServiceAlertsLoader(getContext(), stop.getStopId());
                }
                return null;
            }

            @Override
            public void onLoadFinished(Loader<List<ServiceAlert>> loader, List<ServiceAlert> alerts) {
                // LoaderManager delivers results on the main thread, so the view can be updated
                // directly.
                FavouriteItemFragment.this.showAlerts(alerts);
            }

            @Override
            public void onLoaderReset(Loader<List<ServiceAlert>> loader) { }
        };
    }

    private LoaderManager.LoaderCallbacks<Cursor> createDeparturesLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args)
            {
                // The id is not checked because only the departures id uses these callbacks. The
                // row limit is the same 200 as CurrentDeparturesFragment.
                return new FavouriteLinesDeparturesLoader(getActivity(), new Handler(), stop.getStopId(), CurrentDeparturesFragment.MAX_RESULTS);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
            {
                // An empty cursor only shows the 24-hour message and leaves the adapter's previous
                // cursor in place. Here GONE removes the message's space when there are rows,
                // unlike INVISIBLE in CurrentDeparturesFragment.
                if (cursor.getCount() > 0 ) {
                    viewNoResults.setVisibility(View.GONE);
                    adapter.changeCursor(cursor);
                } else {
                    viewNoResults.setText(getString(R.string.text_no_departures_in_24_hours));
                    viewNoResults.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader)
            {
                // Drops the adapter's cursor because the loader is about to release its data.
                adapter.changeCursor(null);
            }
        };
    }
}
