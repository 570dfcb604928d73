/*
 * Activity that lists the tracks of one playlist and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and seek controls in a bar below the toolbar.
 * The playlist is either built here from four resource arrays or, when those arrays call for
 * expansion, loaded and expanded by Audio585732_PlaylistManager, which hands the result back
 * through its shared static playlist and a local broadcast. The player service binding and the
 * three local receivers are set up in onStart and torn down in onStop. Context-menu actions can
 * set a track as ringtone, notification or alarm sound after a chain of write-settings and storage
 * permission steps, share a text description, manage the download cache, or open a track-info
 * dialog filled by an asynchronous metadata task. Shuffle and repeat modes are stored by name in a
 * named preferences file and read back on demand.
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

public class Audio585732 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Created in onStart and set back to null in onStop; a non-null value means the receiver is
     * registered with localBroadcastManager, which stops onStart from registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager; these are how a
     * loaded or expanded playlist reaches this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with the playlist; cancelled and cleared in
     * onStop.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2) and read by
     * onPrepareDialog and by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; saved while the dialog shows and restored
     * by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog texts; onPrepareDialog hides the heading, divider and text of any section
     * whose value is null or empty. All six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved under "GettingTrackInfo", and a non-null
     * value after recreation counts as the info dialog being open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Compared with an item's uri by isNewMetadata to decide whether a live stream needs a fresh
     * lookup; volatile because it may be read off the UI thread.
     */
    volatile String lastMetadataHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them; controls whether
     * onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; showPlaylist
     * and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts the progress once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Resource id passed to AppInfo.getAppName for the share fallback text; -1 until set.
     */
    int appNameRes;
    private static boolean initialized = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Request code of the sound-setting flow in progress: 1 ringtone, 2 notification, 3 alarm, -1
     * none. Kept here so the flow can resume after the system settings screen or the permission
     * dialog returns.
     */
    private int permissionRequestCode;
    /**
     * Playlist position of the track that the pending sound-setting flow will use, or -1 when
     * nothing is pending.
     */
    private int permissionPendingType;
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and active shuffle or repeat indicators; applyControlColors
     * replaces the constructor default from the toolbar theme or swatch.
     */
    private int activeColor;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; derived from activeColor and
     * the toolbar theme.
     */
    private int inactiveColor;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh action item found in onCreateOptionsMenu; null when the menu has no refresh item or
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean refreshActionNeeded;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * True between a bindService call and its result, so onStart does not bind a second time;
     * onStop clears it together with serviceBound.
     */
    private boolean bindingInProgress;
    private boolean serviceBound;
    /**
     * Null until playerConnection receives the service and again after onDestroy; almost every
     * control checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when null, download and delete actions fall back to starting the
     * cache service with an explicit intent.
     */
    private AudioCacheService cacheService;
    /**
     * Visibility the blink tick applies next; flips on each tick so the current-time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Last text passed to setStatusText; checked to avoid overwriting a real title, and saved
     * across recreation.
     */
    private String statusText;
    /**
     * Each flag decides whether populateContextMenu offers the matching item and
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareButtonEnabled;
    /**
     * Handler bound to the thread that constructs the activity; fetchTrackInfo and the info-lookup
     * fallbacks post to it.
     */
    private final Handler uiHandler;
    /**
     * Track index from the "AutoPlayTrack" extra, played once the playlist and the service are
     * both ready; -1 means none.
     */
    private int autoPlayIndex;
    /**
     * Display rotation captured in onCreate; -1 until read.
     */
    private int initialRotation;
    /**
     * Looked up again in updateControls; set to null in onStop so a stale view is not updated
     * after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by setStatusText; onStop and playTrack set it to null so the next update finds
     * the current view.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the starting state; -1 marks "none" for the app-name resource, the permission flow, the
     * rotation and the auto-play index, and both tints start as the same translucent white until
     * the theme is read.
     */
    public Audio585732() {
        appNameRes = -1;
        permissionRequestCode = -1;
        permissionPendingType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        bindingInProgress = false;
        blinkVisible = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareButtonEnabled = true;
        // A Handler made with no Looper argument uses the constructing thread's Looper, which is
        // the main thread for an activity.
        uiHandler = new Handler();
        initialRotation = -1;
        autoPlayIndex = -1;
    }

    /**
     * Callback for the AudioService binding; on connection it records the service, refreshes the
     * controls, reconciles playlists and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a serviceReference from which the service instance is read; the
            // cast assumes the binder always comes from AudioService.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes seek bar, times and play or pause buttons now that the service is known;
            // before this point they show the disabled state.
            updateControls();

            // Make sure the blinking is in the correct state after the binding completes
            if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Sync the service with the loaded playlist
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so this playlist is handed over; the
                // service already holds a matching playlist, so the activity adopts the service's
                // instance; otherwise the service keeps its own list untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    // Adopting the service's object lets both sides share one current index and
                    // player state, so list highlighting follows the service without copying.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(serviceList);
                    }
                }

                // Runs only after the reconciliation above, so the requested index applies to the
                // playlist the service is actually holding. An explicit index wins over the
                // pending start of track 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Modes are read from preferences, so the icons reflect the stored choice even when
            // the service's playlist carried different modes.
            updateShuffleIndicator(getShuffleMode()); // update shuffle button icon
            updateRepeatIndicator(getRepeatMode()); // update repeat button icon
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection, but for the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Chooses the shared cache data file first, then merges this screen's own cache file
            // into it; the order means the merge lands in the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio585732_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Drives the paused-state blink of the current-time text; started when the player is paused
     * and stopped by stopBlinking, which also forces the text visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after each tick alternates VISIBLE and INVISIBLE on successive runs;
                // the flag does not change while the time view is not cached.
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Builds the controls, restores saved state, then decides how the playlist is obtained: built
     * directly, loaded through the manager, or left to a manager operation already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585732_activity_title);

        // The music-controls bar is inflated from a ViewStub; with View.NO_ID the inflated root
        // keeps the id from its own layout, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached; this activity handles every control click
        // in its own onClick.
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is used without a null check here and throughout, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so it can skip a full layout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        // On recreation the dialog, status and menu flags come back from the bundle before the
        // playlist decision below uses them.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running before recreation counts as the info dialog showing,
            // which changes the maximum age passed to loadPlaylist.
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed to the title view immediately, before the service
            // reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to start once both the playlist and the service are ready;
        // -1 means none. A recreated screen has already played it.
        Intent callingIntent = getIntent();
        // Read only on first creation; a recreated screen skips the extra so the same track is not
        // started again.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on every creation; only an explicit index from the intent triggers
        // auto-play here.
        autoPlayPending = false;

        // If the manager is not already working for this screen, the activity decides now whether
        // to load through the manager or build the list itself.
        if (!Audio585732_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585732_track_types, R.array.Audio585732_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, the maximum age passed to the manager
                // with the load request.
                long maxAge = 24L * 60 * 60 * 1000; // 24 hours

                // When the track-info dialog was showing before recreation, a maximum age of 0 is
                // sent in place of the 24-hour limit.
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable case: the playlist is built synchronously from the file, title,
                // description and type arrays, with shuffle and repeat modes taken from
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585732/playlist_1024500_445584_585732";
                builder = builder.addTracks(this, R.array.Audio585732_track_files, R.array.Audio585732_track_titles,
                        R.array.Audio585732_track_descriptions, R.array.Audio585732_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // The service may not be bound yet; if so, onServiceConnected hands this playlist
                // over and runs any auto-play.
                showPlaylist();
            }
        }
        else {
            // The manager is already busy. On a fresh start the flags are recomputed; on
            // recreation the restored values stand, and the result will arrive through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585732_track_types, R.array.Audio585732_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // If the manager is mid-expansion, refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio585732_PlaylistManager.isExpanding(this)) {
                // Show progress on the refresh button
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Captures the rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyControlColors to derive the tint from the toolbar theme, since no swatch
        // colour is known yet.
        applyControlColors(-1);
    }

    /**
     * Tints the control bar: play, pause, previous, next, title and both times get activeColor;
     * shuffle and repeat start with inactiveColor until their indicators are updated. A
     * swatchColor of -1 means take the colour from the toolbar theme.
     */
    private void applyControlColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Only a resolvable toolbar theme changes activeColor here; with theme id 0 the
                // previous value is kept.
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId)); // item fg over toolbar bg
            }
        }
        else {
            activeColor = swatchColor;
        }

        // Without a toolbar theme the inactive tint equals the active one, so indicators cannot
        // show on and off by colour.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor); // inactive
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);
        iv = findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * Called with the toolbar colours once a swatch is ready; a toolbarColor of -1 leaves the bar
     * background alone, and the item colour becomes the new active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(this.toolbarColor);
        }

        applyControlColors(itemColor);
    }

    @Override
    public String getParentClassNamesArray()[] {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getAnalyticsCategory() {
        String homeParentName = "Audio".toLowerCase();
        return homeParentName + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads the player type, binds to the player service if no binding exists or is pending,
     * registers the three local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind when onStart runs again before the first connection
        // reports back.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives
            // asynchronously in playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers state, now-playing text, position, track change and error broadcasts
        // from the player service.
        if (audioReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, mainFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mainFilter);
            }
        }

        // The playlist manager reports load, non-load, save, expand and error outcomes on these
        // actions; the receiver is what completes loadPlaylist and expandPlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mainFilter.addAction("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mainFilter);
            }
        }

        // If the binding is still pending, audioService is null and the controls show their
        // disabled state until onServiceConnected calls this again.
        updateControls();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's
     * current status: an EXPANDED status starts a new expansion and a SAVED status reloads the
     * saved file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio585732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000); // 24 hours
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
     * The scroll position and the playback state of the playlist are stored on every pause, so
     * showPlaylist can restore the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        // Reset here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // being recreated.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Persists the playlist when allowed, cancels the cache task, unbinds the player service,
     * unregisters the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is busy, to avoid starting one mid-save or
        // mid-expand.
        if (playlistExpandable) {
            // A save is requested only for expandable playlists, which the manager writes to
            // Audio585732_playlist.json.
            if (!Audio585732_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService is called while a bind is still pending as well, which also drops the
        // pending request, so onStart can bind afresh.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next updateControls and setStatusText look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress; an operation still running is picked up again through
        // onCreate or onRestart.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup stops its callback from acting after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending lookup item, dialog texts, scroll offset, status and menu flags so
     * onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored offset is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a manager EXPAND for this screen's resource arrays. An empty playlist carrying the
     * path, source, modes and owner class is placed in the manager's shared slot first, then the
     * service is started; the result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585732_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585732/playlist_1024500_445584_585732";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shared playlist must be set before startService so the manager finds it when it
        // handles the intent.
        Audio585732_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585732_track_files);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585732_track_titles);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585732_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585732_track_types);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585732_playlist.json");
        // Asks the manager to write the expanded list to Audio585732_playlist.json once expansion
        // finishes.
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress on the refresh item now, or defers it until the menu exists.
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, if the
     * service is bound, performs a pending auto-play.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585732));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Position saved by saveListState; 0 when nothing was stored.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sameList): a track starts if the player is stopped, or paused on another
                // playlist. A player that is playing, or paused on this same list, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }
                // The requested index is consumed even when the player state meant nothing was
                // started, so it is not retried later.
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            else {
                // Nothing to auto-play, so autoPlayPending stays as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index, hands the whole playlist to the service and sends a play
     * intent naming the index. The item is taken from the adapter, not the playlist, and nothing
     * happens if either the item or the service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (pa != null) ? (AudioItem) pa.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Playback starts at position 0 of the track, with auto-resume off.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces setStatusText to look the title view up again for the new track.
                trackTitleView = null;

                // If the binding was lost, the same intent is used to bind again; otherwise the
                // controls update at once.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev445584.app1024500.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, persists
     * the mode name synchronously with commit, and shows toastText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode); // update the repeat button icon

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode name and shows toastText when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list right away; turning it off only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the local one, so
                // a shared instance (adopted in onServiceConnected) or an identically ordered list
                // is not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode); // update the shuffle button icon

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallback chain below runs only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // continues stopping.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as a toolbar action or removes it, and keeps the
     * refresh item only when refresh is needed, recording it for the progress helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem mi2 = menu.findItem(R.id.share);
            if (mi2 != null) {
                mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi2 != null) { // Found it; so initialize it
                    mi2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi2.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, progress that was requested earlier is started on it.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    MenuItem menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
                else {
                    MenuItem menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                // OFF and any unlisted mode both select the "off" entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles mode, refresh, stop, share and go-to-current items; anything not marked handled goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Repeat changes from the menu apply only when a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Saves the list position first, then starts a new expansion, whose result reaches
            // PlaylistManagerReceiver.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsCategory();

                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                t.show();
                handled = true;
                break;
            }

            // The stop request goes to the service as an intent so it reaches the running service
            // through startService.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Builds share text: the service's now-playing text plus the uri of a remote item,
            // else a description of the local current item, else the app name. For example, a
            // now-playing text "Song" on a remote item gives the listening_to text for "Song", a
            // space, then the item's uri.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The service's "no track" placeholder is not shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }

                        trackDescription += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to the listening_to text with the app name when nothing else produced
                // text.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist
     * matches the local one; it gates which controls act through the service.
     */
    private boolean isPlaylistInService() {
        boolean ret = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (playlist.matches(serviceList)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Builds a track's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the list position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id; an id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int pos = item.getItemId();
        if (pos != -1) { // ContextMenuRecyclerView stashes the position here
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Sound-setting chain: write-settings permission first, then storage
                        // permission, then setTrackAsSound. Without write-settings the user is
                        // sent to the system screen, and onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, pos);
                        }
                        else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, pos);
                        }
                        else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, pos);
                        }
                        else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares a description of the selected track; a missing item or playlist
                        // shows an error toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: a PendingIntent that plays this position is handed to the
                // cache service to fire when the download completes. The play intent also carries
                // the playlist id, the manager's action prefix, the title and a second
                // PendingIntent that reloads the playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // since PendingIntents with equal intents and the same request
                                // code would be treated as one.
                                int id = IdGenerator.next();

                                Playlist playerList = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", pos);
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                                if (playerList != null) {
                                    playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_ID", playerList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_MANAGER_PREFIX", Audio585732_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio585732_PlaylistManager.createLoadIntent(this, "Audio585732_playlist.json");
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        id, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download is queued
                                    // directly; otherwise an explicit DOWNLOAD intent starts the
                                    // service with the same autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }

                                    getAnalyticsCategory();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only, with no autoplay; live streams and non-downloadable items are
                // skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(pos);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(pos);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only when this position is the current track of the playlist the
                // service is holding.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.matches(serviceList)) {
                            if (playlist.isCurrentIndex(pos)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Stop applies under the same condition as pause.
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.matches(serviceList)) {
                            if (playlist.isCurrentIndex(pos)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Rewinds a track to its start. For the current track in the service, playback
                // seeks to 0 and the cached position is reset; for any other track only the cached
                // position is reset, which needs the cache service.
                case 18: {
                    boolean playlistChanged = false;

                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.matches(serviceList) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                            }
                            playlistChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                            playlistChanged = true;
                        }

                        // Rows are redrawn so the cleared position shows.
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes a track's cached file, directly through the bound cache service or
                // through a DELETE intent.
                case 19: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }

                    break;
                }
                default:
                    handled = false;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * From API 23 (M) writing system settings needs a user-granted permission; on earlier versions
     * it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We need to get permission to write sounds
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the flow, then checks storage permission. If it is missing, the request (with a
     * rationale dialog when the platform asks for one) resumes in onRequestPermissionsResult; if
     * already granted, the sound is set now and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int pendingType) {
        permissionRequestCode = requestCode;
        permissionPendingType = pendingType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they agree.

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which){
                            // Requests the permission with the stored code, so
                            // onRequestPermissionsResult knows which sound type to set.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked

                                ActivityCompat.requestPermissions(Audio585732.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Declining or dismissing the rationale abandons the flow by resetting
                            // both pending values to -1.
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                permissionRequestCode = -1;
                                permissionPendingType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionPendingType = -1;
                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPendingType = -1;
                    }
                };

                showPermissionRationale(msg, clickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1: setTrackAsSound(pendingType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(pendingType, RingtoneManager.TYPE_ALARM); break;
            }

            permissionRequestCode = -1;
            permissionPendingType = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; cancel
     * with back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Completes a storage permission request: a grant for code 1, 2 or 3 sets the pending track as
     * that sound type. An empty grantResults array, as from an interrupted request, counts as not
     * granted, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionPendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionPendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionPendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionPendingType = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingType) {
        permissionRequestCode = requestCode;
        permissionPendingType = pendingType;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev445584.app1024500"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        permissionRequestCode = -1;
                        permissionPendingType = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionPendingType = -1;
                        break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionPendingType = -1;
            }
        };

        showPermissionRationale(msg, clickListener, cancelListener);
    }

    /**
     * Delivers lookup results: clears the pending-lookup state, then posts to uiHandler to close
     * the progress dialog, fill the dialog fields from the item and optional stream info, and show
     * the info dialog.
     */
    void fetchTrackInfo(final AudioItem item, ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackItem = null;

        final ShoutcastInfo shoutcastInfo = info;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, so passing that object
                    // selects the plain-item branch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // With a song title the dialog title stacks item title, a blank line
                            // and the song title, for example "Station", "", "Current Song" on
                            // three lines.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 shows the offline text; any other value shows online.
                        boolean isOnline = shoutcastInfo.status != 0;
                        trackInfoShoutcast = getString(isOnline ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are cleared here, so their dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields just set into
                    // the dialog.
                    showDialog(2);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Returns true when identification is non-null and differs from lastMetadataHtml; a null
     * identification returns false. For example, with lastMetadataHtml null any non-null uri
     * counts as new.
     */
    private boolean isNewMetadata(String identification) {
        boolean changed = false;
        try {
            if (identification != null && !identification.equals(lastMetadataHtml)) {
                changed = true;
            }
        }
        catch (Exception e) {
        }

        return changed;
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog built around trackInfoView, id 3
     * is the indeterminate progress dialog shown during a lookup. Managed dialogs are created once
     * per id and refreshed by onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops a recreated activity
                                // from treating the dialog as open.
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
            }

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next showDialog(3) builds and prepares it afresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For id 2, copies the stored texts into the dialog and hides empty sections; for id 3, starts
     * the metadata lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The fields are applied only while the dialog is meant to show and its view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the "no title" text in place of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View line2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (line != null) line.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.album_heading);
                    line2 = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (line != null) line.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.year_heading);
                    line2 = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (line != null) line.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (line != null) line.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    line = trackInfoView.findViewById(R.id.description_heading);
                    line2 = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (line2 != null) line2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                            if (sv != null) {
                                // We cannot scroll to a location here; evidently, not everything is ready
                                // yet. We have to post a request to do it.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (line != null) line.setVisibility(View.GONE);
                        if (line2 != null) line2.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Starts the lookup matching the pending item's type: stream metadata for live
            // streams, asset metadata for bundled files, remote metadata for others. Each task
            // gets a callback holding this activity and the item.
            case 3: {
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from
                        // lastMetadataHtml; otherwise the dialog is shown at once with empty
                        // stream info.
                        if (isNewMetadata(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            TrackResultCallback callback = new TrackResultCallback(this, trackItem);
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            metadataTask = task;

                            task.execute(trackItem.uri);
                        }
                        else {
                            fetchTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;

                            try {
                                String path = trackItem.uri;
                                // Asset paths are resolved inside the playlist's content folder.
                                // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                                // Before the playlist has loaded, as when a recreated screen
                                // restarts a lookup, the file can't be found and the fallback shows.
                                String contentFolder = playlist != null ? playlist.folder : null;
                                if (contentFolder != null && !"".equals(contentFolder)) {
                                    path = contentFolder + "/" + path;
                                }

                                // openFd throws IOException when the path cannot be opened, which
                                // leads to the fallback below.
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // The failed lookup is cleared before the fallback is posted, so
                                // the progress dialog's cancel handler sees no task.
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null) {
                                    TrackInfoFallback fallback = new TrackInfoFallback(this, trackItem);
                                    uiHandler.post(fallback);
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;

                            task.execute(trackItem.uri);
                        }
                    }
                }
                else {
                    // No pending item, such as after a lookup was cancelled, posts an error toast.
                    if (uiHandler != null) {
                        TrackInfoErrorToast errorToast = new TrackInfoErrorToast(this);
                        uiHandler.post(errorToast);
                    }
                }

                break;
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is ignored and the
     * permission is checked directly; if granted and a flow is pending, the chain continues with
     * the storage permission, otherwise the flow is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPendingType != -1) {
                    requestStoragePermission(permissionRequestCode, permissionPendingType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionPendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports false only when the TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it reports true.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Checks that external storage is mounted, that pos is valid, that the item is not a live
     * stream and, for ringtones, that a phone exists, then starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Each failed check shows a toast.
     */
    private void setTrackAsSound(int pos, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager sound type; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text from an item: the title, then artist, album and year in parentheses as
     * present, then the uri for remote items; with no title the uri alone. For example, title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)", wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackName = audioItem.title;

                boolean artistPresent = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean albumPresent = audioItem.album != null && audioItem.album.length() > 0;
                boolean trackNumberPresent = audioItem.year != null && audioItem.year.length() > 0;

                if (artistPresent || albumPresent || trackNumberPresent) {
                    trackName += " (";

                    if (artistPresent) {
                        trackName += audioItem.artist;
                        if (albumPresent) {
                            trackName += ", " + audioItem.album;
                        }
                        if (trackNumberPresent) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (albumPresent) {
                        trackName += audioItem.album;
                        if (trackNumberPresent) {
                            trackName += ", " + audioItem.year;
                        }
                    } else if (trackNumberPresent) {
                        trackName += audioItem.year;
                    }
                    trackName += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Handles every bar control. Play, pause and stop go to the service as intents; previous and
     * next go through the service when it holds this playlist, else move the local index; shuffle
     * and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole local playlist to the service and starts at the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistInService()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // With no service on this playlist, only the local index moves and the rows
                    // are redrawn; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode playRepeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (playRepeatMode) {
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
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred progress request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seek-bar ticker: sets the bar and current time from the service position, then reposts
     * itself after 1000 ms while the service is playing. It stops when playback stops, the service
     * is gone, or seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean needPostUpdate = audioService.isPlaying();
                    if (needPostUpdate) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the control bar from the service. With the service holding this playlist it
     * enables the seek bar, sets maximum, progress, times and status, starts the ticker when
     * playing, and installs the seek listener; otherwise it resets the whole bar to the idle
     * state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when the view is not cached, no status is set,
                    // or the status is the "no track" text, so an error message already shown
                    // survives this refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean needPostUpdate = audioService.isPlaying();
                    if (needPostUpdate) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while the service holds this
                // playlist; the displayed time follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistInService()) {
                                audioService.seekTo(i);
                            }

                            setCurrentTime(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: disabled seek bar, play button shown, 0:00 times, "no track" status,
                // no blinking, and rows redrawn so no track shows as active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio585732_playlist.json, passing refreshMillis as the maximum
     * age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshMillis) {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.action.LOAD", null,
                this, Audio585732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585732_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(intent);
    }

    /**
     * Places the current playlist in the manager's shared slot before starting the SAVE action,
     * since the manager takes the playlist from that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.action.SAVE", null,
                this, Audio585732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585732_playlist.json");
        Audio585732_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, fileName is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // When the service holds a different instance that matches the loaded list, the loaded
        // list's current index is realigned to the item the service is playing. For example, if
        // the service plays item X and X sits at position 5 in the loaded list, index 5 is
        // selected, found by item first and by uri second.
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareCompare();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.matches(loaded)) {
                        // The service holds an unrelated playlist, so nothing is handed over.
                        return;
                    }
                    int idx = serviceList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            idx = loaded.indexOf(newCurrent);
                            if (idx == -1) {
                                idx = loaded.indexOfUri(newCurrent.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    if (loaded.isValidIndex(idx)) {
                        loaded.setCurrentIndex(idx);
                    }
                }
                // The loaded list takes the service's player state, so the rows show play or pause
                // correctly after the swap.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies player-service broadcasts to the control bar; every broadcast is ignored unless the
     * service is holding this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistInService()) {
                return;
            }

            if ("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.STATE");
                intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown state name, so the service must send a
                // valid PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing shows the pause button and resets the time to 0:00 before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title, unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Paused starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing or paused mark moves with
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows "no track"; a real text is blanked while the
                // player is stopped and the title is not already the "no track" text.
                String message = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    // Keep the title cleared while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }

                setStatusText(message);
            } else if ("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev445584.app1024500.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title.
                String s = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                if (s != null) {
                    setStatusText(s);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Completes manager operations: a loaded or expanded list replaces the local playlist, gets
     * the stored modes, is synced with the service and shown. A missing saved list triggers
     * expansion, and an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService must be computed before playlist is replaced below. It is true when
                // the service exists and either holds no playlist or holds one matching the old
                // playlist.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // Modes come from preferences, so the loaded list uses the user's stored choice
                // rather than whatever was in the file.
                Playlist.RepeatMode repeatMode = Audio585732.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio585732.this.getShuffleMode();

                Playlist loaded = Audio585732_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before showPlaylist lets auto-play in showPlaylist see the service
                    // already holding the new list.
                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode()); // update shuffle button icon
                    updateRepeatIndicator(getRepeatMode()); // update repeat button icon

                    // Writes the loaded list, now carrying the stored modes, back through the
                    // manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the control bar for the new playlist instance.
                    updateControls();

                    // Make sure the blinking is in the correct state
                    if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list: computed before playlist is replaced below.
                boolean updateService = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Audio585732.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio585732.this.getShuffleMode();

                Playlist expanded = Audio585732_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode()); // update shuffle button icon
                    updateRepeatIndicator(getRepeatMode()); // update repeat button icon

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is stopped whether or not the manager returned a playlist.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING changes
                    // the screen, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * otherwise play shows and pause hides, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlaylistInService()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE keeps the
     * current icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            } else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast's text is replaced and shown
     * again.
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
     * Both time setters cache their view on first use and do nothing if the layout lacks it.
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
     * statusText is stored even when the title view cannot be found, so the text is still saved
     * and restored across recreation.
     */
    private void setStatusText(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink only when the time view is cached, and forces that view visible so a stop
     * during the hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the cache files and
     * the player's state, returning Boolean true when any entry changed. owningActivity has to be
     * set before execute, since the task reads the activity's playlist and services through it.
     */
    final class CacheStateUpdateTask extends AsyncTask {

        Audio585732 owningActivity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            Playlist pList = owningActivity.playlist;

            // Needs both a playlist and a bound cache service; otherwise no entry is touched and
            // false is returned.
            if (pList != null && owningActivity.cacheService != null) {
                // Cache availability and auto-download settings are read once per pass.
                boolean enabledMode = CacheSettings.isAvailable();
                boolean clearQueued = CacheSettings.isAutoDownloadEnabled();

                if (owningActivity.audioService != null) {
                    // When the service plays another playlist, current is AudioItem.empty(), which
                    // no item is expected to match.
                    boolean onCurrentPlaylist = pList.matches(owningActivity.audioService.getPlaylist());
                    AudioItem current = onCurrentPlaylist ? owningActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = pList.size();
                    // isCancelled() is checked on each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = pList.getItem(i);
                        String statedFile = null;
                        boolean isCurrent = false;
                        if (item != null) {
                            statedFile = item.uri;
                            isCurrent = item.matches(current);

                            if (owningActivity.cacheService.isDownloaded(statedFile)) {
                                CacheItem acItem = owningActivity.cacheService.getItem(statedFile);

                                // A protected entry loses protection when caching is unavailable
                                // or its file is gone; an unprotected DOWNLOADED entry gains
                                // protection if its file exists, or is reset to NONE if not.
                                if (acItem.isProtected) {
                                    boolean goodCache = enabledMode && owningActivity.cacheFileExists(acItem.fileName);
                                    if (!goodCache) {
                                        owningActivity.cacheService.setProtected(statedFile, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (acItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean goodCache = enabledMode && owningActivity.cacheFileExists(acItem.fileName);
                                        if (goodCache) {
                                            owningActivity.cacheService.setProtected(statedFile, true);
                                        }
                                        else {
                                            owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState acState = acItem.state;
                                // With auto-download on, QUEUED downloadable, non-live items are
                                // started.
                                if (clearQueued && acState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owningActivity.cacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (acState == CacheItem.CacheItemState.PLAYING || acState == CacheItem.CacheItemState.STREAMING) {
                                    if (!onCurrentPlaylist || !isCurrent) {
                                        // no longer the track being played
                                        owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (onCurrentPlaylist && isCurrent) {
                            if (owningActivity.audioService.isPlaying()) {
                                if (owningActivity.audioService.isStreaming()) {
                                    owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.STREAMING);
                                }
                                else {
                                    owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (owningActivity.audioService.isPaused()) {
                                owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player service only the protection checks run; no play
                    // states are set.
                    int count = pList.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = pList.getItem(i);
                        String statedFile = null;
                        if (item != null) {
                            statedFile = item.uri;

                            if (owningActivity.cacheService.isDownloaded(statedFile)) {
                                CacheItem acItem = owningActivity.cacheService.getItem(statedFile);

                                if (acItem.isProtected) {
                                    boolean goodCache = enabledMode && owningActivity.cacheFileExists(acItem.fileName);
                                    if (!goodCache) {
                                        owningActivity.cacheService.setProtected(statedFile, false);
                                        changed = true;
                                    }
                                } else {
                                    if (acItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean goodCache = enabledMode && owningActivity.cacheFileExists(acItem.fileName);
                                        if (goodCache) {
                                            owningActivity.cacheService.setProtected(statedFile, true);
                                        } else {
                                            owningActivity.cacheService.setStatus(statedFile, CacheItem.CacheItemState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owningActivity.playlist != null) {
                    AudioCacheService acs = owningActivity.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changedResult.booleanValue()) {
                RecyclerView rv = owningActivity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
