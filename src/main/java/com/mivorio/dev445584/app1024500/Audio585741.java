package com.mivorio.dev445584.app1024500;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A player screen: its playlist, whose arrays hold a podcast feed, is loaded from its saved file by
 * its PlaylistManager, or expanded by it when there is none; a tapped track plays through
 * AudioService with the music controls following; the context menu shows a track's info.
 */
public class Audio585741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String FOLDER = "Audio585741/playlist_1024500_445584_585741";
    private static final String PLAYLIST_FILE = "Audio585741_playlist.json";
    private static final String EXTRA = "com.mivorio.dev445584.app1024500.extra.";
    private static final String MANAGER_EXTRA = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.";
    private static final String BROADCAST = "com.mivorio.dev445584.app1024500.broadcast.";

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585741_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean blinkVisible;
    private final Handler handler = new Handler();

    View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    MetadataTask metadataTask;
    /**
     * The stream whose status page cannot be had; written by TrackLoadCallback on any thread.
     */
    volatile String lastBadHtml;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            followPlayer();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /**
     * Player broadcasts count only while the player is on this playlist; the playlist manager's
     * results bring the playlist, or its expansion when no saved one could be loaded.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio585741_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audio585741_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio585741_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist newPlaylist = Audio585741_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(new PlaylistAdapter(Audio585741.this, Audio585741.this,
                                Audio585741.this, playlist, R.layout.audio_list_row_audio585741));
                    } else {
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    }
                    followPlayer();
                }
            } else if (!isPlayingPlaylist()) {
                return;
            } else if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                updatePlayerUi();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                int seekPosition = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                currentTimeView.setText(TimeFormat.format(seekPosition));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                setTrackTitle(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            } else if ((BROADCAST + "ERROR").equals(action)) {
                setTrackTitle(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    };

    /**
     * While paused, each tick flips the current-time label between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Moves the seek bar and the time on, reposting itself every 1000 ms while the player plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (isPlayingPlaylist() && audioService.isPlaying()) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                currentTimeView.setText(TimeFormat.format(position));
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585741_activity_title);

        // The inflated panel keeps its own id, R.id.music_controls.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.setInflatedId(ViewStub.NO_ID);
        musicControlsStub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // No shuffle or repeat mode is offered here, so their indicators are not shown.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setVisibility(View.GONE);
        }
        trackTitleView = findViewById(R.id.track_title);
        currentTimeView = findViewById(R.id.time_current);
        totalTimeView = findViewById(R.id.time_total);
        seekBar = findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                    currentTimeView.setText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (savedInstanceState != null) {
            // Restore track info, if applicable
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // The saved playlist is taken while it is at most one day old; otherwise the manager
        // answers PLAYLIST_NOT_LOADED and the playlist is expanded. A busy manager's broadcast
        // brings it anyway.
        if (!Audio585741_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio585741_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                    .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        }

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audio585741_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio585741_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio585741_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(playerConnection);
        audioService = null;
        localBroadcastManager.unregisterReceiver(receiver);
        seekBar.removeCallbacks(progressUpdater);
        blinker.stop();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent when no fetch is running, and restored as null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
    }

    /**
     * The track-less template goes to the manager's slot before the service starts; the manager
     * expands the resource arrays into it and saves the result.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = FOLDER;
        Audio585741_PlaylistManager.setLastPlaylist(builder.build());
        Intent intent = new Intent(Audio585741_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio585741_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio585741_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio585741_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585741_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585741_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A player on this same list (by id) but on another instance gets ours, with its track made
     * current in it, so the list and the player share one instance; the controls then follow it.
     */
    private void followPlayer() {
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null && playlist != playerPlaylist && playlist.matches(playerPlaylist)) {
            playlist.setCurrentIndex(playlist.indexOf(audioService.getCurrentItem()));
            playlist.playerState = audioService.getState();
            audioService.setPlaylist(playlist);
        }
        if (isPlayingPlaylist()) {
            setTrackTitle(audioService.getNowPlayingText());
        }
        updatePlayerUi();
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The player gets this playlist, starting at the track's beginning, then a play command for
     * the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null && audioService != null) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent send = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            send.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            startService(send);
        }
    }

    /**
     * Play starts the current track, or the first; the others act only while the player is on
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (isPlayingPlaylist()) {
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    /**
     * The controls follow the player while it is on this playlist: play or pause, the times and
     * the seek bar, polled once a second while playing, and the time blinking while paused.
     */
    private void updatePlayerUi() {
        boolean ours = isPlayingPlaylist();
        boolean hasTrack = ours && audioService.hasTrack();
        boolean playing = ours && audioService.isPlaying();
        int position = hasTrack ? audioService.getCurrentPosition() : 0;
        seekBar.setEnabled(hasTrack);
        seekBar.setMax(hasTrack ? audioService.getDuration() : 0);
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormat.format(position));
        totalTimeView.setText(TimeFormat.format(hasTrack ? audioService.getDuration() : 0));
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.removeCallbacks(progressUpdater);
        if (playing) {
            seekBar.postDelayed(progressUpdater, 1000);
        }
        if (ours && audioService.isPaused()) {
            blinker.start();
        } else {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Empty or missing text shows the no-track placeholder.
     */
    private void setTrackTitle(String title) {
        trackTitleView.setText(title != null && title.length() > 0 ? title : getString(R.string.no_track));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int listPosition) {
        AudioItem item = playlist != null ? playlist.getItem(listPosition) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Group 6 is track info, and the item id the list position. A position that no longer holds a
     * track (the playlist was replaced meanwhile) leaves no track pending: dialog 3 shows the toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 6) {
            pendingTrack = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * The track-info helpers call these three once a fetch is over: hideBlink right after dialog 3
     * is removed drops the finished task, startRefreshAnimation drops the pending track, and
     * refreshPlaylistAdapter, once the fields are set, opens dialog 2 at its top.
     */
    void hideBlink() {
        metadataTask = null;
    }

    void startRefreshAnimation() {
        pendingTrack = null;
    }

    void refreshPlaylistAdapter() {
        trackInfoScrollY = 0;
    }

    /**
     * The stream's status from TrackLoadCallback, on any thread: the dialog work is posted to the
     * handler. Empty info (compared by reference) leaves the item's title alone.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String nl = System.getProperty("line.separator");
                trackTitle = item.title;
                trackShoutcast = "";
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        trackTitle += nl + nl + info.getSongTitle();
                    }
                    trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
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
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                    }
                    pendingTrack = null;
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows each section only when it has text. Preparing dialog 3 starts the fetch, so
     * it starts again after recreation: a stream's status page (none for one known to have none),
     * a bundled or remote file's tags, the fallback when the bundled file cannot be opened, the
     * toast when there is no track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                    ? trackTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            AudioItem item = pendingTrack;
            if (item == null) {
                handler.post(new UnableToGetInfoTask(this));
            } else if (item.type.isLiveStream()) {
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackLoadCallback(this, item));
                    metadataTask = task;
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    AssetFileDescriptor afd = getAssets().openFd(FOLDER + "/" + item.uri);
                    AssetMetadataTask task = new AssetMetadataTask(new TrackTagCallback(this, item));
                    metadataTask = task;
                    task.execute(afd);
                } catch (IOException e) {
                    handler.post(new ShowTrackInfoTask(this, item));
                }
            } else {
                RemoteMetadataTask task = new RemoteMetadataTask(new TrackTagCallback(this, item));
                metadataTask = task;
                task.execute(item.uri);
            }
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
