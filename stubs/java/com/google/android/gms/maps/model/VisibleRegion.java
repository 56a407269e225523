package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps API (see SupportMapFragment). */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
