/*
 * Base class for the app tests: it holds the application, the MainActivity controller and
 * instance, and the shadows of every MediaPlayer the app creates, and it offers helpers that act
 * on the UI as a user would. resetApp runs before each test and restores the static config URLs,
 * MainActivity's static fields, the external-storage root and the MediaPlayer shadows. A test
 * usually calls startApp or launchSplash first, then taps, searches or opens menu items, then uses
 * idle, play or waitFor to let the main looper run. The row and view helpers read from main, so
 * they need startApp to have set it.
 */
package com.elvefen.samoli_madrasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.elvefen.samoli_madrasa.config.MyConfig;
import com.elvefen.samoli_madrasa.model.Ringtone;
import com.elvefen.samoli_madrasa.util.SettingsPreferences;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the app as a user does, from the launcher, against the stubs/ catalogue server.
 */
public abstract class AppTestSupport {
    /**
     * Read once when the class loads, before any test changes them, so that resetApp can put the
     * original URLs back.
     */
    private static final String RINGTONES_URL = MyConfig.URL_RINGTONES_JSON;
    private static final String OTHER_APPS_URL = MyConfig.URL_OTHER_APPS_JSON;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    /** The shadows of the players the app creates, in order. */
    protected ArrayList<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        MyConfig.URL_RINGTONES_JSON = RINGTONES_URL;
        MyConfig.URL_OTHER_APPS_JSON = OTHER_APPS_URL;
        // MainActivity's statics survive between tests in the same JVM, so each one is cleared
        // here.
        MainActivity.IncClick = 0;
        MainActivity.listApps = null;
        MainActivity.urlOtherApp = null;
        MainActivity.downloadManager = null;
        // As on a device, the public Music folder lies inside external storage (FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // By default every media is 3000 ms long and plays without errors; tests may override
        // this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // players is an instance field, so each test's list holds only the players that test
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts SplashActivity from the launcher intent, as the home screen does. */
    protected SplashActivity launchSplash() {
        // Checks that the manifest's launcher entry really is SplashActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** A user who has granted storage and seen the intro opens the app and reaches the main list. */
    protected MainActivity startApp() throws InterruptedException {
        new SettingsPreferences(app).updateIntro(true);
        return startAppFirstTime();
    }

    protected MainActivity startAppFirstTime() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchSplash();
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the intent the splash started, so any extras the splash set
        // are carried along.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle();
        return main;
    }

    /**
     * A one-element array, because the lambda can't assign a local; getNextStartedActivity removes
     * the intent it returns, so the one found on the successful poll is kept.
     */
    protected Intent nextStartedActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Polls in real time for up to 10 s. Each pass runs pending main-looper tasks, then sleeps 10
     * ms so that work on other threads can finish; past the limit the assertion fails with "timed
     * out".
     */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the tasks due now without moving the looper's clock.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock, as playback does. */
    protected void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Ringtone ringtone(int index) {
        // Indexes SplashActivity's static list, which follows catalogue order.
        return SplashActivity.listAllRingtones.get(index);
    }

    /** Makes the file that a finished download of the ringtone leaves. */
    protected File downloadedFile(String audioName, int id) throws Exception {
        // The path is Music/absit_mp3/<audioName>_<id>.wav; for example, ("morning_dua", 1) gives
        // morning_dua_1.wav.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "absit_mp3");
        dir.mkdirs();
        File file = new File(dir, audioName + "_" + id + ".wav");
        // createNewFile must return true, so a file left over from an earlier run fails the test.
        assertTrue(file.createNewFile());
        return file;
    }

    protected RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.rvRingtones);
    }

    protected View row(int position, int id) {
        // This is null when the row is not laid out, which the assertion reports by position.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView.findViewById(id);
    }

    protected void tap(int position, int id) {
        row(position, id).performClick();
        idle();
    }

    protected String rowTitle(int position) {
        return ((TextView) row(position, R.id.tvRingtoneTitle)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected void drawer(int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected void toolbarAction(int itemId) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * A device's download ids are row ids, counted from 1; Robolectric's count from 0, which the
     * app reads as no pending download. This takes id 0 with a request of no ringtone.
     */
    protected void downloadIdsFromOne() {
        // Must run before the app's first enqueue in the test; the request uses the catalogue URL
        // only to fill id 0.
        downloads().enqueue(new DownloadManager.Request(Uri.parse(MyConfig.URL_RINGTONES_JSON)));
    }

    /** Submits a query in the toolbar's SearchView. */
    protected void search(String query) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search))).setQuery(query, true);
        idle();
    }

    /** Installs an app that opens web links, such as a browser or the store. */
    protected void installBrowser() throws Exception {
        // Registers an activity that handles ACTION_VIEW with the default category for https data,
        // so that intents for web links resolve to it.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * An app targeting 25 keeps legacy storage, where the public directory is made and used as the
     * base; Robolectric's request refuses a non-standard directory on SDK 29 and later.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The shadowed Request, returned for call chaining as the real method does.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The public directory is created and used as the base, with subPath placed under it.
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }
}
