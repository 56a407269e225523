/*
 * Fetches a stop's service alerts from the network on a loader background thread. Every
 * onStartLoading forces a new fetch, since no earlier result is kept, and a failed request yields
 * an empty list instead of an exception.
 */
package com.obvara.transit.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.obvara.transit.data.ServiceAlert;
import com.obvara.transit.util.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Loads Stop's service alerts in background thread
 */
public class StopServiceAlertsLoader extends AsyncTaskLoader<List<ServiceAlert>> {

    private String stopId;

    public StopServiceAlertsLoader(final Context context, String stopId) {
        super(context);
        this.stopId = stopId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List<ServiceAlert> loadInBackground() {
        Timber.d("loadInBackground stopId=" + stopId);
        List<ServiceAlert> remoteStopServiceAlerts;
        try {
            remoteStopServiceAlerts = NetworkClient.getStopServiceAlerts(stopId);
        } catch (Exception e) {
            Timber.e(e, "StopServiceAlertsLoader error");
            // An empty list lets the caller treat a failed request the same as a stop with no
            // alerts.
            remoteStopServiceAlerts = new ArrayList<>();
        }
        return remoteStopServiceAlerts;
    }

}
