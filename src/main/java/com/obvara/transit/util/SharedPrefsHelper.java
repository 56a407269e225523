/*
 * Stores and reads app settings in the default SharedPreferences: preferred language, last
 * database check time, the active database's timestamp and SHA-1 string, favourite stops and a
 * FavouritesHelper. Each setter opens an editor, puts one value and writes through
 * SharedPreferencesCompat.apply, which calls the editor's apply() when reflection finds it and
 * commit() otherwise. Favourite stops are kept as a JSON array parsed with Gson, while the
 * FavouritesHelper uses its own toJson and fromJson. Most methods return early on a null Context,
 * with null or 0 as the result.
 */
package com.obvara.transit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obvara.transit.data.FavouritesHelper;
import com.obvara.transit.data.Stop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import timber.log.Timber;

/**
 * Helper class for working with application SharedPrefences.
 */

public class SharedPrefsHelper {

    private static final String PREF_PREFFERED_LANGUAGE = "com.obvara.transit.util.PREF_PREFFERED_LANGUAGE";
    private static final String PREF_CHOSEN_DATABASE = "com.obvara.transit.util.PREF_CHOSEN_DATABASE";
    private static final String PREF_DATABASE_CHECK = "com.obvara.transit.util.PREF_DATABASE_CHECK";
    private static final String PREF_FAVOURITE_STOPS = "com.obvara.transit.util.PREF_SELECTED_COUNTRY";
    private static final String PREF_FAVOURITE_LINES = "com.obvara.transit.util.PREF_FAVOURITE_LINES";
    private static final String PREF_CURRENT_DB_TIMESTAMP = "com.obvara.transit.util.PREF_CURRENT_DB_TIMESTAMP";
    private static final String PREF_DATABASE_SHA1 = "com.obvara.transit.util.PREF_DATABASE_SHA1";

    /**
     * Every accessor goes through this one app-wide preferences store, so all keys below share it.
     */
    public static SharedPreferences getSharedPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @SuppressWarnings("SameParameterValue")
    public static void setPreferredLanguage(Context ctx, String countryCode) {
        // A null Context silently drops the value instead of throwing.
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPrefs(ctx).edit();
        edit.putString(PREF_PREFFERED_LANGUAGE, countryCode);
        SharedPreferencesCompat.apply(edit);
    }

    public static String getPreferredLanguage(Context ctx) {
        if (ctx == null) {
            return null;
        }
        // Returns null until a language has been stored.
        return getSharedPrefs(ctx).getString(PREF_PREFFERED_LANGUAGE, null);
    }

    /**
     * Sets last database checkup date.
     *
     * @param time Time value retrieved by calling {@link Date#getTime()} of date object.
     */
    public static void setLastDatabaseCheckDate(Context ctx, long time) {
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPrefs(ctx).edit();
        edit.putLong(PREF_DATABASE_CHECK, time);
        SharedPreferencesCompat.apply(edit);
        Timber.d("Last database check date set to: " + new Date(time).toString());
    }

    /**
     * Gets last database checkup date.
     */
    public static long getLastDatabaseCheckDate(Context ctx) {
        if (ctx == null) {
            return 0;
        }
        // 0 is returned both when no check was ever stored and for a null Context, so callers
        // cannot tell these apart.
        return getSharedPrefs(ctx).getLong(PREF_DATABASE_CHECK, 0);
    }

    /**
     * Sets time of currently active database.
     *
     * @param time timestamp.
     */
    public static void setCurrentDatabaseTimestamp(Context ctx, long time) {
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPrefs(ctx).edit();
        // Overwrites any earlier value, so only one active database timestamp is kept.
        edit.putLong(PREF_CURRENT_DB_TIMESTAMP, time);
        SharedPreferencesCompat.apply(edit);
        Timber.d("Current database timestamp set to: " + time);
    }

    /**
     * Gets time of currently active database.
     */
    public static long getCurrentDatabaseTimestamp(Context ctx) {
        if (ctx == null) {
            return 0;
        }
        return getSharedPrefs(ctx).getLong(PREF_CURRENT_DB_TIMESTAMP, 0);
    }

    /**
     * Gets favourite stops.
     *
     * @return List of favourite stops.
     */
    public static ArrayList<Stop> getFavouriteStops(Context ctx) {
        if (ctx == null) {
            return null;
        }
        // The whole stop list lives as one JSON string under a single key.
        String favouriteStopsJson = getSharedPrefs(ctx).getString(PREF_FAVOURITE_STOPS, null);

        //empty prefs
        if (TextUtils.isEmpty(favouriteStopsJson)) {
            // Covers both a missing key and an empty string, and returns a mutable empty list
            // rather than null.
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        // Gson maps a JSON array of two objects to a two-element Stop array.
        Stop[] stops = gson.fromJson(favouriteStopsJson, Stop[].class);

        // Arrays.asList is fixed-size, so copying into an ArrayList lets callers add or remove
        // stops.
        return new ArrayList<>(Arrays.asList(stops));
    }

    /**
     * Clears list of favourite stops.
     */
    public static void clearFavouriteStops(Context ctx) {
        SharedPreferences.Editor edit = getSharedPrefs(ctx).edit();
        // After removal, getFavouriteStops returns an empty list.
        edit.remove(PREF_FAVOURITE_STOPS);
        SharedPreferencesCompat.apply(edit);
    }

    public static FavouritesHelper getFavouritesHelper(Context ctx) {
        SharedPreferences sharedPreferences = getSharedPrefs(ctx);
        FavouritesHelper favouritesHelper = null;
        String jsonObj = sharedPreferences.getString(PREF_FAVOURITE_LINES, null);

        if (!TextUtils.isEmpty(jsonObj)) {
            favouritesHelper = FavouritesHelper.fromJson(jsonObj);
        }

        // Also covers fromJson returning null, so a caller always gets a usable helper.
        if (favouritesHelper == null) {
            favouritesHelper = new FavouritesHelper();
        }

        Timber.d("getFavouritesHelper: %s", favouritesHelper.toString());

        return favouritesHelper;
    }

    public static void saveFavouritesHelper(Context ctx, FavouritesHelper favouritesHelper) {
        Timber.d("saveFavouritesHelper: %s", favouritesHelper);

        SharedPreferences.Editor sharedPrefsEditor = getSharedPrefs(ctx).edit();

        // A null helper writes nothing and leaves the stored JSON as it was.
        if (favouritesHelper != null) {
            String favouritesHelperJson = favouritesHelper.toJson();
            sharedPrefsEditor.putString(PREF_FAVOURITE_LINES, favouritesHelperJson);
            SharedPreferencesCompat.apply(sharedPrefsEditor);
        }
    }

    public static void setCurrentDatabaseSha1(Context ctx, String data) {
        if (ctx == null) {
            return;
        }
        SharedPreferences.Editor edit = getSharedPrefs(ctx).edit();
        edit.putString(PREF_DATABASE_SHA1, data);
        SharedPreferencesCompat.apply(edit);
        Timber.d("Current database sha1 set to: " + data);
    }

    public static String getCurrentDatabaseSha1(Context ctx) {
        if (ctx == null) {
            return null;
        }
        // Returns null until a SHA-1 string has been saved.
        return getSharedPrefs(ctx).getString(PREF_DATABASE_SHA1, null);
    }

}
