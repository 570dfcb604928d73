/*
 * Shows a list of audio tracks and controls a bound playback service from it: play, pause, next,
 * previous, seek, shuffle and repeat, plus sharing, track-info dialogs and setting a track as a
 * ringtone, notification or alarm sound. onCreate builds the playlist straight from resource
 * arrays, or asks the playlist manager service to load or expand it; the result comes back as a
 * local broadcast that PlaylistManagerReceiver handles. onStart binds AudioService and registers
 * three local receivers, and onStop undoes both, so service state reaches the UI only between
 * those two calls. When the service connects, the screen either gives it this playlist or takes
 * over the service's matching copy. Shuffle and repeat modes are kept in a named preferences file
 * and copied into each playlist this screen builds or receives.
 */
package com.mivorio.dev445584.app1024500;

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
 * Listens for its own control buttons and for the playlist adapter's row click and context-menu
 * callbacks. Most player commands are sent as startService intents built from the bound service's
 * own action strings and class, rather than as direct method calls.
 */
public class Audio585744 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and the share code uses it for its fallback text.
     */
    int appNameRes = -1;

    /**
     * Static, so every instance of this screen uses the same checker; isParentReachable passes it
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585744_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the music_controls stub and the recycler view
        // that onCreate looks up; onCreate calls findViewById on recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and sets it back to
     * null, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache-status pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up again on every updatePlayerUi call and set to null in onStop; progressUpdater
     * stops rescheduling itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarSwatch;

    /**
     * Sound type (1, 2 or 3, the context-menu group) and list position that wait on a permission
     * answer; both go back to -1 once the request is done, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both start as the same translucent white and are recomputed in applyToolbarColors; control
     * icons use activeColor, and idle shuffle and repeat indicators use inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in onServiceConnected; bindingInProgress marks a bindService
     * call whose connection has not yet arrived. onStop unbinds when either flag is set, so a
     * pending bind is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioService audioService;

    /**
     * True when the track resources must be expanded by the playlist manager service instead of
     * built locally; it decides loading, saving and whether the refresh action is shown.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Asks for track 0 to play once the service and playlist are both ready; onCreate clears it,
     * and every place that acts on it clears it again.
     */
    private boolean playFirstPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * View of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    /**
     * The track-info fields below survive recreation through the instance state, so a rebuilt
     * dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable, and when it is present on restore, onCreate treats a fetch as running.
     */
    AudioItem pendingTrack;
    MetadataTask metadataTask;
    /**
     * Volatile because it may be written off the main thread; isNewTrackUrl compares a live-stream
     * URL against it to skip fetching metadata again.
     */
    volatile String lastBadHtml;

    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records a refresh
     * animation asked for before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Visibility to apply on the blinker's next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, on the main thread, so runnables posted from
     * metadata callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 if the default display is unavailable.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
     * once, either when the service connects or when the playlist view is refreshed, and then
     * reset.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private AudioCacheService audioCacheService;
    private CacheController cacheController;
    private boolean cacheBound;

    /**
     * Receives the bound service and hands playlists between it and this screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null, so the reference can yield nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A paused service that is playing this same playlist makes the current-time text
                // blink, so a paused state is visible after reconnecting.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If there is a service playing, get its playlist.
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it gets this playlist with position 0
                // and no auto-resume; it holds a matching playlist, so this screen adopts the
                // service's object and both share one current index; or it holds some other
                // playlist, which is left alone here.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(playerPlaylist)) {
                    // Adopt the player's copy of this playlist.
                    playlist = playerPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter must be pointed at the adopted object too, or rows would show
                    // the old copy's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack wins over playFirstPending. Both are cleared after
                // use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, because the service's playlist may
            // have been adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which cache file to use before the per-screen cache file
            // is loaded and merged, so the merge goes into the selected cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio585744_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping cacheController together with the binding flag means no later code uses a
            // controller from a lost connection.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick alternates the current-time text between visible and invisible, starting with
     * invisible because blinkVisible begins false; resetBlink stops it and leaves the text
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service once a second while it plays and moves the seek bar and time text. The
     * loop ends on its own when playback stops, the seek bar is gone, or the service reference is
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position; the time text then shows 0:00 instead
                    // of a formatted -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls, restores saved dialog and status state, and picks how the playlist is
     * obtained. The player service is bound later in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585744_activity_title);

        // The controls panel lives in a ViewStub. NO_ID keeps whatever id the inflated layout
        // gives its root, and the stub is hidden if inflating yields no view.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(ViewStub.NO_ID);
            View stubView = v.inflate();
            if (stubView == null) {
                v.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are stored in fields because updatePlayPauseButtons swaps
        // their visibility; the other buttons only need a click listener.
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when a track-info fetch was running before recreation; it disables the one-day
        // cache allowance below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore track info, if applicable
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            gettingTrackInfo = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also resets statusText to the same value.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; after recreation the requested track has
        // already been handled, so reading it again would restart playback.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; a recreated screen has already played it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the playlist manager is already loading or expanding, no new request is sent and the
        // result arrives by broadcast. Otherwise the playlist is either requested from the manager
        // or built directly from resource arrays.
        if (!Audio585744_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585744_track_types, R.array.Audio585744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 rejects any saved playlist. When no track-info dialog is open or
                // loading, a saved file up to 86400000 ms old (24 hours) is accepted.
                long freshness = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // One day
                    freshness = 86400000L;
                }
                loadPlaylist(freshness);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays, with
                // modes from preferences and this class's name as owner; the list is filled at
                // once and no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585744/playlist_1024500_445584_585744";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio585744_track_files, R.array.Audio585744_track_titles,
                        R.array.Audio585744_track_descriptions, R.array.Audio585744_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle, and an expansion still running gets its animation back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585744_track_types, R.array.Audio585744_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio585744_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // The rotation is stored only when the default display is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Recolors every control in the panel. A swatch of -1 means the active color comes from the
     * toolbar theme's foreground, when the theme exists; the inactive color is derived from the
     * active one by the same theme, or equals it when there is no theme.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatch;
        }
        // Starts equal to activeColor, so without a toolbar theme the shuffle and repeat icons
        // look the same when on and off.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch, so the panel background stays as it is; the text color is always
        // passed on, and a -1 text color falls back to the theme.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout panel = findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
    }

    private static String getEventName() {
        // Lower-cases the activity type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a change made in settings elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start; the connection callback later sets
        // serviceBound. BIND_AUTO_CREATE starts the service if it is not running.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All five player broadcasts go to one receiver, which ignores them unless the service is
        // playing this screen's playlist.
        if (audioServiceReceiver == null) {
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
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager reports load, save and expand results and errors here; the loaded
        // playlist itself is read from Audio585744_PlaylistManager's shared slot.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the binding has connected, so the first pass may show the idle state;
        // onServiceConnected calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to the screen picks up work the playlist manager finished meanwhile: an
        // expanded result is expanded again, and a saved one is reloaded with a one-day allowance.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio585744_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // One day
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
        // The scroll position and player state are saved whenever the screen loses focus, before
        // it may be stopped or destroyed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // avoids sending a second request for the same file.
        if (playlistExpandable) {
            if (!Audio585744_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked so that a bind still in progress is unbound too; the flags are
        // reset here because onServiceDisconnected is not called for an unbind the activity makes
        // itself.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Clearing trackTitleView forces a fresh lookup, and clearing seekBar ends the
        // progressUpdater loop while the screen is not visible.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not update a destroyed
        // screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change such as rotation; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is written only when set, so on restore its absence reads as no fetch
        // running.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of dialog, if it is running
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty template with this screen's path, modes and owner is put in the
     * manager's shared slot before the service starts; the result comes back as PLAYLIST_EXPANDED
     * or an ERROR broadcast, which stop the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585744_PlaylistManager.class);
        // Pass along the shuffle and repeat mode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585744/playlist_1024500_445584_585744";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio585744_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio585744_track_files);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio585744_track_titles);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio585744_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio585744_track_types);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585744_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /*
        Show the current playlist in the list.
     */
    private void refreshPlaylistView() {
        // Attaches a new adapter on first use and afterwards only swaps its playlist. It then
        // restores the saved scroll position and, if a track was requested, plays it when the
        // player is free.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio585744));
        } else {
            // Update the source playlist if there's an adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from the named file getPrefs uses
        // for shuffle and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(KEY_LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // A requested track plays only if the service is stopped, or paused on a different
        // playlist. With autoPlayTrack 3 and the service paused on this playlist, nothing plays,
        // but the request is still cleared so it is not retried.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows no longer bound to the adapter and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then, only when the adapter has that row and the service
     * is bound, hands the playlist to the service and starts the track through a play intent. With
     * no service reference, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Reads the track through the adapter, so a position the adapter does not have yields null
        // and nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack = null;
        if (adapter != null)  {
            selectedTrack = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The action string and class come from the service instance, so the intent matches
            // whatever player type is bound.
            Intent send = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            send.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", trackIndex);
            startService(send);
            // Clearing the cached title view makes updatePlayerUi treat the title as unset and
            // show the new now-playing text.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(send, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The shuffle and repeat preferences live in this named file, shared by everything that opens
     * it by this name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev445584.app1024500.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name, then shows msg only if it is non-empty; the menu paths pass null and show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store repeat mode in prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_REPEAT_PREF, repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A switch to SHUFFLE shuffles the local playlist and then the service's playlist, but the
     * service copy is left alone when it already has the same order, for example when both are the
     * same object. SEQUENTIAL only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Store shuffle mode in prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Get the current repeat setting.  Used when creating a playlist.
    private Playlist.RepeatMode getRepeatMode() {
        // Use the mode from prefs, if available.  If none, use the mode from the playlist,
        // or the service.
        Playlist.RepeatMode mode = null;
        // valueOf never returns null, so the playlist and service fallbacks below run only when no
        // preferences object is available; a stored name must match a RepeatMode constant exactly.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    // Get the current shuffle setting.  Used when creating a playlist.
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the stored value, defaulting to SEQUENTIAL, is used whenever
        // preferences exist, and a stored name must match a ShuffleMode constant.
        Playlist.ShuffleMode m = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (as in an empty list) saved as 0, plus
     * the playlist's player state and current index when there is a playlist.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the list index and the player state
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        edit.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar when enabled. The refresh item is kept only for
     * expandable playlists, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem subitem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts from the off entry, so OFF and any mode without a case check
                // repeat_mode_off.
                int subitemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subitem = repeatModeMenu.findItem(subitemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Cases that leave processed false, such as the two shuffle entries, are also passed to
        // the base class.
        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saves the scroll state first, then asks the manager to rebuild the playlist; the
            // animation runs until the expand result arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat entries change the mode only when a playlist exists; otherwise the item goes
            // to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Sharing prefers what the service is playing, adding its URI for remote items;
                // without a service track it uses the playlist's current item, and when both give
                // nothing it shares the app name. For example, a remote track titled "Song" shares
                // the listening_to text for "Song", a space, then the URI.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // Add URL, if the track is a URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio585744.this, appNameRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent as an intent to the bound service's class; without a service the
                // item is still marked as handled.
                if (audioService != null) {
                    Intent send = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(send);
                }
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when both exist and the service's playlist matches this screen's playlist; many UI
     * updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int listPosition) {
        if (playlist == null || !playlist.isValidIndex(listPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(listPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && canSetRingtone()) {
            menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemPosition = menuItem.getItemId();
        if (itemPosition != -1) {
            // Sound entries need two permissions in turn: write-settings first through the system
            // settings screen, then storage through the runtime request in
            // setAsSoundWithPermission.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettings(1, itemPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemPosition);
                        } else {
                            requestWriteSettings(2, itemPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemPosition);
                        } else {
                            requestWriteSettings(3, itemPosition);
                        }
                    }
                    break;
                case 4:
                    // Sharing a row builds its own text from that item; a missing item or playlist
                    // shows an error toast and starts no activity.
                    if (shareMenuEnabled) {
                        // Share
                        String shareText = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {
                                shareText = getShareText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio585744.this, appNameRes));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // The item is stored in pendingTrack before showing the progress dialog,
                    // because onPrepareDialog for id 3 reads it to choose and start the metadata
                    // task.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    // Download-and-play for a non-live downloadable item. A play PendingIntent,
                    // which also carries a PendingIntent to reload the saved playlist, is given to
                    // the cache, which fires it when the download finishes. The bound cache
                    // service is called directly; otherwise a DOWNLOAD intent starts it.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code, since PendingIntents
                            // with equal intents and the same request code would be treated as the
                            // same one.
                            int requestId = IdGenerator.next();
                            Playlist notifyPlaylist = playlist;
                            String notifyTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                            if (notifyPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_ID", notifyPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio585744_PlaylistManager.getActionPrefix());
                            if (notifyTitle != null && !notifyTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TITLE", notifyTitle);
                            }
                            Intent loadPlaylistIntent = Audio585744_PlaylistManager.createLoadIntent(this, "Audio585744_playlist.json");
                            playIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                    // Download without autoplay, for the same kinds of items, through the bound
                    // service or a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both just play the chosen row.
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (isPlayingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (isPlayingItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Resets the saved playback position. The current track is also rewound in the
                    // player; any other row only has its cached position cleared, which needs the
                    // cache service. The list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean didRemove = false;
                        boolean isPlayingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (isPlayingItem) {
                            // Rewind the current track and reset its saved position
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemPosition), 0);
                            }
                            didRemove = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(itemPosition), 0);
                                didRemove = true;
                            }
                        }
                        if (didRemove) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void setAsSoundWithPermission(int type, int position) {
        // Saves the pending type and position.
        pendingRequestCode = type;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending sound type, so
                                    // onRequestPermissionsResult knows which sound to set.
                                    ActivityCompat.requestPermissions(Audio585744.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                // With no rationale to show, the request goes out at once, again using the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted.  Do the task.
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back runs the cancel listener.
     */
    private void showRationaleDialog(String msg,
                                     DialogInterface.OnClickListener buttonListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Stores the request and explains it; confirming opens the system write-settings screen for
     * this package, and its result arrives in onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        showRationaleDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev445584.app1024500"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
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

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True while the track-info dialog (id 2) should be shown; saved in the instance state and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Called with fetched metadata for a track. It clears the fetch state at once, then on the
     * main thread closes the progress dialog, fills the track-info fields and shows dialog 2.
     * Artist, album and year are always cleared here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The shared empty instance is compared by identity and means there is no
                    // stream metadata, which gives the same result as null.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // A non-empty song title goes under the item title after two line
                            // separators, for example "Station", a blank line, then "Artist -
                            // Song".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder details = new StringBuilder();
                        // Any non-zero status counts as online; the listener counts and bitrate
                        // fill the string resources in that order.
                        details.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(nl)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(nl)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate));
                        trackInfoShoutcast = details.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as new, nor does the URL stored in lastBadHtml; any other URL does.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case 3: {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and clears pendingTrack,
                // so a later restore does not restart it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        if (progress != null) {
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Fill the dialog with the stored track info.
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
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
                    text = trackInfoView.findViewById(R.id.shoutcast_text);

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
                    text = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the text has its
                            // full height.
                            if (scrollView != null) {
                                // Restore the scroll position once the view is laid out.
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
            }
            case 3: {
                // Live streams use the Shoutcast task unless their URL equals lastBadHtml, in
                // which case the dialog shows at once without stream data. Assets are read through
                // an AssetFileDescriptor, and other items through the remote task.
                AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean isNew = isNewTrackUrl(item.uri);

                        if (isNew) {
                            pendingTrack = item;
                            TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoFetchedListener callback = new TrackInfoFetchedListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String assetPath = item.uri;
                                // Assets sit under the playlist's folder when it has one; folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending track there is nothing to fetch, so an error runnable is
                    // posted.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        // A device without a TelephonyManager is treated as able to set a ringtone; otherwise it
        // needs a phone type other than none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream,
     * and that a ringtone (type 1) has a phone radio. It then hands the item, the playlist folder
     * and the type to SetRingtoneService; each failure shows a toast instead.
     */
    private void setAsSound(int position, int type) {
        // Don't continue if the external media is not MEDIA_MOUNTED.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                } else if (!canSetRingtone() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only types 1, 2 and 4 have names; any other value throws, including a failure message in
        // setAsSound.
        String typeName = null;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Returns the text to share: the title with (album, artist, year), followed by the URL if the track is a URL.
    private String getShareText(AudioItem audioItem) {
        // Example: title "Song" with artist "Band", year "1999" and no album gives "Song (Band,
        // 1999)", plus " " and the URI when remote. An item with no title shares only its URI, and
        // the text is always wrapped in the listening_to string.
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                shareText = title;
            } else {
                // Share only the URL or filename
                String fileOrTitle = audioItem.uri;
                if (fileOrTitle != null && fileOrTitle.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent sendIntent = new Intent(audioService.getPlayAction(), null, Audio585744.this,
                            audioService.getClass());
                    sendIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    sendIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                    startService(sendIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent send = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(send);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent send = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(send);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it changes the track itself; otherwise
                // only the highlighted row moves, with no playback.
                if (isPlayingPlaylist()) {
                    Intent send = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(send);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent send = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(send);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view as the busy indicator; without a menu item it
        // remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Always clears the deferred request, even when there is no menu item to collapse.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Only when the service is
     * playing this playlist are the controls enabled; otherwise everything shows the idle no_track
     * state and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // Update the UI depending on the state of the MediaPlayer
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view was not looked up yet or the
                    // status is unset or no_track, so an error or stream text already shown
                    // survives.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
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
                    // Starts the one-second progress loop only while playing; the loop stops by
                    // itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on every call. Only user drags seek, and only while
                // this playlist is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAge milliseconds;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long oldness) {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.action.LOAD", null,
                this, Audio585744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585744_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", oldness);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's shared slot before the service starts, since the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.action.SAVE", null,
                this, Audio585744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585744_playlist.json");
        Audio585744_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback counts only when the service is playing this playlist, and exactly one of the
        // play and pause buttons is shown.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode show the plain shuffle icon in the inactive color; SHUFFLE
        // keeps the current icon in the active color.
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageView
                            .setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
        // active color; OFF uses the inactive color.
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView
                            .setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView
                            .setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView
                            .setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so activeColor is the
                    // color shown.
                    repeatImageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and the text is dropped when the layout has no such view.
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

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and later checks
        // still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetBlink() {
        // Stops blinking and leaves the time visible; this is skipped if the time view was never
        // looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the player, keeping the player's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist object that does not match the new one, the
        // service is left unchanged. Otherwise the new playlist keeps the service's current track,
        // using its index when that still points at the playing item, or else searching by item
        // and then by URI; for example, a track moved from index 2 to 5 is found at 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();

                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the index of the currently playing track.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the player state so the list shows the right status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Everything here is ignored unless the service is playing this screen's playlist, so
         * another playlist's playback does not change this UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED".equals(action)) {
                String changedState = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.STATE");

                intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState constant name, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(changedState);
                switch (state) {
                    // Preparing already shows the pause button and resets progress to 0:00 while
                    // the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop clears the title to empty, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the current-track marker follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.NOW_PLAYING_TEXT");

                // An empty text means no track. While the player is stopped, a new text is blanked
                // so the title stays cleared.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Keep the title cleared while the player is stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev445584.app1024500.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from the playlist manager. Loaded and expanded playlists replace the
         * local one, get the stored modes, are matched to the service's current track and are
         * shown; a failed load falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old playlist; a service
                // with no playlist counts as playing it.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored modes are applied because the shared playlist from the manager may
                // carry other values.
                Playlist newPlaylist = Audio585744_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back at once, through the shared slot.
                    savePlaylist();

                    // Update the service playlist.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Blinking resumes if the service is paused on the new playlist.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio585744_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service playlist.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the busy indicator always ends after an
                // expansion.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStatus = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS");
                if (errStatus != null) {
                    // ERROR_EXPANDING stops the refresh animation; load and save errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Works out cache states for every playlist row off the main thread, reading the activity's
     * fields, so activity must be set before execute. It returns whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585744 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays some other playlist, an empty item is used as the
                    // current track, so no row matches it.
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playlistMatch) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Clean up the cache.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean currentItemMatches = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // A protected entry whose file is gone, or cannot be checked
                                // because caching is unavailable, loses its protection.
                                if (cacheItem.isProtected) {
                                    // Unprotect files that have been removed from disk.
                                    boolean fileExists = false;
                                    if (cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setProtected(uriString, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unprotected downloaded entry is protected if its file
                                    // still exists and reset to NONE if not.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        // Update the status of a downloaded file depending on whether it is still on disk.
                                        boolean fileExists = false;
                                        if (cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setProtected(uriString, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uriString,
                                                    CacheItem.CacheItemState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, queued entries are downloaded again, but
                                // only downloadable, non-live items.
                                if (autoDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    // Restart queued downloads.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!playlistMatch || !currentItemMatches) {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheItemState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Mark the track that is being played.
                            if (playlistMatch && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString,
                                            CacheItem.CacheItemState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Clean up the cache.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.isProtected) {
                                    // Unprotect files that have been removed from disk.
                                    boolean fileExists = false;
                                    if (cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setProtected(uriString, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Update the status of a downloaded file depending on whether it is still on disk.
                                    boolean fileExists = false;
                                    if (cacheEnabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setProtected(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Wrapped in a Boolean because the raw AsyncTask returns Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received and matched, but nothing is done with them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Preference keys and request codes
     */
    private static final String KEY_LIST_INDEX_PREF = "listIndex";
    /**
     * listIndex, playerState and currentTrack go to the activity's own preferences; PLAYLIST_MODE
     * and REPEAT_MODE go to the named file from getPrefs.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_PREF = "REPEAT_MODE";

    /**
     * Kept apart from the request codes 1 to 3 that runtime permission requests use, so
     * onActivityResult can tell the write-settings screen's result apart.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
}
