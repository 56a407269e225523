package com.obvara.transit;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.obvara.transit.elron";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "train";
    public static final int VERSION_CODE = 2030300;
    public static final String VERSION_NAME = "2.3.3";
    // Fields from build type: release; a run may point it elsewhere with -Dtransit.baseUrl
    public static final String BASE_URL = System.getProperty("transit.baseUrl", "https://api.transit.example/api/v1/");
}
