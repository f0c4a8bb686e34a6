/*
 * Main screen of the app: it lists ringtones, plays them, downloads them and sets them as system
 * sounds. Ringtones come from SplashActivity.listAllRingtones, which loadRingtones filters into
 * displayedRingtones according to listMode. The adapter and the layout manager hold that same list
 * instance, so every flag set on a row also changes the shared Ringtone object. A single
 * MediaPlayer field is stopped and nulled by releasePlayer, and prepareMediaPlayer rebuilds it
 * only when it is null, so releasing must come before preparing. Download completion arrives
 * through a broadcast receiver keyed by DownloadManager ids. Item taps also drive banner switching
 * and interstitials through the static click counter.
 */
package com.elvefen.samoli_madrasa;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.elvefen.samoli_madrasa.adapter.RingtonesRecyclerViewAdapter;
import com.elvefen.samoli_madrasa.application.StarterApplication;
import com.elvefen.samoli_madrasa.config.MyConfig;
import com.elvefen.samoli_madrasa.layout_manager.RingtonesGridLayoutManager;
import com.elvefen.samoli_madrasa.model.App;
import com.elvefen.samoli_madrasa.model.Ringtone;
import com.elvefen.samoli_madrasa.util.Ads;
import com.elvefen.samoli_madrasa.util.SettingsPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the listener passed to the MediaPlayer, the navigation drawer, the
 * floating button, the repeat button and the adapter, so each callback below runs on this one
 * instance.
 */
public class MainActivity extends AppCompatActivity
        implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        RingtonesRecyclerViewAdapter.ItemClickCallback {
    private Toolbar toolbar;

    private RecyclerView ringtonesRecyclerView;
    private RingtonesRecyclerViewAdapter adapter;
    /**
     * The ringtone last tapped or advanced to, read by prepareMediaPlayer as its data source. It
     * is static, so it is shared by every instance of this activity, and it is set back to null
     * after an error, after a completion with no next track, and on every list reload.
     */
    private static Ringtone currentRingtone;
    private TextView titleText, messageText;
    private RingtonesGridLayoutManager layoutManager;
    /**
     * When true, onCompletion starts the next row of displayedRingtones instead of stopping, and
     * the repeat button is hidden.
     */
    private boolean playlistMode = false;
    private MenuItem playlistMenuItem;
    private static int listMode = 0; // 1= saved ringtones | 2= offline ringtones | 3= history ringtones | 5= search | 0= All
    /**
     * Starts as an unprepared player. The first releasePlayer call stops and nulls it, and from
     * then on prepareMediaPlayer creates a player only when this field is null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private FloatingActionButton fab;
    /**
     * Mirrors the looping flag of the current player. releasePlayer resets it to false, so
     * repeat-one does not carry over to the next track.
     */
    private boolean repeatOne = false;
    private ImageButton repeatButton;
    /**
     * Counts item-button taps. It is static, so it keeps counting across recreated activities, and
     * it is compared with the MyConfig click lists to decide when banners switch and when
     * interstitials or the other-app link appear.
     */
    public static int IncClick = 0;
    private RelativeLayout adContainer;
    private Handler handler = new Handler();
    public String searchKey = "";
    private SeekBar seekBar;
    private RelativeLayout seekBarContainer;
    /**
     * Holds the most recently scheduled progress tick, so that releasePlayer can remove the
     * pending one.
     */
    private Runnable progressRunnable;
    /**
     * Assigned only in onPause when a playback notification is posted, which is why every cancel
     * call checks it for null first.
     */
    private NotificationManager notificationManager;
    /**
     * Stores the index in displayedRingtones of the last played row. onCompletion reads it to find
     * the finished row and the next one.
     */
    private SettingsPreferences ringtonePreferences;
    /**
     * This same instance is passed to the adapter and to every layout manager. loadRingtones
     * clears and refills it in place and never reassigns it, so those references stay valid.
     */
    private ArrayList<Ringtone> displayedRingtones = new ArrayList<Ringtone>();
    private ScrollView otherAppsScrollView;
    private LinearLayout otherAppsContainer;
    /**
     * URL of the first app from the JSON list that is marked go-direct and is not installed. It is
     * set once and then kept for the static lifetime.
     */
    public static String urlOtherApp;
    /**
     * Null until the JSON request succeeds. A recreated activity that finds it non-null builds the
     * banner from it without fetching again.
     */
    public static ArrayList<App> listApps;
    static {
        // Lets the compat library inflate vector drawables from resources on older platform
        // versions. It runs once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private Ads ads;
    /**
     * False means the next switch loads the first banner loader and true means the second, so the
     * two loaders take turns.
     */
    private boolean bannerToggle = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. Both calls must stay paired, or the
     * receiver leaks or unregistering throws.
     */
    private BroadcastReceiver downloadReceiver = null;
    private SettingsPreferences introPreferences;
    /**
     * Static and null until the first startDownload, so the receiver and the cancel button do
     * nothing before any download has been queued.
     */
    public static DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        otherAppsContainer = (LinearLayout) findViewById(R.id.childContainerOtherApps);
        otherAppsScrollView = (ScrollView) findViewById(R.id.containerOtherApps);

        introPreferences = new SettingsPreferences(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        ads = new Ads(MainActivity.this);
        ringtonePreferences = new SettingsPreferences(this);

        repeatButton = (ImageButton) findViewById(R.id.ibRepeat);
        repeatButton.setOnClickListener(this);

        adContainer = (RelativeLayout) findViewById(R.id.containerAds);

        seekBarContainer = (RelativeLayout) findViewById(R.id.containerSB);
        seekBar = (SeekBar) findViewById(R.id.sbTime);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.tvTitle);

        messageText = (TextView) findViewById(R.id.tvMessage);

        ringtonesRecyclerView = (RecyclerView) findViewById(R.id.rvRingtones);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) ringtonesRecyclerView.getLayoutParams();
        // getDimension already returns pixels, and COMPLEX_UNIT_PX leaves the value unchanged, so
        // both margins equal the half_dimen resource in pixels, truncated to an int.
        marginParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.half_dimen), getResources().getDisplayMetrics());
        marginParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.half_dimen), getResources().getDisplayMetrics());
        ringtonesRecyclerView.setLayoutParams(marginParams);

        // The list is filled before the adapter exists. For that reason loadRingtones checks the
        // adapter for null before notifying it.
        listMode=0;
        loadRingtones(listMode);

        ringtonesRecyclerView.setHasFixedSize(false);
        adapter = new RingtonesRecyclerViewAdapter(displayedRingtones, this);
        ringtonesRecyclerView.setAdapter(adapter);
        adapter.setItemClickCallback(this);

        // One span per row. The manager also receives the shared list.
        layoutManager = new RingtonesGridLayoutManager(this, 1, displayedRingtones);
        ringtonesRecyclerView.setLayoutManager(layoutManager);

        // The seek bar maximum is set to the duration in onPrepared, so the progress read here is
        // in milliseconds and can be passed straight to seekTo. Returning false lets the SeekBar
        // go on handling the touch itself.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mediaPlayer.isPlaying()) {
                    SeekBar sb = (SeekBar) v;
                    mediaPlayer.seekTo(sb.getProgress());
                }
                return false;
            }
        });
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra yields -1, which matches no queued download.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadManager != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    // Only acts when the query returns a row for this id.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                        String reason = "";

                        int status = c.getInt(columnIndex);

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // The ringtone is found in the full list by its stored download
                                // id, and the loop stops at the first match. Ids that belong to no
                                // ringtone are ignored.
                                for (int i = 0; i < SplashActivity.listAllRingtones.size(); i++) {
                                    if (SplashActivity.listAllRingtones.get(i).getDonwloadId() == downloadId) {
                                        Toast.makeText(context, String.format(getString(R.string.loading_end), SplashActivity.listAllRingtones.get(i).getTitle()), Toast.LENGTH_LONG).show();
                                        // A download id of 0 means no download is in progress.
                                        // onResume and the offline filter count a file as present
                                        // only when the id is 0.
                                        SplashActivity.listAllRingtones.get(i).setDonwloadId(0);
                                        SplashActivity.listAllRingtones.get(i).setExist(true);
                                        // In the offline list the finished ringtone is appended at
                                        // once, so it shows without a reload. Every other list
                                        // only redraws its rows.
                                        if (listMode==2) {
                                            displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                                            adapter.notifyDataSetChanged();
                                        }else {
                                            adapter.notifyDataSetChanged();
                                        }
                                        break;
                                    }
                                }
                                break;
                            case DownloadManager.STATUS_FAILED:
                                // Turns the DownloadManager reason code into its constant's name
                                // for a short toast.
                                switch (c.getInt(columnReason)) {
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        reason = "ERROR_CANNOT_RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        reason = "ERROR_DEVICE_NOT_FOUND";
                                        break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        reason = "ERROR_FILE_ALREADY_EXISTS";
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        reason = "ERROR_FILE_ERROR";
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        reason = "ERROR_HTTP_DATA_ERROR";
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        reason = "ERROR_INSUFFICIENT_SPACE";
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        reason = "ERROR_TOO_MANY_REDIRECTS";
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        reason = "ERROR_UNHANDLED_HTTP_CODE";
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        reason = "ERROR_UNKNOWN";
                                        break;
                                }
                                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    c.close();
                }
            }


        };
        // The receiver listens for download completion while this activity exists.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);

        // An empty URL turns the other-apps strip off. Otherwise the list is fetched once, or
        // rebuilt from the static list kept from an earlier instance.
        if (MyConfig.URL_OTHER_APPS_JSON.equals("")){
            otherAppsScrollView.setVisibility(View.GONE);
        }else {
            if (listApps==null) {
                loadOtherApps();
            } else {
                if (listApps.size()>0) {
                    buildOtherAppsBanner();
                }
            }
        }
        // On first run the intro is started, the preference is marked so it does not start again,
        // and this activity finishes.
        if (!introPreferences.getIntro()) {
            Thread threadIntro = new Thread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, IntroActivity.class));
                    introPreferences.updateIntro(true);
                    finish();
                }
            });
            threadIntro.start();
        }
        // Runs with the current counter value. If that value is in the change list, the first
        // banner loads here.
        refreshBanner();
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The drawer items map to the listMode values 0, 2, 3 and 1. Each one rebuilds
        // displayedRingtones through loadRingtones.
        if (id == R.id.nav_all) {
            listMode = 0;
            loadRingtones(listMode);
        } else if (id == R.id.nav_offline) {
            listMode = 2;
            loadRingtones(listMode);
        } else if (id == R.id.nav_history) {
            listMode = 3;
            loadRingtones(listMode);
        } else if (id == R.id.nav_favorite) {
            listMode = 1;
            loadRingtones(listMode);
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elvefen.samoli_madrasa"));
            // The intent is resolved first, so startActivity is called only when some app can
            // handle it. Otherwise an error toast is shown.
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_help) {
            // Help reopens the intro and finishes this screen, as the first run does.
            startActivity(new Intent(MainActivity.this, IntroActivity.class));
            finish();
        } else if (id == R.id.nav_send) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.shar_this_app), getString(R.string.app_name)) + " https://play.google.com/store/apps/details?id=com.elvefen.samoli_madrasa");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title)));
        } else if (id == R.id.nav_other_apps) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=example_developer"));
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }

        // The drawer closes after any item, including the ones that leave the app.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The floating button opens a rating dialog whose confirm button opens the app's store
        // page.
        if (v == fab) {
            final Dialog dialog = new Dialog(MainActivity.this);
            //Définir l'apparence
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_vote);
            TextView title = (TextView) dialog.findViewById(R.id.tvDialogTitle);
            Button btnExit = (Button) dialog.findViewById(R.id.btnExit);
            Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
            title.setText(String.format(getString(R.string.vote_message), getString(R.string.app_name)));

            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elvefen.samoli_madrasa"));
                    if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } else if (v == repeatButton) {
            if (repeatOne) {
                repeatOne = false;
                repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                mediaPlayer.setLooping(false);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.not_repeat_ringtone), Toast.LENGTH_SHORT).show();
            } else {
                repeatOne = true;
                Toast.makeText(MainActivity.this, getResources().getString(R.string.repeat_ringtone), Toast.LENGTH_SHORT).show();
                repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                mediaPlayer.setLooping(true);
            }
        }
    }

    /**
     * Works only when IncClick appears in MyConfig.CLICK_TO_CHANGE_BANNER. For example, if that
     * list holds 0 and 5, the first banner loads in onCreate and the fifth tap replaces it with
     * the second.
     */
    private void refreshBanner() {
        if (Arrays.asList(MyConfig.CLICK_TO_CHANGE_BANNER).contains(IncClick)) {
            // The old banner view is removed before the other loader adds its own.
            adContainer.removeAllViews();
            if (!bannerToggle) {
                bannerToggle = true;
                ads.loadBannerAdmob(adContainer, "YOUR_ADMOB_BANNER_ID","smart");
            } else {
                bannerToggle = false;
                ads.loadBannerFacebook(adContainer, "YOUR_FACEBOOK_BANNER_ID");
            }
        }
    }
    @Override
    public void onItemClick(final int p, View v) {
        // Every tap on any button of a row counts, so the counter must be raised before the ad
        // checks compare it.
        IncClick++;
        refreshBanner();
        if (Arrays.asList(MyConfig.CLICK_TO_SHOW_INTERSTITIEL_ADMOB).contains(IncClick) && !"YOUR_ADMOB_INTERSTITIAL_ID".equals("")) {
            ads.loadInterstitialAdmob("YOUR_ADMOB_INTERSTITIAL_ID");
        }
        if (Arrays.asList(MyConfig.CLICK_TO_SHOW_INTERSTITIEL_FACEBOOK).contains(IncClick) && !"YOUR_FACEBOOK_INTERSTITIAL_ID".equals("")) {
            ads.loadInterstitialFacebook("YOUR_FACEBOOK_INTERSTITIAL_ID");
        }

        // On the configured tap counts the stored other-app URL opens as though its banner had
        // been tapped.
        if (urlOtherApp != null && !urlOtherApp.equals("")) {
            if (Arrays.asList(MyConfig.CLICK_TO_SHOW_INTERSTITIEL_OTHER_APPS).contains(IncClick)) {
                createOpenUrlListener(urlOtherApp).onClick(v);
            }
        }

        currentRingtone = displayedRingtones.get(p);
        // currentRingtone is set for every button, not only play.
        if (v.getId() == R.id.ibDownload) {
            Toast.makeText(this, String.format(getString(R.string.loading_file), displayedRingtones.get(p).getTitle()), Toast.LENGTH_SHORT).show();
            // The id returned by enqueue is stored on the ringtone. The receiver uses it to match
            // completion and the cancel button uses it to remove the download, and redrawing the
            // row lets the adapter show the new state.
            displayedRingtones.get(p).setDonwloadId(startDownload(displayedRingtones.get(p)));
            adapter.notifyItemChanged(p);
        } else if (v.getId() == R.id.ibCancel) {
            if (downloadManager != null) {
                // Removing by the stored id cancels the queued download, and resetting the id to 0
                // marks the ringtone as not downloading.
                downloadManager.remove(displayedRingtones.get(p).getDonwloadId());
                displayedRingtones.get(p).setDonwloadId(0);
                adapter.notifyItemChanged(p);
                Toast.makeText(MainActivity.this, String.format(getString(R.string.cancel_download_file), displayedRingtones.get(p).getTitle()), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.ibDelete) {
            // Deleting asks for confirmation first. deleteRingtoneFile runs only from the yes
            // button, using the same position captured here.
            final Dialog d = new Dialog(MainActivity.this);
            //Définir l'apparence
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_confirm);
            TextView txtMessage = (TextView) d.findViewById(R.id.tvDialogMessage);
            Button no = (Button) d.findViewById(R.id.btnNo);
            Button yes = (Button) d.findViewById(R.id.btnYes);
            no.setTextSize(36f);
            txtMessage.setText(String.format(getString(R.string.confirm_delet_file), displayedRingtones.get(p).getTitle()));

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRingtoneFile(p);
                    d.dismiss();
                }
            });
            d.setCancelable(true);
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.show();
        } else if (v.getId() == R.id.ibPlay) {
            // The player is released before the tapped item's state is read. Only then will
            // prepareMediaPlayer() build a fresh one, because it creates a player only when the
            // field is null.
            releasePlayer();
            // Tapping the row that is already playing acts as stop. The player was released just
            // above, so only the flags and the title need resetting.
            if (displayedRingtones.get(p).isPlaying()) {
                displayedRingtones.get(p).setPlaying(false);
                titleText.setText(R.string.app_name);
                repeatButton.setVisibility(View.GONE);
            } else {
                repeatButton.setVisibility(View.VISIBLE);
                // Starting also marks the ringtone for the history list, which filters on that
                // flag.
                displayedRingtones.get(p).setPlaying(true);
                displayedRingtones.get(p).setHistory(true);
                titleText.setText(displayedRingtones.get(p).getTitle());

                prepareMediaPlayer();

                if (repeatOne) {
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                } else {
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                }
                // playlistMenuItem is assigned in onCreateOptionsMenu, so this branch depends on
                // the menu having been created.
                if (playlistMode) {
                    repeatButton.setVisibility(View.GONE);
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_red_24dp);
                } else {
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_black_24dp);
                }
            }
            // Clears the playing flag on every other row, so at most one row shows as playing.
            for (int i=0; i<displayedRingtones.size(); i++) {
                if (i!=p) {
                    displayedRingtones.get(i).setPlaying(false);
                }
            }
            adapter.notifyDataSetChanged();
            // The position is saved so that onCompletion can find this row and the next one. For
            // example, after playing row 3 in playlist mode, completion moves on to row 4 if the
            // list holds more than four rows.
            ringtonePreferences.updateLastRingtone(p);
        } else if (v.getId() == R.id.ibSettings) {
            // The option panel behaves like an accordion: every other row is closed, then this row
            // is toggled.
            for (int i=0; i<displayedRingtones.size(); i++) {
                if (i!=p) {
                    displayedRingtones.get(i).setShowOption(false);
                }
            }
            if (displayedRingtones.get(p).isShowOption()) {
                displayedRingtones.get(p).setShowOption(false);
            }else {
                displayedRingtones.get(p).setShowOption(true);
            }

            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.ibRingtone) {
            // The three sound buttons share setAsSystemSound and differ only in their messages and
            // the RingtoneManager type.
            setAsSystemSound(displayedRingtones.get(p), String.format(getString(R.string.confirm_use_ringtone), displayedRingtones.get(p).getTitle()), getResources().getString(R.string.default_ringtone_set_successfully), RingtoneManager.TYPE_RINGTONE);
        } else if (v.getId() == R.id.ibNotification) {
            setAsSystemSound(displayedRingtones.get(p), String.format(getString(R.string.confirm_use_notification), displayedRingtones.get(p).getTitle()), getResources().getString(R.string.default_notification_set_successfully), RingtoneManager.TYPE_NOTIFICATION);
        } else if (v.getId() == R.id.ibAlarm) {
            setAsSystemSound(displayedRingtones.get(p), String.format(getString(R.string.confirm_use_alarm), displayedRingtones.get(p).getTitle()), getResources().getString(R.string.default_alarm_set_successfully), RingtoneManager.TYPE_ALARM);
        } else if (v.getId() == R.id.ibShare) {
            // Sharing needs both the exist flag and the file on disk. The flag can be stale when
            // the file was removed outside the app.
            if (displayedRingtones.get(p).isExist()) {
                File file = new File(displayedRingtones.get(p).getFileName());
                if (file.exists()) {
                    // The authority is the package name plus ".fileprovider", and it must match a
                    // provider declared for this app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("audio/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Grants the receiving app read access to this content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)));
                } else {
                    Toast.makeText(this, getString(R.string.error_file_not_exist), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.download_file_first), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.ibDescription) {
            final Dialog dialog = new Dialog(MainActivity.this);
            //Définir l'apparence
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_ringtone);
            ImageButton shar = (ImageButton) dialog.findViewById(R.id.ibDialogShare);
            TextView title = (TextView) dialog.findViewById(R.id.tvDialogTitle);
            TextView des = (TextView) dialog.findViewById(R.id.tvDialogDescription);
            final ImageView ivRing = (ImageView) dialog.findViewById(R.id.ivDialogRingtone);

            // This title is replaced by the ringtone's title further down, before the dialog is
            // shown.
            title.setText(String.format(getString(R.string.vote_message), getString(R.string.app_name)));
            final String description = displayedRingtones.get(p).getDescription();

            shar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title));
                    startActivity(shareIntent);
                }
            });

            title.setText(displayedRingtones.get(p).getTitle());
            des.setText(displayedRingtones.get(p).getDescription());

            // A null or empty image URL falls back to the bundled default image. Both paths
            // centre-crop the bitmap and draw it as a circle.
            if (displayedRingtones.get(p).getImage() != null && !displayedRingtones.get(p).getImage().equals("")) {
                Glide.with(this)
                        .load(displayedRingtones.get(p).getImage())
                        .asBitmap()
                        .centerCrop().into(new BitmapImageViewTarget(ivRing) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        ivRing.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else {
                Glide.with(this)
                        .load(R.drawable.default_ringtone_img)
                        .asBitmap()
                        .centerCrop().into(new BitmapImageViewTarget(ivRing) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        ivRing.setImageDrawable(circularBitmapDrawable);
                    }
                });
            }

            dialog.setCancelable(true);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Works only for a downloaded ringtone. If write-settings access is missing,
     * checkWriteSettings shows its own prompt and no confirm dialog opens, so the user has to tap
     * again after granting it.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void setAsSystemSound(final Ringtone ringtone, String confirmMessage, final String message, final int ringtoneType) {
        if (ringtone.isExist()){
            if (checkWriteSettings()) {
                final Dialog d = new Dialog(this);
                //Définir l'apparence
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.dialog_confirm);
                TextView txtMessage = (TextView) d.findViewById(R.id.tvDialogMessage);
                Button no = (Button) d.findViewById(R.id.btnNo);
                Button yes = (Button) d.findViewById(R.id.btnYes);
                yes.setTextSize(36f);
                txtMessage.setText(confirmMessage);

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is checked again when yes is pressed, since it may have been
                        // deleted while the dialog was open.
                        File file = new File(ringtone.getFileName());
                        Uri uri = Uri.fromFile(file);
                        if (file.exists()){
                            // Sets the default for the given type to a file URI that points at the
                            // downloaded path.
                            RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, ringtoneType, uri);
                            switch (ringtoneType){
                                case RingtoneManager.TYPE_RINGTONE:
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    break;
                                case RingtoneManager.TYPE_NOTIFICATION:
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    break;
                                case RingtoneManager.TYPE_ALARM:
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else{
                            Toast.makeText(MainActivity.this, getString(R.string.download_file_first), Toast.LENGTH_LONG).show();
                        }
                        d.dismiss();
                    }
                });

                d.setCancelable(true);
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.show();

            }
        }else{
            Toast.makeText(this, getString(R.string.download_file_first), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the DownloadManager in the static field, so the receiver and the cancel button can
     * reach it.
     */
    private long startDownload(Ringtone ringtone) {
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ringtone.getStreamUrl()));
        request.setTitle(ringtone.getTitle());
        request.setDescription(String.format(getString(R.string.loading_file), ringtone.getTitle()));
        // Saves under a subfolder of the public Music directory as audioName_id.extension. For
        // example, audio name "dawn", id 7 and extension "mp3" give "dawn_7.mp3", which
        // getFileName has to point at for the later exist checks.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC +File.separator+ "absit_mp3" +File.separator, ringtone.getAudioName() + "_"+ringtone.getId()+"."+ringtone.getAudioExtention());
        return downloadManager.enqueue(request);
    }


    private boolean deleteRingtoneFile(int p) {
        boolean done = false;
        File f = new File(displayedRingtones.get(p).getFileName());
        // delete returns false both when the file is missing and when it cannot be removed, and
        // both cases show the error toast.
        if (f.delete()) {
            done = true;
            Toast.makeText(MainActivity.this, String.format(getString(R.string.file_removed_with_success), displayedRingtones.get(p).getTitle()), Toast.LENGTH_SHORT).show();
            displayedRingtones.get(p).setExist(false);
            displayedRingtones.get(p).setDonwloadId(0);
            adapter.notifyItemChanged(p);
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
        return done;
    }

    /**
     * Runs a self-repeating tick while playback lasts. Each call moves the seek bar and posts a
     * runnable 100 ms ahead, and that runnable first calls this method again, so the loop ends on
     * the first tick after playback stops.
     */
    private void updateProgress() {
        if (mediaPlayer.isPlaying()) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration()) {
                        // The title shows total seconds and remaining seconds once at least one
                        // second is left. For example, a duration of 30500 ms and a position of
                        // 12000 ms give "(30s / 18s) " followed by the title.
                        if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() > 999){
                            titleText.setText("("+ mediaPlayer.getDuration() / 1000+"s / " +(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000+'s'+") "+currentRingtone.getTitle());
                        }
                    }
                }
            };
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            // The field is overwritten on every tick, so removeCallbacks in releasePlayer targets
            // the one that is still pending.
            handler.postDelayed(progressRunnable, 100);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is picked from the extra code, and anything not listed gets the generic
        // player error.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Toast.makeText(MainActivity.this, getString(R.string.error_media_player_io), Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Toast.makeText(MainActivity.this, getString(R.string.error_media_player_unsupported), Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Toast.makeText(MainActivity.this, getString(R.string.error_media_player_unsupported), Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Toast.makeText(MainActivity.this, getString(R.string.error_media_player_timedout), Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(MainActivity.this, getString(R.string.error_media_player), Toast.LENGTH_SHORT).show();
                break;
        }
        // After an error the player is discarded and every row is reset, so the next play tap
        // builds a fresh player.
        releasePlayer();
        currentRingtone = null;
        titleText.setText(R.string.app_name);
        for (int i=0; i<displayedRingtones.size(); i++) {
            displayedRingtones.get(i).setPlaying(false);
        }
        adapter.notifyDataSetChanged();
        // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
        // called for it as well.
        return true;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        seekBar.setSecondaryProgress(percent);
    }

    /**
     * Called only when a track ends without looping. It clears the finished row, found by the
     * saved index, and then either advances or stops.
     */
    public void onCompletion(MediaPlayer mp) {
        seekBar.setProgress(0);
        seekBarContainer.setVisibility(View.GONE);
        displayedRingtones.get(ringtonePreferences.getLastRingtone()).setPlaying(false);
        titleText.setText(R.string.app_name);
        if (notificationManager != null && playlistMode == false) {
            notificationManager.cancel(1011162201);
        }
        repeatButton.setVisibility(View.GONE);
        currentRingtone = null;
        // Advances only in playlist mode and only while a next row exists. For example, with the
        // saved index at 4 and six rows, row 5 plays, and when row 5 ends 6 < 6 is false, so
        // playback stops and the notification is cancelled.
        if (playlistMode && ringtonePreferences.getLastRingtone() + 1 < displayedRingtones.size()) {
            currentRingtone = displayedRingtones.get(ringtonePreferences.getLastRingtone() + 1);
            if (currentRingtone != null) {
                displayedRingtones.get(ringtonePreferences.getLastRingtone() + 1).setHistory(true);
                ringtonePreferences.updateLastRingtone(ringtonePreferences.getLastRingtone() + 1);
                // The finished player is released so that prepareMediaPlayer, which only builds a
                // player when the field is null, creates one for the next track.
                releasePlayer();
                repeatButton.setVisibility(View.VISIBLE);
                currentRingtone.setPlaying(true);
                titleText.setText(currentRingtone.getTitle());
                prepareMediaPlayer();
                if (repeatOne) {
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_black_24dp);
                } else {
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                }
                if (playlistMode) {
                    repeatButton.setVisibility(View.GONE);
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_red_24dp);
                } else {
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_black_24dp);
                }
                // Keeps exactly the advanced-to row flagged as playing.
                for (int i=0; i<displayedRingtones.size(); i++) {
                    if (i!=ringtonePreferences.getLastRingtone()) {
                        displayedRingtones.get(i).setPlaying(false);
                    }
                }
            }
        }else {
            if (notificationManager != null) {
                notificationManager.cancel(1011162201);
            }
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the row now playing, or to the one that just finished.
        layoutManager.scrollToPosition(ringtonePreferences.getLastRingtone());
    }

    /**
     * Called once prepareAsync completes. The seek bar maximum becomes the duration in
     * milliseconds, and the progress loop starts only after start, because updateProgress does
     * nothing unless the player is playing.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        mediaPlayer.start();
        seekBarContainer.setVisibility(View.VISIBLE);
        seekBar.setMax(mediaPlayer.getDuration());
        mediaPlayer.start();
        updateProgress();
    }

    /**
     * Builds a player only when the field is null, and needs currentRingtone to be set. A
     * downloaded file plays from disk and anything else streams from its URL; prepareAsync returns
     * at once and playback begins in onPrepared.
     */
    private void prepareMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (currentRingtone.isExist()) {
                    // Use Local
                    mediaPlayer.setDataSource(currentRingtone.getFileName());
                } else {
                    // Use Stream
                    mediaPlayer.setDataSource(currentRingtone.getStreamUrl());
                }
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnPreparedListener(this);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This does nothing unless a ringtone is current or a player is still held, such as one that
     * finished outside playlist mode. When it does run, it clears repeat-one, hides the seek bar
     * and nulls the player.
     */
    private void releasePlayer() {
        if (currentRingtone != null || mediaPlayer != null) {
            repeatOne=false;
            // In playlist mode the notification stays, because the next track follows.
            if (notificationManager != null && playlistMode == false) {
                notificationManager.cancel(1011162201);
            }
            if (mediaPlayer != null) {
                seekBar.setProgress(0);
                seekBarContainer.setVisibility(View.GONE);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Stops the progress loop, which would otherwise keep rescheduling itself.
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Back unwinds one level at a time: it closes the drawer, then leaves playlist mode, then
     * stops playback and returns to the full list, and only from the full list does it finish. For
     * example, in the history list outside playlist mode, the first press shows all ringtones and
     * the second one exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (playlistMode) {
                // Leaving playlist mode installs a fresh layout manager on the same shared list.
                layoutManager = new RingtonesGridLayoutManager(this, 1, displayedRingtones);
                ringtonesRecyclerView.setLayoutManager(layoutManager);
                playlistMode = false;
                repeatButton.setVisibility(View.VISIBLE);
                playlistMenuItem.setIcon(R.drawable.ic_subscriptions_black_24dp);
                Toast.makeText(this, getResources().getString(R.string.not_playlist_ringtone), Toast.LENGTH_SHORT).show();
            } else {
                releasePlayer();
                if (listMode != 0) {
                    listMode = 0;
                    loadRingtones(listMode);
                } else {
                    finish();
                }
            }

        }
    }

    /**
     * Builds a click listener that opens the URL in any app that can view it. onItemClick also
     * calls it directly with the tapped view.
     */
    private View.OnClickListener createOpenUrlListener(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private boolean isPackageInstalled(String packagename) {
        if (packagename != null) {
            PackageManager pm = getPackageManager();
            try {
                // A NameNotFoundException means the package is not installed. A null name counts
                // as not installed.
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else
            return false;
    }

    private void loadOtherApps() {
        // Fetches the other-apps JSON array through the request queue shared by the application.
        // Volley delivers both the response and the error to the main thread, which lets them
        // touch views.
        JsonArrayRequest theJSONRequest = new JsonArrayRequest(
                MyConfig.URL_OTHER_APPS_JSON,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        parseOtherApps(jsonArray);
                    }

                    private void parseOtherApps(JSONArray ja) {
                        // The static list is replaced on every successful response.
                        listApps = new ArrayList<>();

                        try {

                            for (int i = 0; i < ja.length(); i++) {

                                JSONObject jo = (JSONObject) ja.get(i);

                                App app = new App();

                                // Each object must carry all six keys. A missing key throws
                                // JSONException, which hides the strip, and the apps parsed before
                                // that stay in the list.
                                app.setTitle(jo.getString("title"));
                                app.setUrlIcon(jo.getString("url_icon"));
                                app.setUrl(jo.getString("url"));
                                app.setPackageApp(jo.getString("package_app"));
                                app.setUseInBanner(jo.getBoolean("use_in_banner"));
                                app.setGoDirect(jo.getBoolean("go_direct"));
                                listApps.add(app);
                                // Only the first go-direct app that is not installed is kept as
                                // the link opened on the configured taps.
                                if (urlOtherApp == null || urlOtherApp.equals("")) {
                                    if (app.isGoDirect() && !isPackageInstalled(app.getPackageApp())) {
                                        urlOtherApp = app.getUrl();
                                    }
                                }
                            }
                            if (listApps.size() > 0) {
                                buildOtherAppsBanner();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            otherAppsScrollView.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the strip is hidden. listApps stays null, so the
                        // next onCreate tries again.
                        otherAppsScrollView.setVisibility(View.GONE);
                    }
                }
        );
        StarterApplication.getInstance().addToRequestQueue(theJSONRequest);


    }

    private void buildOtherAppsBanner() {

        // Every button is 38 dp high, converted to pixels for the current screen, and keeps its
        // natural width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f, getResources().getDisplayMetrics())
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.doubl_half_dimen), getResources().getDisplayMetrics());

        // Apps not marked for the banner leave their array slot empty and add no view.
        ImageButton[] ib = new ImageButton[listApps.size()];

        for (int i = 0; i < listApps.size(); i++) {
            if (listApps.get(i).isUseInBanner()) {
                ib[i] = new ImageButton(this);
                // Shows a placeholder until the icon loads, loads a 20% size thumbnail first and
                // caches the image on disk.
                Glide
                        .with(this)
                        .load(listApps.get(i).getUrlIcon())
                        .placeholder(R.drawable.no_image_available_thumbnail)
                        .thumbnail(0.2f)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ib[i]);
                ib[i].setAdjustViewBounds(true);
                ib[i].setBackgroundColor(Color.TRANSPARENT);
                ib[i].setPadding(0, 0, 0, 0);
                ib[i].setOnClickListener(createOpenUrlListener(listApps.get(i).getUrl()));
                otherAppsContainer.addView(ib[i], layoutParams);
            }
        }
        // The strip is shown only when at least one app was added, since it may be non-empty yet
        // hold no banner apps.
        if (otherAppsContainer.getChildCount() > 0) {
            otherAppsScrollView.setVisibility(View.VISIBLE);
        }else{
            otherAppsScrollView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // When the activity leaves the foreground during playback, a notification is posted that
        // brings the user back.
        if (currentRingtone != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    MainActivity.this,
                    0,
                    getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            Notification notification = new android.support.v7.app.NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(getString(R.string.app_name))
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(inboxStyle)
                    .setContentIntent(resultPendingIntent)
                    .setContentText((playlistMode)? getString(R.string.notification_back_to_playlist):String.format(getString(R.string.notification_back_to_piste), currentRingtone.getTitle()))
                    .build();

            // Assigned here so that releasePlayer and onCompletion can later cancel the
            // notification by the same id.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(1011162201, notification);
        }
    }

    /**
     * Playback stops before this screen hands over to the splash, which is used whenever storage
     * permission is missing.
     */
    private void goToSplash() {
        releasePlayer();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    public void onResume() {
        // Permission can be revoked while the app is in the background, so it is checked on every
        // resume.
        if (!hasStoragePermission()) {
            goToSplash();
        } else {
            // Re-syncs the exist flags with the files on disk, since files can be removed outside
            // the app. A ringtone with a download in progress counts as missing even if a partial
            // file is present.
            for (int i=0; i<displayedRingtones.size(); i++) {
                File file = new File(displayedRingtones.get(i).getFileName());
                if (file != null && file.exists() && displayedRingtones.get(i).getDonwloadId()==0) {
                    displayedRingtones.get(i).setExist(true);
                }else{
                    displayedRingtones.get(i).setExist(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * Stops the player and unregisters the receiver from onCreate before the activity is torn
     * down.
     */
    public void onDestroy() {
        releasePlayer();
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ringtones, menu);

        // Kept for the icon changes elsewhere. playlistMode starts false, so the call to
        // loadRingtones from onCreate never reaches this item before it is assigned.
        playlistMenuItem = menu.findItem(R.id.action_playlist);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A query shorter than two characters is rejected. A longer one becomes searchKey,
                // and listMode 5 filters on it.
                if (query.length()<2) {
                    Toast.makeText(MainActivity.this, getString(R.string.search_need_2_chars), Toast.LENGTH_SHORT).show();
                }else {
                    searchKey = query;
                    listMode = 5;
                    loadRingtones(listMode);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true without filtering means the list only changes on submit.
                return true;
            }
        });
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_playlist:
                if (playlistMode) {
                    playlistMode = false;
                    repeatButton.setVisibility(View.VISIBLE);
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_black_24dp);
                    Toast.makeText(this, getResources().getString(R.string.not_playlist_ringtone), Toast.LENGTH_SHORT).show();
                } else {
                    // Turning playlist mode on clears repeat-one and looping on any current
                    // player, because a looping player never reports completion and so could never
                    // advance.
                    playlistMode = true;
                    repeatButton.setBackgroundResource(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setVisibility(View.GONE);
                    if (mediaPlayer != null && currentRingtone != null) {
                        repeatOne = false;
                        mediaPlayer.setLooping(false);
                    }
                    playlistMenuItem.setIcon(R.drawable.ic_subscriptions_red_24dp);
                    Toast.makeText(this, getResources().getString(R.string.playlist_ringtone), Toast.LENGTH_SHORT).show();

                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * From Android 6.0 changing system sounds needs the special write-settings access. Without it
     * a prompt is shown and false is returned at once, because the dialog does not block, so the
     * caller does nothing this time.
     */
    private boolean checkWriteSettings() {
        boolean allowed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(getApplicationContext());
            if (!canWrite) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format(getString(R.string.last_permission), getString(R.string.app_name)))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK opens the general write-settings screen and then the one for
                                // this package on top of it.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                startActivity(intent);
                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent2.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent2);
                            }
                        })
                        .setNegativeButton("Cancel", null);
                builder.create().show();
            } else {
                allowed = true;
            }
        } else {
            allowed = true;
        }
        return allowed;
    }

    private boolean hasStoragePermission(){
        // Only WRITE_EXTERNAL_STORAGE is checked, because downloads and the exist checks use
        // external storage.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }


    /**
     * The parameter has the same name as the static field and is the only value the switch reads.
     * Items are taken from the shared full list, so the Ringtone objects are the same ones in both
     * lists.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void loadRingtones(int listMode) {
        if (hasStoragePermission()) {
            displayedRingtones.clear();
            switch (listMode) {
                case 0:
                    titleText.setText(R.string.app_name);
                    for (int i = 0; i < SplashActivity.listAllRingtones.size(); i++) {
                        displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                    }
                    break;
                case 1:
                    titleText.setText(getString(R.string.action_favorite));
                    for (int i = 0; i < SplashActivity.listAllRingtones.size(); i++) {
                        if (SplashActivity.listAllRingtones.get(i).isFavorite()) {
                            displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                        }
                    }
                    break;
                // The offline list needs the flag, the file and an idle download. A ringtone whose
                // file is gone also has its stale flag cleared in the full list.
                case 2:
                    titleText.setText(getString(R.string.action_offline));
                    for (int i = 0; i < SplashActivity.listAllRingtones.size(); i++) {
                        if (SplashActivity.listAllRingtones.get(i).isExist()) {
                            File file = new File(SplashActivity.listAllRingtones.get(i).getFileName());
                            if (file != null && file.exists() && SplashActivity.listAllRingtones.get(i).getDonwloadId()==0) {
                                displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                            }else {
                                SplashActivity.listAllRingtones.get(i).setExist(false);
                            }
                        }
                    }
                    break;
                case 3:
                    titleText.setText(getString(R.string.action_history));
                    for (int i = 0; i < SplashActivity.listAllRingtones.size(); i++) {
                        if (SplashActivity.listAllRingtones.get(i).isHistory()) {
                            displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                        }
                    }
                    break;
                // Search joins keyword, tag, title and description, each with a leading space, and
                // matches case-insensitively. For example, the key "Fajr" matches a title "Fajr
                // Call", because " fajr call" contains "fajr". A key can also span two joined
                // fields.
                case 5:
                    if (searchKey != null && !searchKey.equals("")) {
                        titleText.setText(searchKey);
                        for (int i=0; i<SplashActivity.listAllRingtones.size(); i++) {
                            String s = "";
                            if (SplashActivity.listAllRingtones.get(i).getKeyword() !=null && !SplashActivity.listAllRingtones.get(i).getKeyword().equals("")){
                                s += " "+SplashActivity.listAllRingtones.get(i).getKeyword();
                            }
                            if (SplashActivity.listAllRingtones.get(i).getTag() !=null && !SplashActivity.listAllRingtones.get(i).getTag().equals("")){
                                s += " "+SplashActivity.listAllRingtones.get(i).getTag();
                            }
                            if (SplashActivity.listAllRingtones.get(i).getTitle() !=null && !SplashActivity.listAllRingtones.get(i).getTitle().equals("")){
                                s += " "+SplashActivity.listAllRingtones.get(i).getTitle();
                            }
                            if (SplashActivity.listAllRingtones.get(i).getDescription() !=null && !SplashActivity.listAllRingtones.get(i).getDescription().equals("")){
                                s += " "+SplashActivity.listAllRingtones.get(i).getDescription();
                            }
                            if (s.toLowerCase().contains(searchKey.toLowerCase())) {
                                displayedRingtones.add(SplashActivity.listAllRingtones.get(i));
                            }
                        }
                    }
                    break;
            }

            // Positions are renumbered to match the new indices, and the playing and option flags
            // are reset for the new list.
            for (int i=0; i<displayedRingtones.size(); i++) {
                displayedRingtones.get(i).setPosition(i);
                displayedRingtones.get(i).setPlaying(false);
                displayedRingtones.get(i).setShowOption(false);
            }
            // An empty result shows the message view instead of an empty grid.
            if (displayedRingtones.size()>0){
                messageText.setVisibility(View.GONE);
            }else{
                messageText.setVisibility(View.VISIBLE);
            }
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }

            // Leaving playlist mode on reload keeps the saved index, which belonged to the old
            // list, from being used to advance through the new one.
            if (playlistMode){
                playlistMode = false;
                repeatButton.setVisibility(View.VISIBLE);
                playlistMenuItem.setIcon(R.drawable.ic_subscriptions_black_24dp);
            }
            // The old track is released so that it does not keep playing behind the new list.
            releasePlayer();
            // Cleared after the release, so no stale ringtone from the old list drives the next
            // prepare.
            currentRingtone = null;
        }else{
            // Without storage permission nothing loads, and the user is sent back to the splash.
            Toast.makeText(this, getString(R.string.you_need_permission_stockage), Toast.LENGTH_SHORT).show();
            goToSplash();
        }
    }
}
