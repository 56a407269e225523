/*
 * Background WorkManager job that runs a DbDownloader to check for and fetch a newer database
 * without any UI. doWork starts the download, then blocks the worker thread on a one-count latch.
 * One of the closing callbacks (up to date, ready or error) releases the latch through stopSelf,
 * so the work's result waits for the downloader. On ready it stores the new timestamp and sha1 in
 * shared preferences and sends a database-updated event through EasyTracker. On up to date it
 * records when the check happened.
 */
package com.obvara.transit.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obvara.transit.Configuration;
import com.obvara.transit.database.DbDownloader;
import com.obvara.transit.util.EasyTracker;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class DatabaseCheckWorker extends Worker implements DbDownloader.DatabaseListener {
    private CountDownLatch latch;

    public DatabaseCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // The latch is created fresh for each run and before startDownload. Callbacks fired during
        // startDownload therefore count it down, and await then returns at once.
        latch = new CountDownLatch(1);
        Timber.d("work started");
        DbDownloader downloader = new DbDownloader(this.getContext(), Configuration.API_DATABASE, this);
        // The return value is ignored, and completion is signalled only through callbacks. If no
        // closing callback fires, await blocks until the thread is interrupted.
        downloader.startDownload();
        try {
            latch.await();
        } catch (InterruptedException e) {
            Timber.e(e, "work interrupted, stopping..");
            Util.dumpFiles(getContext());
            // Interruption is the only path to failure. An error reported through onError still
            // ends in success, because stopSelf only releases the latch.
            return Result.failure();
        }
        Timber.d("work finished");
        Util.dumpFiles(getContext());
        return Result.success();
    }

    @Override
    public void onProgress(long bytesReceived) {
        // nothing to do here, we don't render any UI
    }

    @Override
    public void onDatabaseUpToDate() {
        Timber.d("onDatabaseUpToDate");
        Util.dumpFiles(getContext());
        // Stores the check time in milliseconds since the epoch.
        SharedPrefsHelper.setLastDatabaseCheckDate(getContext(), new Date().getTime());
        stopSelf();
    }

    @Override
    public void onDatabaseSizeReceived(long filesize) {
        Timber.d("onDatabaseSizeReceived size=%d", filesize);
        Util.dumpFiles(getContext());
    }

    @Override
    public void onDatabaseReady(long timestamp, String sha1) {
        Context context = getContext();
        Timber.d("onDatabaseReady timestamp=%d", timestamp);
        Util.dumpFiles(context);
        SharedPrefsHelper.setCurrentDatabaseTimestamp(context, timestamp);
        SharedPrefsHelper.setCurrentDatabaseSha1(context, sha1);
        EasyTracker.getInstance(context).sendDatabaseUpdatedEvent(timestamp);
        stopSelf();
    }

    @Override
    public void onError(Exception e, int errorId) {
        Timber.e(e, "onError, reason:= %d", errorId);
        Util.dumpFiles(getContext());
        stopSelf();
    }

    private void stopSelf() {
        // The null check covers a callback arriving before doWork has created the latch.
        if (latch != null) {
            latch.countDown();
        }
    }

    private Context getContext() {
        return getApplicationContext();
    }
}
