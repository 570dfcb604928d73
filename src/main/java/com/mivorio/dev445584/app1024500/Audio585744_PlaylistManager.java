package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * outcome goes out as a local broadcast, and the last status is kept in shared preferences so
 * other components can poll it.
 */
public class Audio585744_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service between requests. It is replaced only after a
     * successful load or expand.
     */
    private static Playlist sharedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public Audio585744_PlaylistManager() {
		super("Audio585744_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader made for saving is left alone while status is SAVING, so a save in progress is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 86,400,000 ms, that is 24 hours. A value of 0 or less
			// accepts a file of any age.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			// Load the playlist if possible
			Playlist playlist = null;
			if ((playlistFileName == null) || ("".equals(playlistFileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
			// Checked after loading because the flag or loader state may be set from the main
			// thread while load() runs.
			if (cancelled ||
					(loader != null) && loader.isCancelled() ||
					(expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			// The broadcast carries the status that loadPlaylist left, such as NOT_FOUND or STALE,
			// so receivers can tell why.
			if (playlist == null) {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				return;
			}
            if(playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting so receivers calling getSharedPlaylist see the new
				// playlist.
				sharedPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// If there is no playlist then report an error
			Playlist oldPlaylist = sharedPlaylist;
			// Expansion works on whichever playlist is shared when this request runs.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Expand the contents of the playlist if possible
			String oldPlaylistId = oldPlaylist.id;
			// All four array ids are needed. 0 is not a valid resource id, and getStringArray
			// throws Resources.NotFoundException for it.
			int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so a cancel arriving on the main thread can reach it
					// during expand().
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] filesArray = resources.getStringArray(trackFilesResId);
						String[] titlesArray = resources.getStringArray(trackTitlesResId);
						String[] descArray = resources.getStringArray(trackDescriptionsResId);
						String[] typesArray = resources.getStringArray(trackTypesResId);
						// Copy the original playlist's details to the expander
						expander.description = oldPlaylist.description;
						expander.imageUrl = oldPlaylist.imageUrl;
						expander.author = oldPlaylist.author;
						expander.link = oldPlaylist.link;
						playlist = expander.expand(filesArray, titlesArray, descArray, typesArray).build();
					}
				}
			}
			// expand() may be cancelled from onStartCommand or onDestroy; any result is then
			// discarded.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			// Broadcast the new playlist or an error
			if (playlist != null) {
				// The audio service is told about the new playlist before the shared one is
				// replaced.
				setStatus(PlaylistStatus.EXPANDED);
				// Let the audio service know which playlist was expanded
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// Save the new playlist if required
				if (saveAfterExpanding) {
					// This runs on the same worker thread, so the EXPANDED broadcast goes out
					// before saving starts.
					savePlaylist(playlist, playlistFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is shared at the time; with none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(sharedPlaylist, playlistFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing; this is for monitoring in onStartCommand
			;
		}
	}
	
	/** Saves the specified playlist to a file using the supplied filename */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		// A null playlist, or a null or empty name, falls through to ERROR_SAVING below.
		if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy and cancel can see it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					// Failure leaves saved false, so the error broadcast below carries
					// ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/** Loads the specified playlist file if it exists, is not older than the specified maximum age (or the maximum age is less than or equal to 0), and the contents are valid. */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading is not counted in the
				// age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Return null if the playlist is too old
					long ageOfPlaylist = nowMillisecs - loader.timestamp;
					// For example, a maximum of 86,400,000 and a file written 25 hours ago gives
					// an age of 90,000,000, so STALE and null. A negative age, from a timestamp in
					// the future, is also stale.
					if ((maxAgeMillisecs > 0) && ((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				// A missing file is reported as NOT_FOUND, separately from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Saves the current playlist status to preferences */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcasts from this service report it without reading
		// preferences.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so a getStatus call right after reads the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	/** Get the current playlist status */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// so renaming a constant breaks statuses already stored.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** Returns true if the status indicates that the playlist is currently expanding */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the status indicates that the playlist is currently being loaded or expanded */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/** Returns true if the status indicates that the playlist is currently being saved or expanded */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/** Creates an Intent suitable for loading a playlist using the PlaylistManager IntentService.
	 * 
	 * <p>The Intent Action will be ACTION_LOAD with the playlist filename and a maximum age of 0 set as extras.
	 * @param playlistFileName The playlist file name
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio585744_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Always accept the file regardless of its age
		return intent;
	}
	
	/** Broadcasts an error intent */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at the time of the call, so callers set it before broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/** Returns the prefix shared by the action and broadcast names */
	public static String getActionPrefix() {
		// All actions and broadcasts share this prefix; the extras and the preference file use
		// other names.
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager."; //NOI18N
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //NOI18N
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //NOI18N
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //NOI18N
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //NOI18N
	private static final String EXTRA_FILENAME = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME"; //NOI18N
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS"; //NOI18N
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID"; //NOI18N
	private static final String EXTRA_STATUS = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS"; //NOI18N
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID"; //NOI18N
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID"; //NOI18N
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //NOI18N
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //NOI18N
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //NOI18N
	private static final String PREFS = "com.mivorio.dev445584.app1024500.Audio585744.PlaylistManager"; //NOI18N
	private static final String PREF_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //NOI18N
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //NOI18N
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //NOI18N
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //NOI18N
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //NOI18N
	
}
