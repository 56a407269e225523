/*
 * Covers the first start, when no timetable database exists yet. The happy path expects a progress
 * dialog at once, then the favourites tab. It also expects the server's timestamp, a SHA-1 and a
 * gtfs_<timestamp>.db file to be stored, and an analytics event. Each error test overrides one
 * server path with answer, or blocks the final file name. It then waits for a showing error dialog
 * with the expected message and checks that no timestamp was stored (0).
 */
package com.obvara.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvara.transit.activity.MainActivity;
import com.obvara.transit.fragment.FavouritesFragment;
import com.obvara.transit.util.SharedPrefsHelper;
import com.obvara.transit.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The first start downloads the timetable database; its error paths. */
public class DatabaseDownloadTest extends AppTestCase {

    /**
     * No database is installed beforehand, so each launch starts the first download.
     */
    private MainActivity start() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private boolean favouritesShown(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FavouritesFragment);
    }

    @Test
    public void firstStartDownloadsDatabaseAndShowsFavourites() {
        MainActivity activity = start();
        // The progress dialog exists straight after launch, before the background download
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor("favourites tab", () -> favouritesShown(activity));
        // With a server timestamp T, the stored timestamp must be T and the file gtfs_T.db.
        long timestamp = server.timestamp();
        assertEquals(timestamp, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
        assertNotNull(SharedPrefsHelper.getCurrentDatabaseSha1(app));
        assertTrue(new File(Util.getDbPath(app, "gtfs_" + timestamp + ".db")).exists());
        // The progress dialog is dismissed once the download is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("database_downloaded") && log.msg.contains(String.valueOf(timestamp))));
    }

    /**
     * The header carries the byte count, not the string length, since UTF-8 can need more bytes
     * than characters.
     */
    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * ProgressDialog extends AlertDialog, so the latest alert dialog can still be the progress
     * one; the wait skips it and needs a showing dialog.
     */
    private AlertDialog errorDialog(int message) {
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void unreachableServerShowsDialogWhoseCancelClosesTheApp() {
        // Closing without sending headers leaves the app with a failed request for the version.
        answer("version", exchange -> exchange.close());
        MainActivity activity = start();

        AlertDialog dialog = errorDialog(R.string.text_error_communication_with_server_failed);
        // The negative button is expected to finish the activity, and nothing may have been
        // stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
    }

    @Test
    public void invalidVersionAnswerShowsDialogWhoseOkTriesAgain() {
        // A 200 answer whose body is HTML instead of the JSON the app parses.
        answer("version", exchange -> respond(exchange, "<html>maintenance</html>"));
        MainActivity activity = start();

        AlertDialog dialog = errorDialog(R.string.text_error_server_data_invalid);
        // Removing the override brings back the server's normal version answer, so the retry from
        // the positive button succeeds.
        server.http().removeContext(transitapi.TransitApiServer.PATH + "elron/version");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("favourites tab", () -> favouritesShown(activity));
        assertEquals(server.timestamp(), SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
    }

    @Test
    public void checksumMismatchIsRetriedTwiceThenShowsDialog() {
        // Counts version requests from inside the handler lambda.
        int[] versionRequests = {0};
        answer("version", exchange -> {
            versionRequests[0]++;
            // The real timestamp with a sha1 that does not match the served file, so every
            // checksum check fails.
            respond(exchange, "{\"timestamp\": " + server.timestamp() + ", \"sha1\": \"" + "0".repeat(40) + "\"}");
        });
        start();

        errorDialog(R.string.text_error_downloading_database);
        // Three requests: the first attempt plus two retries, each fetching the version anew.
        assertEquals(3, versionRequests[0]);
        assertEquals(0, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
        // The rejected download must not be left under the final file name.
        assertFalse(new File(Util.getDbPath(app, "gtfs_" + server.timestamp() + ".db")).exists());
    }

    @Test
    public void stalledDownloadTimesOutToTheServerDialog() {
        // Headers with length 0 start a chunked body that sends nothing for 60 s. The app's own
        // timeout must end the download within waitFor's 20 s limit.
        answer("dl", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the exception cleared.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        start();

        errorDialog(R.string.text_error_communication_with_server_failed);
        assertEquals(0, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
    }

    @Test
    public void failedRenameShowsTheStorageDialog() {
        // A non-empty directory at the final file name makes moving the downloaded file onto that
        // name fail.
        File inTheWay = new File(Util.getDbPath(app, "gtfs_" + server.timestamp() + ".db"));
        assertTrue(new File(inTheWay, "keep").mkdirs());
        start();

        errorDialog(R.string.text_error_could_not_write_data_to_device);
        assertEquals(0, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
    }
}
