/*
 * Groups fixed settings used across the app: the API database key, a departure lookahead in hours,
 * and the default map position and zoom.
 */
package com.obvara.transit;

public class Configuration {

    public static final String API_DATABASE = "elron";

    public static final int DEPARTURE_LOADER_MAX_HOURS = 24;
    public static final double DEFAULT_LATITUDE = 59.4406246;
    public static final double DEFAULT_LONGITUDE = 24.7358406;
    public static final float DEFAULT_MAP_ZOOM = 11.0f;
    public static final int MAP_VIEW_ROUTE_NAME_TEXT_SIZE = 16;

}
