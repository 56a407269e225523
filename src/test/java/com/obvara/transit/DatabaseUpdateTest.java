/*
 * Covers starts after the database is installed. Each test installs the database, then makes a
 * later start by clearing only the model singleton and launching the main activity again. With the
 * same server version only a check date is stored. A newer version replaces the file and its SHA-1
 * and sends an analytics event. A database missing a table is found by a loader, reported, and
 * downloaded again.
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.model.Model;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Later starts check for an update; a corrupt database is downloaded again. */
public class DatabaseUpdateTest extends AppTestCase {

    /** A later start of the app: a new process, so a fresh model, with the database in place. */
    private MainActivity laterStart() throws Exception {
        // Preferences and the database file are kept; that is what makes this a later start rather
        // than a first one.
        reset(Model.class, "instance");
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    @Test
    public void laterStartWithSameTimestampStoresCheckDate() throws Exception {
        installDatabase();
        // Zeroing the check date means any value above 0 afterwards proves the check ran.
        SharedPrefsHelper.setLastDatabaseCheckDate(app, 0);

        laterStart();
        waitFor("update check", () -> SharedPrefsHelper.getLastDatabaseCheckDate(app) > 0);
        // The server still offers the same version, so the stored timestamp stays unchanged.
        assertEquals(server.timestamp(), SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
    }

    @Test
    public void laterStartInstallsNewDataVersionAndRemovesOldFile() throws Exception {
        installDatabase();
        // Read before the update, since afterwards these point at the new file.
        String oldName = Util.getCurrentDbName(app);
        String oldSha1 = SharedPrefsHelper.getCurrentDatabaseSha1(app);
        // The timestamp becomes T + 86400 and an alert row is added. The expected file is then
        // gtfs_(T + 86400).db, with different bytes and so a different SHA-1.
        long newTimestamp = publishNewData("INSERT INTO service_alerts VALUES (102, 'Lift out of order.');\n");

        laterStart();
        // The worker sends the event last, after storing the timestamp and SHA-1.
        waitFor("update event", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("database_updated") && log.msg.contains(String.valueOf(newTimestamp))));
        assertEquals(newTimestamp, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
        assertTrue(new File(Util.getDbPath(app, "gtfs_" + newTimestamp + ".db")).exists());
        assertFalse(new File(Util.getDbPath(app, oldName)).exists());
        assertFalse(oldSha1.equals(SharedPrefsHelper.getCurrentDatabaseSha1(app)));
    }

    @Test
    public void missingTableMetByLoaderDeletesDatabaseAndDownloadsAgain() throws Exception {
        installDatabase();
        String path = Util.getDbPath(app, Util.getCurrentDbName(app));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The file still opens, but any query on stops now fails.
        db.execSQL("DROP TABLE gtfs_stops");
        db.close();
        // A stored favourite makes the favourites page load stop data, which hits the missing
        // table.
        storeFavourites("101", "R10");

        laterStart();
        waitFor("corrupt database toast", () -> app.getString(R.string.text_error_reading_data).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("recorded exception", () -> ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(log -> log.msg.contains("exception: ") && log.msg.contains("no such table: gtfs_stops")));
        waitFor("new download", () -> Util.getCurrentDbName(app) != null
                && !Model.getInstance(app).isDownloadRunning());
        SQLiteDatabase fresh = SQLiteDatabase.openDatabase(Util.getDbPath(app, Util.getCurrentDbName(app)), null, SQLiteDatabase.OPEN_READONLY);
        // The default data set has 6 stops, so a full table proves a complete new database.
        assertEquals(6, android.database.DatabaseUtils.queryNumEntries(fresh, "gtfs_stops"));
        fresh.close();
    }
}
