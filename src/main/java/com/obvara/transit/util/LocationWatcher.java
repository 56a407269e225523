package com.obvara.transit.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Utility that handles listening for new locations and also getting the last known location.
 * The class manages instance's lifetime and observed LocationManager.
 * Users of the class should call destroy() on the class when it's no longer needed to avoid
 * memory leaks.
 */
public class LocationWatcher implements LocationListener {
    private static final long UPDATES_MINTIME = 10000; // ms
    private static final float UPDATES_MINDISTANCE = 50; // meters
    private static final long LOCATION_IS_OLD = 1000 * 60; // 1 minute
    private static final int LOCATION_IS_NOT_ACCURATE = 500; // meters.
    private static final String[] MAIN_LOCATION_PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    /**
     * Accuracy difference above which a new location counts as significantly less accurate.
     */
    private static final int SIGNIFICANT_ACCURACY_DIFFERENCE_BETWEEN_LOCATIONS = 200; // accuracy diff in meters.
    private static final long SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS = 1000 * 60; // one minute, minimum time old we consider a location.
    private static final int AUTOSTOP_MIN_REQUIRED_UPDATES = 1; // minimum location updates received before we can stop updating if we have good coordinates.

    /**
     * Listener interface for async address resolution from coordinates.
     */
    public interface LocationWatcherAddressListener {
        /**
         * Called when address resolve is complete.
         * @param resolvedAddress resolved address. can be null if location coordinate could not
         *                        be resolved to an address.
         */
        public void onAddressResolveFinished(Address resolvedAddress);
    }

    /**
     * Listener interface for LocationWatcher location changes.
     */
    public interface LocationWatcherListener {
        /**
         * Called when a new location is available.
         * @param location the new location instance.
         */
        public void onLocationUpdated(Location location);
    }

    private LocationManager locationManager;
    private Location location;
    private boolean updatesEnabled;
    /**
     * Synchronized list. Add and remove also lock on it; notifyListeners walks a copy of it.
     */
    private final List<LocationWatcherListener> listeners;
    private boolean autoStopUpdates;
    private int autoStopUpdateCounter;
    private Context context;

    private static LocationWatcher instance;

    /**
     * Get application wide static location watcher instance.
     * @param context context, application context is retrieved from it.
     * @return application wide location watcher instance.
     */
    public static LocationWatcher getInstance(Context context) {
        // Created lazily on first call; later calls ignore their context. After destroy() the next
        // call creates a new instance.
        if (instance == null) {
            instance = new LocationWatcher(context);
        }
        return instance;
    }

    /**
     * Private constructor to block instance creation. Use getInstance get a static instance.
     * @param context context
     */
    private LocationWatcher(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        updatesEnabled = false;
        listeners = Collections.synchronizedList(new ArrayList<LocationWatcherListener>());
        this.context = context.getApplicationContext();
    }

    /**
     * Start location updates. Need to call stopLocationUpdates when location updates are no
     * longer needed. (on onPause() of an Activity for example)
     * @param context needed to access system services.
     * @param autoStop if true, location updates are stopped when the location watcher thinks
     *                 it has received a good enough location fix. For example it has a
     *                 coordinate and it's accurate enough.
     * @return true if location updates were started, false if not.
     */
    @SuppressWarnings("ResourceType")
    public boolean startLocationUpdates(Context context, boolean autoStop) {
        Timber.d("startLocationUpdates");

        // Only logged: execution continues and providers are registered again with this same
        // listener.
        if (updatesEnabled) {
            Timber.w("startLocationUpdates: updates already enabled, aborting");
        }

        if (!supportsLocation(context)) {
            Timber.w("startLocationUpdates: !supportsLocation(context), aborting");
            return false;
        }

        if (locationManager == null) {
            Timber.w("startLocationUpdates: locationManager == null, aborting");
            return false;
        }

        // Set before registering, so it stays true even if every request below throws. That lets
        // stopLocationUpdates still call removeUpdates.
        updatesEnabled = true;

        if (autoStop) {
            enableUpdateAutoStop(true);
        } else {
            enableUpdateAutoStop(false);
        }

        // Each provider is requested on its own, so a GPS request that throws still leaves the
        // network provider registered.
        boolean requested = false;
        for (int i = 0; i < MAIN_LOCATION_PROVIDERS.length; i++) {
            try {
                locationManager.requestLocationUpdates(
                        MAIN_LOCATION_PROVIDERS[i], UPDATES_MINTIME, UPDATES_MINDISTANCE,
                        this);
                requested = true;
            } catch (IllegalArgumentException e) {
                Timber.e(e, "startLocationUpdates @ requestLocationUpdates");
            } catch (SecurityException e) {
                Timber.e(e, "startLocationUpdates @ requestLocationUpdates");
            } catch (RuntimeException e) {
                Timber.e(e, "startLocationUpdates @ requestLocationUpdates");
            }
        }

        // True when at least one provider was registered.
        return requested;
    }

    private void enableUpdateAutoStop(boolean stop) {
        autoStopUpdates = stop;
        // The counter restarts at zero for every start and stop, so counts never carry over
        // between sessions.
        autoStopUpdateCounter = 0;
    }

    /**
     * Start updates only if we don't have a fresh location. (younger than a minute old)
     * @param context context.
     * @param autoStop True to enable updates autostop. False to disable it.
     * @return true if updates were started, false if not.
     */
    public boolean startLocationUpdatesIfNeeded(Context context, boolean autoStop) {
        // "Fresh" means under one minute old and, when accuracy is known, better than 500 m. A
        // missing location is never fresh.
        if (!isCurrentLocationFresh()) {
            return startLocationUpdates(context, autoStop);
        }
        return false;
    }

    private boolean isCurrentLocationFresh() {
        Location currentLocation = getLocation();
        if (currentLocation == null) {
            Timber.d("isLocationFresh: false, location is NULL");
            return false;
        }

        // The zone does not change this value; getTime() is epoch milliseconds either way.
        long currentUTCTimestamp =
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
        // GPS timestamps may need correcting before they are compared with the current time.
        long locationTime;
        if (TextUtils.equals(LocationManager.GPS_PROVIDER, currentLocation.getProvider())) {
            locationTime = applySamsungGPSHackIfNeeded(currentLocation.getTime());
        } else {
            locationTime = currentLocation.getTime();
        }
        // Built only for the log lines below.
        Calendar locationCal = Calendar.getInstance();
        locationCal.setTimeInMillis(locationTime);
        Timber.d("isCurrentLocationFresh: " + currentLocation.getProvider() + " (loc) time is " +
                Util.getCalendarString(locationCal));
        Timber.d("isCurrentLocationFresh: System time is " +
                Util.getCalendarString(Calendar.getInstance()));

        // A fix 60 000 ms old is already stale, while 59 999 ms is fresh. A timestamp in the
        // future gives a negative age and counts as fresh.
        if ((currentUTCTimestamp - locationTime) >= LOCATION_IS_OLD) {
            Timber.d("isLocationFresh: false, location age >= " + LOCATION_IS_OLD +"ms");
            return false;
        }
        // Fixes without accuracy skip this check. Exactly 500 m counts as inaccurate.
        if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() >= LOCATION_IS_NOT_ACCURATE) {
            Timber.d("isLocationFresh: false, location accuraccy is " +
                    LOCATION_IS_NOT_ACCURATE + "meters or worse");
            return false;
        }

        Timber.d("isLocationFresh: true (coord: " + currentLocation.getLatitude() + "x" + currentLocation.getLongitude() +
                        ", acc: " + currentLocation.getAccuracy() + ")");
        return true;
    }

    private static long applySamsungGPSHackIfNeeded(long locationTimeMillis) {
        // Some devices report GPS fix times in the future. If the timestamp is at least
        // 12 hours ahead of the current UTC time, roll it back by one day.
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Only timestamps at least 43 200 000 ms ahead are changed. For example, a fix stamped 13
        // h ahead on the 15th comes back 11 h in the past; one stamped 11 h ahead is kept as is.
        if (cal1.getTime().getTime() - locationTimeMillis < 0 &&
                locationTimeMillis - cal1.getTime().getTime() >= 43200000) {
            Calendar calConf = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calConf.setTimeInMillis(locationTimeMillis);
            // add carries into the month, so a fix on the 1st goes back to the last day of the
            // previous month.
            calConf.add(Calendar.DATE, -1);
            Timber.d("applySamsungGPSHackIfNeeded: did the Samsung GPS time rollback hack");
            // Use the modified time
            return calConf.getTime().getTime();
        }
        return locationTimeMillis;
    }

    /**
     * Stop location updates.
     * @return true if updates were stopped, false if errors were encountered.
     */
    public boolean stopLocationUpdates() {
        Timber.d("stopLocationUpdates");

        if (locationManager == null) {
            Timber.w("stopLocationUpdates: locationManager == null, aborting");
            return false;
        }

        // Stop listening to location updates if we have permission and if
        // we have updates enabled.
        if (updatesEnabled && hasLocationPermission(context)) {
            locationManager.removeUpdates(this);
            updatesEnabled = false;
        }

        // Auto-stop is cleared and its counter reset even when no updates were removed.
        enableUpdateAutoStop(false);
        return true;
    }

    /**
     * Get the last known location.
     * @return the last known location, or null if no location is known.
     */
    public Location getLastKnownLocation() {
        if (locationManager == null) {
            Timber.w("getLastKnownLocation: locationManager == null, aborting");
            return null;
        }

        if (!hasLocationPermission(context)) {
            Timber.w("getLastKnownLocation: location permission missing, aborting");
            return null;
        }

        // false includes disabled providers, so their cached fixes are candidates too.
        List<String> keys = locationManager.getProviders(false);
        ArrayList<Location> foundLocations = new ArrayList<Location>();
        for (int i = 0; i < keys.size(); i++) {
            Location loc = locationManager.getLastKnownLocation(keys.get(i));
            if (loc != null) {
                foundLocations.add(loc);
            }
        }

        // With no cached fixes the empty array yields null.
        return pickBestLocation(foundLocations.toArray(new Location[foundLocations.size()]));
    }

    /**
     * Pick the best location out of the array.
     * @param locations array of locations to choose from, can be null.
     * @return the most accurate location out of locations array, null if array is null or is empty.
     */
    public static Location pickBestLocation(Location[] locations) {
        if (locations == null || locations.length == 0) {
            return null;
        } else if (locations.length == 1) {
            return locations[0];
        } else {
            // Folds left to right, keeping the running winner. Each step is a pairwise
            // isNewLocationBetter comparison, so provider order can decide between close
            // candidates.
            Location resultLocation = locations[0];

            for (int i = 1; i < locations.length; i++) {
                resultLocation = pickBestLocation(resultLocation, locations[i]);
            }

            return resultLocation;
        }
    }

    /**
     * Returns whichever side is non-null, or null when both are. Otherwise the new one wins only
     * if isNewLocationBetter says so.
     */
    public static Location pickBestLocation(Location curLoc, Location loc) {
        if (curLoc != null && loc == null) {
            return curLoc;
        }
        else if (curLoc == null && loc != null) {
            return  loc;
        }
        else if (curLoc == null && loc == null) {
            return null;
        }
        else {
            return isNewLocationBetter(curLoc, loc) ? loc : curLoc;
        }
    }

    /**
     * Time decides first: a gap of more than 60 000 ms wins or loses outright. Inside that window,
     * accuracy and provider decide. GPS times are corrected before any comparison.
     */
    public static boolean isNewLocationBetter(Location curLocation, Location newLocation) {
        if (curLocation == null) {
            // A new location is better than no location
            return true;
        } else if (newLocation == null) {
            return false;
        }

        // GPS timestamps are corrected before comparing the times.
        long newLocationTime = newLocation.getTime();
        long curLocationTime = curLocation.getTime();
        if (TextUtils.equals(LocationManager.GPS_PROVIDER, curLocation.getProvider())) {
            curLocationTime = applySamsungGPSHackIfNeeded(curLocationTime);
        }
        if (TextUtils.equals(LocationManager.GPS_PROVIDER, newLocation.getProvider())) {
            newLocationTime = applySamsungGPSHackIfNeeded(newLocationTime);
        }

        // A new fix 90 s newer wins regardless of accuracy. One 90 s older loses even if it is far
        // more accurate.
        long timeDelta = newLocationTime - curLocationTime;
        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS since the current
        // location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than SIGNIFICANT_TIME_DIFFERENCE_BETWEEN_LOCATIONS older
            // than the current location, stay with the
            // current location.
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = 0;
        boolean isLessAccurate = false;
        boolean isMoreAccurate = false;
        boolean isSignificantlyLessAccurate = false;
        if (newLocation.hasAccuracy() && curLocation.hasAccuracy()) {
            // Check whether the new location fix is more or less accurate
            accuracyDelta = (int)(newLocation.getAccuracy() - curLocation.getAccuracy());
            isLessAccurate = accuracyDelta > 0;
            isMoreAccurate = accuracyDelta < 0;
            isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY_DIFFERENCE_BETWEEN_LOCATIONS;
        } else {
            // With accuracy missing on either side, only recency counts: a newer fix wins, and a
            // same-time or older one loses.
            Timber.w("isNewLocationBetter: Unable to account for accuracy differences, current and/or new location doesn't support it!");
        }

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = TextUtils.equals(newLocation.getProvider(),
                curLocation.getProvider());

        // For example, current 50 m and new 200 m, 30 s newer: a delta of 150 is not significant,
        // so it wins from the same provider and loses from a different one. A delta of 201 loses
        // either way.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Destroy the instance of the LocationWatcher, release resources and unregister listener.
     * Use this to avoid memory leaks.
     */
    public void destroy() {
        Timber.d("destroy");
        // Registered listeners and the static instance are dropped, so getInstance builds a new
        // one.
        if (updatesEnabled) {
            stopLocationUpdates();
        }
        location = null;
        // From here on, start returns false, getLastKnownLocation returns null, and getLocation
        // returns null.
        locationManager = null; // help gc
        listeners.clear();
        instance = null;
    }

    public Location getLocation() {
        // Lazily filled from the last known fix. A null result is retried on the next call.
        if (location == null) {
            location = getLastKnownLocation();
        }
        return location;
    }

    /*
     * Requests asynchronous address resolve from location coordinates.
     * @param context Application context.
     * @param locationLatitude location latitude
     * @param locationLongitude location longitude
     * @param listener Callback listener,
     *                   a null value will cause a debug message but otherwise will be ignored.
     */
    public static void getAddressForCoords(final Context context, final double locationLatitude,
                                           final double locationLongitude,
                                           final LocationWatcherAddressListener listener) {
        // A null listener returns before any thread is started.
        if (listener == null) {
            Timber.d("getAddressForLocation: listener == null");
            return;
        }
        // Hook us up with the UI thread looper for callback
        final Handler uiHandler = new Handler(context.getMainLooper());

        // Start a good old fashioned thread for background work.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Address addressResult =
                        getAddessForCoordsBlocking(context, locationLatitude, locationLongitude);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAddressResolveFinished(addressResult);
                        }
                    }
                });
            }
        });

        backgroundThread.start();
    }

    /**
     * ***WARNING*** this is blocking, call from background thread (e.g. in IntentService)
     * Get address for location coordinates.
     * @param context Application context.
     * @param locationLatitude location latitude
     * @param locationLongitude location longitude
     * @return the address for the coordinates or null if it wasn't found.
     */
    public static Address getAddessForCoordsBlocking(Context context, double locationLatitude, double locationLongitude) {
        Geocoder geocoder;
        List<Address> addressList = null;
        geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Asks for at most one result. An IOException is swallowed, so failures and "no match"
            // both end as null.
            addressList = geocoder.getFromLocation(locationLatitude, locationLongitude, 1);
        } catch (IOException e) {
            // Ignore, no address available.
        } catch (IllegalArgumentException e) {
            // Error message to post in the log
            Timber.e(e, "getAddressForLocation");
            // Fall through to return null.
        }
        Address resultAddress = null;
        if (addressList != null && addressList.size() > 0) {
            resultAddress = addressList.get(0);
        }
        return resultAddress;
    }

    /**
     * Create a string representation of an Address.
     * @param address Address instance that you want to get the address information for.
     * @param concatString String to put between address lines, if any.
     * @return string representation of the address.
     */
    public static String createAddressString(Address address, String concatString) {
        // -1 means the address has no lines, which returns null rather than an empty string.
        if (address == null || address.getMaxAddressLineIndex() == -1) {
            return null;
        }

        StringBuilder addressString = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                // The separator goes only between lines: three lines produce two separators.
                addressString.append(concatString);
            }
            addressString.append(address.getAddressLine(i));
        }
        Timber.d("createAddressString for \n" + address.toString() + "\result: " + addressString.toString());
        return addressString.toString();
    }

    @SuppressWarnings("ResourceType")
    public static boolean supportsLocation(Context context) {
        // Needs permission also.
        if (!hasLocationPermission(context)) return false;

        PackageManager packageManager = context.getPackageManager();
        // Without a package manager, assume location is supported.
        if (packageManager == null) return true;
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    /**
     * Check if the device has location permission
     * @return TRUE if we have the permission to access user location.
     */
    public static boolean hasLocationPermission(Context context) {
        return Util.hasLocationPermission(context);
    }

    /*******************************************
     * Implementation of LocationListener below.
     *******************************************/
    @Override
    public void onLocationChanged(Location newLocation) {
        Timber.d("onLocationChanged: new location is " + newLocation);
        Timber.d("onLocationChanged: old location is " + this.location);

        // Evaluated before the field is overwritten, so the comparison is against the previous
        // location.
        boolean wasBetter = isNewLocationBetter(this.location, newLocation);
        this.location = pickBestLocation(this.location, newLocation);
        if (wasBetter) {
            Timber.d("onLocationChanged: new location was better, replaced the old one");
            // Check if we have set watchers that we should notify about it.
            notifyListeners();
        } else {
            Timber.d("onLocationChanged: old location was better, kept the old one");
        }

        if (autoStopUpdates) {
            // Count, and if we have enough updates, see if we have a good enough coordinate and if
            // so, stop further updates.
            autoStopUpdateCounter++;
            // With a minimum of 1, the first update that leaves the location fresh stops all
            // updates.
            if (autoStopUpdateCounter >= AUTOSTOP_MIN_REQUIRED_UPDATES && isCurrentLocationFresh()) {
                stopLocationUpdates();
                Timber.d("Automatic location update stop, we have at least " +
                        AUTOSTOP_MIN_REQUIRED_UPDATES + " updates and " +
                        "the current location is fresh");
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        Timber.d("onProviderDisabled" + s );
    }

    @Override
    public void onProviderEnabled(String s) {
        Timber.d("onProviderEnabled" + s);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.d("onStatusChanged" + provider + ", status: " + status + ", extras: " + extras);
    }

    /**
     * You can register to get updates when the location is updated if you prefer
     * listening to the location instead of polling them. Make sure you always
     * remove the listener when not needed to avoid memory leaks.
     * @param listener Your implementation of LocationWatcherListener interface.
     */
    public void addLocationListener(LocationWatcherListener listener) {
        if (listener == null) {
            return;
        }

        // Locks the same monitor the synchronized list uses internally.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Remove the location listener.
     * @param listener Your implementation of LocationWatcherListener interface
     */
    public void removeLocationListener(LocationWatcherListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        // A copy is walked, so a listener that removes itself does not make the next one skipped.
        // Each listener receives getLocation(), the current best fix, which is not necessarily
        // newLocation.
        List<LocationWatcherListener> listenersCopy = new ArrayList<>(listeners);
        for (int i = 0; i < listenersCopy.size(); i++) {
            LocationWatcherListener listener = listenersCopy.get(i);
            if (listener != null) {
                // getLocation() can reload from the last known location if the field is null.
                listener.onLocationUpdated(getLocation());
            }
        }
    }
}
