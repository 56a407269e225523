package com.obvara.transit.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Timber tree that hands log lines at or above the given priority, and their throwables, to
 * Crashlytics.
 */
public class CrashlyticsTree extends Timber.Tree {

    private final int priority;

    public CrashlyticsTree(int priority) {
        this.priority = priority;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= this.priority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
        if (t != null) {
            crashlytics.recordException(t);
        }
    }
}
