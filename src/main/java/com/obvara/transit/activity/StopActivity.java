/*
 * Opens one stop as two tabs, current departures and lines, plus a service-alert banner. The stop
 * can come as a serialized stop, as a stop id, or as a scanned link. A ready stop builds the tabs
 * at once. An id, or a tag taken from the link, starts a cursor loader whose onLoadFinished reads
 * the stop, stores it in the intent and builds the tabs, or reports an unknown stop and returns to
 * MainActivity. Alerts are loaded by stop id on each resume, or once the stop loads when only a
 * tag was known. The stop and stopId fields are shared by the menu, the loaders and onResume, and
 * both stay null until the stop is known.
 */
package com.obvara.transit.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.obvara.transit.R;
import com.obvara.transit.adapter.FragmentPagerAdapter;
import com.obvara.transit.contentprovider.StopsContentProvider;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.ServiceAlert;
import com.obvara.transit.data.Stop;
import com.obvara.transit.fragment.BaseFragment;
import com.obvara.transit.fragment.CurrentDeparturesFragment;
import com.obvara.transit.fragment.LinesForStopFragment;
import com.obvara.transit.loader.SafeCursorLoader;
import com.obvara.transit.loader.StopServiceAlertsLoader;
import com.obvara.transit.ui.ServiceAlertView;
import com.obvara.transit.util.EasyTracker;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;
import com.viewpagerindicator.TabPageIndicator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class StopActivity extends BaseActivity {

    /**
     * Three loader ids in one LoaderManager. The two stop lookups share one callbacks object, and
     * onCreateLoader tells them apart by id.
     */
    public static final int LOADER_ID_STOP_BY_TAG = 0;
    public static final int LOADER_ID_STOP_BY_ID = 1;
    public static final int LOADER_ID_SERVICE_ALERTS = 2;
    /**
     * Bundle keys for loader arguments, kept separate from the intent extras.
     */
    public static final String BUNDLE_EXTRA_TAG_ID = "com.obvara.transit" + ".BUNDLE_EXTRA_TAG_ID";
    public static final String BUNDLE_EXTRA_STOP_ID = "com.obvara.transit" + ".BUNDLE_EXTRA_STOP_ID";
    public static final String EXTRA_STOP_ID = "com.obvara.transit" + ".EXTRA_STOP_ID";

    private static final String TAG_URL_HOST = "scan.transit.example";
    public static final String EXTRA_STOP = "com.obvara.transit" + ".EXTRA_STOP";
    /**
     * Indexes into the link path split on "/". The leading slash makes entry 0 empty, so
     * "/kind/tag42" gives the scan type "kind" at 1 and the tag id "tag42" at 2.
     */
    public final static int TAG_ID_INDEX_IN_URL = 2;
    public final static int SCAN_TYPE_INDEX_IN_URL = 1;

    /**
     * Built in field initializers, before onCreate runs. They capture the activity and read its
     * fields only when they are called.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> stopLoaderCallbacks = createStopLoaderCallbacks();
    private final LoaderManager.LoaderCallbacks<List<ServiceAlert>> alertLoaderCallbacks = createServiceAlertsLoaderCallbacks();
    private ViewPager viewPager;
    private TabPageIndicator tabPageIndicator;
    private Stop stop;
    private String stopId;
    private ServiceAlertView alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertView = findViewById(R.id.vServiceAlert);
        viewPager = findViewById(R.id.vpPager);

        viewPager.setOffscreenPageLimit(2);
        // An empty adapter lets the pager and indicator be wired before any stop is known;
        // setupFragments later swaps in the real tabs.
        viewPager.setAdapter(new FragmentPagerAdapter(this, getSupportFragmentManager(), new ArrayList<BaseFragment>()));

        tabPageIndicator = findViewById(R.id.piIndicator);
        tabPageIndicator.setViewPager(viewPager);

        final Intent i = getIntent();
        final String databaseName = Util.getCurrentDbName(this);
        // Without the current database no lookup can run, so the method stops here with stop and
        // stopId still null. onResume then starts no alert loader, and the menu keeps its default
        // icon.
        if (databaseName == null || !Util.databaseExists(this, databaseName)) {
            noDatabaseFoundDialog();
            return;
        }
        // Sources are tried in order: a ready Stop, then a stop id, then link data. Only the first
        // one present is used.
        if (i.hasExtra(EXTRA_STOP)) {
            stop = (Stop) i.getExtras().getSerializable(EXTRA_STOP);
            if (stop != null)
                Timber.d("Open stop with id: " + stop.getStopId());
            setupFragments();
            stopId = stop.getStopId();
        } else if (i.hasExtra(EXTRA_STOP_ID)) {
            stopId = i.getStringExtra(EXTRA_STOP_ID);
            Timber.d("Open stop with id: " + stopId);
            // By id, stopId is known now, so onResume starts the alert loader without waiting for
            // the stop.
            initLoaderByStopId(stopId);
        } else if (i.getData() != null) {
            try {
                final EasyTracker easyTracker = EasyTracker.getInstance(this);
                final URL url = new URL(i.getData().toString());
                final String path = url.getPath();
                final String[] paths = path.split("/");
                // Matches against the whole URL string, so the text anywhere in it selects the tag
                // form, provided the path holds the scan type and the tag id.
                final boolean isTagUrl = url.toString().contains(TAG_URL_HOST) && paths.length > TAG_ID_INDEX_IN_URL;
                if (isTagUrl) {
                    String tagId = paths[TAG_ID_INDEX_IN_URL];
                    Bundle args = new Bundle();
                    args.putString(BUNDLE_EXTRA_TAG_ID, tagId);
                    getSupportLoaderManager().initLoader(LOADER_ID_STOP_BY_TAG, args, stopLoaderCallbacks);
                    easyTracker.sendReceivedScanEvent(paths[SCAN_TYPE_INDEX_IN_URL]);
                } else {
                    // Other links carry the stop id as the "id" query parameter and the scan
                    // source as "orig". For example, "?id=1234&orig=qr" loads stop 1234 and
                    // reports "qr".
                    stopId = i.getData().getQueryParameter("id");
                    Timber.d(i.getData().getQueryParameter("orig"));
                    initLoaderByStopId(stopId);
                    easyTracker.sendReceivedScanEvent(i.getData().getQueryParameter("orig"));
                }
            } catch (MalformedURLException e) {
                Timber.e(e);
            }
        } else {
            Timber.e("StopActivity no extras and intent data is null. Nothing to do.");
        }
    }

    private void initLoaderByStopId(String stopId) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_EXTRA_STOP_ID, stopId);
        getSupportLoaderManager().initLoader(LOADER_ID_STOP_BY_ID, args, stopLoaderCallbacks);
    }

    /**
     * initLoader on an existing id would keep the old loader and its arguments. So once a loader
     * exists, restartLoader reruns the query with the current stop id on every call.
     */
    private void startServiceAlertsLoader(String stopId) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_EXTRA_STOP_ID, stopId);
        Loader<List<ServiceAlert>> loader = getSupportLoaderManager().getLoader(LOADER_ID_SERVICE_ALERTS);
        if (loader == null) {
            Timber.d("startServiceAlertsLoader init");
            getSupportLoaderManager().initLoader(LOADER_ID_SERVICE_ALERTS, args, alertLoaderCallbacks);
        } else {
            Timber.d("startServiceAlertsLoader restart");
            getSupportLoaderManager().restartLoader(LOADER_ID_SERVICE_ALERTS, args, alertLoaderCallbacks);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reruns onPrepareOptionsMenu, so the star reflects favourites changed on another screen
        // such as FavouriteRoutesActivity.
        invalidateOptionsMenu();
        if (stopId != null) {
            startServiceAlertsLoader(stopId);
        }
    }

    /**
     * Requires stop to be set. It replaces the adapter with the two tabs and rebinds the
     * indicator, and it runs either from onCreate or after the stop loader finishes.
     */
    private void setupFragments() {
        setupToolbar(stop.getStopName(), true);
        final ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(CurrentDeparturesFragment.newInstance(getString(R.string.text_now), stop));
        fragments.add(LinesForStopFragment.newInstance(getString(R.string.text_lines), stop, false));
        final FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this, getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabPageIndicator.setViewPager(viewPager);
        tabPageIndicator.notifyDataSetChanged();
    }

    private void noDatabaseFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_no_database));
        builder.setIcon(R.mipmap.ic_launcher);
        // Not cancelable, so back or an outside tap cannot dismiss the dialog. The user must pick
        // cancel, which finishes, or OK, which opens MainActivity and then finishes.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.text_no_database)).setCancelable(false)
                .setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StopActivity.this.finish();
                    }
                }).setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(StopActivity.this, MainActivity.class));
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stop_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The stop may still be loading
        if (stop == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        final FavouritesHelper helper = SharedPrefsHelper.getFavouritesHelper(this);
        final MenuItem favMenuItem = menu.findItem(R.id.menu_favorite);
        // Favourites are read from preferences on each prepare, so the icon follows changes saved
        // elsewhere.
        if (Arrays.asList(helper.getFavouriteStopsIdsAsList()).contains(stop.getStopId())) {
            favMenuItem.setIcon(R.drawable.ic_star_menu_selected);
        } else {
            favMenuItem.setIcon(R.drawable.ic_star_menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Location and favourite both pass the current stop on as an extra. Favourite opens
        // FavouriteRoutesActivity instead of toggling anything here.
        if (R.id.menu_stop_location == id) {
            final Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra(MapActivity.EXTRA_STOP, stop);
            startActivity(intent);
        } else if (R.id.menu_favorite == id) {
            final Intent intent = new Intent(this, FavouriteRoutesActivity.class);
            intent.putExtra(EXTRA_STOP, stop);
            startActivity(intent);
        } else if (android.R.id.home == id && (getIntent().hasExtra(EXTRA_STOP_ID) || getIntent().getData() != null)) {
            // Opened by id or link, not with a Stop: the loaded stop is put in the intent as
            // EXTRA_STOP too, so that extra cannot tell the two apart.
            startActivity(new Intent(this, MainActivity.class));
        }

        // After the branches above, every item still reaches the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.toolbar_with_tabs_activity;
    }

    private void showAlerts(List<ServiceAlert> alerts) {
        // Null and an empty list both hide the banner with GONE, so it takes no space in the
        // layout.
        if (alerts == null || alerts.isEmpty()) {
            alertView.setVisibility(View.GONE);
            return;
        }
        alertView.setAlerts(alerts);
        alertView.setVisibility(View.VISIBLE);
    }

    /**
     * @return callbacks
     */
    private LoaderManager.LoaderCallbacks<List<ServiceAlert>> createServiceAlertsLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<List<ServiceAlert>>() {

            @Override
            public Loader<List<ServiceAlert>> onCreateLoader(int id, Bundle args) {
                // Any id other than the alert id gets no loader.
                switch (id){
                    case LOADER_ID_SERVICE_ALERTS: {
                        String stopId = args.getString(BUNDLE_EXTRA_STOP_ID);
                        return new StopServiceAlertsLoader(StopActivity.this, stopId);
                    }

                    default:
                        return null;
                }
            }

            @Override
            public void onLoadFinished(Loader<List<ServiceAlert>> loader, List<ServiceAlert> data) {
                showAlerts(data);
            }

            @Override
            public void onLoaderReset(Loader<List<ServiceAlert>> loader) { }
        };
    }

    private LoaderManager.LoaderCallbacks<Cursor> createStopLoaderCallbacks() {
        return new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Both lookups use the same columns, so onLoadFinished reads the row the same way
                // whichever form started it.
                final String[] projection = new String[] {
                    "_id",
                    "stop_id",
                    "stop_name",
                    "stop_lat",
                    "stop_lon",
                    "stop_desc"};

                switch (id) {
                    case LOADER_ID_STOP_BY_TAG: {
                        String tagId = args.getString(BUNDLE_EXTRA_TAG_ID);
                        // The tag or id is appended as the last path segment of the provider URI,
                        // so the tag "tag42" ends the URI with "/tag42".
                        Uri contentUri = Uri.parse(StopsContentProvider.CONTENT_URI_SINGLE_STOP_BY_TAGID + "/" + tagId);
                        return new SafeCursorLoader(StopActivity.this, contentUri, projection, null, null, null);
                    }

                    case LOADER_ID_STOP_BY_ID: {
                        String stopId = args.getString(BUNDLE_EXTRA_STOP_ID);
                        Uri contentUri = Uri.parse(StopsContentProvider.CONTENT_URI_SINGLE_STOP_BY_ID + "/" + stopId);
                        return new SafeCursorLoader(StopActivity.this, contentUri, projection, null, null, null);
                    }

                    default:
                        return null;
                }
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Only the first row is read, and an empty cursor means no stop matched.
                if (cursor.moveToFirst()) {
                    stop = Util.readStopFromCursor(cursor);
                    // Written into the intent, so later reads of getIntent see the loaded stop.
                    getIntent().putExtra(EXTRA_STOP, stop);
                    setupFragments();
                    // A stop found by tag has no stopId yet, and onResume has already run.
                    if (stopId == null) {
                        stopId = stop.getStopId();
                        startServiceAlertsLoader(stopId);
                    }
                } else {
                    Toast.makeText(StopActivity.this, getString(R.string.error_unknown_stop_id), Toast.LENGTH_LONG)
                        .show();
                    Intent mainIntent = new Intent(StopActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TOP brings MainActivity forward and clears the
                    // activities above it; finish then removes this screen.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Not used
            }
        };
    }
}
