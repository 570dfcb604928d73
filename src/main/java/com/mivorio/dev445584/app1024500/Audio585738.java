/*
 * Shows a list of audio tracks with a player bar, and drives playback by binding to AudioService
 * and sending it play, pause, stop, next and previous intents. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio585738_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so audioService and the receivers are live only between those two calls. Player
 * state comes back through AudioServiceReceiver and the once-a-second progressUpdater, which keep
 * the seek bar, time labels, title and play/pause buttons current. Row context menus add track
 * info dialogs, setting a track as ringtone, notification or alarm sound after permission checks,
 * sharing, and cache actions.
 */
package com.mivorio.dev445584.app1024500;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for player bar buttons, row clicks and row context menus, so
 * every user action enters through onClick, onItemClick, populateContextMenu or the menu callbacks
 * below.
 */
public class Audio585738 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; it stays null until
     * binding completes, which is why nearly every use is guarded by a null check or by
     * isPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Tracks the cache binding; set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection; when it is null, cache actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * replays the request once the item is created. It is saved and restored so a recreated screen
     * still shows the spinner.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when the playlist is first set up and is saved across recreation.
     */
    private boolean refreshNeeded;

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker reachabilityHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() { }

    private static String getEventName() {
        // Lower-cases "Audio" to "audio" and appends the suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio585738_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One manager instance delivers both registration and the local broadcasts sent by the audio,
     * ringtone and playlist services.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is created and registered in onStart, then unregistered and nulled in
     * onStop; the null check in onStart is what keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
     * applied by a posted scrollTo in onPrepareDialog; loadTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by loadTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means the progress dialog is meant to run a
     * fetch. It is saved as "GettingTrackInfo", and loadTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * stop it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live stream's uri by isNewTrackUrl; when they are equal onPrepareDialog
     * skips the network fetch and shows empty stream info instead. Volatile because it may be read
     * and written from different threads.
     */
    volatile String lastBadHtml;

    // Player UI
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready;
     * refreshPlaylistView and onServiceConnected consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Rows come from a PlaylistAdapter built in refreshPlaylistView; many methods call
     * recycler.getAdapter() and expect recycler to be set by onCreate.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu; null when the menu has not been built yet or
     * refreshNeeded removed the item, in which case showRefreshAction defers via
     * startProgressOnReady.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is meant to be visible; set by loadTrackInfo, cleared by
     * the dialog's OK button or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * -1 is passed to AppInfo.getAppName when no share text could be built.
     */
    int appNameRes = -1;

    /**
     * Menu group (ringtone 1, notification 2, alarm 3) and track index waiting for a permission
     * answer; -1 in either field means nothing is pending. Both are cleared after every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionOption = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's playlist; it may be replaced by the manager's loaded or expanded playlist, or
     * by the service's own instance when the two match in onServiceConnected.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * A single Toast reused by showToast so quick successive messages replace each other rather
     * than queue.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting values only; applyThemeColors replaces activeColor from the theme or a palette
     * color and derives inactiveColor from it.
     */
    private int activeColor = 0xdfffffff;   // Color with which to draw highlighted icons and text
    private int inactiveColor = 0xdfffffff; // Color with which to draw normal icons and text

    /**
     * serviceBound becomes true in onServiceConnected; bindingPending marks a bind that has been
     * requested but not finished, so onStart does not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Flags that decide which entries populateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Text last passed to setTrackTitle; saved as "StatusText" so onCreate can put the same title
     * back, and compared with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Phase of the blink; the Runnable below flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted work such as loadTrackInfo's
     * Runnable runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh start; -1 means no request. It is
     * cleared once consumed by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1; // Set from an extra in onCreate

    // Toggles the current time display while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Runs on each Blinker tick; with blinkVisible starting false the first tick hides the
            // current time, the next shows it, and so on, giving a blinking label while paused.
            // stopBlink forces the label visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the player bar and list, restores saved state, then either starts a playlist load
     * through the manager or builds the playlist directly from resources. Receivers and service
     * binding are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585738_activity_title);

        // Player bar
        ViewStub controls = findViewById(R.id.music_controls);
        // Inflates the player controls into the stub; with View.NO_ID the inflated root keeps the
        // id from its own layout rather than taking a new one. If inflation yields nothing the
        // stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that row content changes will not resize the list
        // itself, letting it skip a full layout on adapter updates.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or a fetch was pending before recreation; it
        // forces a zero max age in the playlist load below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as a visible dialog for the max-age choice below.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back on the bar straight away, before the service is bound
            // and can supply one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the deferred spinner request and the menu flags so onCreateOptionsMenu
            // behaves as it did before recreation.
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh start reads the extra; on recreation autoPlayTrack stays -1 because the
        // request was already handled.
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested; a recreated screen has already played it.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so only refreshPlaylistView or onServiceConnected can set up automatic
        // playback later.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent; the result
        // will arrive as a broadcast. A fresh start recomputes the flags, a recreated one keeps
        // the restored ones, and the spinner shows only for an expand.
        if (Audio585738_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585738_track_types, R.array.Audio585738_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio585738_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Expandable playlists go through the manager; others are built here synchronously
            // from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585738_track_types, R.array.Audio585738_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no track info
                // dialog is involved; with a dialog showing or pending the age is 0. The value is
                // passed to the manager as MAX_AGE_MILLISECS.
                loadPlaylist(!wasShowingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Uses the same path as expandPlaylist so both routes describe the same playlist
                // to the rest of the code.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585738/playlist_1024500_445584_585738";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio585738_track_files,
                        R.array.Audio585738_track_titles,
                        R.array.Audio585738_track_descriptions,
                        R.array.Audio585738_track_types);
                // Shuffle and repeat come from the shared preferences so the user's last choice
                // applies to the new playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad container; onDelayedAdLoad repeats this call.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Records the current rotation into lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the active color from the theme when playlistColor is -1, or uses playlistColor as
     * given, then derives the inactive color and tints the player bar. Play, pause, previous,
     * next, title and time labels get the active color; shuffle and repeat start inactive.
     */
    private void applyThemeColors(int playlistColor) {
        if (playlistColor == -1) {
            // Choose the color that best matches the theme
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A 0 resource id means the theme has no toolbar_theme attribute, and activeColor
            // keeps its previous value.
            if (id != 0) {
                int colorId = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
                activeColor = colorId;
            }
        }
        else {
            activeColor = playlistColor;
        }

        // Choose inactive color
        inactiveColor = activeColor;
        // Inactive defaults to the active color and is replaced only when the toolbar theme can be
        // resolved.
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView imgv = findViewById(R.id.play);
        if (imgv != null) {
            imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = findViewById(R.id.pause);
        if (imgv != null) {
            imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        imgv = findViewById(R.id.prev);
        if (imgv != null) {
            imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = findViewById(R.id.next);
        if (imgv != null) {
            imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators are tinted inactive here; updateShuffleIcon and
        // updateRepeatIcon later retint them according to the current modes.
        imgv = findViewById(R.id.indicator_shuffle);
        if (imgv != null) {
            imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgv = findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Applies a palette result: a toolbarColor of -1 keeps the previous bar background, and an
     * accentColor of -1 falls back to the theme colors inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Player bar background from the last palette result.
     */
    private int toolbarColor;

    /**
     * Binds to AudioService unless a binding exists or is already pending, registers the three
     * local receivers, and refreshes the bar with whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending stays true until onStop, so a second onStart before the connection
        // arrives does not issue another bind.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives in serviceConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the service.
        if (audioReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED");
            i.addAction("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED");
            i.addAction("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED");
            i.addAction("com.mivorio.dev445584.app1024500.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, i);
            }
        }
        // The ringtone receiver listens for the set and error results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }
        // The playlist receiver listens for load, not-loaded, saved, expanded and error results of
        // the manager.
        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        // Called before the connection exists on a first start, so it shows the idle "no track"
        // state until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * For expandable playlists only: an EXPANDED status triggers a fresh expand, a SAVED status
     * reloads the saved file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio585738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and player state before the screen leaves the foreground, and ends the
     * configuration-change marker set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds, unregisters receivers and
     * drops cached views; onStart rebuilds all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is already saving or expanding, so two writes of the
        // playlist file are not started together.
        if (playlistExpandable && !Audio585738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a connection that was established or is still pending; both flags are reset so
        // the next onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle and refreshPlayerUi look them up
        // again; a null titleView also lets refreshPlayerUi replace the title with the service's
        // now-playing text.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred spinner request.
        this.hideRefreshAction();
    }

    /**
     * Stops a running metadata fetch so its callback does not act on a destroyed screen, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called while the activity is being recreated for a configuration change, which is why
     * configChanging is raised here.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; pendingItem is stored only when a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result to
     * the JSON file. A bare playlist carrying only path, source, modes and owner is set as the
     * manager's current playlist first, then the spinner is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        // Expand playlist then save the static data as json
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585738_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585738/playlist_1024500_445584_585738";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio585738_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585738_track_files);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585738_track_titles);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585738_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585738_track_types);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585738_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService rather than a direct call, so the expand work runs inside the manager
        // service.
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, scrolls to the
     * saved list position, then consumes any pending automatic playback when the service is bound.
     */
    private void refreshPlaylistView() {
        // onCreate sets the recycler before any caller reaches here, but a null recycler simply
        // skips the update.
        if (recycler == null) {
            return;
        }

        // List adapter
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585738));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, the same one savePlayerPosition
        // writes "listIndex" into.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Automatic playback needs both a playlist and a bound service; otherwise the requests
        // stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistEquals = playlist.matches(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on another playlist. Either way
                // the request is cleared, so with autoPlayTrack 3 and the service paused on this
                // same playlist nothing plays and the 3 is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistEquals = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative indices are ignored; any other row starts playback of that row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's current index, then, when the adapter has an item there and the service
     * is bound, hands the playlist to the service and sends a play intent with the index.
     * startService keeps the service running beyond the binding; if the bind was lost it is
     * requested again with the same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Without an item or a service only the playlist's current index changes; nothing is sent.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 and no auto-resume make the service begin the chosen track from its
            // start.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view lets refreshPlayerUi put the service's now-playing text on
            // the bar.
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A named preference file shared by the repeat and shuffle modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev445584.app1024500.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode name under "REPEAT_MODE", and shows the toast when a message is given. commit
     * writes synchronously so the next getRepeatMode sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Applies a shuffle mode to the local playlist, shuffling it for SHUFFLE, then to the
     * service's playlist. The local variable named playlist shadows the field from here on;
     * this.playlist is the activity's copy.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when there is no activity playlist or
        // hasSameOrder reports a different order from it; otherwise it keeps the order already
        // set.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    playlist.shuffle();
                }
                else if (!playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode name is stored under "PLAYLIST_MODE", which getShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default, so a missing key gives OFF; the playlist,
     * service and OFF fallbacks apply only when no preferences object is returned. Enum valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup for "PLAYLIST_MODE" with SEQUENTIAL as the default and the same valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex" and, when a playlist exists, its player
     * state and current index.
     */
    private void savePlayerPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex  = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) is returned when no row is fully visible, for example on an empty list,
        // and is stored as 0 so refreshPlaylistView scrolls to the top.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex" , listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action to the bar when enabled, keeps the refresh
     * item only when refreshNeeded, and replays a deferred spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here so showRefreshAction can expand it; when the item is
        // removed the field is cleared so show and hide do nothing but track the flag.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sm = menu.findItem(R.id.shuffle_mode);
        if (sm != null) {
            SubMenu ssm = sm.getSubMenu();
            if (ssm != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                modeItem = ssm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem rm = menu.findItem(R.id.repeat_mode);
        if (rm != null) {
            SubMenu rsm = rm.getSubMenu();
            if (rsm != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF maps to repeat_mode_off, ONE_TRACK to repeat_mode_single and ALL_TRACKS to
                // repeat_mode_all; an unmatched mode keeps the off entry.
                switch (mode) {
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = rsm.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, stop, refresh and share; an item not handled here is passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off :
                // Repeat choices need a playlist; without one the item is reported as not handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // Shuffle choices report false, so the base class also receives the item after the
            // mode has been set.
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saves the list position before expanding so the list returns to the same row after
            // the playlist is rebuilt.
            case R.id.refresh :
                savePlayerPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share : {
                // Share text comes from the service when it has a track: listening_to formatted
                // with the now-playing text (skipped when that is the no_track string), plus a
                // space and the uri for remote items. Otherwise describeItem of the playlist's
                // current item is used, and an empty result falls back to listening_to with the
                // app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // appNameRes is -1, which AppInfo.getAppName receives when no specific name
                    // resource is chosen.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
        }
        // Short-circuits, so the base class sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist matches this one; most player bar
     * updates and remote controls are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds the row's entries with the row index as each item id, so onContextItemSelected reads
     * the track index back from getItemId. An invalid index or missing playlist adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }

        // The ringtone entry appears only on devices that report a phone radio.
        if (ringtoneMenuEnabled) {
            if (hasCellularRadio()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the action and the item id is the track index set in populateContextMenu;
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog when that dialog is prepared.
            case MENU_GROUP_TRACK_INFO :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound entries first need permission to write system settings, then storage
            // permission; each step records the pending choice so the flow can resume.
            case MENU_GROUP_RINGTONE :
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(MENU_GROUP_ALARM, id);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE :
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this track and wraps it in a PendingIntent that the cache
            // service fires after the download. A second PendingIntent loading the playlist file
            // travels inside it, and each uses a fresh IdGenerator request code so the two are
            // kept apart.
            case MENU_GROUP_CACHE_TRACK :
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        // Create the playlist load intent
                        final Playlist targetPlaylist = playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_MANAGER_PREFIX", Audio585738_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio585738_PlaylistManager.createLoadIntent(this, "Audio585738_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise an explicit DOWNLOAD intent with autoplay carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent dlIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means neither the direct nor the intent route
                            // is tried.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, directly when bound or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENU_GROUP_QUEUE_TRACK :
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_GROUP_CANCEL_TRACK_CACHE :
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both restart through playTrackAt, which begins from position 0.
            case MENU_GROUP_AUDIOPLAY_PLAY :
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_AUDIOPLAY_RESUME :
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case MENU_GROUP_AUDIOPLAY_PAUSE :
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_AUDIOPLAY_STOP :
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the track now playing, the service seeks to 0 and the cached position is reset;
            // for any other track only the cached position is reset, which needs the bound cache
            // service. The list is redrawn when anything changed.
            case MENU_GROUP_AUDIOPLAY_RESET_POSITION :
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when bound, or through a DELETE intent otherwise.
            case MENU_GROUP_REMOVE_TRACK_CACHE :
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Records the pending choice, then either shows a rationale before asking for storage
     * permission, asks directly, or, when already granted, applies the sound at once. The menu
     * group (1, 2 or 3) is the request code, which onRequestPermissionsResult switches on.
     */
    private void requestSoundPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionOption = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button asks for the permission using the stored group
                            // as request code; any other button clears the pending choice.
                            case DialogInterface.BUTTON_POSITIVE :
                                // OK
                                ActivityCompat.requestPermissions(Audio585738.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionOption = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale by back or outside touch also clears the pending
                // choice.
                DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionOption = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), cl, oc);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Write permission is already granted
            switch (type) {
                case MENU_GROUP_RINGTONE :
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionOption = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the stored track as the sound for the granted group; the request code equals the
     * menu group passed in requestSoundPermission. The pending choice is cleared afterwards in
     * every case, including denial and other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults array means the request was cancelled, and nothing is
                    // applied.
                    setAsSound(pendingPermissionOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionOption = -1;
    }

    /**
     * Records the pending choice and shows a rationale; OK opens the system screen for this
     * package's write-settings permission with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingPermissionRequest = type;
        pendingPermissionOption = index;

        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // The package uri limits the settings screen to this app's own entry.
                case DialogInterface.BUTTON_POSITIVE:
                    // OK
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev445584.app1024500"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel
                    pendingPermissionRequest = -1;
                    pendingPermissionOption = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancel
                pendingPermissionRequest = -1;
                pendingPermissionOption = -1;
            }
        };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request), cl, oc);

    }

    /**
     * Below API 23 no runtime write-settings permission exists, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called with the fetch result; it clears the pending fetch at once, then on the handler's
     * thread closes the progress dialog, fills the track info strings and shows the info dialog.
     */
    void loadTrackInfo(final AudioItem audioItem,
            final ShoutcastInfo shoutcastInfo) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so a later request creates a fresh
                    // one.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // A null result or the ShoutcastInfo.empty() instance (compared by reference)
                    // gives just the item title and no stream section.
                    if (shoutcastInfo == null
                            || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System
                                .getProperty("line.separator");
                        // The song title is appended after two line separators; with "\n" as
                        // separator, title "Radio" and song "Tune" give "Radio\n\nTune".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are blanked so those sections are hidden; the
                    // description comes from the item and scrolling starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_BEFORE_TRACKINFO);
                    isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }
    /**
     * False for a null url, and false when the url equals lastBadHtml; true otherwise.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog ids for showDialog, removeDialog and the dialog callbacks.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_ID_BEFORE_TRACKINFO = 2;

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog whose cancel stops the
     * fetch, and the info dialog whose inflated view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_ID_GETTING_TRACK_INFO:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a fetch is running; the dialog is removed so the
                    // next request builds a new one.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = dlg;
            break;
        case DIALOG_ID_BEFORE_TRACKINFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo so the dialog is not treated
                        // as visible when state is saved.
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For the info dialog it fills the sections from
     * the track info fields; for the progress dialog it starts the fetch that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_ID_BEFORE_TRACKINFO:
            // Each of the five sections shows heading, divider and text only when its string is
            // non-empty; otherwise all three are set to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the current layout pass,
                        // when the text has its final height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_ID_GETTING_TRACK_INFO:
            // Live streams use the shoutcast fetch unless their uri equals lastBadHtml, in which
            // case empty stream info is shown at once. Assets open a file descriptor, and any
            // other item is fetched by uri.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackUrl(pendingItem.uri)) {
                        // The item is copied into a final local so the callback keeps the item
                        // even after pendingItem is cleared.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackResultCallbackAlt cb = new TrackResultCallbackAlt(
                                this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(cb);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        loadTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallbackAlt cb = new TrackInfoCallbackAlt(this,
                            item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        metadataTask = task;

                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder prefixes the asset name: folder "tracks"
                            // and uri "a.mp3" open "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null
                                    && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    fileName);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackAlt(this,
                                        item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(cb);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item an error-toast Runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToastAlt(this));
                }
            }
            break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage
     * permission step for the pending choice; otherwise the choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionOption != -1) {
                    requestSoundPermission(pendingPermissionRequest,
                            pendingPermissionOption);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * 50 stays apart from the permission request codes 1 to 3 used for the sound groups.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_TRACK = 11;
    private static final int MENU_GROUP_QUEUE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_TRACK_CACHE = 13;
    private static final int MENU_GROUP_AUDIOPLAY_PLAY = 14;
    private static final int MENU_GROUP_AUDIOPLAY_RESUME = 15;
    private static final int MENU_GROUP_AUDIOPLAY_PAUSE = 16;
    private static final int MENU_GROUP_AUDIOPLAY_STOP = 17;
    private static final int MENU_GROUP_AUDIOPLAY_RESET_POSITION = 18;
    private static final int MENU_GROUP_REMOVE_TRACK_CACHE = 19;
    /**
     * Groups 1 to 3 double as permission request codes in requestSoundPermission and
     * onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;


    /**
     * Requires mounted external storage and a valid track; rejects live streams, allows a ringtone
     * only on devices with a radio, then starts SetRingtoneService with the item, playlist folder
     * and RingtoneManager type. Every failure shows a toast naming the reason.
     */
    private void setAsSound(int index, int type) {
        String state = Environment
                .getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    // Live streams are refused with a message that names the sound type through
                    // soundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        // Can't set streaming internet audio as alarm, notification, or ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intentService = new Intent(this, SetRingtoneService.class);
                        intentService.putExtra(
                                "com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intentService.putExtra(
                                "com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intentService.putExtra(
                                "com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intentService);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String description = soundTypeName(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            description), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String value;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                value = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                value = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                value = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return value;
    }

    /**
     * Formats a track for sharing: the title with artist, album and year joined by ", " in
     * brackets, plus the uri for remote items; without a title the uri alone. Title "Song", artist
     * "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)". The text is
     * finally formatted through listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches player bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and asks for its current index, or 0 without
            // a playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While this playlist is playing, previous and next go through the service; otherwise
            // only the local current index moves and the rows are redrawn to show it.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
            // announces the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Brings the given playlist in line with the one the audio service is playing
    private void syncWithServicePlaylist(Playlist target) {
        // When the service's playlist is a different instance from the activity's and matches
        // target, finds the service's current item in target and copies the player state; then
        // target becomes the service's playlist. A mismatching service playlist returns early and
        // leaves the service untouched.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before isSameInstance below; the comparison depends on it.
                Playlist.prepareCompare();
                // Two instances that describe the same playlist need the current index carried
                // over, since each keeps its own.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(target)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted when its item equals the service's
                    // current item; otherwise the current item is searched in target, first as an
                    // item and then by uri. If the service reports index 2 but that item differs,
                    // and the current item is found at 5, target's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current item in the target playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = target.indexOf(item);
                            if (index == -1) {
                                index = target.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves target's current index as it was.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Takes in the manager's results: loaded and expanded playlists replace the activity's, a
     * not-loaded result starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service is bound and
                // has no playlist or one matching the old playlist, so only then is the service
                // switched to the new one.
                boolean playlistMatchesAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio585738_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved straight away.
                    savePlaylist();

                    if (playlistMatchesAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Restarts the blinking time label when the loaded playlist is the one the
                    // service has paused.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, whose result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio585738_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistMatchesAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager has no current playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws for a name outside that
                // enum, and only ERROR_EXPANDING changes the screen by hiding the spinner.
                String succeededState = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS");
                if (succeededState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(succeededState);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets startProgressOnReady so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the refresh action and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Looks up the seek bar again and shows either an idle bar (disabled, 0:00, no track, no
     * blink, play button) or the service's track, position, duration and play/pause state.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, no status is known, or
                    // the status is the no_track string, so an error message set by the receiver
                    // is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no known position and shows 0:00; the same rule
                    // applies to the duration below.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress loop starts only while playing; progressUpdater reposts itself
                    // every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when this playlist is the one playing; the time
                // label follows the drag either way. Each refresh installs a new listener in place
                // of the old one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the maximum acceptable age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.LOAD", null, this, Audio585738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585738_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist to save is handed to the manager as its current playlist before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.SAVE", null, this, Audio585738_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585738_playlist.json");
        Audio585738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when isPlaying is true and this playlist is the one playing;
     * otherwise the play button shows. With the service playing another playlist, play is shown
     * even though audio is running.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean visible = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color; SHUFFLE
     * keeps the current drawable and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imgv = findViewById(R.id.indicator_shuffle);
        if (imgv != null) {
            switch (mode) {
            case SEQUENTIAL:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imgv = findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            switch (mode) {
            case OFF:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imgv.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                imgv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imgv.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imgv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created once and its text replaced
     * on later calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up on first use and cached; onStop drops the title view
     * so it is found again afterwards.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation and
     * informs later refresh decisions.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinking and makes the time label visible, so it is not left hidden mid-blink;
     * nothing happens before the label has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass over the playlist that brings each cached track's protection and status in
     * line with the cache settings and the service, returning whether anything changed.
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585738 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // keepCache decides whether downloaded files stay protected; autoDownload decides
                // whether queued tracks are downloaded.
                boolean keepCache = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                boolean isPlaylistPlaying = false;

                // With the service bound the pass also tracks which item is current; without it
                // only the protection rules run.
                if (activity.audioService != null) {
                    isPlaylistPlaying = activity.playlist
                            .matches(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, a placeholder item stands in for the
                        // current one.
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    String currentUri;
                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUri = item.uri;
                            boolean isCurrentTrack = item
                                    .matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);

                                // A protected item loses protection when the cache is not kept or
                                // its file name is empty or its file is gone.
                                if (cacheItem.isProtected) {
                                    if (!(keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setProtected(currentUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A downloaded, unprotected item becomes protected when the
                                    // cache is kept and its file exists, and otherwise falls back
                                    // to NONE.
                                    if (keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists()) {
                                        activity.audioCacheService.setProtected(currentUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(currentUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read before the updates above. Unless auto
                                // download is on and the item is queued, a PLAYING or STREAMING
                                // item that is not the current track of the playing playlist
                                // becomes STOPPED; a queued item with auto download is downloaded
                                // again when allowed.
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (!autoDownload
                                        || state != CacheItem.CacheItemState.QUEUED) {
                                    if (state == CacheItem.CacheItemState.PLAYING
                                            || state == CacheItem.CacheItemState.STREAMING) {
                                        if (!isPlaylistPlaying
                                                || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(
                                                    currentUri, CacheItem.CacheItemState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            // The current track's cache status mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // item is skipped without marking a change.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(currentUri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(currentUri, CacheItem.CacheItemState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(currentUri, CacheItem.CacheItemState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the protection rules from above are applied.
                    int n = activity.playlist.size();
                    String currentUri;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            currentUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(currentUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);

                                if (cacheItem.isProtected) {
                                    if (!(keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setProtected(currentUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setProtected(currentUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(currentUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass completed without cancellation and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Broadcast Receivers */

    // Update player's state change to user interface elements
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Handles the broadcasts sent by the audio service
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless this playlist is the one the service is playing, so
            // updates from another screen's playlist do not reach this bar.
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            // The Service's player state has changed; update the activity's UI to match the updated state
            if ("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra names an AudioService.PlayerState; valueOf throws when it is
                // missing or unknown.
                String stateText = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.STATE");
                intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateText)) {
                case Stopped:
                    // Stopped resets the bar to 0:00 with the play button, stops the blink and
                    // blanks a real title while leaving the no_track text alone.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    setPlayPauseVisible(false);
                    stopBlink();
                    if (statusText != null
                            && !statusText
                                    .equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the new track's text and the pause button with the position
                // reset.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playing refreshes the whole bar, which also restarts the progress loop.
                case Playing:
                    refreshPlayerUi();
                    setPlayPauseVisible(true);
                    stopBlink();
                    break;

                // Paused shows the play button and starts the blinking time label.
                case Paused:
                    setPlayPauseVisible(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so each row's play state matches
                // the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar is null between onStop and the next refresh, and position updates
                // are dropped then.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; while stopped, a title already on the
                // bar is blanked rather than replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText
                                    .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev445584.app1024500.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, stores the service, refreshes the bar, resumes blinking if paused, then
     * reconciles playlists: a service with no or an empty playlist gets the activity's, and a
     * matching service playlist is adopted so both share one instance. Pending automatic playback
     * runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Getting service reference from binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound is set before refreshPlayerUi so later calls such as playTrackAt see
            // the binding as complete.
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.matches(p)) {
                            playlist = p;

                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }

                    // Here the requested track plays without checking the service state, unlike
                    // the checks in refreshPlaylistView.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are refreshed because the service may have supplied the playlist and
            // its modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect, stores the cache service, selects the shared cache file and merges this
        // screen's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Getting service reference from binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio585738_cache.dat");
        }

        // Losing the cache binding also drops cacheController.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheController is dropped together with the cache binding.
            cacheController = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        // Once a second while playing, copies the service position to the seek bar and time label;
        // it stops reposting when playback stops, the service is gone or the seek bar has been
        // dropped. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
