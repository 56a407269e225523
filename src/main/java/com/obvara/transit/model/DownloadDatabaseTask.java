/*
 * Runs a DbDownloader download on an AsyncTask background thread and relays its callbacks to a
 * single Listener. The downloader reports to this task through DatabaseListener, and each callback
 * is logged and forwarded unchanged when a listener was given. The int returned by startDownload
 * only reaches the listener from onPostExecute, as onDownloaded, after the download call has
 * returned. The other callbacks are forwarded straight from the downloader's calls without going
 * through publishProgress.
 */
package com.obvara.transit.model;

import android.content.Context;
import android.os.AsyncTask;

import com.obvara.transit.database.DbDownloader;

import timber.log.Timber;

public class DownloadDatabaseTask extends AsyncTask<String, String, Integer> implements DbDownloader.DatabaseListener {
    private DbDownloader downloader;
    private Listener listener;

    /**
     * Package-private, so only code in this package, such as Model, can implement it.
     */
    interface Listener {
        void onDownloaded(int reason);

        void onReady(long timestamp, String sha1);

        void onUpToDate();

        void onError(Exception e, int reason);

        void onSizeReceived(long filesize);

        void onProgressUpdate(long bytesReceived);
    }

    public DownloadDatabaseTask(Context context, String filename, Listener listener) {
        downloader = new DbDownloader(context, filename, this);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Timber.d("onPreExecute");
    }

    @Override
    protected Integer doInBackground(String... strings) {
        Timber.d("doInBackground");
        // The int from startDownload becomes the task result handed to onPostExecute. Any strings
        // passed to execute are ignored.
        return downloader.startDownload();
    }

    /**
     * publishProgress is never called in this class, so byte counts travel through onProgress
     * instead of this method.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer reason) {
        super.onPostExecute(reason);
        Timber.d("onPostExecute reason=%s", reason);
        // The reason is forwarded whatever its value. Deciding which reasons matter, such as only
        // the no-error code, is left to the listener.
        if (listener != null) listener.onDownloaded(reason);
    }

    @Override
    public void onProgress(long bytesReceived) {
        if (listener != null) listener.onProgressUpdate(bytesReceived);
    }

    @Override
    public void onDatabaseUpToDate() {
        Timber.d("onDatabaseUpToDate");
        if (listener != null) listener.onUpToDate();
    }

    @Override
    public void onDatabaseSizeReceived(long filesize) {
        Timber.d("onDatabaseSizeReceived size=%d", filesize);
        if (listener != null) {
            listener.onSizeReceived(filesize);
        }
    }

    @Override
    public void onDatabaseReady(long timestamp, String sha1) {
        Timber.d("onDatabaseReady timestamp=%d, sha1:%s", timestamp, sha1);
        if (listener != null) listener.onReady(timestamp, sha1);
    }

    @Override
    public void onError(Exception e, int errorId) {
        Timber.e(e, "onError, reason: %d", errorId);
        if (listener != null) listener.onError(e, errorId);
    }
}
