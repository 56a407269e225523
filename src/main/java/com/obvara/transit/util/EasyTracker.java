/*
 * Sends analytics events through Firebase Analytics from one shared, lazily created instance.
 * getInstance locks on the class, so concurrent first calls still build one instance, and the
 * context of later calls is ignored. The constructor turns collection on. Each send method builds
 * a new Bundle holding one parameter: the tag id for a scan, or a timestamp for a database
 * download or update.
 */
package com.obvara.transit.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EasyTracker {
    private static final String EVENT_RECEIVED_SCAN =       "received_scan";
    private static final String EVENT_DATABASE_DOWNLOADED = "database_downloaded";
    private static final String EVENT_DATABASE_UPDATED =    "database_updated";
    private static final String EXTRA_TAG_ID =              "tag_id";
    private static final String EXTRA_DATABASE_TIMESTAMP =  "database_timestamp";
    /**
     * Shared by every caller; written only inside the class lock in getInstance.
     */
    private static EasyTracker instance;
    private FirebaseAnalytics analytics;

    public static EasyTracker getInstance(Context context) {
        synchronized (EasyTracker.class) {
            if (instance == null) {
                instance = new EasyTracker(context);
            }

            return instance;
        }
    }

    private EasyTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Collection is switched on whenever the instance is built, whatever the earlier setting
        // was.
        analytics.setAnalyticsCollectionEnabled(true);
    }

    public void sendReceivedScanEvent(String tagId) {
        Bundle params = new Bundle();
        params.putString(EXTRA_TAG_ID, tagId);

        analytics.logEvent(EVENT_RECEIVED_SCAN, params);
    }

    public void sendDatabaseDownloadedEvent(long timestamp) {
        Bundle params = new Bundle();
        params.putLong(EXTRA_DATABASE_TIMESTAMP, timestamp);

        analytics.logEvent(EVENT_DATABASE_DOWNLOADED, params);
    }

    public void sendDatabaseUpdatedEvent(long timestamp) {
        Bundle params = new Bundle();
        params.putLong(EXTRA_DATABASE_TIMESTAMP, timestamp);

        analytics.logEvent(EVENT_DATABASE_UPDATED, params);
    }
}
