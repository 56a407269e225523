package com.obvara.transit;

import mobi.lab.scrolls.LogPost;
import mobi.lab.scrolls.LogPostBuilder;

import timber.log.Timber;

/**
 * Custom crash report handler.
 * Logs the crash, launches the log post activity, then forwards to the default crash handler.
 */
class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final TransitApplication transitApplication;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Constructor.
     *
     * @param application    Reference to Application class to get Application context at crash report
     * @param defaultHandler reference to default handler. Will be called in the end of crash report
     */
    CrashReportHandler(TransitApplication application, Thread.UncaughtExceptionHandler defaultHandler) {
        transitApplication = application;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Logged first, so the exception reaches the planted trees even if launching the log
        // activity fails.
        Timber.e(e, "FATAL EXCEPTION");
        new LogPostBuilder()
                .setConfirmEnabled(true)
                .setShowResultEnabled(true)
                .addTags(LogPost.LOG_TAG_CRASH)
                .launchActivity(transitApplication.getApplicationContext());

        // Forwarding comes last because the platform's default handler normally ends the process;
        // calling it earlier would skip the activity launch.
        defaultHandler.uncaughtException(thread, e);
    }
}
