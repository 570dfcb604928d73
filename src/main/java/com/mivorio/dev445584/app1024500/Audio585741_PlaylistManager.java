/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel intent is seen in onStartCommand on
 * the main thread, which flags the loader and the expander so that the running onHandleIntent can
 * detect it once its step returns. Every status change goes through setStatus, which keeps it in a
 * volatile field and in shared preferences, so the static getStatus helpers can read it from any
 * context. The playlist from the latest load or expand is held in a static field, and both expand
 * and save start from it.
 */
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
 * An {@link IntentService} subclass for handling playlist instructions in a background thread.
 * <p>
 * NB This IntentService runs synchronously but you can cancel it by sending it a
 * cancel action intent.
 */
public class Audio585741_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot so that names built from it read as dotted paths; the shared
	 * preferences name below trims that dot off again.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev445584.app1024500.Audio585741.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, which lacks the Audio585741 segment that the action and
	 * broadcast names carry.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The prefix minus its final character gives the shared preferences file name, ending in
	 * ".Audio585741.PlaylistManager".
	 */
	private static final String SHARED_PREFS_KEY_PLAYLIST_MANAGER = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length()-1);
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";


	/**
	 * Volatile because onDestroy and onStartCommand read or write these fields on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a cancel action is received
	private volatile boolean cancelRequested;

	// Loads and saves playlists
	private volatile Playlist.PlaylistLoader playlistStore;

	// Expands the playlist from resource arrays
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set in onCreate and used for every broadcast, so no broadcast can be sent before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcastManager;

	// This is the current playlist, set after load or expand
	private static Playlist lastPlaylist;
	/**
	 * Static, so the value outlives any one service instance and is shared with callers elsewhere
	 * in the package.
	 */
	static void setLastPlaylist(Playlist value) {
		lastPlaylist = value;
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Default constructor required by IntentService
	 */
	public Audio585741_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio585741_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any pending work unless a save is in progress
		if(status != PlaylistStatus.SAVING && playlistStore != null) {
			// The loader is cancelled by writing its state field directly, while the expander has
			// its own cancel method.
			if(playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel takes effect even while onHandleIntent is busy
	 * with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel action stops any work in progress
		if(intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the life of this service instance, so any load or expand
				// it handles afterwards reports cancellation.
				cancelRequested = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
				// createLoadIntent passes 0 instead, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename leaves the filename extra out of the error broadcast.
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// onStartCommand or onDestroy may have cancelled the work
					if(cancelRequested || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())){
						// Cancellation wins even when a playlist came back, and lastPlaylist then
						// keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast is sent, so receivers calling
							// getLastPlaylist see the new playlist.
							lastPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The extras hold the resource ids of string arrays of files, titles,
				// descriptions and track types for each item
				final Playlist basePlaylist = lastPlaylist;
				// Expanding needs a base playlist set by an earlier load, expand or
				// setLastPlaylist.
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
				// All four resource ids must be supplied; a missing one defaults to 0, which is
				// not a valid resource id, so getStringArray throws Resources.NotFoundException
				// out of onHandleIntent.
				final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag true savePlaylist
				// runs and reports ERROR_SAVING. An empty filename never saves.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				// Checked before any resource arrays are read, so a cancel received earlier skips
				// the expansion entirely.
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				else if(basePlaylist != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// A new expander is made for each request and kept in the volatile field,
						// so the main thread can cancel this run. It takes its id and title from
						// the base playlist, and its other metadata is copied below.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
							basePlaylist.title);
						if(playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(filesRes);
							final String[] titlesArray = resources.getStringArray(titlesRes);
							final String[] descriptionsArray = resources.getStringArray(descriptionsRes);
							final String[] trackTypesArray = resources.getStringArray(trackTypesRes);

							playlistExpander.author = basePlaylist.author;
							playlistExpander.album = basePlaylist.album;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.genre = basePlaylist.genre;
							// The arrays are passed in the order files, titles, descriptions,
							// track types.
							playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray,
								trackTypesArray).build();
						}
					}
				}

				// As with loading, a cancelled expander is reported as cancelled even if a
				// playlist was built.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service is told before the broadcast goes out and before
					// lastPlaylist changes.
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						lastPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same worker thread after the expanded broadcast has
					// been sent, moving the status to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfter) {
						// Save the new playlist
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever lastPlaylist holds when this intent is handled, not what it held
				// when the intent was queued.
				savePlaylist(lastPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a saved playlist.
	 * 
	 * @param filename The name of the playlist
	 * @param maxAgeMillisecs The max age of the saved playlist that is acceptable.
	 * @return The playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMillisecs) {
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it while
		// load runs.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the playlist's age.
				long instant = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = (instant - playlistStore.timestamp);
					// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the age is too great, so the status becomes STALE and null is returned. A
					// negative age, from a timestamp in the future, is also stale, and a maximum
					// of 0 or less skips the check.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// The saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(playlistStore.hasFailed()) {
					// A cancelled load sets no status here; onHandleIntent sees the cancellation
					// and sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// The playlist has never been saved
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Reached for I/O failures other than FileNotFoundException, which is a subclass
				// of IOException and is caught first.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the playlist.
	 *
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and sends an error broadcast
		// instead.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Already SAVING when called from ACTION_SAVE; this call sets it for the save that follows
		// an expand. While it is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);

		// This replaces playlistStore, so a later cancel reaches the save loader rather than the
		// last load.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored value is in place before any
	 * broadcast that follows. It persists beyond this service instance.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Update the status in the shared prefs
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Read the status from the shared prefs
		if(prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf throws on a name that matches no constant; setStatus stores only names taken
			// from the enum.
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns the staleness check off, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =  new Intent(ACTION_LOAD, null, context, Audio585741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * The status extra carries whatever setStatus stored just before this call; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Lets other classes match the action and broadcast names built from this prefix.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
}
