package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps API (see SupportMapFragment). */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
