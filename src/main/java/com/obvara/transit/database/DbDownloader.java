package com.obvara.transit.database;

import android.content.Context;
import android.text.TextUtils;

import com.obvara.transit.BuildConfig;
import com.obvara.transit.util.ExposedGZIPInputStream;
import com.obvara.transit.util.NetworkClient;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Checks the server's database version against the cached timestamp. When they differ, it
 * downloads the gzip-compressed database, verifies it and installs it under a timestamp-based
 * name, reporting progress and failures through DatabaseListener.
 */
public class DbDownloader {

    /**
     * <p>Interface with callbacks to notify all action originator about download progress and possible errors.</p>
     */

    public interface DatabaseListener {
        /** Frequent callback with bytes read by decompressor. **/
        void onProgress(long read);

        /** After receiving database size before download. size could be -1 if content-length header was missing. **/
        void onDatabaseSizeReceived(long size);

        /** If server database timestamp is the same as local **/
        void onDatabaseUpToDate();

        /** After new database was downloaded and verified. Callback with new database timestamp and hash. **/
        void onDatabaseReady(long newServerDatabaseTimestamp, String newServerDatabaseHash);

        /***
         * If any error occurred during download process.
         * @param e - exception that may be provided for additional information
         * @param reason - a reason for failure as a constant value - see RETURN_REASON_ERROR_* constants.
         **/
        void onError(Exception e, int reason);

        /**
         * Each method return also goes to the listener through onError. NO_ERROR and UNKNOWN are
         * exceptions: NO_ERROR is never sent, and UNKNOWN is only returned.
         */
        int RETURN_REASON_NO_ERROR = 0;
        int RETURN_REASON_ERROR_SERVER_VERSION_URL_INVALID = 2;
        int RETURN_REASON_ERROR_SERVER_DATABASE_URL_INVALID = 3;
        int RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED = 4;
        int RETURN_REASON_ERROR_SERVER_DATA_INVALID = 5;
        int RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED = 6;
        int RETURN_REASON_ERROR_UNKNOWN = 7;
        int RETURN_REASON_ERROR_DATABASE_CORRUPT = 8;
    }

    public static final String HEADER_FIELD_CONTENT_LENGTH = "Content-Length";

    public static final String DB_BASE_NAME = "gtfs";
    public static final String DB_EXTENSION = ".db";
    /**
     * These resolve to "new_gtfs.db" and "temp_new_gtfs.db".
     */
    public static final String NEW_DATABASE_FILE_NAME = "new_" + DB_BASE_NAME + DB_EXTENSION;
    public static final String TEMPORARY_NEW_DATABASE_FILE_NAME = "temp_" + NEW_DATABASE_FILE_NAME;

    private static final String VERSION_URL = "/version";
    private static final String DOWNLOAD_URL = "/dl/";
    private static final String JSON_SERVER_DB_TIMESTAMP = "timestamp";
    private static final String JSON_SERVER_DB_SHA1 = "sha1";

    private String dbName;
    private DatabaseListener listener;
    private Context context;
    public DbDownloader(Context context, String dbName, DatabaseListener listener) {
        this.dbName = dbName;
        this.listener = listener;
        this.context = context;
    }


    /**
     *
     * <p>Download and retrieval of database getting database timestamp from server,
     * comparing it with cached value, if needed downloads newer database,
     * unGzip it and renames the file so it can be easily detected
     * in other parts of application.</p>
     *
     * <ul>
     *  <li>{@link DatabaseListener#RETURN_REASON_NO_ERROR}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_SERVER_VERSION_URL_INVALID}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_SERVER_DATABASE_URL_INVALID}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_SERVER_DATA_INVALID}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_UNKNOWN}</li>
     *  <li>{@link DatabaseListener#RETURN_REASON_ERROR_DATABASE_CORRUPT}</li>
     * </ul>
     *
     * @return can be one of above {@link DbDownloader.DatabaseListener} RETURN_REASON_ codes.
     **/
    public int startDownload()     {
        // This method performs blocking network and file I/O on the calling thread. Android
        // rejects network access on the main thread, so it must run in the background.
        Timber.d("startDownload");
        Util.dumpFiles(context);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        ExposedGZIPInputStream gzipInputStream = null;
        OutputStream outputStream = null;

        try {
            URL url;
            try {
                // The base ends in "/", so dbName goes in without a leading slash. For dbName
                // "abc" this gives ".../api/v1/abc/version".
                url = new URL(String.format("%s%s%s", BuildConfig.BASE_URL, dbName, VERSION_URL));
            } catch (MalformedURLException exception) {
                Timber.e(exception, "startDownload create url");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_SERVER_VERSION_URL_INVALID);
                return DatabaseListener.RETURN_REASON_ERROR_SERVER_VERSION_URL_INVALID;
            }

            // Create URLConnection for getting information about database, with the same 5000 ms
            // timeouts as the download connections below
            try {
                urlConnection = NetworkClient.openConnection(url);
            } catch (IOException exception) {
                Timber.e(exception, "startDownload open version connection");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            // Open connection and read database version
            try {
                InputStream versionStream = urlConnection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(versionStream);
                reader = new BufferedReader(streamReader);
            } catch (IOException exception) {
                Timber.e(exception, "startDownload create version reader");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            StringBuilder stringBuilder = new StringBuilder();

            try {
                String line;
                // Lines are joined without separators. The result is only parsed as JSON, where
                // line breaks carry no meaning.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException exception) {
                Timber.e(exception, "startDownload read version response");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            long downloadTimestamp;
            String downloadSha1;
            try {
                JSONObject json = new JSONObject(stringBuilder.toString());

                // Store timestamp from server
                downloadTimestamp = json.getLong(JSON_SERVER_DB_TIMESTAMP);

                //Read sha1 sum
                downloadSha1 = json.optString(JSON_SERVER_DB_SHA1, "NA");
            } catch (JSONException exception) {
                Timber.e(exception, "startDownload parse version response json");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_SERVER_DATA_INVALID);
                return DatabaseListener.RETURN_REASON_ERROR_SERVER_DATA_INVALID;
            }

            long cachedTimestamp = SharedPrefsHelper.getCurrentDatabaseTimestamp(context);

            Timber.d("startDownload %-6s timestamp: %d sha1: %s", "server", downloadTimestamp, downloadSha1);
            Timber.d("startDownload %-6s timestamp: %d", "local", cachedTimestamp);

            // Check if update is needed
            if (cachedTimestamp == downloadTimestamp) {
                Timber.d("startDownload Database already up to date.");
                listener.onDatabaseUpToDate();
                return DatabaseListener.RETURN_REASON_NO_ERROR;
            }
            Timber.d("startDownload downloadTimestamp=%d downloadSha1=%s", downloadTimestamp, downloadSha1);

            // Set database download URL
            try {
                // The server timestamp is appended as is. For dbName "abc" and timestamp 1500 this
                // gives ".../api/v1/abc/dl/1500".
                url = new URL(String.format("%s%s%s%s", BuildConfig.BASE_URL, dbName, DOWNLOAD_URL, downloadTimestamp));
            } catch (MalformedURLException exception) {
                Timber.e(exception, "startDownload create db download url");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_SERVER_DATABASE_URL_INVALID);
                return DatabaseListener.RETURN_REASON_ERROR_SERVER_DATABASE_URL_INVALID;
            }

            Timber.d("Downloading new database from: %s", url);

            // Get database size
            long databaseSize = -1;
            try {
                // This opens its own connection only to read the header, and releases it; the body
                // is fetched by a second request below. A missing or empty header leaves the size
                // at -1.
                HttpURLConnection connection = NetworkClient.openConnection(url);
                String contentLength = connection.getHeaderField(HEADER_FIELD_CONTENT_LENGTH);
                connection.disconnect();
                if (!TextUtils.isEmpty(contentLength)) {
                    databaseSize = Long.parseLong(contentLength);
                }
            } catch (IOException exception) {
                Timber.e(exception, "startDownload open db download connection");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }
            listener.onDatabaseSizeReceived(databaseSize);
            Timber.d("startDownload File size: %s", databaseSize);

            // Open a stream from the URL
            try {
                inputStream = new BufferedInputStream(NetworkClient.openConnection(url).getInputStream());
            } catch (IOException exception) {
                Timber.e(exception, "startDownload open db download stream");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            // Create GZIPInputStream from URL InputStream
            try {
                // The constructor can throw IOException, and that is reported as a communication
                // failure rather than as invalid data.
                gzipInputStream = new ExposedGZIPInputStream(new BufferedInputStream(inputStream));
            } catch (IOException exception) {
                Timber.e(exception, "startDownload db download create GZIP stream");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            // Get database output stream
            try {
                // The download is written under a temporary name. It gets the timestamp-based name
                // only after the integrity check, so a partial or corrupt download never carries a
                // final database name.
                String dbPath = Util.getDbPath(context, TEMPORARY_NEW_DATABASE_FILE_NAME);
                outputStream = new FileOutputStream(dbPath);
            } catch (FileNotFoundException exception) {
                Timber.e(exception, "startDownload db download open output stream");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED;
            }

            // Read data to output stream
            try {
                // Download data
                int count;
                byte data[] = new byte[1024];
                Inflater inflater = gzipInputStream.inflater();
                while ((count = gzipInputStream.read(data)) != -1) {
                    // Progress is the inflater's count of compressed bytes consumed, not the
                    // decompressed bytes written. This keeps it on the same scale as the
                    // Content-Length passed to onDatabaseSizeReceived. The same value can repeat
                    // across several 1024-byte reads.
                    long read = inflater.getBytesRead();
                    listener.onProgress(read);
                    try {
                        outputStream.write(data, 0, count);
                    } catch (IOException exception) {
                        Timber.e(exception, "startDownload db download write to output stream");
                        listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED);
                        return DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED;
                    }
                }
            } catch (IOException exception) {
                Timber.e(exception, "startDownload db download read input and write to output stream");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_COMMUNICATING_WITH_SERVER_FAILED;
            }

            // Flush output stream to file
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException exception) {
                Timber.e(exception, "startDownload db download output stream flush and close");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED;
            }

            // Rename downloaded db file according to timestamp and remove old database files
            try {
                String dbPath = Util.getDbPath(context, TEMPORARY_NEW_DATABASE_FILE_NAME);
                File newDatabaseFile = new File(dbPath);

                // Verify db integrity
                if (!("NA".equals(downloadSha1)) && !Util.testSHA1(downloadSha1, newDatabaseFile) ) {
                    Timber.e("startDownload downloaded database integrity failed");
                    listener.onError(null, DatabaseListener.RETURN_REASON_ERROR_DATABASE_CORRUPT);
                    return DatabaseListener.RETURN_REASON_ERROR_DATABASE_CORRUPT;
                }
                Timber.d("startDownload downloaded database integrity verified");

                // Generate db name from timestamp
                String dbName = Util.generateDbName(downloadTimestamp);
                Timber.d("startDownload generated db name: %s", dbName);

                // Renaming and old-file cleanup happen only when a name is generated. The old
                // files are removed only after a rename that succeeded.
                if (dbName != null) {
                    String fullDbName = Util.getDbPath(context, dbName);
                    File currentDatabaseFile = new File(fullDbName);

                    Timber.d("startDownload Renaming " + newDatabaseFile + " to " + currentDatabaseFile);
                    if (!newDatabaseFile.renameTo(currentDatabaseFile)) {
                        throw new IOException("Renaming " + newDatabaseFile + " failed");
                    }
                    Util.deleteOldDatabaseFiles(context, dbName);
                }
            } catch (Exception exception) {
                Timber.e(exception, "startDownload db download rename downloaded database");
                listener.onError(exception, DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED);
                return DatabaseListener.RETURN_REASON_ERROR_WRITING_TO_STORAGE_FAILED;
            }

            // This is recorded only after a completed download; the up-to-date path returns before
            // it. The new timestamp is not stored here but passed to onDatabaseReady.
            SharedPrefsHelper.setLastDatabaseCheckDate(context, new Date().getTime());


            // Everything went OK, notify about new database.
            listener.onDatabaseReady(downloadTimestamp, downloadSha1);
            return DatabaseListener.RETURN_REASON_NO_ERROR;
        } catch (Exception exception) {
            Timber.e(exception, "startDownload Error was");
            return DatabaseListener.RETURN_REASON_ERROR_UNKNOWN;
        } finally {
            // Release connection and streams; stop at the first failing close
            try {
                // The connection is disconnected before the streams are closed. An IOException
                // from any close skips the closes that follow it.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
                if (outputStream != null) {
                    // On success the stream was already closed after the flush above. Closing a
                    // FileOutputStream again has no effect.
                    outputStream.close();
                }
            } catch (IOException exception) {
                Timber.e(exception, "startDownload Closing error");
            }
        }
    }
}
