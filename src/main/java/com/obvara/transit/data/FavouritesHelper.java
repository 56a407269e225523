/*
 * Keeps favourites as a list of stop and route pairs and round-trips the whole object to JSON with
 * Gson. addFavouriteItem skips pairs already present and removeFavouriteItem drops a matching
 * pair; the query methods read the same list for membership, per-stop route ids and distinct stop
 * ids. fromJson falls back to an empty helper on empty or unparsable input.
 */
package com.obvara.transit.data;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class FavouritesHelper extends DataObject {

    private ArrayList<FavouriteItem> favouriteItems;

    public FavouritesHelper() {
        favouriteItems = new ArrayList<>();
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Linear scan for an exact stop and route match; returns false when the list is null or empty.
     */
    public boolean isDepartureInFavourites(String stopId, String routeId) {
        if (favouriteItems != null) {
            for (FavouriteItem favItem : favouriteItems) {
                if (favItem.getStopId().equals(stopId) && favItem.getRouteId().equals(routeId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Applies the same stop and route test as isDepartureInFavourites.
     */
    public boolean isRouteInFavourites(String stopId, String routeId) {
        if (favouriteItems != null) {
            for (FavouriteItem favItem : favouriteItems) {
                if (favItem.getStopId().equals(stopId) && favItem.getRouteId().equals(routeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFavouriteItem(FavouriteItem favouriteItem) {
        // contains relies on FavouriteItem.equals, so an item whose stop and route are already
        // stored is not added again.
        if (!favouriteItems.contains(favouriteItem)) {

            Timber.d("addFavouriteItem :: item -> " + favouriteItem);

            favouriteItems.add(favouriteItem);
        }
    }

    public void removeFavouriteItem(String stopId, String routeId) {

        FavouriteItem itemForRemoval = null;
        if (favouriteItems != null) {
            // The loop keeps the last match, and remove then drops the first element equal to it;
            // nothing happens when no pair matches.
            for (FavouriteItem item : favouriteItems) {
                if (item.getStopId().equals(stopId) && item.getRouteId().equals(routeId)) {
                    itemForRemoval = item;
                }
            }
        }

        if (itemForRemoval != null) {

            Timber.d("removeFavouriteItem :: item -> " + itemForRemoval);

            favouriteItems.remove(itemForRemoval);

        }

    }

    /**
     * Collects the route ids favourited at one stop in list order: items (A,1), (B,2), (A,3) with
     * stop A give [1, 3].
     */
    public List<String> getFavouriteRouteIdsForStop(String stopId) {
        List<String> list = new ArrayList<>();
        for (FavouriteItem item : favouriteItems) {
            if (stopId.equals(item.getStopId())) {
                list.add(item.getRouteId());
            }
        }
        return list;
    }

    /**
     * Returns the first stop in the given list with a matching id, or null for a null list, an
     * empty id or no match.
     */
    public Stop findStopById(ArrayList<Stop> list, String stopId) {
        if (list != null && !TextUtils.isEmpty(stopId)) {
            Iterator<Stop> i = list.iterator();
            while (i.hasNext()) {
                Stop stop = i.next();
                if (stop.getStopId().equals(stopId)) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * Returns each stop id once, in first-seen order: items (A,1), (B,2), (A,3) give [A, B].
     */
    public String[] getFavouriteStopsIdsAsList() {
        ArrayList<String> idsList = new ArrayList<>();
        for (int i = 0; i < getFavouriteItems().size(); i++) {
            if (!idsList.contains(getFavouriteItems().get(i).getStopId())) {
                idsList.add(getFavouriteItems().get(i).getStopId());
            }
        }

        return idsList.toArray(new String[idsList.size()]);
    }

    public ArrayList<FavouriteItem> getFavouriteItems() {
        return favouriteItems;
    }

    public static FavouritesHelper fromJson(String json) {
        FavouritesHelper favouritesSet = new FavouritesHelper();
        if (TextUtils.isEmpty(json)) {
            return favouritesSet;
        }
        try {
            Gson gson = new Gson();
            favouritesSet = gson.fromJson(json, FavouritesHelper.class);
        } catch (Exception ex) {
            Timber.e(ex, "fromJson");
        }
        return favouritesSet;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FavouritesHelper)) {
            return false;
        } else {
            FavouritesHelper other = (FavouritesHelper) obj;

            // Order-insensitive comparison: sizes must match and every item here must be in the
            // other list, so [(A,1),(B,2)] equals [(B,2),(A,1)].
            if (getFavouriteItems().size() == other.getFavouriteItems().size()) {

                for (FavouriteItem favouriteItem : getFavouriteItems()) {
                    if (!other.getFavouriteItems().contains(favouriteItem)) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public String toString() {
        return "FavouritesHelper{" +
                "favouriteItems=" + favouriteItems +
                '}';
    }
}
