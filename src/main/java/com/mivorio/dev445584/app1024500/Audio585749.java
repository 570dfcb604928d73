/*
 * Plays a fixed audio playlist on one screen and keeps that screen in step with a bound
 * AudioService that does the actual playback. The playlist is built in place from four parallel
 * resource arrays. When it is expandable, Audio585749_PlaylistManager loads, expands and saves it
 * instead, and reports back through local broadcasts that PlaylistManagerReceiver applies. onStart
 * binds the service and registers three receivers, and onStop undoes all of it, so every service
 * call is guarded by a null check on audioService. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlist. Row context menus share a
 * track, set it as a system sound through a permission chain, or open a track-info dialog filled
 * by background metadata tasks.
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
 * The activity passes itself as the click listener for the transport buttons, and as both the
 * item-click and context-menu listener for the PlaylistAdapter, so all three kinds of callback
 * arrive on this one object.
 */
public class Audio585749 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker that every instance of this class shares, handing it
        // this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }
    public @Override String[] getParentClassNamesArray()
    {
        // The parent class names come straight from a string-array resource, so changing the
        // parents means editing that resource rather than this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    protected @Override String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585749_activity_title);
    }
    protected @Override void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Static, so a single checker instance serves every Audio585749 created in the process.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabledFlag = true;
    /**
     * Set in onCreate before onStart runs, because onStart uses it at once to register the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, so the null checks there also act as "is registered" flags and
     * prevent double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Stores the swatch title color once onToolbarSwatchReady supplies one; it is used to paint
     * the music controls background.
     */
    private int toolbarSwatchColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in a fixed order: layout and list setup, then restored state, then the
        // first playlist load or build, then toolbar colors. The playlist steps need recyclerView
        // to exist already.
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers receivers through it on every start.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585749_activity_title);
        // Inflates the music controls stub and wires the buttons before anything calls
        // findViewById for play, pause or the time views.
        initializeLayout();
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the "not yet resolved" marker for appNameRes, so the lookup runs once per instance
        // and later creations reuse the value.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // Becomes true only when a saved pendingItem shows a track-info lookup was in progress.
        // This makes the playlist load below use a maximum age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote, using the same keys, so the dialog text,
        // scroll offset, spinner request and refresh action survive recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen straight away rather than waiting for the
            // service to connect; setTrackTitle also writes it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a spinner request that came before the menu existed; onCreateOptionsMenu
            // starts the spinner when it sees this flag.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startedIntent = getIntent();
        // Intent extras are read only on first creation. A recreated screen relies on its bundle,
        // so a recreation does not play the track a second time.
        if (startedIntent != null && savedInstanceState == null) {
            // -1 means the intent asks for no track to be auto-played. Otherwise it is a playlist
            // position, played once the playlist and service are both ready; a recreated screen
            // has already played it.
            autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-playing the first track is off by default; only autoPlayTrack from the intent can
        // trigger playback on its own.
        autoPlayFirst = false;
        // When the manager is already loading or expanding, perhaps for an earlier instance of
        // this screen, no new request is sent and the screen waits for that request's broadcast.
        boolean playlistLoading = Audio585749_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistLoading) {
            // Only a fresh creation computes expandability here; a recreated screen already
            // restored playlistExpandable and needRefreshAction from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585749_track_types, R.array.Audio585749_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is only for expansion, not for plain loading from the saved file.
            if (Audio585749_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // This branch runs when no manager work is pending. Expandable playlists are loaded
            // through the manager, and the rest are built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585749_track_types, R.array.Audio585749_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. That limit is replaced by 0 when a track-info lookup or
                // dialog is being restored.
                startPlaylistLoad(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable playlist needs no service round trip. It is built at once from
                // the files, titles, descriptions and types arrays, which are matched up by index.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio585749/playlist_1024500_445584_585749";
                Playlist.PlaylistBuilder playlistbuilder = playlistBuilder.addTracks(this, R.array.Audio585749_track_files, R.array.Audio585749_track_titles, R.array.Audio585749_track_descriptions, R.array.Audio585749_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list starts in
                // the mode the user last picked.
                playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.ownerClassName = getClass().getName();
                playlist = playlistbuilder.build();
                // This installs the adapter. Auto-play inside it only fires if the service is
                // already connected, and at this point it is not, because binding starts in
                // onStart.
                refreshPlaylistAdapter();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // Records the rotation at creation; the display can be null, in which case lastRotation
        // keeps its -1 default.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 tells applyToolbarColors to take the foreground color from the toolbar theme
        // until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Works out activeColor and inactiveColor and tints every control with them: the transport
     * buttons and time texts get activeColor, and the shuffle and repeat indicators get
     * inactiveColor. Any view not found in the layout is skipped.
     */
    private void applyToolbarColors(int swatchColor)
    {
        // -1 means no swatch color was given, so the toolbar theme decides
        if (swatchColor == -1) {
            int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme_id));
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor falls back to activeColor when no toolbar theme is set. With a theme, it
        // is derived from that theme and activeColor.
        inactiveColor = activeColor;
        // The theme is looked up a second time here because the swatch branch above skipped the
        // first lookup.
        int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme_id), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Called with colors taken from the toolbar image. -1 means a color was not found. A missing
     * title color leaves the controls background as it is, and a missing link color makes
     * applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int linkColor)
    {
        // Only a real swatch color is stored and applied as the background of the inflated
        // controls layout.
        if (titleColor != -1) {
            toolbarSwatchColor = titleColor;
            LinearLayout viewToColor = findViewById(R.id.music_controls);
            if (viewToColor != null) {
                viewToColor.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // linkColor becomes the active tint; with -1 the theme supplies it instead.
        applyToolbarColors(linkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Lower-cases a fixed word and adds a suffix, which gives "audio_event".
     */
    private static String getEventName()
    {
        String title = "Audio";
        return title.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Inflates the music controls from their ViewStub and registers this activity as click
     * listener on all six control buttons. Buttons missing from the layout are skipped one by one.
     */
    private void initializeLayout()
    {
        // The stub exists only until it is inflated, because inflation replaces it in the view
        // tree.
        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout
            // gives it.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons are wired once and not kept.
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
    }

    /**
     * Binds the playback service and registers the broadcast receivers for each visible period of
     * the screen, then draws the controls from whatever state is known so far.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Stored in a field; the bind request below sends player type 0 no matter what this
        // returns.
        player = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind request while the first is still connecting. Only
        // onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, Audio585749.this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if needed.
            // playbackConnection.onServiceConnected then receives it and refreshes the UI.
            serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // These five actions make up the playback feedback that AudioServiceReceiver handles. They
        // go through the local broadcast manager, so they only reach receivers in this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev445584.app1024500.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // SetRingtoneService reports success or error through these actions after setSystemAudio
        // starts it.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager reports loaded, not loaded, saved, expanded and error.
        // PlaylistManagerReceiver acts on each one.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects, this shows the disabled "no track" state.
        // onServiceConnected calls it again with real data.
        refreshPlaybackUi();
    }

    /**
     * Tells whether the playlist comes through the manager, which can expand it, or is built
     * locally. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created on the main thread along with the activity, so runnables posted to it touch views
     * and dialogs on that thread.
     */
    private final Handler mainHandler = new Handler();

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists need work on restart. If the manager last expanded the list, it is
     * expanded again; if it last saved it, the list is reloaded with a 24-hour maximum age; any
     * other status causes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus pm_status_requested = Audio585749_PlaylistManager.getStatus(this);
            if (pm_status_requested == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else {
                if (pm_status_requested == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    private int lastRotation = -1;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the scroll position and current track on every pause, so a later
     * refreshPlaylistAdapter can scroll back to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        // Clears the flag that onRetainCustomNonConfigurationInstance set, so it is true only
        // between that call and the next pause.
        retainingInstance = false;
    }

    /**
     * Undoes everything onStart set up and saves the playlist, so a stopped screen neither holds
     * the service nor receives broadcasts.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding; an expansion
        // requested here asks the manager itself to save afterwards.
        if (playlistExpandable) {
            if (!Audio585749_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync task makes its loop stop at the next track and stops onPostExecute
        // from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed bind is undone, and so is one still pending when the screen stops.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // After unregistering, each field is set to null so the next onStart registers a fresh
        // receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these cached views makes refreshPlaybackUi look them up again and makes
        // progressUpdater stop rescheduling itself.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred spinner request.
        stopRefreshSpinner();
    }

    /**
     * Stops any metadata task first, so its callback does not show dialogs on a destroyed
     * activity. pendingItem was already written to the bundle if one was saved.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info dialog text, the scroll offset, the spinner and refresh flags and the
     * title under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity can restart the lookup (onCreate treats it as
        // gettingTrackInfo).
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Keeps the last stored URL so isNewTrackUrl can compare against it after recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last restored or zero value of trackInfoScrollY goes out.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies the manager's results on the main thread: a loaded or expanded list replaces the
     * shown one and, where it applies, the service's list. A missing saved file leads to an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For a loaded list, the stored modes are applied again, the list is merged into the
            // service, the adapter and indicators are refreshed, and the list is saved. The
            // playback UI is then redrawn, with the blink restarted if this list is paused.
            if ("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService must be worked out before `playlist` is replaced below. It asks
                // whether the service holds no playlist or the one this screen showed until now.
                // Only in that case is the service moved onto the loaded list; a service playing
                // some other playlist is left alone.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap because the list read from the file can carry
                // other modes; the user's stored choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static current playlist rather than
                // the intent, so a null there means nothing usable arrived and the broadcast
                // changes nothing.
                Playlist loadedPlaylist = Audio585749_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist can return early when the service holds a different
                    // list. The updateService flag computed above still covers a service with no
                    // list or the old list.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back with the stored modes
                    // applied.
                    savePlaylist();
                    // startPosition 0 makes the service start the next track from its beginning.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list gets the blinking time display back, as it
                    // does after binding.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                // A list that could not be loaded, for example because no saved file is young
                // enough, is rebuilt by expansion from the resource arrays.
                if ("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    requestPlaylistExpand();
                } else {
                    // Same steps as a load, except there is no save here, because the expand
                    // request already asked for SAVE_AFTER_EXPANDING, and no UI redraw. The
                    // spinner stops whatever the result.
                    if ("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Computed before playlist is replaced, for the same reason as in the
                        // loaded branch.
                        boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio585749_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            mergeServicePlaylist(playlist);
                            refreshPlaylistAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (updateService) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // Runs even when no list came back, so the spinner never keeps turning
                        // after an expansion ends.
                        stopRefreshSpinner();
                    } else {
                        if ("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // The status travels as an enum name; Enum.valueOf throws if the
                                // name matches no PlaylistStatus constant.
                                String statusName = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        {
                                            break;
                                        }
                                        case ERROR_LOADING:
                                        {
                                            break;
                                        }
                                        // Of the error statuses, only a failed expansion changes
                                        // the UI, because only expansion starts the spinner.
                                        case ERROR_EXPANDING:
                                        {
                                            stopRefreshSpinner();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }
    /**
     * Receives the cache service through the same ServiceBinder pattern as playback and marks it
     * bound before the cache calls that follow.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service in a reference object; get() is read once here and the
            // result is kept in cacheService.
            cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio585749_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // A dropped cache connection also clears cacheController.
            cacheServiceBound = false;
            cacheController = null;
        }

    };
    /**
     * Runs on a background thread and reconciles each track's cache entry with the files on disk
     * and with what the service is playing. It returns whether any entry changed, so onPostExecute
     * redraws the list only when needed. host must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * The activity whose playlist, cacheService and audioService the task reads. It is
         * assigned from outside, and the task keeps no copies of those fields.
         */
        Audio585749 host;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Does nothing without a playlist and a cache service. With a service, it also marks the
         * current track as playing, streaming or paused and stops stale play marks; without one,
         * it only checks disk state.
         */
        @Override
        protected final Boolean doInBackground(Object... args)
        {
            Playlist currentPlaylist = host.playlist;
            boolean updatedCacheState = false;
            if (currentPlaylist != null && host.cacheService != null) {
                // When this is false, every file-exists test below is false as well. Protected
                // entries then lose protection and downloaded entries go back to NONE without the
                // disk being looked at.
                boolean removeNonExistentCache = CacheSettings.isAvailable();
                boolean autoDownloadNew = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // This reads host.playlist again rather than using currentPlaylist; both refer
                    // to the field as it stood at that moment.
                    boolean isPlayingThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // For another playlist, an empty item is used as the "playing" item, so
                    // isPlayingThisTrack only matches an item that equals an empty one.
                    AudioItem playingItem = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = host.playlist.size();
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // at the next track.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingThisTrack = item.matches(playingItem);
                            // Only entries that are already downloaded are reconciled; other
                            // tracks skip straight to the play-state marks below.
                            if (host.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // A protected entry whose file is gone loses its protection. For
                                // example, with removeNonExistentCache true and the file deleted,
                                // setProtected(uri, false) runs and the list is marked for a
                                // redraw.
                                if (cacheItem.isProtected) {
                                    boolean protectedFileExists = removeNonExistentCache && host.fileExistsInCache(cacheItem.fileName);
                                    if (!protectedFileExists) {
                                        host.cacheService.setProtected(uri, false);
                                        updatedCacheState = true;
                                    }
                                } else {
                                    // An unprotected DOWNLOADED entry becomes protected when its
                                    // file exists and is reset to NONE when it does not; both
                                    // cases count as a change.
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean fileExists = removeNonExistentCache && host.fileExistsInCache(cacheItem.fileName);
                                        if (fileExists) {
                                            host.cacheService.setProtected(uri, true);
                                        } else {
                                            host.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                        }
                                        updatedCacheState = true;
                                    }
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream, because a
                                // stream has no file to fetch.
                                if (autoDownloadNew && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) && (!isPlayingThisPlaylist || !isPlayingThisTrack)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is marked STOPPED, so
                                    // the rows show no more than one active track.
                                    host.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    updatedCacheState = true;
                                }
                            }
                            // The current track's mark follows the service: playing gives
                            // STREAMING or PLAYING depending on isStreaming, and paused gives
                            // PAUSED; any other state leaves it unchanged.
                            if (isPlayingThisPlaylist) {
                                if (isPlayingThisTrack) {
                                    if (host.audioService.isPlaying()) {
                                        if (host.audioService.isStreaming()) {
                                            host.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        } else {
                                            host.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        }
                                        updatedCacheState = true;
                                    } else if (host.audioService.isPaused()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                        updatedCacheState = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, only the disk checks run, and the same protect and
                    // reset rules apply as in the branch above.
                    int trackCount = host.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                if (cacheItem.isProtected) {
                                    boolean fileExists = removeNonExistentCache && host.fileExistsInCache(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setProtected(uri, false);
                                        updatedCacheState = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean fileExists = removeNonExistentCache && host.fileExistsInCache(cacheItem.fileName);
                                        if (fileExists) {
                                            host.cacheService.setProtected(uri, true);
                                        } else {
                                            host.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                        }
                                        updatedCacheState = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return new Boolean(updatedCacheState);
        }

        /**
         * Runs on the main thread once the walk ends and redraws the rows only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // recyclerView is checked because the host may have lost its views by the time the
            // task finishes.
            if (!isCancelled() && updated && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cleared when the cache service connection drops.
     */
    private CacheController cacheController;
    /**
     * The running sync task. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Drives the blinking time display while playback is paused; each tick flips the current-time
     * view between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on. stopBlinking forces it visible again at the end.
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
     * Moves the seek bar and time text to the service position once per second. It posts itself
     * again only while the service is playing, so the chain ends on pause or stop, or once onStop
     * sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // -1 means the service has no position. The text shows "0:00", and the seek
                    // bar limits the -1 to its minimum.
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                    else {
                    	seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    if(audioService.isPlaying()) {
                    	seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to fill a new empty playlist from the resource arrays and save it to the
     * JSON file when done; the outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand()
    {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585749_PlaylistManager.class);
        // The list is built without tracks and with the same path, modes and owner as the local
        // build in onCreate, so a finished expansion has the same identity.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio585749/playlist_1024500_445584_585749";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist newList = playlistBuilder.build();
        // The empty list goes through the manager's static slot because the intent only carries
        // resource ids and the file name.
        Audio585749_PlaylistManager.setCurrentPlaylist(newList);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585749_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585749_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585749_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585749_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585749_playlist.json");
        // Because of this flag, the EXPANDED branch of the receiver does not need to save again.
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // If the menu does not exist yet, this only records a request, which onCreateOptionsMenu
        // carries out later.
        startRefreshSpinner();
    }

    /**
     * Installs or updates the list adapter, scrolls to the row saved at the last pause, and then
     * carries out any pending auto-play once the service is connected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585749);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This reads the activity's own preferences, where savePlaylistState stores listIndex; 0
        // is used when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service. Without either, the pending
        // track stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. A service paused on this list is left as it
                // is.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was skipped, so it is not
                // retried later.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the autoPlayFirst reset below, but only in the case where
                // it is already false.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist. maxAge is passed in milliseconds, and the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.action.LOAD", null, Audio585749.this, Audio585749_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585749_playlist.json");
        // onCreate passes 86400000 (24 hours) or 0; onRestart passes 86400000.
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.action.SAVE", null, Audio585749.this, Audio585749_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585749_playlist.json");
        // The list is handed over through the manager's static slot, so it must be set before the
        // service is started.
        Audio585749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState
     * can reach its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved with the instance state and put back through a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_LOAD = 3;
    /**
     * The track whose info is being fetched. It is saved in the bundle, and a null value makes the
     * load dialog give up.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight. It is cancelled by the load dialog's cancel and in onDestroy,
     * and cleared by loadTrackInfo.
     */
    MetadataTask metadataLoader;
    /**
     * A URL compared by isNewTrackUrl. It is declared volatile, so a write from any thread is seen
     * by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track plays once the list and service are ready. onCreate resets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * -1 means no track is waiting to auto-play; any other value is a playlist position.
     */
    private int autoPlayTrack = -1;

    /**
     * Draws the seek bar, times, title and play/pause state from the service when it plays this
     * playlist; otherwise it shows the disabled "no track" state.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the field; without it
        // there is nothing to draw.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        // Another playlist in the service counts as no playback here, which makes every control
        // read as idle.
        if(audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the shown one only when the view was cleared or no
                // real title is shown. A title set by a receiver is not overwritten.
                if((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means none. The bar and text are set to zero rather than to -1.
                if(seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if(duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                // Starts the once-per-second updater chain when the service is playing.
                if(audioService.isPlaying()) {
                	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener seeks only on touches from the user and only when the service plays
            // this list. Changes made in code, such as progress updates, do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Without fromUser, every setProgress call from the updater would feed back
                    // into seekTo.
                    if(fromUser) {
                    	if(audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
            	}
            });
            // Play or pause is shown according to the service state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The idle state resets every control, stops the pause blink and redraws the rows so
            // no track looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the bound AudioService. It redraws the UI, brings the service and screen onto one
     * playlist, and carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
    	public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through a reference object that is read once here.
            audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
            serviceBound = true;
            refreshPlaybackUi();

            if(audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if(blinker != null) {
                	blinker.start();
                }
            }

            // If the service holds no list or an empty one, it gets ours. If its list matches
            // ours, the screen takes over the service's instance, so both share one track index
            // and state. A service playing some other list is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-resume is turned off whenever the list is handed over, so the service only
                // plays on an explicit request.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Adopting the service's instance means later index and mode changes on
                    // playlist reach the service directly.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Unlike refreshPlaylistAdapter, this path plays the pending track without looking
                // at the service's current state, and then clears both requests.
                if(autoPlayTrack >= 0) {
                	playTrack(autoPlayTrack);
                	autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if(autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // The indicators show the stored modes, which may differ from the modes saved with the
            // adopted list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set when a spinner start was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and startRefreshSpinner clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null when the menu is not created yet or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog is meant to be shown. The dialog's OK and cancel set it
     * false, and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It can be replaced by the manager's result or by the
     * service's own instance.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tells whether the service is playing this screen's list: false without a service or list,
     * and otherwise the result of playlist.matches on the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.matches(audioService.getPlaylist());
            }
        }
        return result;
    }

    /**
     * A tap on a row plays that row's track.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of the track at position through the service and binds first if no binding
     * is active.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            // The local index changes even if no service is connected, so the selection still
            // moves on screen.
            playlist.setCurrentIndex(position);
        }
        // The adapter's item at that position serves as the validity check; a null item or a
        // missing service stops here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            // The whole list goes to the service, so it plays from this screen's list even if it
            // held another.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio585749.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // A null titleView makes the next refreshPlaybackUi take the title from the service.
            titleView = null;
            // When the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then redraws the UI. When it is bound, the UI is redrawn right
            // away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the scroll position and track state of this activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev445584.app1024500.AudioActivity", MODE_PRIVATE);
        return pref;
    }

    /**
     * Applies a repeat mode to the service, to the local list, to the indicator and to the stored
     * preference, then shows the toast text if it is not empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // This is skipped when there is no list; the service and the preference still change.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                prefsEditor.commit();
            }
        }
        // A null or empty toast means the change shows no toast, which is how the menu calls it.
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Sets the shuffle mode on the local and service lists and shuffles them when SHUFFLE is
     * chosen; the indicator and the stored preference follow, then the optional toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list is handled separately because it can be a different instance from
        // playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports a different order. A list already in the local order is not shuffled a
                // second time.
                boolean shuffleService = (playlist == null || !servicePlaylist.hasSameOrder(playlist));
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * Reads the repeat mode from the preferences, where a missing key gives OFF. When no
     * preferences object is available, it falls back to the list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            // A stored name that matches no RepeatMode makes valueOf throw, so only values written
            // by applyRepeatMode belong under this key.
            String repeat_mode_name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat_mode_name);
        }
        // Reached only when getAudioPreferences returned null, since valueOf either returns a
        // constant or throws.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the default
     * and last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String shuffle_mode_name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle_mode_name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the list's player state and its current index in the
     * activity's preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty or not yet laid-out list, is saved as 0 so
            // the scroll back goes to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
            	listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are written only with a list; listIndex
                        // is written either way.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so a disconnect leaves a stale
     * reference that the null checks do not catch.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop.
     */
    private boolean serviceBinding = false;
    /**
     * Assigned by cacheConnection. Every use checks it for null and falls back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Inflates the list menu, keeps or removes the share and refresh items according to the flags,
     * and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuShown starts true, so share sits in the toolbar with a fixed icon.
        if (shareMenuShown) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item, and refreshItem is the handle the
        // spinner methods use.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner request recorded while refreshItem was still null is carried out here.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                // OFF and any other value fall to the default and check repeat_mode_off.
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem mi = subMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list menu. Items that leave handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
        {
            // The shuffle entries leave handled false, so after applying the mode the item also
            // goes to super.onOptionsItemSelected.
            handled = false;
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on:
        {
            handled = false;
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.repeat_mode_off:
        {
            // Repeat changes need a loaded playlist; without one the item falls through to the
            // superclass.
            if (playlist != null) {
                handled = true;
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null) {
                handled = true;
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null) {
                handled = true;
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        }
        case R.id.goto_current_track:
        {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        // The scroll position is saved before expansion, because the rebuilt list scrolls back to
        // it through refreshPlaylistAdapter.
        case R.id.refresh:
        {
            handled = true;
            savePlaylistState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Stop goes through a service intent and needs a connected service to know the stop
        // action.
        case R.id.stop:
        {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio585749.this, audioService.getClass()));
            }
            break;
        }
        // The shared text comes from the service's current track if it has one. Otherwise it comes
        // from the selected track of the local list. If both give nothing, a line with the app
        // name is used.
        case R.id.share:
        {
            handled = true;
            String nowPlaying = "";
            // For the service's track, the text is the "listening to" line plus the URL when the
            // item is remote; a "no track" title adds no line.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + nowPlayingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText wraps the result in the "listening to" string, including the
                // artist, album and year if known.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            break;
        }
        default:
        {
            break;
        }
        }
        // handled short-circuits the call, so super sees only items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * These group ids label the context menu entries and are also used as permission request
     * codes, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID = 1;
    private static final int CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID = 2;
    private static final int CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID = 3;
    private static final int CONTEXT_MENU_GET_SHARE_PERMISSION_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Read in onCreateOptionsMenu to decide whether share is shown in the toolbar or removed.
     */
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast statusToast = null;
    /**
     * -1 means no pending request. Otherwise it holds the request code and item position across
     * the permission dialog and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionItem = -1;

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and the action
     * as its group id, and onContextItemSelected reads both back.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }
        // Invalid positions give no menu entries at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item; without one the header falls back to a
            // generic title.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio, so devices without telephony do not offer it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GET_SHARE_PERMISSION_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context entry by group id, with the item id as the playlist position. Every
     * handled group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        String title = "";
        // NO_POSITION as the item id means no row position, and the entry goes straight to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Showing the load dialog starts the metadata lookup through onPrepareDialog; pendingItem
        // tells it which track to look up.
        switch (item.getGroupId()) {
        case CONTEXT_MENU_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_LOAD);
                }
            }
            break;
            // The system sound entries first need permission to write system settings, then
            // storage access; requestSettingsAndSet leads to the second step through
            // onActivityResult.
            case CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID, itemId);
                    } else {
                        requestSettingsAndSet(CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID, itemId);
                    } else {
                        requestSettingsAndSet(CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID, itemId);
                    } else {
                        requestSettingsAndSet(CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID, itemId);
                    }
                }
                break;
            // Shares the row's track text. A missing item or playlist gives an error toast and no
            // share.
            case CONTEXT_MENU_GET_SHARE_PERMISSION_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // download the track and start playing it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so intents that differ
                        // only in extras stay separate rather than being matched and reused.
                        int requestId = IdGenerator.next();
                        Playlist playlist_copy = playlist;
                        String title_copy = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev445584.app1024500.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                        if (playlist_copy != null) {
                            serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_ID", playlist_copy.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_MANAGER_PREFIX", Audio585749_PlaylistManager.getActionPrefix());
                        if (title_copy != null && !title_copy.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TITLE", title_copy);
                        }
                        Intent loadIntent = Audio585749_PlaylistManager.createLoadIntent(this, "Audio585749_playlist.json");
                        // The download carries a second PendingIntent that can reload the saved
                        // playlist; it also uses a fresh request code.
                        serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        // A bound cache service queues the download directly. Otherwise the play
                        // intent travels to AudioCacheService as an extra of a download intent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent dlIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both this group and the next one simply play the row's track.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause, if this is the current track of the playing playlist
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pausing is allowed only for the row that is the current track of the list
                    // the service is playing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio585749.this, audioService.getClass()));
                }
                break;
            case 17:
                // stop, if this is the current track of the playing playlist
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio585749.this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the current track of the playing list, the service seeks to 0 and the
                    // cached position is reset. For any other track, only the cached position is
                    // reset, and only if a cache service exists.
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isThisPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // The position is reset by the track's URI, so the row shows a fresh start
                        // next time.
                        cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    // The rows are redrawn only when something was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The delete goes directly to a bound cache service, or through an intent
                        // that starts AudioCacheService when none is bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the track at itemId as the sound type given by requestCode once storage access is
     * granted. It either acts at once or waits for onRequestPermissionsResult, which reads the
     * saved pending fields.
     */
    private void requestStorageAndSet(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingPermissionItem = itemId;
        // The pending pair is set before any dialog, because the permission callback only gets the
        // request code and reads the item from pendingPermissionItem.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, a rationale dialog comes first. Its positive button asks
            // again and the other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio585749.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else {
                // Returns with the pending pair still set, so onRequestPermissionsResult can
                // finish the job.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        } else {
            // With permission already granted, the matching sound type is set straight away; a
            // code outside the three sound types sets nothing.
            switch (requestCode) {
                case CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID:
                    setSystemAudio(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID:
                    setSystemAudio(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID:
                    setSystemAudio(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending pair is cleared after a direct set so a later callback cannot repeat it.
            pendingRequestCode = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Shows a two-button rationale dialog. Both buttons use the accept listener, which tells them
     * apart by the which value.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener accept,
            DialogInterface.OnCancelListener cancel)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, accept);
        // With the same listener on the negative button, that listener's default branch handles a
        // decline.
        builder.setNegativeButton(android.R.string.cancel, accept);
        // Back or an outside tap runs the cancel listener, which clears the pending pair.
        builder.setOnCancelListener(cancel);
        Dialog create = builder.create();
        create.show();
    }

    /**
     * Carries out the pending sound change once storage access has been granted. An empty result
     * array, as after an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CONTEXT_MENU_GET_RINGTONE_SYSTEM_PERMISSION_ID:
                // Only the first result is checked because the request asks for exactly one
                // permission.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemAudio(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GET_NOTIFICATION_SYSTEM_PERMISSION_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemAudio(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GET_ALARM_SYSTEM_PERMISSION_ID:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemAudio(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after any result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need to write system settings, then opens the system screen where the user
     * grants it; the flow continues in onActivityResult with CHANGE_RINGTONE_REQUEST_CODE.
     */
    private void requestSettingsAndSet(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingPermissionItem = itemId;
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the per-app "modify system
                            // settings" page for the package named in the data URI.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI uses the "package:" scheme, so the settings page opens
                            // for this app.
                            intent.setData(Uri.parse("package:com.mivorio.dev445584.app1024500"));
                            startActivityForResult(intent, CHANGE_RINGTONE_REQUEST_CODE);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so the method
     * returns true there; from M on, it reports Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Checks whether the cached file with the given name is present on disk
    private boolean fileExistsInCache(String name)
    {
        // Returns false without touching the disk when there is no cache service or the name is
        // null or empty.
        return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getFilePath(name)).exists();
    }

    /**
     * Fills the track-info fields from the item and any Shoutcast data, then shows the info
     * dialog. The work is posted to mainHandler so views and dialogs are touched on the main
     * thread whatever thread calls this.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clearing the task and item first means onSaveInstanceState will no longer save a lookup
        // that has already finished.
        metadataLoader = null;
        pendingItem = null;
        // Always non-null, since mainHandler is a final field initialised at construction.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_LOAD);
                    // Uses the platform line separator, so the breaks match the device.
                    String linebreak = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object,
                    // or null, means "no stream data".
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Radio" and song title "Tune" give "Radio", two line
                        // breaks, then "Tune". An empty song title leaves just "Radio".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linebreak + linebreak + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status (any non-zero status counts
                        // as online), current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linebreak +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + linebreak +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + linebreak +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + linebreak +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are left empty, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. A null URL gives false,
     * so the caller treats it as already known.
     */
    private boolean isNewTrackUrl(String url)
    {
        boolean show = false;
        if (url != null) {
            // equals on the URL allows lastBadHtml to be null, which makes any non-null URL count
            // as new.
            if (!url.equals(lastBadHtml)) {
                show = true;
            }
        }
        return show;
    }

    /**
     * The time and title views are found lazily by their setters and cached; onStop clears
     * titleView.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The text last shown as title. It is saved with the instance state and compared with the "no
     * track" string to tell whether a real title is shown.
     */
    String statusText;
    /**
     * The request code for the write-settings screen. It is kept apart from the permission codes 1
     * to 3 and checked in onActivityResult.
     */
    private static final int CHANGE_RINGTONE_REQUEST_CODE = 50;
    /**
     * -1 until onCreate resolves it.
     */
    int appNameRes = -1;
    private SeekBar seekBar;

    /**
     * Creates the managed dialogs; each id is built once and reused until removeDialog, while
     * onPrepareDialog refreshes the content before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch(id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so later prepares and onSaveInstanceState
            // reach the same instance the dialog shows.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Both OK and cancel clear showingTrackInfo, so a recreated screen does not
                    // show the dialog again.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            result = builder.create();
            break;
        }
        // An indeterminate progress dialog stays up while metadata is fetched. loadTrackInfo
        // removes it, or the user cancels it.
        case DIALOG_TRACK_LOAD:
            ProgressDialog pdlg = new ProgressDialog(Audio585749.this);
            result = pdlg;
            pdlg.setMessage(getString(R.string.getting_track_info));
            pdlg.setIndeterminate(true);
            pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the task and removes the dialog, so the next showDialog
                    // builds it again and onPrepareDialog starts a fresh lookup.
                    if (metadataLoader != null) {
                        metadataLoader.cancel(true);
                        metadataLoader = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_LOAD);
                    }
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * For the info dialog, it shows the stored fields with each section visible only when its text
     * is set. For the load dialog, it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            // While showingTrackInfo is false the view keeps whatever it last showed.
            if(this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the "no title" string instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, based on
                // whether the matching field is non-empty; the album, year, Shoutcast and
                // description sections repeat this pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when there is a description,
                        // since that section is the one that makes the dialog long.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout; before layout the
                            // content has no height yet and the scroll would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_TRACK_LOAD:
            // A null pendingItem means there is nothing to look up. Removal and the toast are
            // posted so they run after showDialog returns, not from inside the prepare callback.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new ShowTrackInfoErrorRunnable(this));
                }
                return;
            }
            // For a live stream, the Shoutcast lookup runs only for a URL that isNewTrackUrl
            // reports as new; otherwise the info shows at once with empty stream data.
            if (item.type.isLiveStream()) {
                // pendingItem is set again and the task stored in metadataLoader, so a cancel or
                // onDestroy can stop the lookup.
                if (isNewTrackUrl(item.uri)) {
                    pendingItem = item;
                    TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                    metadataLoader = task;
                    task.execute(item.uri);
                } else {
                    // loadTrackInfo posts the dialog work, so it does not run inside this prepare
                    // callback.
                    loadTrackInfo(item, ShoutcastInfo.empty());
                }
                return;
            }
            // Stored files and remote URLs share one callback type, ShowTrackInfoListener, which
            // is different from the one used for streams.
            pendingItem = item;
            ShowTrackInfoListener callback = new ShowTrackInfoListener(this, item);
            // Asset tracks are read from the APK through an AssetFileDescriptor.
            if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(callback);
                metadataLoader = task;
                try {
                    // The playlist folder, if set and non-empty, is prefixed. For example, folder
                    // "audio" and URI "a.mp3" open "audio/a.mp3".
                    String baseFilename = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null) {
                        if (!"".equals(folder)) {
                            baseFilename = folder + "/" + baseFilename;
                        }
                    }
                    AssetFileDescriptor assetFd = this.getAssets().openFd(baseFilename);
                    task.execute(assetFd);
                } catch (IOException ioex) {
                    // When the asset cannot be opened, the lookup is dropped and
                    // ShowTrackInfoRunnable is posted with the item.
                    ioex.printStackTrace();
                    metadataLoader = null;
                    pendingItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
                }
                return;
            }
            // Any other item is treated as remote, and its metadata is read from the URI.
            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            metadataLoader = task;
            task.execute(item.uri);
            break;
        }
    }

    /**
     * Handles the return from the write-settings screen. When the grant is now in place and a
     * request is pending, it moves on to the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only this code is handled here; every result still reaches the superclass afterwards.
        if (requestCode == CHANGE_RINGTONE_REQUEST_CODE) {
            // The grant is checked directly rather than through resultCode.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingPermissionItem != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingPermissionItem);
                    }
                }
            } else {
                // Without the grant, the pending pair is cleared so a later permission result
                // cannot act on it.
                pendingRequestCode = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType player = PlayerType.STREAM;

    /**
     * These flags control which context menu entries are added, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Reports whether the device has a phone radio. A device with no TelephonyManager counts as
     * having one, and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        boolean telephonyPresent = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE covers devices without cellular hardware.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyPresent = false;
            }
        }
        return telephonyPresent;
    }

    /**
     * Asks SetRingtoneService to set the track at position as ringtone, notification or alarm
     * sound. It first checks external storage, the index, stream type and telephony, and answers
     * each failure with a toast.
     */
    private void setSystemAudio(int position, int type)
    {
        String extstorstate = Environment.getExternalStorageState();
        // Needs mounted external storage; otherwise the toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(extstorstate)) {
            String msg;
            if (playlist != null) {
                // An invalid position becomes null and gives the "could not get item" toast.
                final AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // Live streams have no file that could become a system sound.
                if (item.type.isLiveStream()) {
                    msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean telephonyPresent = hasTelephony();
                // Without telephony only the ringtone is refused; notification and alarm sounds
                // still go ahead.
                if (!telephonyPresent) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The item, the playlist folder and the sound type go as extras. The service
                // reports back through the broadcasts that SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; the only callers here pass the three types
     * listed.
     */
    private String getSoundTypeName(int type)
    {
        String result = "";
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
        // Any other type throws IllegalArgumentException rather than returning an empty name.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds the "listening to" text for an item: its title with artist, album and year in
     * brackets, plus the URL for remote items, or just the URL when there is no title.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Null and empty values both count as missing.
                boolean haveArtist = ((artist != null) ? artist.length() > 0 : false);
                boolean haveAlbum = ((album != null) ? album.length() > 0 : false);
                boolean haveYear = ((year != null) ? year.length() > 0 : false);
                // The parts present are joined with ", ". For example, title "Song", artist "A",
                // no album and year "1999" give "Song (A, 1999)"; with no parts at all, no
                // brackets are added.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items get their URL after a space, so a shared link can be followed.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                // Without a title, the URL is used if it is non-empty; otherwise the title stays
                // empty.
                String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        title = item.uri;
                    }
                }
            }
        }
        // The result is always passed through the listening_to format string, with an empty title
        // for a null item.
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles the transport and indicator buttons: play, pause and stop go to the service,
     * previous and next go to the service or the local list, and the two indicators change the
     * modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole local list to the service first, so it plays this
                    // screen's list from the current index, or from 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio585749.this, audioService.getClass());
                    // This index becomes the service's TRACK_INDEX extra.
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio585749.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio585749.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this list. Otherwise
                // only the local selection moves, and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio585749.this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio585749.this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the move was a user action rather than the
                    // end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh action to show progress. When the menu item does not exist yet, the
     * request is recorded so onCreateOptionsMenu can carry it out.
     */
    private void startRefreshSpinner()
    {
        // Expanding the action view clears the deferred request, since the spinner is now showing.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred request in either case.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list; with both, the new list is handed over
        // unless the early return below applies.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below, which all go through Playlist matching.
                Playlist.prepareCompare();
                // If the service already holds this screen's list object, the index needs no
                // fixing and only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing some other list keeps it, and this method returns without
                    // changing anything.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by URI. For example, an item that moved from index 3 to 5 is found
                    // at 5; an item in neither gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state, so savePlaylistState stores the
                // real playing state.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 makes the next track start from its beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows play or pause, never both. Pause appears only when playing is true and the service is
     * on this screen's list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of another list shows the play button, because pressing it moves the service to
        // this list.
        boolean is_playing_this_playlist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (is_playing_this_playlist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (is_playing_this_playlist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle indicator with activeColor for SHUFFLE and otherwise resets the icon with
     * inactiveColor. SHUFFLE changes only the tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ibShuffle = findViewById(R.id.indicator_shuffle);
        if(ibShuffle != null) {
            switch(shuffleMode) {
            // The colors are the ones applyToolbarColors last computed, so calling this before
            // that uses the field defaults.
            case SHUFFLE:
                ibShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat icon and tint per mode: OFF is the plain icon with inactiveColor, ONE_TRACK
     * the repeat-one icon with activeColor, and ALL_TRACKS the plain icon with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView ivRepeat = findViewById(R.id.indicator_repeat);
        if(ivRepeat != null) {
            switch(repeatMode) {
            case OFF:
                ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK is the only mode with its own icon; the others share the plain repeat icon
            // and differ only by tint.
            case ONE_TRACK:
                ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ivRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The starting tint until applyToolbarColors replaces both values in onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Shows msg in the shared status toast and ignores null or empty text.
     */
    private void showToast(String msg)
    {
        if (msg != null) {
            if (msg.length() > 0) {
                // The toast is made once and then only gets new text, so a fresh message replaces
                // one still on screen.
                if (statusToast == null) {
                    statusToast = Toast.makeText(Audio585749.this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(msg);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Sets the total-time text, finding the view on first use; a layout without the view leaves
     * the call with no effect.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows a title and also records it as statusText, which is saved with the instance state and
     * compared by refreshPlaybackUi and the receiver.
     */
    private void setTrackTitle(String title)
    {
        // statusText changes even when no title view exists, so the saved state still follows the
        // latest title.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ends the pause blink and makes the time visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null) {
            // The blink is only stopped once the time view has been found, since a blink before
            // that has nothing to hide.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean ringtoneSet = "com.mivorio.dev445584.app1024500.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet) {
                "com.mivorio.dev445584.app1024500.SetRingtoneService.ERROR".equals(action);
            }
        }

    }
    /**
     * Applies playback broadcasts to the UI: state changes, seek position, title text and errors.
     * Broadcasts that arrive while the service plays another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check comes before the action is read, so no broadcast for another list changes
            // this screen.
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (!isThisPlaylist) {
                return;
            }
            if("com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.STATE");
                intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.PLAYER_TYPE", 0);
                // The state travels as a name. Enum.valueOf throws for a missing or unknown name,
                // so the service must always send a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                // During preparation the new title shows and the pause button appears. The time
                // resets to zero and any pause blink stops.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                	stopBlinking();
                	if(seekBar != null) {
                    	seekBar.setProgress(0);
                	}
                	setCurrentTime("0:00");
                    break;
                // On stop the seek bar is looked up again if needed, and the controls are reset; a
                // real title is blanked, while "no track" stays.
                case Stopped:
                    if(seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if(seekBar != null ) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Compares against the "no track" string so that string is not replaced by a
                    // blank.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // On play, the full redraw also restarts the once-per-second progress chain.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                	stopBlinking();
                    break;
                // On pause, the time display starts blinking; stopBlinking ends it on the next
                // play, prepare or stop.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null) {
                    	blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so their play marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev445584.app1024500.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                	// A missing position extra counts as 0.
                	int seekPosition = intent.getIntExtra("com.mivorio.dev445584.app1024500.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                	setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if("com.mivorio.dev445584.app1024500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.NOW_PLAYING_TEXT");
                // A real text is shown unless the service is stopped while a real title is shown,
                // in which case the title is blanked as in the Stopped case.
                if((trackTitle != null) && (trackTitle.length() != 0)) {
                    if(audioService != null) {
                        // A stopped service can still send its last title; this keeps the blanked
                        // title from coming back.
                        if((audioService.getState() == AudioService.PlayerState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        		trackTitle = "";
                            }
                        }
                    }
                }
                else {
                	// A null or empty text shows the "no track" string.
                	trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if("com.mivorio.dev445584.app1024500.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev445584.app1024500.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
        }
    }
}
