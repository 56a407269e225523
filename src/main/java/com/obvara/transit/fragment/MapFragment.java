/*
 * Shows transit stops on a Google map and lets the user move from a stop to its routes and from a
 * route to its stops. All stops are loaded once through a cursor loader and kept in a pending
 * list. Each camera move turns the pending stops that are now in view into markers. Tapping a
 * marker highlights it and loads the routes serving that stop into a bottom panel of clickable
 * route badges. Tapping a badge switches to trip mode: the stops of that route and direction are
 * loaded, the markers are replaced by them, and one polyline is drawn per direction code. The
 * callbacks share the pending list, the marker-to-stop map, the highlighted marker, the panel tag
 * (the selected stop as JSON) and the trip holder tag (the selected route id).
 */
package com.obvara.transit.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.obvara.transit.Configuration;
import com.obvara.transit.R;
import com.obvara.transit.activity.ScheduleTimesActivity;
import com.obvara.transit.activity.StopActivity;
import com.obvara.transit.contentprovider.StopsContentProvider;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Fragment showing the map with stops and routes.
 */
public class MapFragment extends SupportMapFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnMapReadyCallback {

    // key used to package map latitude to fragment arguments
    private static final String ARG_LATITUDE = "com.obvara.transit.fragment.ARG_LATITUDE";
    // key used to package map longitude to fragment arguments
    private static final String ARG_LONGITUDE = "com.obvara.transit.fragment.ARG_LONGITUDE";
    // key used to package selected stop to fragment arguments
    private static final String ARG_STOP = "com.obvara.transit.fragment.ARG_STOP";
    // key used to package selected trip to fragment arguments
    private static final String ARG_TRIP = "com.obvara.transit.fragment.ARG_TRIP";

    // loader id for stops loader (loads all stops from database)
    static final int LOADER_ID_STOPS = 0;
    // loader id for routes loader (loads all routes for specified stop id)
    private static final int LOADER_ID_ROUTES = 1;
    // loader id for stops for route loader (loads all stops for specified route id)
    private static final int LOADER_ID_STOPS_FOR_ROUTE = 2;

    // bundle extra used to pass the route id for stops for route loader
    private static final String BUNDLE_EXTRA_ROUTE_ID = "com.obvara.transit.fragment.BUNDLE_EXTRA_ROUTE_ID";
    // bundle extra used to pass a separate direction id for stops for route loader
    private static final String BUNDLE_EXTRA_DIRECTION_ID = "com.obvara.transit.fragment.BUNDLE_EXTRA_DIRECTION_ID";
    // bundle extra used to pass a stop id for routes loader
    private static final String BUNDLE_EXTRA_STOP_ID = "com.obvara.transit.fragment.BUNDLE_EXTRA_TAG_ID";
    // padding used for route number drawables
    private static final int ROUTE_NUMBER_PADDING = 5;

    // actual map object
    private GoogleMap map;

    // stops loaded from the database that are not yet shown on the map
    private ArrayList<Stop> stops;
    // container view for info window with lines for stop, etc...
    private LinearLayout llStopInfo;
    // map from marker on the map for the corresponding stop
    private HashMap<Marker, Stop> markerStopMap;
    // currently highlighted marker
    private Marker highlightedMarker;

    // top padding of the map
    private int mapTopPadding;
    // gson parser
    private Gson gson;

    /**
     * The coordinates and the optional stop and trip are stored as arguments and read back in
     * onMapReady. The coordinates center the camera, a stop preselects its routes, and a trip
     * opens trip mode directly; a null stop or trip is stored as null and simply skipped later.
     */
    public static MapFragment newInstance(double latitude, double longitude, @Nullable Stop stop, @Nullable SimpleTrip trip) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LATITUDE, latitude);
        args.putDouble(ARG_LONGITUDE, longitude);
        args.putSerializable(ARG_STOP, stop);
        args.putSerializable(ARG_TRIP, trip);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        markerStopMap = new HashMap<>();
        stops = new ArrayList<>();
        // This top padding is applied only while the info panel is visible; see refreshMapPadding.
        mapTopPadding = getResources().getDimensionPixelSize(R.dimen.map_top_padding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own layout is inflated, and the view built by SupportMapFragment is
        // placed inside map_container, so the info panel from the same layout lies over the map.
        final View view = inflater.inflate(R.layout.fragment_map, null, false);
        final ViewGroup mapContainer = view.findViewById(R.id.map_container);
        mapContainer.addView(super.onCreateView(inflater, container, savedInstanceState));
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        map.getUiSettings().setMapToolbarEnabled(false);

        final Context context = getContext();
        // The my-location layer is enabled only when the context is still attached and the
        // location permission is held.
        if (context != null && Util.hasLocationPermission(context))
            map.setMyLocationEnabled(true);

        // Every camera move refreshes the padding and adds markers for pending stops that have
        // just come into view, so markers appear gradually as the user pans.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Timber.d("Camera changed to " + cameraPosition.target);
                refreshMapPadding();
                showVisibleStops();
            }
        });

        // Both branches return false, so the map's default marker behaviour (centering and showing
        // the info window) still runs; this listener only adds route loading and the icon swap.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                final Stop stop = markerStopMap.get(marker);
                if (stop == null) {
                    Timber.d("onMarkerClick stop not found for marker name=" + marker.getTitle());
                    return false;
                }

                // This restarts the routes loader; its cursor arrives in onLoadFinished and
                // reaches showRoutesForStop, which makes the panel visible.
                showStopInfo(stop);

                // The previous marker is reset before the new one is set, because highlightMarker
                // overwrites highlightedMarker and the old marker would otherwise keep the
                // highlighted icon.
                unHighlightMarker();
                highlightMarker(marker);

                return false;
            }
        });

        // Tapping a marker's info window opens StopActivity for the stop mapped to that marker.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                final Stop stop = markerStopMap.get(marker);
                if (stop == null) {
                    Timber.d("onInfoWindowClick stop not found for marker name=" + marker.getTitle());
                    return;
                }

                final Intent stopIntent = new Intent(getActivity(), StopActivity.class);
                stopIntent.putExtra(StopActivity.EXTRA_STOP, stop);
                startActivity(stopIntent);
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Timber.d("onMapClicked " + latLng);

                // Clearing the tag deselects the stop, so addStopMarker no longer re-highlights it
                // and startScheduleTimesActivity logs and returns.
                llStopInfo.setVisibility(View.INVISIBLE);
                llStopInfo.setTag(null);

                final RelativeLayout rlTripHolder = getView().findViewById(R.id.rlTripHolder);
                // When in trip mode, leaving it hides the trip holder, restores the transparent
                // background and removes the route's markers and polylines. The stops loader is
                // then restarted, because showVisibleStops removed the already shown stops from
                // the pending list, and only a reload brings them back.
                if (rlTripHolder.getVisibility() == View.VISIBLE) {
                    rlTripHolder.setVisibility(View.GONE);
                    llStopInfo.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

                    clearMap();
                    getLoaderManager().restartLoader(LOADER_ID_STOPS, null, MapFragment.this);
                } else {
                    // Outside trip mode only the highlight is dropped; the markers stay.
                    unHighlightMarker();
                }

                // The panel is now invisible, so both paddings drop to zero.
                refreshMapPadding();
            }
        });


        // The camera is placed on the argument coordinates before any stop markers are requested.
        updateCameraToMyLocation();

        final Stop stop = (Stop) getArguments().getSerializable(ARG_STOP);
        // A preselected stop loads its routes as if its marker had been tapped; its marker is
        // highlighted later by addStopMarker when the ids match.
        if (stop != null)
            showStopInfo(stop);
        final SimpleTrip trip = (SimpleTrip) getArguments().getSerializable(ARG_TRIP);
        if (trip != null)
            startStopsForRouteLoader(trip);

        // initLoader reuses an existing stops loader with the same id instead of querying again.
        getLoaderManager().initLoader(LOADER_ID_STOPS, null, this);
    }

    /**
     * While the panel is visible, the bottom padding equals the panel's last measured height and
     * the top padding equals map_top_padding; otherwise both are 0. For example, a 240 px panel
     * with a 48 px dimension gives setPadding(0, 48, 0, 240).
     */
    private void refreshMapPadding() {
        int mapBottomPadding = 0;
        int mapTop = 0;
        if (llStopInfo != null && llStopInfo.getVisibility() == View.VISIBLE) {
            mapBottomPadding = llStopInfo.getMeasuredHeight();
            mapTop = mapTopPadding;
        }

        Timber.d("refreshMapPadding set map bottom padding to " + mapBottomPadding);
        map.setPadding(0, mapTop, 0, mapBottomPadding);
    }

    private void updateCameraToMyLocation() {
        // Bundle.getDouble returns 0.0 for a key that was never stored.
        final double latitude = getArguments().getDouble(ARG_LATITUDE);
        final double longitude = getArguments().getDouble(ARG_LONGITUDE);
        final LatLng latLng = new LatLng(latitude, longitude);
        // The default zoom level around the coordinates passed to newInstance.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Configuration.DEFAULT_MAP_ZOOM));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The panel is looked up before getMapAsync, because the map callbacks and
        // refreshMapPadding use llStopInfo.
        llStopInfo = view.findViewById(R.id.llInfoWindow);

        final View tripHolder = llStopInfo.findViewById(R.id.rlTripHolder);
        // The trip holder takes only the left and right system insets, with top and bottom passed
        // as 0.
        applyTripHolderInsets(tripHolder);
        final View tvLinesForStop = llStopInfo.findViewById(R.id.tvLinesForStop);
        // The lines text also takes the bottom inset, since it sits at the bottom edge of the
        // screen.
        applyLineInfoInsets(tvLinesForStop);

        getMapAsync(this);
    }

    private void applyTripHolderInsets(final View tripHolder) {
        Util.edgeToEdgeInsets(tripHolder, (view, rect) -> Util.setViewMaxPadding(view, rect.left, 0, rect.right, 0));
    }

    private void applyLineInfoInsets(final View tvLinesForStop) {
        Util.edgeToEdgeInsets(tvLinesForStop, (view, rect) -> Util.setViewMaxPadding(view, rect.left, 0, rect.right, rect.bottom));
    }


    /**
     * The map is cleared, its listeners are detached and the field is nulled, so that
     * onLoadFinished's null check skips drawing once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (map != null) {
            map.clear();
            map.setOnCameraChangeListener(null);
            map.setOnInfoWindowClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMapClickListener(null);
            map = null;
        }
    }

    /**
     * restartLoader is used rather than initLoader so that a new stop id replaces the arguments of
     * the previous routes loader.
     */
    private void showStopInfo(Stop stop) {
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EXTRA_STOP_ID, stop.getStopId());
        getLoaderManager().restartLoader(LOADER_ID_ROUTES, bundle, this);

        // The tag holds the selected stop as JSON and is read back in startScheduleTimesActivity
        // and addStopMarker. A null tag means no stop is selected.
        llStopInfo.setTag(gson.toJson(stop, Stop.class));
    }

    /**
     * Restores the normal stop icon; it does nothing when no marker is highlighted.
     */
    private void unHighlightMarker() {
        if (highlightedMarker != null) {
            highlightedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop));
            highlightedMarker = null;
        }
    }

    private void highlightMarker(Marker marker) {
        highlightedMarker = marker;
        highlightedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_highlighted));
    }

    /**
     * In trip mode the selected route comes from the trip holder tag set in
     * startStopsForRouteLoader, so the shown route's badge stays highlighted. Otherwise the
     * parameter is used, and onLoadFinished passes null, so no badge is highlighted.
     */
    private void showRoutesForStop(Cursor cursor, String selectedRouteId) {
        llStopInfo.setVisibility(View.VISIBLE);
        final TextView tvLinesForStop = getView().findViewById(R.id.tvLinesForStop);
        final RelativeLayout rlTripHolder = getView().findViewById(R.id.rlTripHolder);

        if (rlTripHolder.getVisibility() == View.VISIBLE)
            tvLinesForStop.setText(formatRoutesForStop(cursor, rlTripHolder.getTag().toString()));
        else
            tvLinesForStop.setText(formatRoutesForStop(cursor, selectedRouteId));

        // LinkMovementMethod is needed for the ClickableSpans to receive taps; the transparent
        // highlight hides the pressed-state background behind a badge.
        tvLinesForStop.setMovementMethod(LinkMovementMethod.getInstance());
        tvLinesForStop.setHighlightColor(Color.TRANSPARENT);

        // The panel has just been made visible, so the map padding is recomputed from its height.
        refreshMapPadding();
    }

    /**
     * Each cursor row adds its route short name, covered by two spans over the same range: a
     * drawable span that renders the badge and a clickable span. For example, rows "3" and "12"
     * give the text "3 12" with spans on [0,1) and [2,4). The separator is added only between
     * items, so there is no trailing space.
     */
    private SpannableStringBuilder formatRoutesForStop(Cursor cursor, String selectedRouteId) {
        final SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            final SimpleTrip trip = Util.readTripFromCursor(cursor);

            // append a route number with a format and spans
            text.append(trip.getRouteShortName());
            text.setSpan(new DynamicDrawableSpan() {
                @Override
                public Drawable getDrawable() {
                    // Selection is evaluated when the drawable is requested, from the captured
                    // selectedRouteId; a null or empty id means no badge is highlighted.
                    final boolean isCurrentlySelected = !TextUtils.isEmpty(selectedRouteId) && TextUtils.equals(selectedRouteId, trip.getRouteId());
                    return Util.getLineNumberDrawableForMap(getContext(), trip.getRouteShortName(), trip.getRouteType(),
                            Configuration.MAP_VIEW_ROUTE_NAME_TEXT_SIZE, ROUTE_NUMBER_PADDING, isCurrentlySelected);
                }
            }, text.length() - trip.getRouteShortName().length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // format the line again and show
                    final TextView tvLinesForStop = getView().findViewById(R.id.tvLinesForStop);
                    // The whole text is rebuilt from the same cursor with this route selected, so
                    // its badge is redrawn highlighted and the others plain.
                    tvLinesForStop.setText(formatRoutesForStop(cursor, trip.getRouteId()));

                    startStopsForRouteLoader(trip);
                }
            }, text.length() - trip.getRouteShortName().length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // divide the route numbers with a whitespace
            if (i != cursor.getCount() - 1)
                text.append(" ");
        }

        return text;
    }

    /**
     * Switches to trip mode. The panel turns white, and the trip holder shows the long name,
     * stores the route id in its tag (read by showRoutesForStop) and opens the schedule on click.
     * The stops-for-route loader is then restarted with the route id and the direction id.
     */
    private void startStopsForRouteLoader(SimpleTrip trip) {
        // show the stop tag container with the line name and delegate the click action
        final TextView tvLongTripName = getView().findViewById(R.id.tvLine);
        tvLongTripName.setText(Util.getFormatedTripLongName(getActivity(), new SpannableStringBuilder(trip.getTripLongName()), Util.ARROW_LARGE_BLACK, tvLongTripName.getPaint()));
        llStopInfo.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));

        final RelativeLayout rlTripHolder = getView().findViewById(R.id.rlTripHolder);
        rlTripHolder.setTag(trip.getRouteId());
        rlTripHolder.setVisibility(View.VISIBLE);
        rlTripHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScheduleTimesActivity(trip);
            }
        });

        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EXTRA_ROUTE_ID, trip.getRouteId());
        bundle.putInt(BUNDLE_EXTRA_DIRECTION_ID, trip.getDirectionId());

        getLoaderManager().restartLoader(LOADER_ID_STOPS_FOR_ROUTE, bundle, this);
    }

    /**
     * The schedule screen needs both a trip and the selected stop, and the stop is decoded from
     * the panel tag; without a selected stop it only logs a warning.
     */
    private void startScheduleTimesActivity(SimpleTrip trip) {
        final Object stopAsJson = llStopInfo.getTag();
        if (stopAsJson == null) {
            Timber.w("startScheduleTimesActivity llStopInfo tag is null");
            return;
        }

        final Stop stop = gson.fromJson(stopAsJson.toString(), Stop.class);
        final Intent intent = new Intent(getActivity(), ScheduleTimesActivity.class);
        intent.putExtra(ScheduleTimesActivity.EXTRA_TRIP, trip);
        intent.putExtra(ScheduleTimesActivity.EXTRA_STOP, stop);
        startActivity(intent);
    }

    /**
     * The map overlays, the marker-to-stop map and the highlight are cleared together, because the
     * removed markers would otherwise stay behind as stale keys. The pending stops list is left
     * untouched.
     */
    void clearMap() {
        map.clear();
        markerStopMap.clear();
        highlightedMarker = null;
    }

    /**
     * Builds one of three loaders by id; any other id returns null. The routes and stops-for-route
     * cases read their values from args, so they need a non-null bundle.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_STOPS: {
                final String[] projection = {"_id",
                        "stop_id", "stop_name",
                        "stop_lat", "stop_lon",
                        "stop_desc"};
                return new SafeCursorLoader(getActivity(), StopsContentProvider.CONTENT_URI, projection, null, null, null);
            }
            case LOADER_ID_ROUTES: {
                final String stopId = args.getString(BUNDLE_EXTRA_STOP_ID);
                final String[] projection = {"_id", "trip_id",
                        "route_id", "route_short_name",
                        "trip_long_name", "route_type",
                        "trip_headsign",
                        "start_date", "end_date",
                        "primary_trip", "direction_id"};

                // The stop id becomes a path segment; for stop "1234" the URI ends in "/1234".
                Uri tripsForStopUri = Uri.parse(TripsContentProvider.CONTENT_URI_DISTINCT_TRIPS_FOR_STOP + "/" + stopId);
                return new SafeCursorLoader(getActivity(), tripsForStopUri, projection, null, null, null);
            }
            case LOADER_ID_STOPS_FOR_ROUTE: {
                final String routeId = args.getString(BUNDLE_EXTRA_ROUTE_ID);
                final int directionId = args.getInt(BUNDLE_EXTRA_DIRECTION_ID);
                final String[] projection = {"_id",
                        "stop_id", "stop_name",
                        "stop_lat", "stop_lon",
                        "direction_code", "stop_desc"};

                // The route and direction ids become two path segments; for route "7" and
                // direction 1 the URI ends in "/7/1".
                final Uri uri = Uri.parse(StopsContentProvider.CONTENT_URI_STOPS_FOR_ROUTE + "/" + routeId + "/" + directionId);
                return new SafeCursorLoader(getActivity(), uri, projection, null, null, null);
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_STOPS: {
                // The list is cleared first so that a reload replaces the pending stops instead of
                // adding duplicates.
                stops.clear();
                // A cursor delivered again was already read to its end, so it is rewound first.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    final Stop stop = Util.readStopFromCursor(data);
                    // keep the stop until it becomes visible on the map
                    stops.add(stop);
                }

                // The map is null after onDestroyView, and in that case the stops are only kept in
                // the list.
                if (map != null) {
                    showVisibleStops();
                }
                break;
            }
            case LOADER_ID_ROUTES: {
                // No route is preselected here; in trip mode showRoutesForStop takes the route id
                // from the trip holder tag instead.
                showRoutesForStop(data, null);
                break;
            }
            case LOADER_ID_STOPS_FOR_ROUTE: {
                showStopsForRoutes(data);
                break;
            }
        }
    }

    /**
     * The cursor can list the same stop more than once, for example once for each direction. A
     * marker is added only for the first row of each stop id, while every row extends the polyline
     * of its direction code in cursor order. For example, rows A/"0", B/"0", B/"1", A/"1" give
     * markers A and B, polyline "0" from A to B, and polyline "1" from B to A.
     */
    private void showStopsForRoutes(Cursor cursor) {
        clearMap();

        // The cursor is positioned on the first row and advanced once per iteration, with getCount
        // as the loop bound.
        cursor.moveToFirst();
        List<String> seenStopIds = new ArrayList<>();
        HashMap<String, PolylineOptions> polylineByDirection = new HashMap<>();
        LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
        // The bounds are built only when there are rows, because LatLngBounds.Builder.build throws
        // IllegalStateException when no point was included.
        boolean hasStops = cursor.getCount() > 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            final String stopId = Util.getString(cursor, "stop_id");
            if (!seenStopIds.contains(stopId)) {
                // add only new stops
                final Stop stop = Util.readStopFromCursor(cursor);
                addStopMarker(stop);
                seenStopIds.add(stop.getStopId());
            }

            // create polyline options for the current direction if not created yet
            final String directionCode = Util.getString(cursor, "direction_code");
            if (!polylineByDirection.containsKey(directionCode)) {
                polylineByDirection.put(directionCode, new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.map_route_color)));
            }

            final double stopLatitude = Util.getDouble(cursor, "stop_lat");
            final double stopLongitude = Util.getDouble(cursor, "stop_lon");
            final LatLng stopLatLng = new LatLng(stopLatitude, stopLongitude);

            // connect the current stop with the polyline in the same direction
            polylineByDirection.get(directionCode).add(stopLatLng);
            boundsbuilder.include(stopLatLng);

            cursor.moveToNext();
        }

        // add polylines to map
        for (Map.Entry<String, PolylineOptions> entry : polylineByDirection.entrySet())
            map.addPolyline(entry.getValue());

        // The padding is set before the camera animation so that the bounds fit the area not
        // covered by the panel. The bounds get a 100 px margin, and the animation runs for 500 ms.
        refreshMapPadding();
        if (hasStops) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsbuilder.build(), 100), 500, null);
        }
    }

    /**
     * Called on each camera move and after the stops load. Pending stops inside the visible bounds
     * are turned into markers and removed through the iterator, so each stop gets a single marker
     * and the list shrinks. Stops outside the bounds wait for a later camera move. Nothing happens
     * when the view is gone or a trip is on screen.
     */
    void showVisibleStops() {
        Timber.d("ShowVisibleStops");

        if (stops == null) {
            Timber.d("showVisibleStops stops == null");
            return;
        }

        final View view = getView();
        if (view == null || view.findViewById(R.id.rlTripHolder).getVisibility() == View.VISIBLE) {
            // don't show any stops when a trip is shown on the screen
            return;
        }

        refreshMapPadding();
        final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        final Iterator<Stop> iterator = stops.iterator();
        Timber.d("showVisibleStops Stops count: " + stops.size());
        while (iterator.hasNext()) {
            final Stop stop = iterator.next();
            final LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());
            if (bounds.contains(stopLatLng)) {
                addStopMarker(stop);
                iterator.remove();
            }
        }
    }

    /**
     * The marker is registered in markerStopMap so that the click listeners can find its stop. If
     * the panel tag holds a stop with the same numeric id, the new marker is highlighted and its
     * info window is opened. This covers a preselected stop whose marker appears later and a
     * selected stop that is redrawn in trip mode.
     */
    private void addStopMarker(Stop stop) {
        final MarkerOptions stopMarker = new MarkerOptions().position(new LatLng(stop.getLatitude(), stop.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop))
                .title(stop.getStopName())
                .snippet(stop.getStopDescription());
        final Marker marker = map.addMarker(stopMarker);

        markerStopMap.put(marker, stop);

        // check if this marker is currently highlighted by info window, if so - update it
        if (llStopInfo == null || llStopInfo.getTag() == null)
            return;

        // The ids are compared as ints, so "012" and "12" count as the same stop.
        final int currentStopId = Integer.parseInt(gson.fromJson((String) llStopInfo.getTag(), Stop.class).getStopId());
        final int newStopId = Integer.parseInt(stop.getStopId());
        if (currentStopId == newStopId) {
            unHighlightMarker();
            highlightMarker(marker);
            marker.showInfoWindow();
        }
    }

    /**
     * Left empty; the stops loader's rows are copied into Stop objects in onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
