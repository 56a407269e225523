/*
 * Plain data object for a stop: id, name, description and latitude and longitude in degrees, each
 * behind a getter and setter. The tests find pages and intents by the stop id, and build stops
 * with only id, name and coordinates set.
 */
package com.obvara.transit.data;

/**
 * A stop of the timetable. Read from gtfs_stops rows and stored by Gson in the preferences.
 */
public class Stop extends DataObject {

    private static final long serialVersionUID = 4873046289067408953L;

    /**
     * Gson matches stored JSON by field name, as in the tests' stopId and stopName keys, so
     * renaming these fields loses stored stops.
     */
    private String stopId;
    private String stopName;
    private String stopDescription;
    private double latitude;
    private double longitude;

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getStopDescription() {
        return stopDescription;
    }

    public void setStopDescription(String stopDescription) {
        this.stopDescription = stopDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
