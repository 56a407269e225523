/*
 * Holds a trip of a route with its short and long names, route type and headsign, set once through
 * a constructor and read through getters; toString lists every field.
 */
package com.obvara.transit.data;

public class Trip extends DataObject {

    private static final long serialVersionUID = 487304656767408953L;

    private int tripId;
    /**
     * routeId is stored and printed by toString but has no getter in this class.
     */
    private String routeId;
    private String routeShortName;
    private String tripLongName;
    private int routeType;
    private String headsign;
    /**
     * Neither constructor assigns startDate or endDate and no setter for them exists here; they
     * appear only in toString.
     */
    private String startDate;
    private String endDate;


    /**
     * This form leaves tripId at its default 0; the other constructor sets it first.
     */
    public Trip( String routeId, String routeShortName, String tripLongName, int routeType, String headsign) {
        this.routeId = routeId;
        this.routeShortName = routeShortName;
        this.tripLongName = tripLongName;
        this.routeType = routeType;
        this.headsign = headsign;
    }

    /**
     * Same as the five-argument form, with the trip id added as the first argument.
     */
    public Trip(int tripId, String routeId, String routeShortName, String tripLongName, int routeType, String headsign) {
        this.tripId = tripId;
        this.routeId = routeId;
        this.routeShortName = routeShortName;
        this.tripLongName = tripLongName;
        this.routeType = routeType;
        this.headsign = headsign;
    }

    public int getTripId() {
        return tripId;
    }

    public String getHeadsign() {
        return headsign;
    }

    public String getRouteShortName() {
        return routeShortName;
    }

    public int getRouteType() {
        return routeType;
    }

    public String getTripLongName() {
        return tripLongName;
    }

    @Override
    public String toString() {
        return "Trip{" +
                "tripId=" + tripId +
                ", routeId='" + routeId + '\'' +
                ", routeShortName='" + routeShortName + '\'' +
                ", tripLongName='" + tripLongName + '\'' +
                ", routeType=" + routeType +
                ", headsign='" + headsign + '\'' +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
