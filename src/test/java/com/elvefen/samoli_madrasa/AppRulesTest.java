/*
 * Robolectric tests that drive the app through the inherited helpers and check its refusal and
 * failure paths: denied storage, a catalogue that won't load, search limits, a vanished offline
 * file, the playlist's end, player and download errors, the other-apps strip and the system-sound
 * prerequisites. Each test starts from the state that the inherited @Before restores. It then
 * launches the splash or main activity and advances the main looper with idle, play or waitFor
 * before reading views, toasts, notifications and shadow state. Two tests swap in shadows through
 * @Config, one of them FailingDownloads, which makes every download query report a failure for
 * lack of space.
 */
package com.elvefen.samoli_madrasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvefen.samoli_madrasa.config.MyConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths that the app's features rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends AppTestSupport {
    /**
     * Set as the catalogue or other-apps URL where the tests expect the load to fail, so that the
     * error paths run.
     */
    private static final String MISSING_URL = "http://localhost:8765/missing.json";

    @Test
    public void refusedStorageEndsInMessageAndMainListSendsBackToSplash() throws Exception {
        // Storage is not granted yet, so the splash asks for it; Robolectric records that request
        // as a started activity with the permission-request action, which the next line takes off
        // the queue.
        SplashActivity splash = launchSplash();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(storage[0], shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back by hand with request code 1; the splash must accept that code for
        // the message to appear.
        splash.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(splash.getString(R.string.you_need_permission_stockage), ((TextView) splash.findViewById(R.id.tvSplashMessage)).getText().toString());
        // Nothing may be started after a denial, so MainActivity is never reached.
        assertNull(shadowOf(app).getNextStartedActivity());

        startApp();
        // Revoking while main is running and then cycling pause/resume checks that main re-checks
        // the permission on resume, restarts the splash and finishes itself.
        shadowOf(app).denyPermissions(storage);
        controller.pause().resume();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void catalogueThatFailsToLoadOrHasABadEntryShowsError() throws Exception {
        // Granted up front so that the splash goes past the permission step and loads the
        // catalogue.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The other-apps JSON has no ringtone ids: a bad entry for the catalogue.
        for (String url : new String[]{MISSING_URL, MyConfig.URL_OTHER_APPS_JSON}) {
            // The static URL is restored by resetApp before every test, so changing it here does
            // not carry into other tests.
            MyConfig.URL_RINGTONES_JSON = url;
            SplashActivity splash = launchSplash();
            TextView message = (TextView) splash.findViewById(R.id.tvSplashMessage);
            // The load is asynchronous, so waitFor polls in real time, running the looper, until
            // the error text shows or 10 s pass.
            waitFor(() -> message.getText().toString().equals(splash.getString(R.string.error)));
            // On error the splash must not go on to MainActivity.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void searchJoinsFieldsIgnoresCaseAndNeedsTwoCharacters() throws Exception {
        startApp();
        // A one-character query only raises a toast; the list keeps all 4 entries of the stub
        // catalogue.
        search("a");
        assertEquals(main.getString(R.string.search_need_2_chars), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getAdapter().getItemCount());

        // keyword "dua" and tag "morning" joined
        search("dua morning");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Morning Dua", rowTitle(0));

        // The upper-case query still matches, so the comparison ignores case.
        search("INSTRUMENTS");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Nasheed", rowTitle(0));
    }

    @Test
    public void offlineListDropsAFileThatVanished() throws Exception {
        // Creates Music/absit_mp3/morning_dua_1.wav, which makes ringtone 0 count as downloaded at
        // startup.
        File file = downloadedFile("morning_dua", 1);
        startApp();
        assertTrue(ringtone(0).isExist());
        // The file is removed after the app has marked it, so the offline view must check the disk
        // again rather than trust the flag.
        assertTrue(file.delete());
        drawer(R.id.nav_offline);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMessage).getVisibility());
        assertFalse(ringtone(0).isExist());
    }

    @Test
    public void playlistStopsAtTheEndOfTheList() throws Exception {
        startApp();
        // Playlist mode is switched on before row 3, the last of the 4 rows, is played.
        toolbarAction(R.id.action_playlist);
        tap(3, R.id.ibPlay);
        // With the activity paused, exactly one notification is expected while playback runs.
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The number of players created so far; if it is unchanged after playback, no next track
        // was started.
        int created = players.size();
        // 3500 ms is past the 3000 ms length every media gets in resetApp, so the last track
        // reaches its end.
        play(3500);
        assertEquals(created, players.size());
        assertEquals(main.getString(R.string.app_name), text(R.id.tvTitle));
        assertEquals(main.getString(R.string.play), ((Button) row(3, R.id.ibPlay)).getText());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void playerErrorShowsItsMessageAndStops() throws Exception {
        // Replaces the default provider: 3000 ms media that raises an unknown error with the IO
        // extra at 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        startApp();
        tap(0, R.id.ibPlay);
        // 600 ms passes the 500 ms error point.
        play(600);
        assertEquals(main.getString(R.string.error_media_player_io), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.app_name), text(R.id.tvTitle));
        assertEquals(main.getString(R.string.play), ((Button) row(0, R.id.ibPlay)).getText());
    }

    @Test
    @Config(shadows = {LegacyStorageRequest.class, FailingDownloads.class})
    public void failedDownloadShowsItsReasonAndStaysCancellable() throws Exception {
        startApp();
        // Uses up id 0 so that the tapped download gets a non-zero id, which the app treats as
        // pending.
        downloadIdsFromOne();
        tap(0, R.id.ibDownload);
        long id = ringtone(0).getDonwloadId();
        // Robolectric doesn't send the completion broadcast, so it is sent here with the id;
        // FailingDownloads then answers the app's query with the failure.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // The toast shows the name of the reason constant.
        assertEquals("ERROR_INSUFFICIENT_SPACE", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtone(0).isExist());

        // Cancelling a failed download must remove the request, reset the id to 0 and show the
        // download button again.
        tap(0, R.id.ibCancel);
        assertNull(shadowOf(downloads()).getRequest(id));
        assertEquals(0, ringtone(0).getDonwloadId());
        assertEquals("Download of Morning Dua cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(0, R.id.ibDownload).getVisibility());
    }

    @Test
    public void otherAppsStripHidesForEmptyUrlFailedLoadOrBadEntry() throws Exception {
        // The catalogue has no other-app fields: a bad entry for the strip.
        for (String url : new String[]{"", MISSING_URL, MyConfig.URL_RINGTONES_JSON}) {
            MyConfig.URL_OTHER_APPS_JSON = url;
            // This list is static; it is cleared each round so that each launch starts without the
            // previous round's list.
            MainActivity.listApps = null;
            startApp();
            View strip = main.findViewById(R.id.containerOtherApps);
            waitFor(() -> strip.getVisibility() == View.GONE);
        }
    }

    @Test
    public void systemSoundNeedsTheDownloadedFileAndWriteSettings() throws Exception {
        // Only ringtone 0 (morning_dua, id 1) has its file on disk; row 1 has none.
        downloadedFile("morning_dua", 1);
        startApp();
        // Row 1 has no file, so asking for the alarm sound must stop with the download-first
        // toast.
        tap(1, R.id.ibSettings);
        tap(1, R.id.ibAlarm);
        assertEquals(main.getString(R.string.download_file_first), ShadowToast.getTextOfLatestToast());

        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marks the write-settings op as errored for this app, so the app lacks that permission
        // when row 0's notification sound is chosen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(0, R.id.ibSettings);
        tap(0, R.id.ibNotification);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Allow Samoli Madrasa to modify system settings to set the sound", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button sends the user to the write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The sound setting stays unset while the permission is missing.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    /** A download manager whose every download has failed for lack of space. */
    @Implements(DownloadManager.class)
    public static class FailingDownloads extends ShadowDownloadManager {
        /**
         * Ignores the query and always returns one row with only the status and reason columns:
         * failed, insufficient space.
         */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
            cursor.addRow(new Object[]{DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE});
            return cursor;
        }
    }
}
