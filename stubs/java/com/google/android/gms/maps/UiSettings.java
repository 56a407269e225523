package com.google.android.gms.maps;

/** Stand-in for the Google Maps API (see SupportMapFragment): the stand-in map has no toolbar. */
public class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
