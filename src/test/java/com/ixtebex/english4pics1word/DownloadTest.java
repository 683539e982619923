/*
 * Drives DownloadActivity through level and daily packs with Robolectric's DownloadManager. Each
 * test writes a zip into the packs folder served by GameServer and sets the saved state. It then
 * taps download and plays the system's part in finish: it fetches the file, sets the status and
 * sends the completion broadcast. Other tests cover the server reporting no pack, a missing
 * network, a missing permission and a failed download. SystemDownloads replaces the query cursor
 * so the screen's progress polling can move through it as on a device.
 */
package com.ixtebex.english4pics1word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Next level pack and daily pack: DownloadActivity with the host's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.SystemDownloads.class)
public class DownloadTest extends Play {

    /**
     * The host's DownloadManager, whose query answers with a cursor that moves as a device's does
     * (the host's own has no isAfterLast): the columns the app reads, a row per request.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        /**
         * These are the only columns copied into the returned cursor.
         */
        private static final String[] COLUMNS = {DownloadManager.COLUMN_URI, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The base query's cursor is read once, row by row, and its rows are copied.
            Cursor host = super.query(query);
            // MatrixCursor supports the full cursor movement API that the screen's polling uses,
            // including isAfterLast.
            MatrixCursor rows = new MatrixCursor(COLUMNS);
            while (host.moveToNext())
                rows.addRow(new Object[]{host.getString(host.getColumnIndex(COLUMNS[0])), host.getInt(host.getColumnIndex(COLUMNS[1])),
                        host.getInt(host.getColumnIndex(COLUMNS[2])), host.getLong(host.getColumnIndex(COLUMNS[3])), host.getLong(host.getColumnIndex(COLUMNS[4]))});
            return rows;
        }
    }

    /** Puts a pack on the stand-in: the list and four pictures for each word. */
    private void pack(String path, String list, String... words) throws Exception {
        byte[] png;
        // The coin asset is reused as every picture, so a pack needs no real images.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("images/coin.png")) {
            png = in.readAllBytes();
        }
        // The path is relative to the packs folder, whose zip and zip_daily subfolders are served
        // at the app's zip URLs.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(packs, path)))) {
            zip.putNextEntry(new ZipEntry(list));
            // The list entry holds one word per line with a trailing newline.
            zip.write((String.join("\n", words) + "\n").getBytes());
            for (String w : words)
                for (int i = 1; i <= 4; i++) {
                    // Pictures are named as lower-case word, index and png, four per word. For
                    // example, CAT gives cat.1.png to cat.4.png.
                    zip.putNextEntry(new ZipEntry(w.toLowerCase() + "." + i + ".png"));
                    zip.write(png);
                }
            // A folder, as zip tools write one
            zip.putNextEntry(new ZipEntry("extra/"));
            // An entry with the list's name inside the folder sits alongside the top-level list,
            // and the tests still expect the top-level list to be played.
            zip.putNextEntry(new ZipEntry("extra/" + list));
        }
    }

    private static ShadowDownloadManager manager(Activity a) {
        return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Taps download and waits for the info answer to queue the pack; returns its URI. */
    private static Uri queue(DownloadActivity screen) {
        // Granting the permission first lets the tap go straight to the info request and the
        // queueing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.download).performClick();
        // The info request answers on another thread, so this waits in real time for the single
        // request.
        until(() -> manager(screen).getRequestCount() == 1);
        return shadowOf(manager(screen).getRequest(0)).getUri();
    }

    /** Plays the system: fetches the queued URL (when successful), marks the status, broadcasts. */
    private static void finish(DownloadActivity screen, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager(screen).getRequest(0));
        // Only a successful download gets file bytes: they are fetched from the queued URL and
        // written to the request's destination.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File to = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.write(to.toPath(), in.readAllBytes());
            }
            // Total and downloaded sizes both equal the file length, so progress reads as
            // complete.
            request.setTotalSize(to.length());
            request.setBytesSoFar(to.length());
        }
        request.setStatus(status);
        // The completion broadcast is what the screen reacts to. The status must be set before it
        // is sent.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        pass(100);
    }

    /** Whether the screen's download progress thread still runs. */
    private static boolean polling() {
        // The thread counts as running while any thread's stack has a run frame from a nested
        // class of DownloadActivity.
        return Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().startsWith(DownloadActivity.class.getName() + "$") && f.getMethodName().equals("run")));
    }

    private static int button(DownloadActivity screen) {
        // The download button's background resource tells its states apart: downloadbutton before
        // and continuebutton after a finished download.
        return shadowOf(screen.findViewById(R.id.download).getBackground()).getCreatedFromResId();
    }

    private static DownloadActivity pending() {
        // With forceDownload set, play opens the download screen for the pack after level 200.
        state("level=200\nforceDownload=1\n");
        return open(launch(), R.id.play);
    }

    @Test
    public void lastBundledLevelDownloadsTheNextPackAndPlaysIt() throws Exception {
        pack("zip/201.zip", "201.lst", "CAT", "DOG");
        // Level 200 is solved here, so the next level needs the 201 pack.
        state("level=200\n");
        MainActivity game = open(launch(), R.id.play);
        solve(game, GameState.imageSets.get(0).name);
        game.findViewById(R.id.nextWord).performClick();
        pass(5000);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("normalPlaying", false));

        DownloadActivity screen = (DownloadActivity) start(next);
        assertTrue(queue(screen).toString().endsWith("/zip/201.zip"));
        finish(screen, DownloadManager.STATUS_SUCCESSFUL);
        // After extraction the state moves to level 201, whose first word is the list's first
        // line.
        assertEquals(201, GameState.level);
        assertEquals("CAT", GameState.word);
        assertEquals(R.drawable.continuebutton, button(screen));

        // The same button now continues, starting the home screen instead of queueing again.
        screen.findViewById(R.id.download).performClick();
        Intent home2 = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home2.getComponent().getClassName());
        MainActivity level201 = open(start(home2), R.id.play);
        assertEquals("201", ((TextView) level201.findViewById(R.id.orderlevel)).getText().toString());
        // CAT gives three empty slots.
        assertEquals("___", slots(level201));
        File picture = new File(level201.getExternalFilesDir(null), "cat.1.png");
        // The pictures are extracted into the external files root, and getImageUri returns a file
        // URI for them there.
        assertTrue(picture.isFile());
        assertEquals(Uri.fromFile(picture), GameState.getImageUri(level201, "cat", 1, false));
    }

    @Test
    public void dailyPackIsDownloadedIntoTheDailyFolderAndPlayed() throws Exception {
        pack("zip_daily/31.daily.zip", "31.lst", "SUN", "MOON");
        // Daily level 31 has no bundled list here, so currentImageSet is null and the daily button
        // opens the download screen.
        state("daily_level=31\n");
        HomeActivity home = launch();
        home.findViewById(R.id.daily).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("normalPlaying", true));

        DownloadActivity screen = (DownloadActivity) start(next);
        assertTrue(queue(screen).toString().endsWith("/zip_daily/31.daily.zip"));
        File dest = new File(shadowOf(manager(screen).getRequest(0)).getDestination().getPath());
        // A daily zip is saved under the daily folder, next to where its list is read.
        assertEquals(new File(screen.getExternalFilesDir(null), "daily/31.daily.zip"), dest);
        finish(screen, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(R.drawable.continuebutton, button(screen));

        screen.findViewById(R.id.download).performClick();
        MainActivity daily = open(start(shadowOf(screen).getNextStartedActivity()), R.id.daily);
        // SUN, the list's first line, is the daily. This matches index 0 when the daily pack
        // starts at 31.
        assertEquals("SUN", GameState.currentImageSet.name);
        assertEquals("___", slots(daily));
    }

    @Test
    public void pastTheServersLimitItSaysAwesomeAndQueuesNothing() {
        // No pack exists in the packs folder, so the info answer leads to the message and queues
        // nothing.
        DownloadActivity screen = pending();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.download).performClick();
        until(() -> ((TextView) screen.findViewById(R.id.message)).getText().toString().equals("YOU'RE AWESOME!"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.download).getVisibility());
        assertEquals(0, manager(screen).getRequestCount());
    }

    @Test
    public void withoutNetworkItSaysNetworkUnavailable() throws Exception {
        pack("zip/201.zip", "201.lst", "CAT");
        DownloadActivity screen = pending();
        // With no active network the screen shows the alert and never queues a request.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.download).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Network unavailable!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(0, manager(screen).getRequestCount());
    }

    @Test
    public void withoutPermissionItAsksAndGoesOnWhenGranted() throws Exception {
        pack("zip/201.zip", "201.lst", "CAT");
        DownloadActivity screen = pending();
        screen.findViewById(R.id.download).performClick();
        // Without the permission, the tap asks for it and queues nothing yet.
        until(() -> shadowOf(screen).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, manager(screen).getRequestCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering a granted result queues the download at once, without another tap.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, manager(screen).getRequestCount());
        // Ends the screen's progress thread
        shadowOf(manager(screen).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
    }

    @Test
    public void failedDownloadShowsTheErrorAndTheDownloadButtonAgain() throws Exception {
        pack("zip/201.zip", "201.lst", "CAT");
        DownloadActivity screen = pending();
        // Exceptions thrown on other threads, such as the progress thread, are collected here. The
        // previous handler is restored in finally, so later tests are unaffected.
        Throwable[] died = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
        try {
            queue(screen);
            finish(screen, DownloadManager.STATUS_FAILED);
            // Checks after the progress thread has exited, so an exception on its way out would
            // also be caught.
            until(() -> !polling());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(died[0]);
        assertEquals("Error. Please check your internet connection and try again.", ((TextView) screen.findViewById(R.id.info)).getText().toString());
        assertEquals(R.drawable.downloadbutton, button(screen));
        // A failed download leaves the level where it was.
        assertEquals(200, GameState.level);
    }
}
