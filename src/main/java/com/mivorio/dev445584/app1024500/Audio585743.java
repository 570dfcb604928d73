/*
 * Shows a list of audio tracks and drives a bound AudioService to play them, with play, pause,
 * previous, next, shuffle, repeat and seek controls plus a per-track context menu. The playlist is
 * built from resource arrays or, when those describe an expandable playlist, requested from
 * Audio585743_PlaylistManager and received back through PlaylistManagerReceiver. onStart binds the
 * service and registers local broadcast receivers, and onStop undoes both. onServiceConnected and
 * the manager broadcasts reconcile the activity's playlist with the service's. Service state
 * reaches the screen through AudioServiceReceiver and a once-a-second progress runnable, and the
 * controls steer the service only while isPlayingPlaylist holds.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * callback, so row taps and long presses on the list come back into playTrack and
 * populateContextMenu.
 */
public class Audio585743
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. Each menu item carries the playlist index as its item id and the
     * action as its group id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm groups also serve as request codes for the permission steps, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    /**
     * Group ids for cache and playback actions; onContextItemSelected has a case for each of them.
     */
    private static final int CACHE_PLAYING_TRACK_CONTEXT_MENU_GROUP = 11;
    private static final int DOWNLOAD_TRACK_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_TRACK_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_TRACK_CONTEXT_MENU_GROUP = 14;
    private static final int RESUME_TRACK_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_TRACK_CONTEXT_MENU_GROUP = 17;
    private static final int CLEAR_PROGRESS_CONTEXT_MENU_GROUP = 18;
    private static final int REMOVE_TRACK_CONTEXT_MENU_GROUP = 19;

    private static boolean initialized = true;
    /**
     * Shared by all instances of this screen and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new title may overwrite the current one.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; uses check it for null
     * because the connection arrives asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state, filled in by cacheServiceConnection. Cache actions call the service
     * directly when it is set and otherwise start AudioCacheService with an intent carrying the
     * same request.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that syncs cache states with the list; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, written by fillTrackInfo, read by onPrepareDialog and carried
     * through recreation in the instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set by the track info menu choice and cleared by
     * showTrackInfo or a cancel; saving it lets a recreated screen resume the fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * A stream uri for which isNewTrackInfo returns false, so onPrepareDialog skips the Shoutcast
     * fetch for that stream. Being volatile, a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Audio585743_PlaylistManager
     * must load or expand; it selects the load, save and refresh paths in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available, in
     * onServiceConnected or updateAdapter, whichever sees both first.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null before the menu exists or when refresh is not
     * offered; showRefreshAction falls back to progressPending in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made while refreshMenuItem was null, so onCreateOptionsMenu
     * can show the progress once the item exists.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates
     * onPrepareDialog and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be replaced by the service's own instance in
     * onServiceConnected or by a loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id handed to AppInfo.getAppName for the fallback share text; -1 is passed as it
     * stands.
     */
    int appNameRes = -1;
    /**
     * Sound action (a context menu group id) and playlist index waiting for a permission answer;
     * -1 means nothing is pending. A grant, refusal or cancel puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playlistType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default control and indicator tint until applyThemeColors replaces them from the theme or
     * the toolbar swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called, before the connection arrives, so a
     * second onStart does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for which sound and share entries populateContextMenu adds and
     * onContextItemSelected honours.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Toggled on each blink tick; the value before the flip decides whether the current time is
     * shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted by metadata callbacks
     * run there.
     */
    private final Handler handler = new Handler();
    private int lastRotationValue = -1;
    /**
     * Track index requested by the starting intent, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. Binding is asynchronous, so the work that needs the service
     * object waits here.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; its result is checked for
            // null below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshing first shows the service's current state before the playlists are
            // reconciled.
            refreshPlaybackUi();
            // A paused player on this playlist starts the time display blinking, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // Reconciles the two playlists once both exist. If the service already holds a
            // non-empty playlist that matches reports as this one, the activity adopts the
            // service's instance, so both sides see one current index and player state. If the
            // service holds no playlist or an empty one, it is given this one. A different
            // non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Resetting the start position and auto-resume accompanies each playlist
                        // handover to the service in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the starting intent takes precedence over
                // startPlaybackPending; both are cleared so the start happens once. For example
                // AutoPlayTrack 3 plays index 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are redrawn from saved preferences whether or not a playlist exists yet.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the shared cache file and then
     * merges this screen's cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio585743_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheController ties it to the life of this connection.
            cacheController = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible, making it flash while
     * playback is paused. startBlink and stopBlink drive it, and stopBlink forces the text back to
     * visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * text. It reposts itself only while isPlaying holds, so it ends by itself on pause or stop;
     * onStop nulling seekBar ends it as well.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position. The seek bar clamps the -1 to its minimum
                // and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar runs the next tick on the UI thread.
                    seekBar.postDelayed(Audio585743.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing the "material"
        // key as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens listed in this resource array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585743_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585743_activity_title);

        // The controls arrive through a ViewStub. NO_ID leaves the inflated root with the id from
        // its own layout; if inflation yields nothing the stub is hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need their listener.
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shufIndBtn = findViewById(R.id.indicator_shuffle);
        if (null != shufIndBtn) {
            shufIndBtn.setOnClickListener(this);
        }

        ImageButton repIndBtn = findViewById(R.id.indicator_repeat);
        if (null != repIndBtn) {
            repIndBtn.setOnClickListener(this);
        }

        // The layout manager is kept in a field so savePlaybackState and updateAdapter can read
        // and restore the first visible row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // track_info becomes true if a track info dialog was showing or a metadata fetch was in
        // progress; either case loads the playlist with a max age of 0 below.
        boolean track_info = false;
        if (null != savedInstanceState) {
            // Keys read here must match those written in onSaveInstanceState.
            track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was under way when the screen was torn down.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                track_info = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, so the bar is not blank
            // meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start; a recreated screen relies on its saved
        // state instead.
        Intent startingIntent = getIntent();
        if (null != startingIntent && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played once both the
            // playlist and the service are ready, in onServiceConnected or updateAdapter,
            // whichever sees both first; a recreated screen has already played it.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is not already loading or expanding, this screen starts its own
        // playlist work; otherwise it waits for the manager's broadcast.
        if (!Audio585743_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585743_track_types, R.array.Audio585743_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Asks the manager for the saved playlist with a max age of 86400000 ms, which is
                // 24 hours, or 0 when track info is showing or being fetched. The answer arrives
                // through PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !track_info ? 86400000L : 0L);
            } else {
                // A fixed playlist is built directly from the four resource arrays, with shuffle
                // and repeat taken from preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585743/playlist_1024500_445584_585743";
                Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio585743_track_files,
                        R.array.Audio585743_track_titles, R.array.Audio585743_track_descriptions,
                        R.array.Audio585743_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable and refresh flags
            // because no saved state supplied them; a recreated screen already restored them.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio585743_track_types, R.array.Audio585743_track_files);
            }
            // An expansion in progress shows the refresh spinner, or queues it through
            // progressPending if the menu is not built yet.
            if (Audio585743_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotationValue = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the playback controls and time texts. With -1 the text color comes from the toolbar
     * theme; any other value is the swatch title color, and opaque white, which equals -1 as an
     * int, also falls back to the theme. The shuffle and repeat indicators get a dimmer inactive
     * color, and their update methods switch to the full text color when a mode is on.
     */
    private void applyThemeColors(int toolbarSwatchTextColor) {
        if (toolbarSwatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = toolbarSwatchTextColor;
        }
        indicatorColor = toolbarTextColor;
        // The inactive color is derived from the toolbar theme and the chosen text color; without
        // a theme resource it stays equal to the text color.
        int mainTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (mainTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, mainTheme), toolbarTextColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
        // -1 means no swatch color was found, leaving the controls' background as it is; the text
        // colors are reapplied either way.
        if (swatchRgb != -1) {
            toolbarBackgroundColor = swatchRgb;
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(swatchTitleRgb);
    }

    /**
     * Lowercases "Audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        playlistType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending. The
        // START action and player type 0 go to the service with the bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations do not stack across start and stop cycles.
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected
        // redraws them once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, an expandable playlist follows the manager's status:
        // an expanded result is expanded again and a saved one reloaded with the 24 hour max age.
        // Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio585743_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state every time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so two
        // writes of the same file are not started together.
        if (playlistExpandable && !Audio585743_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight; both flags are then cleared so onStart
        // binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again,
        // and a null seekBar stops progressUpdater on its next tick.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any deferred request for it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled and the references to the pending item and service are
        // dropped along with the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is under way; onCreate treats its
        // presence as an active track info request.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expansion: the manager receives an empty playlist carrying path, modes and
     * owner class as its current playlist, plus the resource ids of the track arrays and the file
     * name. With SAVE_AFTER_EXPANDING set the manager writes the result itself; the outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585743_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585743/playlist_1024500_445584_585743";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio585743_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585743_track_files);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585743_track_titles);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585743_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585743_track_types);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585743_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: creates the adapter on first use and otherwise swaps its
     * playlist, then scrolls to the row saved by savePlaybackState, 0 when none. If the service is
     * connected it then consumes a pending auto-play request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity passes itself three times: as context, item click listener and context
            // menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585743));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean same_playlist = playlist.matches(audioService.getPlaylist());
                // An intent track starts only when the service is stopped or paused on another
                // playlist, so a track already playing or paused on this list is not restarted.
                // The request is dropped either way: with the service paused on this playlist,
                // AutoPlayTrack 2 plays nothing and autoPlayTrack becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                final boolean same_playlist = playlist.matches(audioService.getPlaylist());
                // Start from the first track when playback is stopped or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag below is left untouched.
                return;
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position current on the local playlist, then, if the adapter holds an item there and a
     * service is known, gives the service this playlist and sends it a play intent for that index.
     * startService keeps the service running apart from the binding. When the binding was lost the
     * same intent is used to bind again, and onServiceConnected redraws the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Redraws the bar at once when already bound.
            refreshPlaybackUi();
        }
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences that store the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev445584.app1024500.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and preferences, with commit writing synchronously. A toast follows only for a non-empty
     * message; menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * Sets the shuffle mode on both playlists. The local one is shuffled when the mode is SHUFFLE,
     * and the service's copy too unless hasSameOrder says it already matches the local order, so a
     * playlist shared by both is not shuffled twice. Choosing SEQUENTIAL only sets the mode and
     * does no reordering here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mod, String notificationMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mod;
            if (mod == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mod;
            // Without a local playlist the service's copy is shuffled for SHUFFLE with no order
            // check.
            if (mod == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mod);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mod.name());
                editor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. Enum valueOf throws IllegalArgumentException
     * for a stored name that is no constant. The fallback to the playlist, service or OFF is
     * reached only when the preferences object is null, because valueOf never returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String valueString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(valueString);
        }
        if (result == null) {
            result = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String valueString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(valueString);
        }
        if (result == null) {
            result = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the player state and the current track index in the
     * activity's private preferences. When no row is fully visible, NO_POSITION is stored as 0;
     * without a playlist only the row is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION) {
                visibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the action bar when enabled; otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshActionNeeded is set; its reference lets
        // showRefreshAction expand it later.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show the progress indicator requested before the menu existed
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-item matching the saved mode each time the menu opens: SEQUENTIAL
        // checks off, any other mode checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF and any other mode
                // check off.
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            // This screen answers the current-track item with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Repeat choices apply only with a playlist; without one the item falls through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text, unless empty or the
                // no_track placeholder, wrapped in listening_to, then the uri of a remote item
                // after a space. Without a service track it falls back to the local current item
                // via getNowPlayingText, and if that leaves nothing, to listening_to with the app
                // name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                        : nowPlayingText;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                result = true;
                break;
            // The shuffle choices leave result false, so the base class also sees these items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is forwarded to the service whichever playlist it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        // The base class handles the item when no case consumed it.
        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service holds a playlist that matches reports as this one.
     * Controls and broadcasts drive the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid index. Every entry uses the index as its item id,
     * which onContextItemSelected reads back; an index with no AudioItem gets a generic header and
     * no track info entry.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry requires a cellular radio as reported by hasCellularRadio.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in populateContextMenu, with the item id as the playlist
     * index. Item id -1 is not one of these entries and goes to the base class, as does an unknown
     * group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP) {
            if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(index);
                if (trackInfoItem != null) {
                    trackInfoItem.type.isLiveStream();
                    pendingAudioItem = trackInfoItem;
                    showDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        Intent intent = null;
        boolean cleared = false;
        switch (groupId) {
            // Setting a sound needs two grants, write settings first and then storage. Holding the
            // first leads straight to the storage check; otherwise the settings screen is opened
            // and onActivityResult resumes with the storage step.
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_CONTEXT_MENU_GROUP, index);
                        break;
                    }
                    ensureWriteSettingsPermission(RINGTONE_CONTEXT_MENU_GROUP, index);
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, index);
                        break;
                    }
                    ensureWriteSettingsPermission(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, index);
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_SOUND_CONTEXT_MENU_GROUP, index);
                        break;
                    }
                    ensureWriteSettingsPermission(ALARM_SOUND_CONTEXT_MENU_GROUP, index);
                }
                break;

            // Shares the long-pressed track's text, not the one playing; a missing playlist or
            // item shows an error toast instead.
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            final String nowPlayingText = getNowPlayingText(currentItem);
                            String shareString = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                                    : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and plays it when done. The play intent, wrapped in a
            // PendingIntent, is handed to the cache service to fire on completion; it names the
            // index, player type, playlist id, manager action prefix, title and a second
            // PendingIntent that reloads the saved playlist file.
            case CACHE_PLAYING_TRACK_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator stop the system from handing back
                        // an earlier PendingIntent with its old extras for either of the two
                        // intents.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String caption = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_MANAGER_PREFIX", Audio585743_PlaylistManager.getActionPrefix());
                        if (caption != null && !caption.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TITLE", caption);
                        }
                        final Intent loadIntent = Audio585743_PlaylistManager.createLoadIntent(this, "Audio585743_playlist.json");
                        playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent onComplete = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (onComplete != null) {
                            // A bound cache service gets the job directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying
                            // autoplay and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(currentItem.uri, false, true, onComplete);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", onComplete);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, skipped for live streams and items that are not
            // downloadable.
            case DOWNLOAD_TRACK_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CANCEL_DOWNLOAD_TRACK_CONTEXT_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;

            // Play and resume both go through playTrack for the chosen index.
            case PLAY_TRACK_CONTEXT_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case RESUME_TRACK_CONTEXT_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the index is its
            // current track.
            case PAUSE_TRACK_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case STOP_TRACK_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Clears saved progress. For the service's current track on this playlist, playback
            // seeks to 0 and the cached position is reset; for another track only the cached
            // position is reset, which needs the cache service. The list is redrawn only if
            // something was cleared.
            case CLEAR_PROGRESS_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the cache service or through a DELETE
            // intent to it.
            case REMOVE_TRACK_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(index);
                    if (removeItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(removeItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", removeItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // A handled group consumes the selection even when its checks led to no action.
        return true;
    }

    /**
     * Records the sound action and index, then checks storage permission. Already granted:
     * setAsSound runs at once and the pending pair is cleared, so a ringtone on index 4 calls
     * setAsSound(4, TYPE_RINGTONE). Not granted: a rationale dialog asks first when the system
     * calls for one, otherwise the system prompt appears directly, and onRequestPermissionsResult
     * completes the action.
     */
    private void ensureStoragePermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingRequestArg = pos;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is passed on so the answer returns to
                                        // the matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio585743.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_CONTEXT_MENU_GROUP:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_CONTEXT_MENU_GROUP:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Builds a two-button dialog; both buttons share one listener, which tells them apart by its
     * which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A grant in the first result runs setAsSound for the remembered index and the type tied to
     * the request code. The pending pair is cleared after every answer, including refusals and
     * codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Records the pending action and asks the user to grant write settings; OK opens the system
     * screen for this package with request code 50, which onActivityResult matches. Negative or
     * cancel forgets the pending action.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int pos) {
        pendingRequestCode = requestCode;
        pendingRequestArg = pos;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev445584.app1024500"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older systems are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a metadata fetch finishes. The task and pending item are cleared at once, then
     * the dialog work is posted to the main thread handler: the progress dialog is removed, the
     * fields filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO_DIALOG);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or the uri held in lastBadHtml, true otherwise.
     */
    private boolean isNewTrackInfo(String pathname) {
        return pathname != null && !pathname.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. The activity caches each by id until removeDialog, so
     * onPrepareDialog, not this method, refreshes their contents.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DialogId.TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog stops it being restored after
                                // recreation.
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
            case DialogId.GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // fresh one; it acts only while a task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog and when the activity restores a managed dialog, so it both fills
     * the info dialog and starts or restarts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogId.TRACK_INFO_DIALOG) {
            // Each section's heading, divider and text appear only when its field is non-empty;
            // otherwise all three are hidden. The title alone shows a placeholder when empty.
            // fillTrackInfo clears artist, album and year, so those sections stay hidden after it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the description text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DialogId.GETTING_TRACK_INFO_DIALOG) {
            // Chooses the fetch by item kind: live stream, asset file or remote file.
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Metadata for a live stream; skip streams that failed before
                    if (isNewTrackInfo(item.uri)) {
                        pendingAudioItem = item;
                        ShoutcastMetadataTask.LoadCallback streamListener = new StreamInfoCallback(this, item);
                        ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(streamListener);
                        metadataTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(item.uri);
                        return;
                    }
                    // A stream already recorded in lastBadHtml is shown with empty Shoutcast data
                    // without fetching.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingAudioItem = item;
                TrackInfoListener listener = new TrackTagsListener(this, item);
                if (item.isAsset()) {
                    // Metadata for an asset file
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    metadataTask = assetMetadataTask;
                    try {
                        String fileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Assets inside the playlist folder are opened as folder/uri: folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3", while an empty or missing
                        // folder gives "a.mp3".
                        String filePathName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetMetadataTask.execute(getAssets().openFd(filePathName));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new NoTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Metadata for a remote file
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                metadataTask = remoteMetadataTask;
                remoteMetadataTask.execute(item.uri);
                return;
            }
            // Without a pending item there is nothing to look up, and an error runnable is posted.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * The write settings screen returns no useful result code, so the permission is checked again.
     * If it is now granted and an action is pending, the storage step follows; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission was granted; complete the pending request
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only a reported phone type of NONE
     * means none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and a cellular radio for ringtones. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int pos, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Display name for the three RingtoneManager types; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Managed dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    static interface DialogId {
        int TRACK_INFO_DIALOG = 2;
        int GETTING_TRACK_INFO_DIALOG = 3;
    }

    /**
     * Builds share text: the title followed by the non-empty ones of album, artist and year in
     * parentheses, separated by commas, with no parentheses when all are empty. Remote items add a
     * space and the uri; without a title the uri alone is used. Title Intro, no album, artist Band
     * and year 1999 give "Intro (Band, 1999)". The result is always wrapped in listening_to, even
     * when empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitleText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasSubtitle = false;
                String subtitle = item.year;
                if (subtitle != null && subtitle.length() > 0) {
                    hasSubtitle = true;
                }

                String titleText = title;
                if (hasAlbum || hasArtist || hasSubtitle) {
                    titleText = title + " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasSubtitle) {
                            titleText += ", " + subtitle;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasSubtitle) {
                            titleText += ", " + subtitle;
                        }
                    } else if (hasSubtitle) {
                        titleText += subtitle;
                    }
                    titleText += ")";
                }
                if (item.isRemote()) {
                    trackTitleText = (titleText.length() > 0 ? titleText + " " : titleText) + item.uri;
                } else {
                    trackTitleText = titleText;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitleText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitleText);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (null == view) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the local playlist to the service and plays its current index, or
                    // 0 without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // Previous and next drive the service only while it plays this playlist; otherwise
                // they just move the local current index and redraw the list, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                break;
            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending makes
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        MenuItem refreshAction = refreshMenuItem;
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred request.
     */
    private void hideRefreshAction() {
        MenuItem refreshAction = refreshMenuItem;
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
        }
        progressPending = false;
    }

    /**
     * Syncs the control bar with the service. The seek bar is looked up again on every call
     * because onStop drops it; without it nothing is drawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With the service on this playlist the bar is enabled, its maximum set to the duration,
        // and the position and both time texts filled, 0:00 standing in for -1. The title is
        // replaced only when no title view is cached or the current text is missing or the
        // placeholder, so a title set by broadcasts stays. A playing service starts the progress
        // updater.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags move the time text at once but seek the service only while it still plays
            // this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Otherwise the bar shows the idle state: disabled, reset, play button, placeholder title,
        // no blinking, and a redrawn list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved playlist file if younger than maxAgeMillis. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.action.LOAD", null, this, Audio585743_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585743_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places the current playlist in the manager's slot before the SAVE request, so the save
     * writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.action.SAVE", null, this, Audio585743_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585743_playlist.json");
        Audio585743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the full text color; SEQUENTIAL and any other mode reset the
     * icon and use the dimmer indicator color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shufops) {
        ImageButton shufi = findViewById(R.id.indicator_shuffle);
        if (null != shufi) {
            switch (shufops) {
                case SEQUENTIAL:
                    shufi.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shufi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shufi.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shufi.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shufi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon in the dim color, ONE_TRACK the repeat-one icon in full color,
     * ALL_TRACKS the plain icon in full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode rm) {
        ImageView repi = findViewById(R.id.indicator_repeat);
        if (null != repi) {
            switch (rm) {
                case OFF:
                    repi.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repi.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repi.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repi.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repi.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repi.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repi.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, with setText changing its message before each show;
     * empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each setter finds its view on first use and does nothing while the view is absent.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and title comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the time visible, so a stop during the hidden half does not
     * keep it hidden; nothing happens before the time view is known.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * True only with a cache service and a non-empty url whose cache file path exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Fills the info dialog fields for showTrackInfo. Shoutcast data other than the
     * ShoutcastInfo.empty() instance, compared by reference, adds the current song below the track
     * title after a blank line, plus lines for status, listeners, peak, maximum and bitrate; a
     * non-zero status reads as online. Otherwise only the item title is used. Artist, album and
     * year are cleared and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist just receives the new one. Otherwise, when the service's
        // playlist is not the same instance as the activity's, the new list is adopted only if it
        // matches the service's; a non-matching one returns early and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareCompare();
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the new list is searched for that item, first by equality, then by
                    // uri. A playing item at old index 5 that sits at index 7 in the new list
                    // makes 7 current. An invalid result leaves the new list's index alone.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list reflects the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's replies. For LOADED and EXPANDED the new playlist gets the saved
     * modes, is reconciled with the service, shown and, where allowed, handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the list to the service is decided against the playlist held
                // before the swap: not when there is no service or the service plays a different
                // playlist. A true value therefore implies a non-null service below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio585743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    // After loading, the playlist is saved again with the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // Nothing usable was stored, so the playlist is expanded from its sources instead.
            if ("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The expanded list is not saved here because expandPlaylist asked the manager to save
            // after expanding.
            if ("com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio585743_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshAction();
                return;
            }
            // Only ERROR is acted on: a saving or loading error ends quietly and an expansion
            // error stops the spinner. Enum valueOf throws for a status name that is no constant.
            if (!"com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into screen updates, ignoring every broadcast while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // Preparing shows the new title, the pause button and zero progress; Stopped resets
            // progress and blanks a real title; Playing redraws the bar, which restarts the
            // updater; Paused shows play and blinks the time. The list is redrawn after each state
            // change.
            if ("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.STATE");
                intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                return;
            }
            // An empty text becomes the no_track placeholder. A non-empty text is blanked while
            // the service is stopped and a real title is showing, matching the Stopped case above.
            if ("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitleText = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.NOW_PLAYING_TEXT");
                if (trackTitleText != null && trackTitleText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitleText = "";
                    }
                } else {
                    trackTitleText = getString(R.string.no_track);
                }
                setTrackTitle(trackTitleText);
                return;
            }
            // An ERROR broadcast puts its message in the title line.
            if (!"com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev445584.app1024500.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads; the loop reads activity.playlist
         * again on each step.
         */
        Audio585743 activity;

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist on a background thread, stopping early when cancelled, and returns
         * whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per pass.
                boolean storageReadable = CacheSettings.isAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row counts as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // For downloaded entries, a protected entry loses protection when
                            // storage is unreadable or its file is gone; an unprotected DOWNLOADED
                            // entry is protected if its file exists and otherwise reset to NONE.
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.isProtected) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setProtected(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setProtected(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A QUEUED entry is downloaded when auto download is on and the
                                // item allows it; a PLAYING or STREAMING entry that is no longer
                                // current is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while paused, and left alone otherwise, which also
                            // skips the change flag.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only protection is reconciled: a protected entry whose
                    // file is readable and an unprotected one not in DOWNLOADED are left alone,
                    // and the rest are unprotected, protected or reset to NONE as in the branch
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.isProtected) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setProtected(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setProtected(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
