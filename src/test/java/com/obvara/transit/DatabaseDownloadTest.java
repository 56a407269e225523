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

/** Job 1: the first start downloads the timetable database; its error paths. */
public class DatabaseDownloadTest extends AppTestCase {

    private MainActivity start() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private boolean favouritesShown(MainActivity activity) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FavouritesFragment);
    }

    @Test
    public void firstStartDownloadsDatabaseAndShowsFavourites() {
        MainActivity activity = start();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor("favourites tab", () -> favouritesShown(activity));
        long timestamp = server.timestamp();
        assertEquals(timestamp, SharedPrefsHelper.getCurrentDatabaseTimestamp(app));
        assertNotNull(SharedPrefsHelper.getCurrentDatabaseSha1(app));
        assertTrue(new File(Util.getDbPath(app, "gtfs_" + timestamp + ".db")).exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
