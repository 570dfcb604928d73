/*
 * Handles playlist requests one at a time on the IntentService worker thread, while a cancel
 * request is also acted on at once from onStartCommand on the main thread. A load reads a file
 * through PlaylistLoader, checks its age and hands the result to AudioService. An expand builds a
 * fuller playlist from four string-array resources through PlaylistExpander, and a save writes a
 * playlist through a new PlaylistLoader. Load, expand and save report their outcome as local
 * broadcasts that carry a filename, playlist id or status name, never the playlist itself. The
 * playlist is kept in a static field that callers read back, and every status change is also
 * written to private shared preferences so other components can poll it through the static query
 * helpers.
 */
package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev445584.app1024500.Playlist.PlaylistExpander;
import com.mivorio.dev445584.app1024500.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioService Custom PlaylistManager
 */
public class Audio585749_PlaylistManager extends IntentService {

    // ************ Static ****************************************************

    // Playlist
    private static Playlist currentPlaylist;

    /**
     * Replaces the process-wide playlist that expand and save read from. onHandleIntent also
     * overwrites it after a successful load or expand, so a value set here can be replaced by a
     * later result from the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null until a playlist has been set, loaded or expanded. Expand treats null as
     * ERROR_EXPANDING, and save ends with ERROR_SAVING.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // ************ Member vars ***********************************************

    private volatile boolean                    cancelled;
    /**
     * Last value passed to setStatus. The worker thread writes it and onDestroy reads it on the
     * main thread, which is why it is volatile. Error and not-loaded broadcasts send its name.
     */
    volatile private PlaylistStatus             status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is delivered, so
     * every broadcast below can rely on it.
     */
    private LocalBroadcastManager               broadcastManager;

    // Expander class
    volatile private PlaylistExpander           expander;
    /**
     * Holds only the loader from the latest loadPlaylist or savePlaylist call, so cancel and
     * onDestroy reach just that one.
     */
    volatile private PlaylistLoader             store;


    // **********************************************************************
    // Lifecycle
    // **********************************************************************

    public Audio585749_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which is why requests run
        // strictly in order.
        super("Audio585749_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handle on Local Broadcasts
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, which IntentService also does after its
     * queue drains. A pending or running loader is marked cancelled unless the status is SAVING,
     * so a save that is still writing is not flagged.
     */
    @Override
    public void onDestroy() {

        // Inform playlist store classes of shutting down
        if(this.status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
                this.store.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, because an expand never runs while the
        // status is SAVING.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can stop a long load or
     * expand that is still running on the worker thread instead of waiting its turn behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Request to cancel operation
                this.cancelled = true;

                // Stop processing any current load / expand operations gracefully
                if(this.store != null) {
                    this.store.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }

                // Kill top-level intent
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Each branch sets its starting status first, so pollers see LOADING, EXPANDING or
            // SAVING while the work is running.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Signal that we're loading
                setStatus(PlaylistStatus.LOADING);

                // Handle request to load playlist
                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 24 × 60 × 60 × 1000 ms, used only when the extra is absent.
                // createLoadIntent always supplies 0, which turns off the age check in
                // loadPlaylist.
                final long MAX_AGE_MILLISECS = 86400000;        // 1 day
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // Superficial validation
                if(filename == null || "".equals(filename)) {
                    // Error - nothing to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty filename is still added to this broadcast, because broadcastError
                    // skips only null.
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself and returns null for a stale file, a missing
                // file or a failed read. That status is what the not-loaded broadcast below
                // reports.
                Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
                // The check runs after the load, so a cancel that arrives mid-load wins over any
                // result. The loaded playlist is then dropped and currentPlaylist is left
                // unchanged.
                if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Was load successful?
                if(loadedPlaylist != null) {
                    // Broadcast that load succeeded
                    if (loadedPlaylist != null) {
                        // currentPlaylist is assigned before sendBroadcast, so receivers that call
                        // getCurrentPlaylist on the announced id see the new playlist.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store loaded playlist in static & send extra about it (but not the actual playlist)
                        // (Also include filename)
                        currentPlaylist = loadedPlaylist;
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        // Broadcast the loaded playlist
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
                else {
                    // Send failure broadcast
                    Intent responseIntent = new Intent();
                    // This is a separate action from BROADCAST_ERROR. Its status extra holds
                    // whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set status of result and filename of playlist that failed to load
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast the failure
                    broadcastManager.sendBroadcast(responseIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Signal that we're expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Handle request to expand currently playlist by fetching resources
                final Playlist basePlaylist = Audio585749_PlaylistManager.getCurrentPlaylist();

                // Check playlist is specified
                if(basePlaylist == null) {
                    // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so the error broadcasts after expansion can name the
                // playlist.
                String basePlaylistId = basePlaylist.id;

                // Check if we want to save the expanded playlist
                final String EMPTY_PLAYLIST_FILENAME = "";
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag set to true. For example, "" with
                // the flag true gives false. A null filename passes this test, and savePlaylist
                // later rejects it with ERROR_SAVING.
                final boolean shouldSaveExpanded = !EMPTY_PLAYLIST_FILENAME.equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Attempt to extract the expanded playlist if not cancelled
                Playlist expanded = null;
                // A cancel seen at this point returns before any expander is created.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if(basePlaylist != null) {
                    // Extract resource ids of track fields in given playlist
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four ids must be supplied. They default to 0, which is not a valid
                    // resource id, so getStringArray would throw for a missing one.
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Expand
                    Resources resources = getResources();
                    if(resources != null) {
                        // The new expander is stored in the field before the arrays are read, so a
                        // CANCEL arriving from onStartCommand can reach it while expand runs.
                        this.expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if(this.expander != null) {
                            String[] files          = resources.getStringArray(filesResourceId);
                            String[] titles         = resources.getStringArray(titlesResourceId);
                            String[] descriptions   = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes     = resources.getStringArray(trackTypesResourceId);

                            // Copy portions of base playlist into the expander
                            this.expander.description = basePlaylist.description;
                            this.expander.baseUrl = basePlaylist.baseUrl;
                            this.expander.title = basePlaylist.title;
                            this.expander.looping = basePlaylist.looping;

                            // Let the expander do the work
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence, so even a non-null expanded playlist is dropped
                // and no success is reported.
                if(this.expander != null && this.expander.isCancelled()) {
                    // Expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                // Succeeded or failed?
                else if(expanded != null) {
                    // Order of a successful expand: status EXPANDED, then AudioService is told,
                    // then currentPlaylist is replaced and the broadcast sent, then the optional
                    // save runs.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Inform the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast that expand succeeded
                    if (expanded != null) {
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store expanded playlist in static & send extra about it (but not the actual playlist)
                        currentPlaylist = expanded;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        // Broadcast the expanded playlist
                        broadcastManager.sendBroadcast(responseIntent);
                    }

                    // Save expanded playlist if requested
                    if(shouldSaveExpanded) {
                        // savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED
                        // one and moves the status on to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    // Reached when expanded is null, for example when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Signal that we're saving
                setStatus(PlaylistStatus.SAVING);

                // Handle request to save currently playlist
                final Playlist basePlaylist = Audio585749_PlaylistManager.getCurrentPlaylist();
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING with this filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled by onStartCommand()
            }
        }
    }


    // **********************************************************************
    // Behaviours
    // **********************************************************************

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        // Process the file
        Playlist loadedPlaylist = null;
        // A fresh loader is made for each load and stored in the field, so onStartCommand and
        // onDestroy can mark it cancelled during store.load.
        store = new PlaylistLoader();
        if (store != null) {
            try {
                // Is playlist too old to be used?
                boolean stale = false;
                // The time is taken before the read, so the file's age is measured against the
                // moment the request started.
                final long now = System.currentTimeMillis();
                // May throw FileNotFoundException or IOException. The catch clauses take
                // FileNotFoundException first because it is a subclass of IOException.
                store.load(this, filename);
                // When the loader was cancelled, neither branch runs: the status stays LOADING and
                // null is returned, and the caller then reports the cancel.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {

                    // Check the file age only if a maximum age is given
                    if (max_age_millisecs > 0) {
                        // Example with max age 86400000: a timestamp 90000000 ms before now gives
                        // file_age 90000000 and is stale. A timestamp in the future gives a
                        // negative age and is stale too.
                        long file_age = now - store.timestamp;
                        if (file_age < 0 || file_age > max_age_millisecs) {
                            // File is too old
                            stale = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    // Load if not stale
                    if (!stale) {
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation, so it can hold a playlist that the caller then reports
                        // as cancelled.
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (this.store.hasFailed()) {
                    // A cancelled loader that also failed is still counted as ERROR_LOADING here.
                    // The caller's cancel check then overrides that status with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {

        // Store the playlist
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if(playlistToSave != null) {
            if (filename != null && !"".equals(filename)) {

                // The status is set to SAVING before the loader is replaced, so onDestroy leaves
                // this loader untouched if the service stops mid-write.
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader from any earlier load, so a later cancel marks this save
                // loader rather than the old one.
                store = new PlaylistLoader(playlistToSave);
                if (store != null) {
                    try {
                        // An IOException leaves saved false, so the error branch below reports
                        // ERROR_SAVING.
                        store.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        saved = true;
                    }
                    catch (IOException ioEx) {
                        ioEx.printStackTrace();
                    }
                }
            }
        }

        // Exactly one broadcast is sent per call: PLAYLIST_SAVED on success, BROADCAST_ERROR
        // otherwise.
        if(saved) {
            // Let's broadcast that we've saved the playlist
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_FILENAME, filename);

            // Broadcast the response
            broadcastManager.sendBroadcast(responseIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together. commit writes synchronously, so
     * another component's getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set new status
        status = newStatus;

        // Store in preferences for faster, shared access
        SharedPreferences sharedPref = getSharedPreferences(
                PLAYLIST_MANAGER_PREF_FILE_KEY,
                Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(PREF_NAME_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, which outlives this service instance, and returns UNKNOWN when the
     * key is absent. Only setStatus writes the key, always with an enum constant's name, so
     * valueOf gets a matching name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_KEY, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            if(sharedPref.contains(PREF_NAME_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPref.getString(PREF_NAME_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reads the stored preference rather than the instance field, so it works from any component
     * that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if(getStatus(context) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * True only for LOADING or EXPANDING; a finished state such as FRESH or EXPANDED returns
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if( status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * True only for SAVING or EXPANDING, the two states in which the static playlist is being read
     * or replaced.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if( status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Builds an explicit intent for this service. Because the action constants are private, this
     * is the only way other classes can form a LOAD request.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio585749_PlaylistManager.class);

        // Specify the playlist file name or URI
        loadIntent.putExtra(EXTRA_FILENAME, fileName);

        // Specify loading fresh (0) age instead of caching (1+) by default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // With max age 0, loadPlaylist skips the age test, so any file that reads without failure
        // is used whatever its timestamp.
        return loadIntent;
    }

    /**
     * Every error broadcast carries the current status name, for example CANCELLED_EXPANDING with
     * a playlist id. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the response
        broadcastManager.sendBroadcast(intent);
    }


    // **********************************************************************
    // Constants
    // **********************************************************************

    // ACTIONS (do not change the underlying values)
    private static final String ACTION_LOAD                     = getActionPrefix() + "action.LOAD";
    /**
     * All four action strings share the prefix from getActionPrefix, so onHandleIntent and
     * onStartCommand match the intents built by createLoadIntent.
     */
    private static final String ACTION_EXPAND                   = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE                     = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL                   = getActionPrefix() + "action.CANCEL";


    // Intent putExtra() extras
    private static final String EXTRA_PREFIX                    = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";


    // Broadcasts/ Intent messages sent by this service
    static final String BROADCAST_PLAYLIST_LOADED               = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Package-visible so receivers in the app can register filters for each outcome.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED           = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED             = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED                = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR                         = getActionPrefix() + "broadcast.ERROR";

    // Shared preferences specific to this service (and readable by other classes
    // and services in the app that have the Context property)
    private static final String PLAYLIST_MANAGER_PREF_FILE_KEY  = "com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager";

    // PREFERENCE values (human readable)
    static final String PREF_NAME_STATUS                        = "STATUS";

    // Action prefix
    public static String getActionPrefix() {
        // Public so code outside the package can build matching filters. The static initializers
        // above call it, and it returns a literal, so the order of field initialization does not
        // affect the result.
        return "com.mivorio.dev445584.app1024500.Audio585749.PlaylistManager.";
    }
}
