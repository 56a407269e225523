/*
 * Plain data object for one route in one direction: route id, route type, short name, trip long
 * name and direction id, each behind a getter and setter. The tests read it back from an intent's
 * serializable extra, so its fields travel through Java serialization.
 */
package com.obvara.transit.data;

/**
 * A route in one direction, as read from a trips or departures row.
 */
public class SimpleTrip extends DataObject {

    /**
     * A fixed value keeps serialized copies readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 487304656767776253L;

    private String routeId;
    private int routeType;
    private String routeShortName;
    private String tripLongName;
    private int directionId;

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public String getRouteShortName() {
        return routeShortName;
    }

    public void setRouteShortName(String routeShortName) {
        this.routeShortName = routeShortName;
    }

    public String getTripLongName() {
        return tripLongName;
    }

    public void setTripLongName(String tripLongName) {
        this.tripLongName = tripLongName;
    }

    public int getDirectionId() {
        return directionId;
    }

    public void setDirectionId(int directionId) {
        this.directionId = directionId;
    }
}
