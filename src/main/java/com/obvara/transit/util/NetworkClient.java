package com.obvara.transit.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvara.transit.BuildConfig;
import com.obvara.transit.Configuration;
import com.obvara.transit.data.Departure;
import com.obvara.transit.data.ServiceAlert;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import timber.log.Timber;

/**
 * Static helpers that issue GET requests with 5000 ms connect and read timeouts and parse the JSON
 * body with Gson.
 */
public class NetworkClient {
    // Network connect timeout (in milliseconds) for server requests.
    private static final int CONNECT_TIMEOUT = 5000;
    // Network read timeout (in milliseconds) for server requests.
    private static final int READ_TIMEOUT = 5000;

    /**
     * Retrieves real time schedule for given stop ID.
     *
     * @param stopId Stop ID.
     * @param totalNumberOfDepartures Total number of departure times to fetch.
     * @param timeOffsetMinutes Current time offset in minutes.
     * @return Departure[] or null.
     * @throws IOException
     * @throws MalformedURLException
     */
    public static Departure[] getStopDepartures(String stopId, int totalNumberOfDepartures,
                                                int timeOffsetMinutes) throws IOException, MalformedURLException {
        // Whole seconds since the epoch, so 1 700 000 000 123 ms becomes 1 700 000 000.
        long ts = System.currentTimeMillis() / 1000;
        // stopId is inserted into the path without escaping.
        String path = "/departures/" + stopId + "/" + Configuration.DEPARTURE_LOADER_MAX_HOURS + "/"
                + totalNumberOfDepartures + "/" + timeOffsetMinutes + "/" + ts;
        URL url = createUrl(path);
        Timber.d("Fetching realtime info " + url);

        // Request data from JSON stream
        return readJson(url, Departure[].class);
    }

    public static List<ServiceAlert> getStopServiceAlerts(String stopId)
            throws IOException, MalformedURLException {
        String path = String.format("/stops/%s/alerts", stopId);
        URL url = createUrl(path);
        Timber.d("getStopServiceAlerts " + url);

        // Request data from JSON stream
        // The anonymous TypeToken subclass keeps the element type. A raw List would deserialize
        // each entry as a map instead of a ServiceAlert.
        Type listType = new TypeToken<List<ServiceAlert>>(){}.getType();
        return readJson(url, listType);
    }

    /**
     * GETs the URL and parses its JSON body as the given type. The reader is closed and the
     * connection released whether parsing succeeds or throws.
     */
    private static <T> T readJson(URL url, Type type) throws IOException {
        HttpURLConnection connection = openConnection(url);
        InputStreamReader reader = null;
        try {
            InputStream inputStream = connection.getInputStream();
            reader = new InputStreamReader(inputStream);
            // Gson returns null for an empty body and throws JsonSyntaxException for malformed
            // JSON.
            return new Gson().fromJson(reader, type);
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Open HttpUrlConnection with the 5000 ms connect and read timeouts. DbDownloader opens its
     * database download connections through it too.
     *
     * @param url URL.
     * @return HttpUrlConnection.
     * @throws IOException
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        return conn;
    }

    private static URL createUrl(String path) throws MalformedURLException {
        // Every path is appended to this base, so paths must start with "/".
        String urlString = BuildConfig.BASE_URL + Configuration.API_DATABASE + path;
        return new URL(urlString);
    }
}
