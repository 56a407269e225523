package com.google.android.gms.maps;

/** Stand-in for the Google Maps API (see SupportMapFragment): the settings are only kept. */
public class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
