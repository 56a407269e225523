/*
 * Process-wide singleton that owns the database download state and turns download, update-check
 * and corruption handling into events on the shared Bus. downloadDatabase starts a
 * DownloadDatabaseTask at once and maps its listener callbacks to DatabaseDownloadEvent posts,
 * moving downloadStatus from RUNNING to COMPLETED or FAILED. updateDatabase instead enqueues a
 * DatabaseCheckWorker through WorkManager, and only when the status is NONE or FAILED.
 * alertDatabaseCorrupt deletes the current database file and marks the state INVALID. Fragments
 * subscribe and unsubscribe through static helpers that reach the same Bus.
 */
package com.obvara.transit.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obvara.transit.Configuration;
import com.obvara.transit.R;
import com.obvara.transit.database.DbDownloader;
import com.obvara.transit.database.DbHelper;
import com.obvara.transit.event.DatabaseCorruptEvent;
import com.obvara.transit.event.DatabaseDownloadEvent;
import com.obvara.transit.service.DatabaseCheckWorker;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.io.File;

import timber.log.Timber;

public class Model {
    private final Context context;
    private static volatile Model instance;
    private volatile DownloadStatus downloadStatus;
    private final Bus bus;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private Model(Context context) {
        this.downloadStatus = DownloadStatus.NONE;
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a short-lived component. A null context is stored as null.
        this.context = context != null ? context.getApplicationContext() : null;
        this.bus = Bus.getInstance();
    }

    /**
     * fragment.getContext() can be null when the fragment is detached. That only matters if this
     * call creates the instance.
     */
    public static Model getInstance(Fragment fragment) {
        return getInstance(fragment.getContext());
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance whatever
     * context they pass.
     */
    public static Model getInstance(Context context) {
        if (instance == null) {
            synchronized (Model.class) {
                if (instance == null) {
                    instance = new Model(context);
                }
            }
        }
        return instance;
    }

    public void subscribe(Object object) {
        bus.subscribe(object);
    }

    public static void subscribe(Fragment fragment) {
        // The cast selects the instance method subscribe(Object) rather than this static overload,
        // which would otherwise call itself.
        Model.getInstance(fragment).subscribe((Object) fragment);
    }

    public static void unsubscribe(Fragment fragment) {
        Model.getInstance(fragment).unsubscribe((Object) fragment);
    }

    public void unsubscribe(Object object) {
        bus.unsubscribe(object);
    }

    public boolean isDownloadRunning() {
        return getDownloadStatus() == DownloadStatus.RUNNING;
    }

    /**
     * NONE and FAILED need a download. RUNNING, COMPLETED and INVALID all return false.
     */
    public boolean isDownloadNeeded() {
        return getDownloadStatus() == DownloadStatus.NONE ||
                getDownloadStatus() == DownloadStatus.FAILED;
    }

    /**
     * Uses the same instance lock as downloadDatabase and updateDatabase. Java locks are
     * reentrant, so downloadDatabase can call this while holding it.
     */
    private synchronized DownloadStatus getDownloadStatus() {
        Timber.d("getDownloadStatus downloadStatus=%s", downloadStatus);
        return downloadStatus;
    }

    public synchronized void downloadDatabase() {
        Timber.d("downloadDatabase downloadStatus=%s", downloadStatus);
        // The check and the switch to RUNNING happen under one lock, so two concurrent calls
        // cannot both start a task.
        if (isDownloadRunning()) {
            Timber.d("downloadDatabase already in progress, ignore");
            return;
        }
        downloadStatus = DownloadStatus.RUNNING;
        // The listener callbacks write downloadStatus outside the lock. The field is volatile, so
        // readers still see those writes.
        new DownloadDatabaseTask(context, Configuration.API_DATABASE,
                new DownloadDatabaseTask.Listener() {
                    @Override
                    public void onDownloaded(int reason) {
                        Timber.d("onDownloaded reason=%d", reason);
                        // Only a successful return posts an event here. Failures reach subscribers
                        // through onError instead.
                        if (reason == DbDownloader.DatabaseListener.RETURN_REASON_NO_ERROR) {
                            bus.post(DatabaseDownloadEvent.createDatabaseDownloadedEvent(reason));
                        }
                    }

                    @Override
                    public void onUpToDate() {
                        Timber.d("onUpToDate");
                        downloadStatus = DownloadStatus.COMPLETED;
                        bus.post(DatabaseDownloadEvent.createDatabaseUpToDateEvent());
                    }

                    @Override
                    public void onSizeReceived(long filesize) {
                        Timber.d("onSizeReceived size=%d", filesize);
                        bus.post(DatabaseDownloadEvent.createDatabaseFilesizeEvent(filesize));
                    }

                    @Override
                    public void onProgressUpdate(long bytesReceived) {
                        bus.post(DatabaseDownloadEvent.createDatabaseProgressEvent(bytesReceived));
                    }

                    @Override
                    public void onReady(long timestamp, String sha1) {
                        Timber.d("onReady timestamp=%d, sha1:%s", timestamp, sha1);
                        // The preferences are written before the ready event is posted, so a
                        // subscriber that reads them on that event sees the new values.
                        SharedPrefsHelper.setCurrentDatabaseTimestamp(context, timestamp);
                        SharedPrefsHelper.setCurrentDatabaseSha1(context, sha1);
                        bus.post(DatabaseDownloadEvent.createDatabaseReadyEvent(timestamp, sha1));
                        downloadStatus = DownloadStatus.COMPLETED;
                    }

                    @Override
                    public void onError(Exception e, int errorId) {
                        Timber.e(e, "onError reason=%d", errorId);
                        downloadStatus = DownloadStatus.FAILED;
                        bus.post(DatabaseDownloadEvent.createDatabaseErrorEvent(errorId));
                    }
                }).execute();
    }

    public synchronized void updateDatabase() {
        // The field is read directly here, so RUNNING, COMPLETED and INVALID all skip the enqueue.
        if (DownloadStatus.NONE == downloadStatus
                || DownloadStatus.FAILED == downloadStatus) {
            // The check only runs once some network connection is available.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DatabaseCheckWorker.class)
                    .setConstraints(constraints)
                    .build();

            Timber.d("checkForUpdates work enqueued");
            // Unique work named after the worker class with REPLACE. A new request cancels any
            // pending or running check of the same name rather than queuing a second one.
            WorkManager.getInstance().beginUniqueWork(DatabaseCheckWorker.class.getName(),
                    ExistingWorkPolicy.REPLACE, request).enqueue();
        } else {
            Timber.d("database download already in progress, ignore");
        }
    }

    public void alertDatabaseCorrupt() {
        // File.length is 0 when the file does not exist, so a missing database logs size 0.
        String path = Util.getDbPath(context, Util.getCurrentDbName(context));
        if (path != null) {
            Timber.e("database %s has been corrupted, db file size: %d", path,
                    new File(path).length());
        }
        // Toasts need a looper thread, so the message is posted to the main looper. This lets
        // alertDatabaseCorrupt be called from any thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        context.getString(R.string.text_error_reading_data),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // The file is deleted and the state marked INVALID before the event is posted, so
        // subscribers handling DatabaseCorruptEvent see isDatabaseInvalid() return true.
        Util.deleteCurrentDatabase(context);
        this.setDatabaseInvalid();
        Bus.getInstance().post(new DatabaseCorruptEvent());
    }

    public void setDatabaseInvalid() {
        downloadStatus = DownloadStatus.INVALID;
    }

    public boolean isDatabaseInvalid() {
        return downloadStatus == DownloadStatus.INVALID;
    }

    /**
     * Opens a fresh DbHelper and runs SQLite's integrity check. It returns false when the database
     * is null or an SQLiteException is thrown. The helper is closed in every case.
     */
    public boolean checkDbIntegrity() {
        try {
            DbHelper dbHelper = new DbHelper(context);
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                if (db != null) {
                    return db.isDatabaseIntegrityOk();
                }
            } finally {
                dbHelper.close();
            }
        } catch (SQLiteException e) {
            Timber.e(e, "checkDbIntegrity");
        }
        return false;
    }
}
