/*
 * Plays this screen's playlist through a bound AudioService and mirrors the service's state in the
 * music controls and seek bar. onCreate asks Audio585725_PlaylistManager to load the saved JSON
 * file. A PLAYLIST_NOT_LOADED broadcast leads to expandPlaylist, and a loaded or expanded playlist
 * reaches the RecyclerView through updateAdapter. onStart binds the service and registers two
 * local receivers, and onStop undoes both; service broadcasts are acted on only while the service
 * holds a playlist matching this one. The Track info menu entry stores pendingAudioItem and shows
 * a progress dialog; its onPrepareDialog starts one of three metadata fetches, whose callbacks
 * fill the trackInfo fields and show the info dialog.
 */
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Audio player screen for the podcast playlist of Audio585725. Its track arrays hold an expandable
 * entry, so the playlist always comes through Audio585725_PlaylistManager: the saved
 * Audio585725_playlist.json while it is fresh, else an expansion. A tapped track plays through
 * AudioService, whose broadcasts the music controls follow. Track info is fetched on a context
 * menu entry and shown through the nested helpers below.
 */
public class Audio585725
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Marks this screen's context menu entries. The item id carries the track's playlist index,
     * which onContextItemSelected reads back.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    /**
     * Ends with a dot so that "action.LOAD", "action.EXPAND" or "broadcast." plus an event name
     * can be appended to form the manager's action strings.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev445584.app1024500.Audio585725.PlaylistManager.";
    /**
     * Prefix for the extra keys exchanged with AudioService, such as EXTRA + "TRACK_INDEX" or
     * EXTRA + "STATE".
     */
    private static final String EXTRA = "com.mivorio.dev445584.app1024500.extra.";

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only once the binding connects and cleared in onDestroy. The uses here go through a null
     * check or through isPlayingPlaylist first.
     */
    private AudioService audioService;
    /**
     * Null while unregistered. onStart registers only when it is null, so repeated starts never
     * register a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated when the track-info dialog is first created, then filled by onPrepareDialog and
     * read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's texts, set by showTrackInfo and the helpers: title, artist, album,
     * year, the stream section's status text and the description section's item URI.
     * showingTrackInfo is true while the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved across recreation so that onPrepareDialog
     * can start the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch, if any. It is cancelled on destroy or when the progress dialog is
     * cancelled, and nulled by each result path.
     */
    MetadataTask metadataTask;
    /**
     * The stream URL whose status page last failed for good; it is not asked again.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    /**
     * Null until the manager delivers a playlist. It may be swapped for the service's own instance
     * when the two match.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    /**
     * The visibility the next blink tick applies. It starts false, so the first tick hides the
     * label, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so the runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the running
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // A service already holding this playlist shares its instance, and so its current
            // index, with the screen.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.matches(audioPlaylist)) {
                playlist = audioPlaylist;
                updateAdapter();
            }
            // The refresh in onStart ran before the service was known, so the UI is rebuilt again
            // now that it is.
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly; audioService keeps its last
            // value.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the elapsed-time label; stopBlink ends on VISIBLE.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the service once a second while it plays this playlist; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The check ends the loop as soon as the service switches to another playlist or the
            // views are gone.
            if (seekBar != null && isPlayingPlaylist()) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(Math.max(position, 0));
                // An unknown position of -1 sets the bar to 0 and the label to 0:00; for example,
                // 65000 is formatted by TimeFormat.
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Reposts only while playing, so a pause ends the loop until refreshPlaybackUi
                    // runs it again.
                    seekBar.postDelayed(Audio585725.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material"; Up is offered only when it
        // answers true.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same parent array that the root screen reads, so Up leads back to the list of
        // screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585725_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585725_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's id.
        musicControlsStub.setInflatedId(View.NO_ID);
        musicControlsStub.inflate();
        // Looked up only after inflate, since these views exist only once the stub has been
        // replaced.
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        // All four buttons go through onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // No shuffle or repeat mode is offered here, so their indicators are not shown.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setVisibility(View.GONE);
        }
        seekBar = findViewById(R.id.seekbar);
        currentTimeView = findViewById(R.id.time_current);

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so changes to the rows skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Restores what onSaveInstanceState wrote: the track-info dialog's texts, whether it shows,
        // and the item of a running fetch, which onPrepareDialog starts again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // Maximum age of the saved file: 24 h. PLAYLIST_NOT_LOADED then starts an expansion.
        loadPlaylist(86400000L);

        // The ad loads into its container after the rest of the screen is set up.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback then
        // sets audioService.
        if (!serviceBound) {
            Intent intent = new Intent("com.mivorio.dev445584.app1024500.audio.action.START", null, this, AudioService.class);
            // The player type goes into the bind intent under the shared extra prefix.
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
                // Each name becomes a full action such as
                // "com.mivorio.dev445584.app1024500.broadcast.STATE_CHANGED". AudioServiceReceiver
                // tells them apart by suffix.
                filter.addAction("com.mivorio.dev445584.app1024500.broadcast." + action);
            }
            // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts
            // that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
                filter.addAction(PLAYLIST_MANAGER + "broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Rebuilds the UI from whatever service state is known. Before the binding connects, this
        // shows the no_track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every onStart binds, so the binding is undone here whether or not it has connected.
        unbindService(playbackServiceConnection);
        serviceBound = false;
        // The fields are nulled so that the next onStart registers fresh receivers instead of
        // skipping them.
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Stops the one-second poll, which would otherwise keep calling the unbound service.
        seekBar.removeCallbacks(progressUpdater);
        // Also leaves the time label visible for when the screen returns.
        stopBlink();
    }

    @Override
    protected void onDestroy() {
        // A track info fetch is cancelled, so it calls back nothing.
        if (metadataTask != null) {
            // cancel(true) may interrupt the task's thread. The task then skips onPostExecute, so
            // no dialog is shown on a destroyed activity.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        // Drops the service reference, since the binding was already undone in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so getParcelable in onCreate yields null
        // otherwise.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; onCreate falls back to 0 without
        // it.
        if (showingTrackInfo && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Asks the manager to load Audio585725_playlist.json with the given maximum age in ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.LOAD", null, this, Audio585725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", "Audio585725_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Hands the manager the template (asset folder and owner) and the four arrays; the expanded
     * playlist is saved to Audio585725_playlist.json.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request does not hold this activity.
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, getApplicationContext(), Audio585725_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585725/playlist_1024500_445584_585725";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The template goes into the manager's static current playlist, not into the intent.
        // PlaylistManagerReceiver later reads the expanded result from that same holder.
        Audio585725_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio585725_track_files);
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio585725_track_titles);
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio585725_track_descriptions);
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio585725_track_types);
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_FILENAME, "Audio585725_playlist.json");
        // Saving makes the next loadPlaylist find a fresh file and skip the expansion.
        intent.putExtra(Audio585725_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void updateAdapter() {
        // The first playlist creates the adapter with this activity as both the click listener and
        // the context-menu listener. Later playlists swap their data into the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585725));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Hands the whole playlist to the service and plays the track from its beginning.
     */
    private void playTrack(int position) {
        // Without a playlist, a bound service or a valid index, the request does nothing.
        if (playlist != null && audioService != null && playlist.isValidIndex(position)) {
            // The index is set on the screen's playlist before it is handed over, so the service
            // receives the chosen track as its current one.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            // Starts from 0 ms with auto-resume off, so even a track paused midway restarts from
            // its beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index also travels in the intent, alongside the playlist's current index.
            intent.putExtra(EXTRA + "TRACK_INDEX", position);
            startService(intent);
        }
    }

    private boolean isPlayingPlaylist() {
        // The comparison uses Playlist.matches rather than identity, so an equal playlist loaded
        // separately still counts.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        String action = null;
        switch (view.getId()) {
            case R.id.play:
                // Play restarts the current track. An index of -1, meaning none is chosen, clamps
                // to 0, so the first track plays.
                playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                return;
            case R.id.pause:
                action = audioService.getPauseAction();
                break;
            case R.id.prev:
                action = audioService.getPreviousAction();
                break;
            case R.id.next:
                action = audioService.getNextAction();
                break;
            default:
                break;
        }
        // Pause, previous and next act only on the service playing this playlist.
        if (action != null && isPlayingPlaylist()) {
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    /**
     * Rebuilds the seek bar, times, title, buttons and a paused track's blink from the service.
     * Without a track of this playlist everything resets to the no_track state.
     */
    private void refreshPlaybackUi() {
        // Both conditions are needed: a matching playlist with no track loaded in the service
        // falls through to the reset below.
        if (isPlayingPlaylist() && audioService.hasTrack()) {
            seekBar.setEnabled(true);
            // The bar's range is the duration, in the same units that getCurrentPosition and
            // seekTo use.
            seekBar.setMax(audioService.getDuration());
            setTrackTitle(audioService.getNowPlayingText());
            setTotalTime(audioService.getDuration() != -1 ? TimeFormat.format(audioService.getDuration()) : "0:00");
            // Each refresh sets a new listener, which replaces the earlier one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser filters out the updater's setProgress calls, so only a drag seeks.
                    if (fromUser && isPlayingPlaylist()) {
                        audioService.seekTo(progress);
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
            // Removing before running keeps repeated refreshes from starting several one-second
            // loops.
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
            updatePlayPauseButtons(audioService.isPlaying());
            // A paused track blinks its time, also when the screen comes back to the service.
            if (audioService.isPaused()) {
                blinkHelper.start();
            }
            return;
        }
        // The reset disables seeking and shows play, 0:00 twice, the no_track title and a steady
        // label.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String text) {
        ((TextView) findViewById(R.id.time_total)).setText(text);
    }

    private void setCurrentTime(String text) {
        currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void stopBlink() {
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // An invalid index adds neither a header nor an entry, so an empty menu is left.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            // The track index goes in as the item id; onContextItemSelected reads it back.
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info sets pendingAudioItem and shows the progress dialog; onPrepareDialog starts the
     * fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == TRACK_INFO_CONTEXT_MENU_GROUP && playlist != null) {
            // The item id is the playlist index set in populateContextMenu.
            pendingAudioItem = playlist.getItem(item.getItemId());
            // Showing a managed dialog runs onCreateDialog the first time and onPrepareDialog each
            // time, which is where the fetch starts.
            showDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The stream callback's result: the song title and the status page's figures, or the item
     * alone for empty info. New info always opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // These are cleared on the calling thread, while all view work is posted to the
        // main-thread handler.
        metadataTask = null;
        pendingAudioItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not only dismissed, so the next request builds a
                // fresh one.
                removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Comparing with ShoutcastInfo.empty() by identity means only that exact instance
                // counts as empty.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        // For example, the item title "Radio" with the song "Song A" becomes
                        // "Radio", a blank line, then "Song A".
                        trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                    }
                    // A status of 0 shows offline and any other value shows online. Five lines
                    // follow: status, current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The item's URI fills the description section, while artist, album and year stay
                // empty and hide.
                trackInfoDescription = item.uri;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DialogId.TRACK_INFO_DIALOG);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DialogId.TRACK_INFO_DIALOG) {
            // Inflated without a parent, since the dialog supplies its own container through
            // setView.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later save records the
                            // dialog as closed.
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
        }
        if (id == DialogId.GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the fetches report no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog also cancels the fetch, so no info dialog
                    // follows.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                    }
                    pendingAudioItem = null;
                    // Removal makes the next showDialog call onCreateDialog again.
                    removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The flag guards against filling the view when the dialog was closed meanwhile.
        if (id == DialogId.TRACK_INFO_DIALOG && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so that the scroll runs after layout; it restores the saved offset or 0 for
            // new info.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DialogId.GETTING_TRACK_INFO_DIALOG) {
            // The fetch starts here, as the dialog shows. Without an item the toast is shown.
            final AudioItem item = pendingAudioItem;
            if (item == null) {
                // Posted rather than run directly, so the progress dialog is removed after this
                // prepare step finishes.
                handler.post(new UnableToGetTrackInfoRunnable(this));
                return;
            }
            // Live streams go to the status-page fetch; other items have their tags read.
            if (item.type.isLiveStream()) {
                // A stream whose status page failed for good is shown without it.
                if (item.uri.equals(lastBadHtml)) {
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // The callback keeps the activity and item so that the result or error can be
                // routed back to them.
                ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(new StreamInfoCallback(this, item));
                metadataTask = shoutcastMetadataTask;
                shoutcastMetadataTask.execute(item.uri);
                return;
            }
            TrackInfoListener listener = new TrackTagsListener(this, item);
            if (item.isAsset()) {
                AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                metadataTask = assetMetadataTask;
                try {
                    String folder = playlist != null ? playlist.folder : null;
                    // With folder "Audio585725/x" and uri "a.mp3", the path becomes
                    // "Audio585725/x/a.mp3". A null or empty folder leaves the uri alone.
                    String filePathName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    // openFd throws an IOException when the asset cannot be opened as a
                    // descriptor; the task then never runs.
                    assetMetadataTask.execute(getAssets().openFd(filePathName));
                } catch (IOException e) {
                    metadataTask = null;
                    // The failure path still shows the dialog, with the title and URI only.
                    handler.post(new NoTrackInfoRunnable(this, item));
                }
                return;
            }
            // Items that are neither live streams nor assets are read from their URI.
            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
            metadataTask = remoteMetadataTask;
            remoteMetadataTask.execute(item.uri);
        }
    }

    /**
     * A section's heading, divider and text show only when its text is not empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and "" both hide the heading, the divider and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Ids of the activity's managed dialogs, passed to showDialog and removeDialog.
     */
    static interface DialogId {
        /**
         * The values only need to differ from each other and from any other dialog ids of the
         * activity.
         */
        int TRACK_INFO_DIALOG = 2;
        int GETTING_TRACK_INFO_DIALOG = 3;
    }

    /**
     * A loaded or expanded playlist replaces the shown one; a missing or stale file is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other registered action, whether loaded or expanded, falls through to reading
            // the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            Playlist newPlaylist = Audio585725_PlaylistManager.getCurrentPlaylist();
            // A null playlist leaves the shown one unchanged.
            if (newPlaylist != null) {
                playlist = newPlaylist;
                updateAdapter();
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Follows the service while it plays this playlist: the state, the title, a seek and an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored entirely.
            if (!isPlayingPlaylist()) {
                return;
            }
            if (action.endsWith(".STATE_CHANGED")) {
                // The state arrives as the enum constant's name.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        // Preparing shows pause at once and resets the time before playback
                        // starts.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        stopBlink();
                        refreshPlaybackUi();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkHelper.start();
                        break;
                    default:
                        refreshPlaybackUi();
                        break;
                }
                // Every state change redraws all rows of the list.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if (action.endsWith(".POSITION_CHANGED")) {
                // A missing extra moves the bar to 0.
                int progress = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else if (action.endsWith(".NOW_PLAYING_TEXT_CHANGED")) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // A null or empty text shows no_track instead.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else {
                // The only other registered action is ERROR. A null message leaves the title
                // unchanged.
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the remote metadata result for one item and hands it to the activity.
     */
    static final class StreamInfoCallback implements ShoutcastMetadataTask.LoadCallback {
        final Audio585725 activity;
        final AudioItem item;

        StreamInfoCallback(final Audio585725 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            // showTrackInfo posts its view work to the activity's handler.
            this.activity.showTrackInfo(this.item, shoutcastInfo);
        }

        @Override
        public final void onError(final String url, final int errType) {
            // Only these error types keep the URL.
            if (errType == ShoutcastMetadataTask.ERROR_NO_PAGE || errType == ShoutcastMetadataTask.ERROR_PARSE) {
                // For any other error type lastBadHtml keeps its previous value.
                this.activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the activity's track-info fields for one item once track info arrives, then switches from
     * dialog 3 to dialog 2.
     */
    static final class TrackTagsListener implements TrackInfoListener {
        final Audio585725 activity;
        final AudioItem item;

        TrackTagsListener(final Audio585725 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackinfo) {
            // The progress dialog is removed before the fields are filled, so the info dialog
            // replaces it.
            this.activity.removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
            this.activity.metadataTask = null;
            // The title comes from the playlist item, not from the read tags.
            this.activity.trackInfoTitle = this.item.title;
            // A null result yields empty strings, never nulls, for artist, album and year.
            if (trackinfo != null) {
                this.activity.trackInfoArtist = trackinfo.artist;
                this.activity.trackInfoAlbum = trackinfo.album;
                this.activity.trackInfoYear = trackinfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // The stream section is cleared and the item's URL goes into the description instead.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.uri;
            this.activity.trackInfoScrollY = 0;
            // Every field and the showing flag are set before dialog 2 is shown.
            this.activity.showingTrackInfo = true;
            this.activity.pendingAudioItem = null;
            this.activity.showDialog(DialogId.TRACK_INFO_DIALOG);
        }
    }

    /**
     * Fills the same fields as the track-info listener but with empty artist, album and year. Here
     * the pending item is cleared before the fields are set.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio585725 activity;
        final AudioItem item;

        NoTrackInfoRunnable(final Audio585725 activity, final AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Runs through the handler after openFd failed, so the task never started.
            this.activity.removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
            this.activity.metadataTask = null;
            this.activity.pendingAudioItem = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.uri;
            this.activity.trackInfoScrollY = 0;
            // Set before showDialog, so that onPrepareDialog fills the view.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DialogId.TRACK_INFO_DIALOG);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast. Must run on a thread with a Looper, as Toast requires.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audio585725 activity;

        UnableToGetTrackInfoRunnable(final Audio585725 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DialogId.GETTING_TRACK_INFO_DIALOG);
            // LENGTH_LONG keeps the message up longer, since no dialog follows.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
