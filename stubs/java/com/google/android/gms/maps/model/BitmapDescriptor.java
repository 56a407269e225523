package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps API (see SupportMapFragment): an image resource. */
public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
