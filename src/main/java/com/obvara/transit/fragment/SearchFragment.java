/*
 * Shows a full-screen search over stops and routes that queries again as the user types. Each text
 * change stores the query in searchString and restarts the stops loader with it. When the stops
 * result arrives, the adapter gets that cursor and the query, and the routes loader is restarted
 * with the same query. So a routes query always follows a finished stops query, and the no-results
 * label is refreshed after each of the two loads. The toolbar opens with a scale-and-fade
 * animation and closes with the reverse, after which back is pressed on the activity.
 */
package com.obvara.transit.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.obvara.transit.R;
import com.obvara.transit.activity.RouteActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.adapter.SearchAdapter;
import com.obvara.transit.contentprovider.StopsContentProvider;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.data.DataObject;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.loader.SearchRoutesCursorLoader;
import com.obvara.transit.util.Util;

/**
 * Search stops and routes
 */
public class SearchFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids; only the stops loader is started from outside the callbacks, and the routes
     * loader is restarted from its result.
     */
    private static final int LOADER_ID_STOPS = 0;
    private static final int LOADER_ID_ROUTES = 1;

    /**
     * Delay in ms before back is pressed after the close animation; it equals the shadow's 50 ms
     * start delay plus its 200 ms fade, so the activity goes back once that fade has ended.
     */
    public static final int ANIMATION_CLOSE_SEARCH_LENGTH = 250;

    private ImageView btnToolbarUp, btnToolbarCancel;
    private EditText inputSearchString;
    private FrameLayout toolbarContainer;
    private Toolbar toolbar;
    private ListView lvStops;
    private View toolbarShadow, background;

    private SearchAdapter adapter;
    /**
     * Last query passed to performSearch or restored from saved state; onLoadFinished reads it to
     * tag the adapter and to build the routes query, and it is saved on rotation. Clearing the
     * text does not reset it.
     */
    private String searchString;
    private TextView tvNoResults;


    /**
     * Route columns; onCreateLoader hands each loader a clone rather than this shared static
     * array.
     */
    private static final String[] PROJECTION_ROUTE_SEARCH = new String[]{
            "_id", "route_id",
            "route_short_name", "trip_long_name", "route_type",
            "direction_id"
    };


    private static final String STATE_QUERY = "com.obvara.transit.fragment.STATE_QUERY";
    /**
     * Key for the query inside loader args; loader args of null mean "show everything" in
     * onCreateLoader.
     */
    private static final String BUNDLE_EXTRA_CONSTRAINT = "com.obvara.transit.fragment.BUNDLE_EXTRA_CONSTRAINT";


    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, null);
        background = view.findViewById(R.id.background);
        toolbarContainer = view.findViewById(R.id.toolbar_container);
        toolbar = view.findViewById(R.id.toolbar);
        toolbarShadow = view.findViewById(R.id.toolbar_shadow);
        btnToolbarUp = view.findViewById(R.id.btn_up);
        inputSearchString = view.findViewById(R.id.input_search_string);
        btnToolbarCancel = view.findViewById(R.id.btn_cancel);

        tvNoResults = view.findViewById(R.id.tvNoResults);

        // Removes the toolbar's default start and end content insets so the custom up and cancel
        // buttons sit at its edges.
        toolbar.setContentInsetsAbsolute(0, 0);

        animateViewsIn();
        setupToolbar();

        // Posted so focus and the keyboard are requested after the current frame, once the new
        // view is attached.
        inputSearchString.post(new Runnable() {
            @Override
            public void run() {
                inputSearchString.requestFocus();
                Util.openKeyboard(getActivity(), inputSearchString);
            }
        });

        lvStops = view.findViewById(R.id.lvList);
        lvStops.setOnItemClickListener(this);
        lvStops.setFastScrollEnabled(true);

        // Created with no cursor and not attached to the list here; afterTextChanged attaches it
        // on the first non-empty text, so no list shows before the user types.
        adapter = new SearchAdapter(getActivity(), null, false);

        return view;
    }

    @Override
    protected void applyListViewInsets(ListView listView) {
        // Pads the list's bottom by the bottom system inset and turns off clipping, so the last
        // rows can scroll into the padded area.
        Util.edgeToEdgeInsets(listView, (v, insets) -> {
            Util.setViewMaxPadding(v, 0, 0, 0, insets.bottom);
            v.setClipToPadding(false);
        });
    }

    private void setupToolbar() {

        btnToolbarUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateViewsOut(true);

            }
        });

        btnToolbarCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearchString.getEditableText().clear();

            }
        });

        inputSearchString.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cancel button fades out when the text is empty. It fades back in unless it is
                // fully shown, so typing does not restart the fade on every key, and typing during
                // the fade-out still brings it back.
                if ((s != null) && TextUtils.isEmpty(s.toString())) {
                    btnToolbarCancel.animate().alpha(0.f).setDuration(100);
                } else if ((s != null) && !TextUtils.isEmpty(s.toString()) && (btnToolbarCancel.getAlpha() < 1f)) {
                    btnToolbarCancel.animate().alpha(1.f).setDuration(100);
                }

                // show the list view when search string changes
                if ((s != null) && !TextUtils.isEmpty(s.toString())) {
                    // Attached only once; later changes just rerun the query against the same
                    // adapter.
                    if (lvStops.getAdapter() == null) {
                        lvStops.setAdapter(adapter);
                    }
                    performSearch(s.toString());
                } else {
                    // Empty text detaches the adapter to hide results without running a query.
                    lvStops.setAdapter(null);
                }

            }

        });
    }


    /**
     * Starts the toolbar and its shadow shrunk by the side margin and grows them to full size.
     * With a 1080 px screen, 144 px bar and 24 px margin, X starts at 1032/1080 − 0.005 ≈ 0.951
     * and Y at 96/144 − 0.07 ≈ 0.597. The toolbar also fades in over 150 ms after 50 ms, the
     * shadow grows over 200 ms and the background fades in over 300 ms.
     */
    private void animateViewsIn() {
        int screenWidth = Util.getScreenWidth(getActivity());
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.search_bar_height);
        ViewCompat.setElevation(toolbarShadow, 12f);
        ViewCompat.setElevation(toolbarContainer, 12f);

        // Held as a float before the division, so the result is a fraction rather than integer
        // division's 0.
        float scaleXStart = (screenWidth - (getResources().getDimensionPixelSize(R.dimen.search_bar_left_right_margin) * 2));
        scaleXStart /= screenWidth;
        float scaleYStart = (toolbarHeight - (getResources().getDimensionPixelSize(R.dimen.search_bar_left_right_margin) * 2));
        scaleYStart /= toolbarHeight;
        toolbar.setScaleX(scaleXStart - 0.005f);
        toolbar.setScaleY(scaleYStart - 0.07f);
        toolbar.setAlpha(0f);
        toolbarShadow.setScaleX(scaleXStart - 0.005f);
        toolbarShadow.setScaleY(scaleYStart - 0.07f);
        toolbarShadow.animate().scaleX(1.f).scaleY(1.f).setDuration(200);

        toolbar.animate().setStartDelay(50).alpha(1.f).scaleX(1.f).scaleY(1.f).setDuration(150);

        background.animate().alpha(1.f).setDuration(300);
    }


    /**
     * Reverses animateViewsIn: the toolbar shrinks back to the same start scale while fading out,
     * and the shadow, background, list and label fade over 200 ms. With goBack false only the
     * animation runs; with true, back follows after ANIMATION_CLOSE_SEARCH_LENGTH.
     */
    public void animateViewsOut(boolean goBack) {
        // The keyboard is closed first so it does not stay over the closing animation.
        Util.closeKeyboard(getActivity(), inputSearchString);

        int screenWidth = Util.getScreenWidth(getActivity());
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.search_bar_height);
        ViewCompat.setElevation(toolbarShadow, 12f);
        ViewCompat.setElevation(toolbarContainer, 12f);

        float scaleXStart = (screenWidth - (getResources().getDimensionPixelSize(R.dimen.search_bar_left_right_margin) * 2));
        scaleXStart /= screenWidth;
        float scaleYStart = (toolbarHeight - (getResources().getDimensionPixelSize(R.dimen.search_bar_left_right_margin) * 2));
        scaleYStart /= toolbarHeight;


        // The shadow jumps to its end scale at once, so its animation below changes only its
        // alpha.
        toolbarShadow.setScaleX(scaleXStart - 0.005f);
        toolbarShadow.setScaleY(scaleYStart - 0.07f);

        toolbar.animate().setStartDelay(0).alpha(0.f).scaleX(scaleXStart - 0.005f).scaleY(scaleYStart - 0.07f).setDuration(200);
        toolbarShadow.animate().setStartDelay(50).alpha(0.f).scaleX(scaleXStart - 0.005f).scaleY(scaleYStart - 0.07f).setDuration(200);


        background.animate().alpha(0f).setDuration(200);
        lvStops.animate().alpha(0f).setDuration(200);
        tvNoResults.animate().alpha(0f).setDuration(200);

        if (goBack) {
            onBackPressed(ANIMATION_CLOSE_SEARCH_LENGTH);
        }
    }


    /**
     * Posted on a view of this fragment; the activity check skips the call if the fragment was
     * detached before the delay ran out.
     */
    private void onBackPressed(int delay) {
        background.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }, delay);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May be null when nothing was searched yet.
        outState.putString(STATE_QUERY, searchString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a saved query the stops loader starts filtered by it; otherwise it loads all stops
        // sorted by name. Either way its result chains the routes loader, so after a fresh start
        // both full lists load while the adapter stays detached.
        if (savedInstanceState != null && !TextUtils.isEmpty(savedInstanceState.getString(STATE_QUERY))) {
            searchString = savedInstanceState.getString(STATE_QUERY);
            Bundle args = new Bundle();
            args.putString(BUNDLE_EXTRA_CONSTRAINT, searchString);
            getLoaderManager().initLoader(LOADER_ID_STOPS, args, this);
        } else {
            getLoaderManager().initLoader(LOADER_ID_STOPS, null, this);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableLocationWatcherUpdates();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter yields stops and route trips; any other item type is ignored on click.
        DataObject dataObject = (DataObject) adapter.getItem(position);

        if (dataObject instanceof Stop) {
            Stop stop = (Stop) dataObject;
            Intent intent = new Intent(getActivity(), StopActivity.class);
            intent.putExtra(StopActivity.EXTRA_STOP, stop);
            startActivity(intent);
        } else if (dataObject instanceof SimpleTrip) {
            SimpleTrip simpleTrip = (SimpleTrip) dataObject;
            Intent intent = new Intent(getActivity(), RouteActivity.class);
            intent.putExtra(RouteActivity.EXTRA_TRIP, simpleTrip);
            startActivity(intent);
        }

    }

    /**
     * Null args give unfiltered queries: all stops by stop_name, or all primary trips by
     * short_name_sortable. With a query, it becomes a path segment of the provider URI, and routes
     * use SearchRoutesCursorLoader with the raw query and no sort order. Any other id yields no
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        Uri uri;
        switch (id) {
            case LOADER_ID_STOPS:

                projection = new String[]{
                        "_id", "stop_id",
                        "stop_name", "stop_lat", "stop_lon", "trips_aggregated", "stop_desc"
                };

                if (args == null) {
                    // show all
                    uri = StopsContentProvider.CONTENT_URI;
                    return new SafeCursorLoader(getActivity(), uri, projection, null, null, "stop_name");

                } else {
                    String constraint = args.getString(BUNDLE_EXTRA_CONSTRAINT);
                    // Uri.encode keeps the query one path segment by escaping spaces and slashes,
                    // e.g. "A/B 1" becomes "A%2FB%201".
                    uri = Uri.parse(StopsContentProvider.CONTENT_URI + "/" + Uri.encode(constraint));
                    return new SafeCursorLoader(getActivity(), uri, projection, null, null, "stop_name");

                }

            case LOADER_ID_ROUTES:
                projection = PROJECTION_ROUTE_SEARCH.clone();

                if (args == null) {
                    // show all
                    uri = TripsContentProvider.CONTENT_URI_PRIMARY_TRIPS;
                    return new SafeCursorLoader(getActivity(), uri, projection, null, null, "short_name_sortable");

                } else {
                    String constraint = args.getString(BUNDLE_EXTRA_CONSTRAINT);
                    uri = Uri.parse(TripsContentProvider.CONTENT_URI_PRIMARY_TRIPS_BY_CONSTRAINT + "/" + Uri.encode(constraint));
                    return new SearchRoutesCursorLoader(getActivity(), constraint, uri, projection, null, null, null);

                }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        switch (id) {
            case LOADER_ID_STOPS:
                // the search adapter also gets the current query here
                adapter.setStopsCursor(cursor);
                // Tags the adapter with the query current when stops finished, which is also the
                // query the routes loader below receives.
                adapter.setQuery(searchString);

                if (TextUtils.isEmpty(searchString)) {
                    getLoaderManager().restartLoader(LOADER_ID_ROUTES, null, this);
                } else {
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_EXTRA_CONSTRAINT, searchString);
                    getLoaderManager().restartLoader(LOADER_ID_ROUTES, args, this);
                }
                break;
            case LOADER_ID_ROUTES:
                adapter.setRoutesCursor(cursor);

                break;

        }
        // Runs after both the stops and the routes result, so the label can change twice for one
        // query.
        if (adapter != null) {
            if (adapter.getCount() > 0) {
                tvNoResults.setVisibility(View.INVISIBLE);
            } else {
                tvNoResults.setText(getString(R.string.text_no_results_found));
                tvNoResults.setVisibility(View.VISIBLE);
            }
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * restartLoader drops any stops load still running for an older query, so a fast typist only
     * gets results for the latest text.
     */
    public void performSearch(String str) {
        searchString = str;
        Bundle args = new Bundle();
        args.putString(BUNDLE_EXTRA_CONSTRAINT, str);
        getLoaderManager().restartLoader(LOADER_ID_STOPS, args, this);

    }
}
