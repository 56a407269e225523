/*
 * Runs one-time startup work when the application is created: it turns on crash collection, plants
 * a logging tree, creates the tracker and model instances, and then installs a crash handler.
 */
package com.obvara.transit;

import android.app.Application;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvara.transit.model.Model;
import com.obvara.transit.util.CrashlyticsTree;
import com.obvara.transit.util.EasyTracker;

import timber.log.Timber;

public class TransitApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        initCrashlytics();
        initLogging();

        EasyTracker.getInstance(this);
        Model.getInstance(this); // Initialize model on startup
        initLogPost();
        initStrictMode();

        Timber.d("Transit app started");
    }

    private void initLogging() {
        Timber.plant(new CrashlyticsTree(Log.WARN));
    }

    private void initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    private void initLogPost() {
        // The current default handler is captured and passed in so that CrashReportHandler can
        // forward to it after its own report; each further call would wrap the previous handler
        // again.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReportHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }

    private void initStrictMode() {
    }
}
