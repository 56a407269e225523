/*
 * Hosts the main screen, where three tabs swap a favourites, schedules or map fragment into one
 * container and a search overlay opens in a second container. On each onStart, initDBCheck makes
 * sure a valid local database exists. If it does not, a download is started through the model and
 * a progress dialog is shown. Event-bus messages then update that dialog until a ready or error
 * event arrives, and after that the selected tab's fragment is shown. Events reach the activity
 * only between onStart and onStop, while it is subscribed. A fresh create also migrates old stop
 * favourites in the background and requests location permission.
 */
package com.obvara.transit.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.obvara.transit.Configuration;
import com.obvara.transit.R;
import com.obvara.transit.contentprovider.TripsContentProvider;
import com.obvara.transit.data.FavouriteItem;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.SimpleTrip;
import com.obvara.transit.data.Stop;
import com.obvara.transit.database.DbDownloader;
import com.obvara.transit.event.DatabaseCorruptEvent;
import com.obvara.transit.event.DatabaseDownloadEvent;
import com.obvara.transit.fragment.FavouritesFragment;
import com.obvara.transit.fragment.MapFragment;
import com.obvara.transit.fragment.SchedulesPagerFragment;
import com.obvara.transit.fragment.SearchFragment;
import com.obvara.transit.model.Model;
import com.obvara.transit.util.EasyTracker;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * MainActivity is the entry point to the app, it is used for displaying the main screen, which includes 3 tabs and main menues
 */
public class MainActivity extends BaseActivity implements FavouritesFragment.OnFavouriteViewButtonClicked {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = 1;

    /**
     * Item ids that the action menu listener recognises and reports as handled, alongside the ids
     * from the inflated menu resource.
     */
    protected static final int MENU_ITEM_POST_LOGS = 42;
    protected static final int MENU_ITEM_VIEW_LOGS = 43;
    protected static final int MENU_ITEM_DELETE_DB = 44;
    protected static final int MENU_ITEM_CORRUPT_FAVORITES = 45;

    /**
     * switchFragment uses these tags both to find an attached fragment and to choose which one to
     * create, so each must be distinct.
     */
    private static final String FRAGMENT_TAG_FAVOURITES = MainActivity.class.getName() + ".FRAGMENT_TAG_FAVOURITES";
    private static final String FRAGMENT_TAG_SCHEDULE = MainActivity.class.getName() + ".FRAGMENT_TAG_SCHEDULE";
    private static final String FRAGMENT_TAG_MAP = MainActivity.class.getName() + ".FRAGMENT_TAG_MAP";
    private static final String FRAGMENT_TAG_SEARCH = MainActivity.class.getName() + ".FRAGMENT_TAG_SEARCH";

    /**
     * Tag of the tab to show, kept across database checks so that the same tab appears once the
     * database is ready. It starts on favourites.
     */
    private String selectedTab = FRAGMENT_TAG_FAVOURITES;
    /**
     * The one download dialog; it is replaced, not reused, when the style changes from spinner to
     * horizontal bar.
     */
    private ProgressDialog progressDialog;
    /**
     * Re-download attempts after a corrupt-database result. resolveReason retries while this is
     * below 2: it goes 0 to 1 and 1 to 2, and the third corrupt result shows the error dialog.
     */
    private int dbIntegrityFails = 0;
    private ImageView btnMenu;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // limit to portrait orientation only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // enable location watcher
        enableLocationWatcher();
        // setup toolbar layout
        setupToolbar(null);
        // remove content insets
        getToolbar().setContentInsetsAbsolute(0, 0);

        // Tab position maps to a tag: 0 is favourites, 1 is schedules, and any other position is
        // the map.
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                if (pos == 0) {
                    selectedTab = FRAGMENT_TAG_FAVOURITES;
                }
                else if (pos == 1) {
                    selectedTab = FRAGMENT_TAG_SCHEDULE;
                }
                else {
                    selectedTab = FRAGMENT_TAG_MAP;
                }
                // Nothing changes if a fragment with this tag is already attached.
                switchFragment(selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        btnMenu = findViewById(R.id.btn_menu);
        final TextView tvSearchBox = findViewById(R.id.search_box);

        // initMenu attaches a listener to btnMenu, so it must run after btnMenu is looked up
        // above.
        initMenu();

        ViewCompat.setElevation(findViewById(R.id.btn_search), 12);
        ViewCompat.setElevation(tvSearchBox, 12);
        ViewCompat.setElevation(btnMenu, 12);

        tvSearchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchFragment();
            }
        });

        // Migration starts only on a fresh create, not when the activity is recreated from saved
        // state, so one launch does not start the task twice.
        if (savedInstanceState == null) {
            // check if existing favourites need to be migrated
            migrateExistingFavourites();
        }

        // The returned flag is ignored; the outcome arrives in onRequestPermissionsResult.
        checkPermissions();
    }

    /**
     * Chooses between starting a download, waiting on one already running, and using the local
     * database. A missing name, a missing file or a database the model reports as invalid leads to
     * the dialog and an early return, so no fragment is shown yet. A database that passes the
     * integrity check triggers an update check and shows the selected tab. A failing one is
     * deleted and the method calls itself; the file no longer exists, so the second pass takes the
     * download path.
     */
    private void initDBCheck() {

        String currentDb = Util.getCurrentDbName(this);

        // database missing or invalid
        if (Model.getInstance(this).isDatabaseInvalid() || currentDb == null || !Util.databaseExists(this, currentDb)) {
            // Avoids starting a second download when the activity returns mid-download; the dialog
            // is shown again either way so that progress events have something to update.
            if (!getModel().isDownloadRunning()) {
                Timber.d("DOWNLOAD NEEDED");
                getModel().downloadDatabase();
                showProgressDialog();
                return;
            }
            else {
                Timber.d("DOWNLOAD RUNNING");
                showProgressDialog();
                return;
            }
        }
        if (Model.getInstance(this).checkDbIntegrity()) {
            Timber.d("Database already exists and is verified");
            checkForUpdates();
            switchFragment(selectedTab);
        }
        else {
            Timber.e("Database is corrupt, deleting and initiating re-download");
            Util.deleteCurrentDatabase(this);
            initDBCheck();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing before initDBCheck means events posted by a download that it starts reach
        // this activity.
        getModel().subscribe(this);

        initDBCheck();

        // While stopped, the activity is unsubscribed, so a download can finish without the ready
        // event reaching it. If a dialog is still showing and no download is running, it is
        // dismissed here and the tab is shown.
        if (progressDialog != null && progressDialog.isShowing() && !getModel().isDownloadRunning()) {
            hideProgressDialog();
            switchFragment(selectedTab);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        getModel().unsubscribe(this);
    }

    /**
     * This gets called if the database is reported corrupt
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDatabaseCorruptEvent(DatabaseCorruptEvent event) {
        Timber.d("database corrupt must reinstall");
        // Re-running the check sends an invalid or failing database down the delete-and-download
        // path.
        initDBCheck();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDatabaseEvent(DatabaseDownloadEvent event) {

        // Delivered on the main thread, so the dialog can be changed directly. A size event turns
        // the spinner into a horizontal bar, and later progress events fill that bar.
        switch (event.eventType) {

            case DATABASE_PROGRESS_EVENT:
                updateProgressDialog(event.getProgress());
                break;

            // setMaxProgressDialog ignores a size of -1, so the spinner stays.
            case DATABASE_FILE_SIZE_EVENT:
                setMaxProgressDialog(event.getFilesize());
                break;

            case DATABASE_READY_EVENT:
                // Ready hides the dialog before the tab fragment is created, because the fragment
                // needs the database.
                hideProgressDialog();
                switchFragment(selectedTab);
                EasyTracker.getInstance(this).sendDatabaseDownloadedEvent(event.getTimestamp());
                break;

            case DATABASE_DOWNLOAD_ERROR_EVENT:
                hideProgressDialog();
                resolveReason(event.getReason());
                break;

            case DATABASE_UP_TO_DATE:
                hideProgressDialog();
                break;
        }
    }

    /**
     * Maps a downloader return code to a message in the error dialog. No-error does nothing,
     * corrupt data is retried twice, and unknown codes get the generic download message.
     */
    private void resolveReason(int reason) {
        Timber.d("database downloaded:%d", reason);
        switch (reason) {

            case DbDownloader.DatabaseListener.RETURN_REASON_NO_ERROR:
                break;

            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_DATABASE_CORRUPT:
                if (dbIntegrityFails < 2) {
                    dbIntegrityFails++;
                    initDBCheck();
                }
                else {
                    showDownloadErrorDialog(getString(R.string.text_error_downloading_database));
                }
                break;
            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED:
                showDownloadErrorDialog(getString(R.string.text_error_communication_with_server_failed));
                break;
            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_SERVER_DATA_INVALID:
                showDownloadErrorDialog(getString(R.string.text_error_server_data_invalid));
                break;
            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_SERVER_VERSION_URL_INVALID:
            // Both invalid-URL codes share one message.
            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_SERVER_DATABASE_URL_INVALID:
                showDownloadErrorDialog(getString(R.string.text_error_server_url_invalid));
                break;

            case DbDownloader.DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED:
                showDownloadErrorDialog(getString(R.string.text_error_could_not_write_data_to_device));
                break;

            default:
                showDownloadErrorDialog(getString(R.string.text_error_downloading_database));
                break;
        }
    }

    /**
     * Migrate existing favourite stops to new favourites
     */
    private void migrateExistingFavourites() {
        List<Stop> favStops = SharedPrefsHelper.getFavouriteStops(MainActivity.this);
        // Old favourites are a list of stops kept in shared preferences; when that list is null or
        // empty there is nothing to migrate.
        if (favStops == null || favStops.isEmpty()) {
            return;
        }
        new MigrateFavouritesTask().execute();
    }

    private void initMenu() {
        // The menu view is created once and added to the toolbar; the menu button only opens its
        // overflow.
        final ActionMenuView actionMenuView = createActionMenu();
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMenuView.showOverflowMenu();
            }
        });
    }

    private ActionMenuView createActionMenu() {
        ActionMenuView actionMenuView = new ActionMenuView(this);
        Menu menu = actionMenuView.getMenu();
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        toolbar.addView(actionMenuView);
        // Returning true marks an item as handled; any id not matched here returns false.
        actionMenuView.setOnMenuItemClickListener(item -> {

            int itemId = item.getItemId();

            if (R.id.menu_language == itemId) {
                showChooseLanguageDialog();
                return true;
            }
            else if (R.id.menu_about == itemId) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                return true;
            }
            else if (MENU_ITEM_POST_LOGS == itemId) {
                return true;
            }
            else if (MENU_ITEM_VIEW_LOGS == itemId) {
                return true;
            }
            else if (MENU_ITEM_DELETE_DB == itemId) {
                return true;
            }
            else if (MENU_ITEM_CORRUPT_FAVORITES == itemId) {
                return true;
            }
            return false;
        });

        return actionMenuView;
    }

    /**
     * Switch between actual fragments inside MainActivity
     *
     * @param tag the tag of the fragment
     */
    private void switchFragment(String tag) {

        // Creates and shows a fragment only when none with this tag is attached. Because replace
        // removes whatever is in the container, going from map to favourites drops the map
        // fragment. Going back to the map later then builds a new one from the current location.
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentByTag(tag);
        if (currentFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            Fragment fragment;
            if (FRAGMENT_TAG_FAVOURITES.equals(tag)) {
                fragment = FavouritesFragment.newInstance();
            }
            else if (FRAGMENT_TAG_SCHEDULE.equals(tag)) {
                fragment = SchedulesPagerFragment.newInstance();
            }
            else if (FRAGMENT_TAG_MAP.equals(tag)) {
                fragment = getMapFragment();
            }
            else {
                // Only the three tab tags are valid here; search goes to its own container through
                // showSearchFragment.
                throw new IllegalArgumentException("createFragmentForTag(): invalid tag(" + tag + ") passed into method");
            }
            ft.replace(R.id.container_fragment, fragment, tag);
            // This can run from download events or dialog callbacks late in the lifecycle.
            // commitAllowingStateLoss avoids the exception that commit() throws after the state
            // has been saved.
            ft.commitAllowingStateLoss();
        }
    }

    private void showSearchFragment() {

        final FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentByTag(FRAGMENT_TAG_SEARCH);
        // A second request to open search is ignored while one is attached.
        if (currentFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            SearchFragment searchFragment = SearchFragment.newInstance();
            ft.replace(R.id.search_container_fragment, searchFragment, FRAGMENT_TAG_SEARCH);
            ft.commit();
            // Runs the transaction at once so that a following lookup by FRAGMENT_TAG_SEARCH, as
            // in onBackPressed, finds the fragment straight away.
            fm.executePendingTransactions();
        }
    }

    private void showProgressDialog() {
        // Dismiss any earlier dialog before replacing the reference; otherwise it would stay on
        // screen with nothing left to close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.text_downloading_file));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void setMaxProgressDialog(long filesize) {
        // With a size of -1 there is no maximum to set, so the spinner stays.
        if (filesize == -1) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.text_downloading_file));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar's maximum is the file size. For example, setMax(2000000) followed by
        // setProgress(500000) draws the bar a quarter full.
        progressDialog.setMax((int) filesize);
        progressDialog.show();
    }

    private void updateProgressDialog(long progress) {
        if (progressDialog != null) {
            // Progress that arrives before any dialog exists is dropped.
            progressDialog.setProgress((int) progress);
        }
    }

    private void hideProgressDialog() {
        // Dismisses but keeps the reference, so onStart's isShowing check is false afterwards.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment searchFragment = fm.findFragmentByTag(FRAGMENT_TAG_SEARCH);

        // While search is open, Back closes it instead of the activity. The delay gives the
        // out-animation time before removal.
        if (searchFragment != null) {
            ((SearchFragment) searchFragment).animateViewsOut(false);
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removes the fragment captured when Back was pressed.
                    // executePendingTransactions makes sure it is gone before the next Back press
                    // looks for it.
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(searchFragment);
                    ft.commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }, SearchFragment.ANIMATION_CLOSE_SEARCH_LENGTH);
        }
        else {
            super.onBackPressed();
        }
    }

    private void checkForUpdates() {
        // Asks the model to look for a newer database. The answer comes back as download events,
        // and an up-to-date event hides the dialog.
        Model.getInstance(this).updateDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showChooseLanguageDialog() {

        final String[] languages = getSupportedLanguages();
        // Display names and codes come from the same array in the same order, so index which
        // selects the code of the name that was tapped.
        final String[] languageCodes = getResources().getStringArray(R.array.supported_languages);

        final List<String> supportedLangList = Arrays.asList(languageCodes);
        // Preselects the saved language. The result is -1 (nothing checked) when none is saved,
        // and indexOf also gives -1 for a saved code that is not in the list.
        int checkedItem = SharedPrefsHelper.getPreferredLanguage(this) != null ? supportedLangList.indexOf(SharedPrefsHelper.getPreferredLanguage(MainActivity.this)) : -1;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getString(R.string.label_choose_language));

        alertDialogBuilder.setSingleChoiceItems(languages, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String preferredLang = SharedPrefsHelper.getPreferredLanguage(MainActivity.this);
                String selectedLang = languageCodes[which];

                if (selectedLang.equals(preferredLang)) {
                    // same language selected, do nothing
                    Timber.d("Same language selected, do nothing");
                }
                else {
                    SharedPrefsHelper.setPreferredLanguage(MainActivity.this, selectedLang);
                    // After the preference is saved, the activity finishes and starts again with
                    // its original intent, so the screen is rebuilt.
                    Intent intent = getIntent();
                    dialog.dismiss();
                    finish();
                    startActivity(intent);
                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private String getCapitalizedString(String str) {
        // Uppercases the first character, so "english" becomes "English"; an empty string makes
        // substring throw.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void onAddFavouriteBtnClicked() {
        showSearchFragment();
    }

    private void showDownloadErrorDialog(String errorMessage) {

        // Closes the download dialog so the error dialog is not left behind it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.error_downloading_database));
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setMessage(errorMessage)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel closes the activity, since there is no usable database.
                                finish();
                            }
                        }).setPositiveButton(getString(R.string.label_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK runs the check again, which starts a fresh download if the database
                        // is still missing or invalid.
                        initDBCheck();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private String[] getSupportedLanguages() {
        String[] languageCodes = getResources().getStringArray(R.array.supported_languages);
        List<String> languages = new ArrayList<>();
        for (String code : languageCodes) {
            // Each language is named in its own locale, so the code "de" reads "Deutsch" whatever
            // the current language is.
            languages.add(getCapitalizedString(new Locale(code).getDisplayLanguage(new Locale(code))));
        }
        return languages.toArray(new String[languages.size()]);
    }

    public Fragment getMapFragment() {

        // Uses the configured default coordinates when the watcher has no location yet.
        Location location = locationWatcher.getLocation();
        if (location == null) {
            location = new Location("");
            // Tallinn
            location.setLatitude(Configuration.DEFAULT_LATITUDE);
            location.setLongitude(Configuration.DEFAULT_LONGITUDE);
        }
        // The tab map gets no stop or trip, only a centre position.
        return MapFragment.newInstance(location.getLatitude(), location.getLongitude(), null, null);
    }

    private boolean checkPermissions() {

        boolean allowed = true;

        if (!Util.hasLocationPermission(this)) {
            allowed = false;
            // Fine and coarse location are requested together, and allowed is false whenever a
            // request is made.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
        }
        return allowed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS_LOCATION:
                // Either permission counts as granted, and both outcomes are only logged.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Timber.d("Location permission granted");
                }
                else {
                    Timber.d("Location permission denied");
                }
                break;
        }
    }

    /**
     * Turns per-stop favourites into per-route items. For each old stop it queries the distinct
     * trips serving that stop and adds a FavouriteItem pairing the stop with each trip row's
     * route. It then saves the helper and clears the old list, all off the main thread behind a
     * spinner that cannot be cancelled.
     */
    private class MigrateFavouritesTask extends AsyncTask<Void, Void, Void> {

        /**
         * This dialog is separate from the activity's download dialog and hides that field inside
         * this class.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Timber.d("onPreExecute");
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage("Migrating existing favourites");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Timber.d("doInBackground");
            MainActivity activity = MainActivity.this;
            long startTime = System.currentTimeMillis();
            List<Stop> favouriteStops = SharedPrefsHelper.getFavouriteStops(activity);
            Timber.d("Existing stop favourites = " + favouriteStops);
            FavouritesHelper favouritesHelper = SharedPrefsHelper.getFavouritesHelper(activity);
            for (Stop stop : favouriteStops) {
                Timber.d("Migrating favourites for stop " + stop);
                String[] projection = new String[]{
                        "_id",
                        "route_short_name",
                        "trip_long_name",
                        "route_type",
                        "route_id",
                        "trip_id",
                        "trip_headsign",
                        "direction_id"
                };
                // The stop id is appended as the last path segment of the distinct-trips URI.
                String uristring = TripsContentProvider.CONTENT_URI_DISTINCT_TRIPS_FOR_STOP + "/" + stop.getStopId();
                Uri uri = Uri.parse(uristring);
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                // A null cursor skips only this stop; the loop goes on, and the old list is still
                // cleared at the end.
                if (cursor == null) {
                    Timber.d("Cursor == null, skipping");
                    continue;
                }
                while (cursor.moveToNext()) {
                    SimpleTrip trip = Util.readTripFromCursor(cursor);
                    favouritesHelper.addFavouriteItem(new FavouriteItem(stop.getStopId(), trip.getRouteId()));
                }
                cursor.close();
            }
            SharedPrefsHelper.saveFavouritesHelper(activity, favouritesHelper);
            SharedPrefsHelper.clearFavouriteStops(activity);
            Timber.d("Favourites migration completed in " + ((System.currentTimeMillis() - startTime) / 1000) + "s");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Timber.d("onPostExecute");
            progressDialog.dismiss();
            Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_FAVOURITES);
            // The favourites tab is refreshed only if it is attached at this point.
            if (frag == null || !(frag instanceof FavouritesFragment)) {
                Timber.d("onPostExecute favourites fragment not found");
                return;
            }
            ((FavouritesFragment) frag).refreshFavourites();
        }
    }
}
