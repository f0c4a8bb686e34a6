/*
 * Robolectric tests that drive the app through its real screens. Each test starts from the
 * launcher through the support class and then works the app as a user would, by tapping rows,
 * drawer items, toolbar actions and dialogs. It checks the resulting views, toasts, started
 * intents, media players, notifications, downloads and files. The served catalogue has four
 * entries in this order: Morning Dua, Adhan, Nasheed and Recitation. Tests that call
 * downloadedFile before starting expect that row to begin as present on disk.
 */
package com.elvefen.samoli_madrasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * One test for each thing a user does, each started from the launcher as a user starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTestSupport {

    @Test
    public void launcherLoadsCatalogueAndOpensAllList() throws Exception {
        startApp();
        // Four rows match the four catalogue entries, and the title shows the app name because
        // nothing is playing.
        assertEquals(4, list().getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            System.out.println("Main list shows: " + rowTitle(i));
        }
        assertEquals("Morning Dua", rowTitle(0));
        assertEquals("Recitation", rowTitle(3));
        assertEquals(main.getString(R.string.app_name), text(R.id.tvTitle));
    }

    @Test
    public void introShowsOnFirstStartAndFromHelpAndLeadsBack() throws Exception {
        // On a first start, the intro flag is not yet set.
        startAppFirstTime();
        Intent intro = nextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // waitFor polls until the main screen finishes, so the check does not race the launch.
        waitFor(main::isFinishing);
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.btnIntroStart).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(introActivity.isFinishing());

        // A second start finds the intro flag set, so no activity should start. The sleep and idle
        // give any late launch time to appear before the null check.
        startAppFirstTime();
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // Help reopens the intro on demand and finishes the main screen, just as the first start
        // did.
        drawer(R.id.nav_help);
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerShowsEachListAndBackStepsOut() throws Exception {
        // Adhan (id 2) starts on disk, so the offline list holds just that row; playing Nasheed
        // puts just that row in history.
        downloadedFile("adhan", 2);
        startApp();
        tap(2, R.id.ibPlay);

        drawer(R.id.nav_history);
        assertEquals(main.getString(R.string.action_history), text(R.id.tvTitle));
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Nasheed", rowTitle(0));

        drawer(R.id.nav_offline);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Adhan", rowTitle(0));

        drawer(R.id.nav_favorite);
        // Nothing is a favourite yet, so the empty list shows the tvMessage text.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMessage).getVisibility());

        // With playlist on and nothing playing, the first back shows the not_playlist toast and
        // stays on Favorites. The second back returns to the full list of four rows and hides the
        // message, and the third closes the screen.
        toolbarAction(R.id.action_playlist);
        main.onBackPressed();
        assertEquals(main.getString(R.string.not_playlist_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.action_favorite), text(R.id.tvTitle));
        main.onBackPressed();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.tvMessage).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchFromToolbarFiltersTheList() throws Exception {
        startApp();
        // The search matches regardless of case, so ADHAN finds Adhan, and the query itself
        // becomes the title.
        search("ADHAN");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Adhan", rowTitle(0));
        assertEquals("ADHAN", text(R.id.tvTitle));
    }

    @Test
    public void playStreamsOneRingtoneAtATimeAndSeekBarFollows() throws Exception {
        startApp();
        // Each play creates a new player; the last one in players belongs to row 0 and streams its
        // stream_url.
        tap(0, R.id.ibPlay);
        ShadowMediaPlayer first = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(ringtone(0).getStreamUrl()), first.getDataSource());
        assertEquals(main.getString(R.string.stop), ((Button) row(0, R.id.ibPlay)).getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerSB).getVisibility());
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.sbTime);
        // The seek bar's max is the track length in milliseconds, and the test player gives
        // Morning Dua 3000 ms.
        assertEquals(3000, seekBar.getMax());

        play(1000);
        assertTrue(seekBar.getProgress() >= 900);
        // After about a second of play the title reads, for example, "(3s / 1s) Morning Dua":
        // total length, then elapsed time, with 1 or 2 allowed for timing.
        assertTrue(text(R.id.tvTitle), text(R.id.tvTitle).matches("\\(3s / [12]s\\) Morning Dua"));
        seekBar.setProgress(2500);
        // The touch-up after setProgress mimics the user lifting a finger, after which the player
        // is expected at 2500 ms or later.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        play(100);
        assertTrue(first.getCurrentPositionRaw() >= 2500);

        // Starting another row ends the first player and swaps both rows' labels, so one stream
        // plays at a time.
        tap(1, R.id.ibPlay);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(main.getString(R.string.play), ((Button) row(0, R.id.ibPlay)).getText());
        assertEquals(main.getString(R.string.stop), ((Button) row(1, R.id.ibPlay)).getText());

        // Tapping the playing row again stops it, hides the seek bar and restores the app name.
        tap(1, R.id.ibPlay);
        assertEquals(main.getString(R.string.play), ((Button) row(1, R.id.ibPlay)).getText());
        assertEquals(View.GONE, main.findViewById(R.id.containerSB).getVisibility());
        assertEquals(main.getString(R.string.app_name), text(R.id.tvTitle));
    }

    @Test
    public void repeatOneLoopsAndPlaylistPlaysTheNextRowWithNotification() throws Exception {
        startApp();
        tap(0, R.id.ibPlay);
        main.findViewById(R.id.ibRepeat).performClick();
        assertEquals(main.getString(R.string.repeat_ringtone), ShadowToast.getTextOfLatestToast());
        // Playing 3500 ms runs past the 3000 ms track; with repeat on, the players list has not
        // grown and row 0 still shows Stop.
        play(3500);
        assertEquals(1, players.size() - 1);
        assertEquals(main.getString(R.string.stop), ((Button) row(0, R.id.ibPlay)).getText());

        // Turning on the playlist hides the repeat button. Pausing the activity then posts a
        // notification whose tap opens MainActivity.
        toolbarAction(R.id.action_playlist);
        assertEquals(View.GONE, main.findViewById(R.id.ibRepeat).getVisibility());
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1011162201);
        assertEquals(main.getString(R.string.notification_back_to_playlist), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Playing on past the end of Morning Dua moves the playlist to row 1, Adhan, with a new
        // player and swapped labels.
        play(3000);
        assertEquals(DataSource.toDataSource(ringtone(1).getStreamUrl()), players.get(players.size() - 1).getDataSource());
        assertTrue(text(R.id.tvTitle).endsWith("Adhan"));
        assertEquals(main.getString(R.string.play), ((Button) row(0, R.id.ibPlay)).getText());
        assertEquals(main.getString(R.string.stop), ((Button) row(1, R.id.ibPlay)).getText());
    }

    /**
     * The Config adds the LegacyStorageRequest shadow for this test.
     */
    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadSavesIntoMusicAndCompletionMarksTheRowOffline() throws Exception {
        startApp();
        // Download ids are made to start at 1 because Ringtone treats 0 as "no download pending".
        downloadIdsFromOne();
        tap(1, R.id.ibDownload);
        long id = ringtone(1).getDonwloadId();
        assertNotEquals(0, id);
        assertEquals(View.VISIBLE, row(1, R.id.ibCancel).getVisibility());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        assertEquals(ringtone(1).getStreamUrl(), shadowOf(request).getUri().toString());
        // The request's destination is the path parsing computed from audio name adhan, id 2 and
        // extension wav.
        assertTrue(ringtone(1).getFileName().endsWith("/Music/absit_mp3/adhan_2.wav"));
        assertEquals(ringtone(1).getFileName(), shadowOf(request).getDestination().getPath());

        // The test creates the file and marks the request successful itself, then sends the
        // completion broadcast; idle lets the app's receiver run and show its toast.
        assertTrue(new File(ringtone(1).getFileName()).createNewFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("Adhan downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(1, R.id.ibDelete).getVisibility());

        drawer(R.id.nav_offline);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Adhan", rowTitle(0));
    }

    @Test
    public void deleteRemovesTheFileAfterConfirm() throws Exception {
        File file = downloadedFile("nasheed", 3);
        startApp();
        // Delete asks for confirmation first. After Yes, the file is gone, the dialog closes and
        // the row shows Download again.
        tap(2, R.id.ibDelete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delete Nasheed?", ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
        dialog.findViewById(R.id.btnYes).performClick();
        idle();
        assertFalse(file.exists());
        assertFalse(dialog.isShowing());
        assertEquals("Nasheed deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(2, R.id.ibDownload).getVisibility());
    }

    @Test
    public void rowOptionsSetRingtoneShareAndDescribe() throws Exception {
        File file = downloadedFile("morning_dua", 1);
        startApp();
        assertEquals(View.GONE, row(0, R.id.containerOptions).getVisibility());
        // The settings control toggles the row's options panel, which holds the ringtone, share
        // and description controls.
        tap(0, R.id.ibSettings);
        assertEquals(View.VISIBLE, row(0, R.id.containerOptions).getVisibility());

        tap(0, R.id.ibRingtone);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Use Morning Dua as ringtone?", ((TextView) confirm.findViewById(R.id.tvDialogMessage)).getText().toString());
        confirm.findViewById(R.id.btnYes).performClick();
        assertEquals(Uri.fromFile(file).toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(main.getString(R.string.default_ringtone_set_successfully), ShadowToast.getTextOfLatestToast());

        tap(0, R.id.ibShare);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share goes through a chooser whose inner intent carries a content URI rather than
        // the file path, and its size matches the file.
        assertEquals("content", shared.getScheme());
        assertEquals(file.length(), app.getContentResolver().openFileDescriptor(shared, "r").getStatSize());

        tap(0, R.id.ibDescription);
        Dialog description = ShadowDialog.getLatestDialog();
        assertEquals("Morning Dua", ((TextView) description.findViewById(R.id.tvDialogTitle)).getText().toString());
        assertEquals(ringtone(0).getDescription(), ((TextView) description.findViewById(R.id.tvDialogDescription)).getText().toString());
        ImageView image = (ImageView) description.findViewById(R.id.ivDialogRingtone);
        // The image loads asynchronously and ends up as a RoundedBitmapDrawable, so the test polls
        // for it.
        waitFor(() -> image.getDrawable() instanceof RoundedBitmapDrawable);
        description.findViewById(R.id.ibDialogShare).performClick();
        Intent text = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ringtone(0).getDescription(), text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoriteMarkedInRowShowsInFavoritesList() throws Exception {
        startApp();
        // The adapter toggles favorite on the row itself, and the Favorites list then shows
        // Recitation.
        tap(3, R.id.ibFavorite);
        assertEquals(main.getString(R.string.unmark_favorite), ((Button) row(3, R.id.ibFavorite)).getText());
        drawer(R.id.nav_favorite);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Recitation", rowTitle(0));

        // Unmarking the row from inside Favorites and reopening the list leaves it empty.
        tap(0, R.id.ibFavorite);
        drawer(R.id.nav_favorite);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void otherAppsStripOpensAppsAndGoDirectOnItsClickCount() throws Exception {
        // installBrowser lets store links resolve. The strip fills asynchronously with one app, so
        // the test waits for its child.
        installBrowser();
        startApp();
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.childContainerOtherApps);
        waitFor(() -> strip.getChildCount() == 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerOtherApps).getVisibility());
        strip.getChildAt(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.quran_reader", shadowOf(app).getNextStartedActivity().getDataString());

        // Seven item clicks reach count 7 in CLICK_TO_SHOW_INTERSTITIEL_OTHER_APPS, which opens
        // the go-direct app's store page.
        for (int click = 1; click <= 7; click++) {
            tap(0, R.id.ibSettings);
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.example.prayer_times", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void adsSwapBannerAndShowInterstitialOnConfiguredClicks() throws Exception {
        startApp();
        ViewGroup ads = (ViewGroup) main.findViewById(R.id.containerAds);
        // Count 0 gives the AdMob banner. After five clicks, count 4 has swapped in Facebook with
        // the old view removed, leaving one child, and count 5 has logged the AdMob interstitial.
        assertEquals("AdMob ad", ((TextView) ads.getChildAt(0)).getText().toString());
        for (int click = 1; click <= 5; click++) {
            tap(0, R.id.ibSettings);
        }
        assertEquals(1, ads.getChildCount());
        assertEquals("Facebook ad", ((TextView) ads.getChildAt(0)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("AdMob interstitial YOUR_ADMOB_INTERSTITIAL_ID")));
    }

    @Test
    public void drawerLinksAndRateDialogOpenTheStore() throws Exception {
        String store = "https://play.google.com/store/apps/details?id=com.elvefen.samoli_madrasa";
        startApp();
        // Without a browser the about link cannot resolve, so an error toast shows and nothing
        // starts.
        drawer(R.id.nav_about);
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        installBrowser();
        drawer(R.id.nav_about);
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        // Send wraps a text share in a chooser, with the store link prefixed by a line naming the
        // app.
        drawer(R.id.nav_send);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Samoli Madrasa: " + store, send.getStringExtra(Intent.EXTRA_TEXT));

        // The fab opens a rate dialog whose confirm button opens the store page and dismisses the
        // dialog.
        main.findViewById(R.id.fab).performClick();
        Dialog vote = ShadowDialog.getLatestDialog();
        assertEquals("Do you like Samoli Madrasa? Rate it!", ((TextView) vote.findViewById(R.id.tvDialogTitle)).getText().toString());
        vote.findViewById(R.id.btnConfirm).performClick();
        assertEquals(store, shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(vote.isShowing());
    }
}
