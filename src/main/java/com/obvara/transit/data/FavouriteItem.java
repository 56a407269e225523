/*
 * A favourite is one stop paired with one route; two items are equal when both their route ids and
 * stop ids match, and hashCode is built from the same pair so hash-based collections agree with
 * equals.
 */
package com.obvara.transit.data;

public class FavouriteItem extends DataObject {

    private String stopId;
    private String routeId;

    public FavouriteItem(String stopId, String routeId) {
        this.stopId = stopId;
        this.routeId = routeId;
    }

    @Override
    public String toString() {
        return "FavouriteLine{" +
                ", stopId='" + stopId + '\'' +
                ", routeId='" + routeId + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares.
        return 31 * stopId.hashCode() + routeId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof FavouriteItem) {
            String localRouteId = getRouteId();
            FavouriteItem favouriteItem = (FavouriteItem) obj;
            String objRouteId = favouriteItem.getRouteId();
            // Route ids are compared first; stop ids are checked only when the routes match, and
            // every other case leaves the result false.
            if (localRouteId.equals(objRouteId)) {
                isEqual = getStopId().equals(favouriteItem.getStopId());
            }
        }

        return isEqual;
    }

    public String getStopId() {
        return stopId;
    }

    public String getRouteId() {
        return routeId;
    }

}
