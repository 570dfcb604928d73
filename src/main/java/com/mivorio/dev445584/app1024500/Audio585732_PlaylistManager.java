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
 * Loads, expands and saves playlists in the background and reports the results to activities
 * through local broadcasts.
 * 
 * A loaded or expanded playlist is too big to put in a Bundle, so instead it is kept in a static
 * field. The broadcasts only carry its id; the receiver then pulls the playlist from here. There are
 * also static getter and setter methods for this field.
 * 
 * If the service is destroyed while a playlist is being loaded or expanded, that operation is cancelled.
 */
public class Audio585732_PlaylistManager extends IntentService {
	/**
	 * Keeps track of the last playlist that was loaded or expanded. This can then be retrieved by the Activity
	 * when it gets a notification message from the PlaylistManager.
	 */
	private static Playlist sharedPlaylist = null;

	
	/**
	 * Set the shared playlist from some other source. So we can save it to disk, for example.
	 * @param playlist The playlist to share.
	 */
	static void setSharedPlaylist( Playlist playlist ) {
		// Stores the reference as is. A later load or expand replaces it, and ACTION_SAVE and
		// ACTION_EXPAND use whatever it holds when they run.
		sharedPlaylist = playlist;
	}
	
	
	/**
	 * Get the shared playlist that was loaded from disk or expanded.
	 * @return The shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
		
	/**
	 * Playlist loader object that carries out the playlist load and save operations.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Playlist expander object that does the playlist expansion.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Sends local broadcasts about the results of the operations.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the value saved by setStatus. It is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Actions are used to send instructions to the service.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager.";
	
	/**
	 * Action to cancel an in-progress load or expand operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action to load a playlist from a file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to save a playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Extra to specify the file name of the playlist.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra to specify the maximum age of the playlist in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra to specify the res id for the files resource array.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra to specify the res id for the titles resource array.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra to specify the res id for the descriptions resource array.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra to specify the res id for the tracktypes resource array.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra to specify whether the playlist should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * Broadcast - sent to activity when a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast - send to activity when a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast - sent to activty when a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast - sent to activity when a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast - sent to activity when an error occurs in the playlist manager.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	/**
	 * Extra - sent with broadcast. Indicates the status of the playlist loader when a load has failed. 
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS";

	/**
	 * Extra - sent with broadcast. Indicates the unique ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Constructor.
	 */
	public Audio585732_PlaylistManager() {
		super("Audio585732_PlaylistManager");
	}

	/**
	 * This is called before onStartCommand.
	 */
    @Override
    public void onCreate() {
        super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * Runs on the main thread, possibly while onHandleIntent is still working. The loader is
	 * cancelled by setting its state directly and the expander through cancel(). A save in
	 * progress is not cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader (unless saving) or the expander, if they are running.
		if(status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This is called after onCreate.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here, on the main thread, because onHandleIntent would only see
		// it after the intents queued before it. The cancelled flag is never cleared, so every
		// later load or expand in this instance is reported as cancelled.
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
			
				// Ends the service, and onDestroy then also cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Handle incoming intent. Playlists can be loaded, expanded or saved.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// passes 0, and that turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported through BROADCAST_ERROR with ERROR_LOADING,
				// not through BROADCAST_PLAYLIST_NOT_LOADED.
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation by the flag, by the loader or by a leftover expander wins over
					// any result. It is reported as CANCELLED_LOADING, and the loaded playlist is
					// not shared.
					if (! cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// loadPlaylist has already set the status.
						if (result != null) {
							if(result != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, because the receiver takes the playlist from
								// getSharedPlaylist using the id in the broadcast.
								sharedPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				
				// The playlist to expand is taken from the static field.
				Playlist basePlaylist = sharedPlaylist;
				// With no shared playlist there is nothing to expand, so ERROR_EXPANDING is
				// broadcast without a filename or id.
				if(basePlaylist != null) {
					final String expandId = basePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and kept in the field, so
							// onDestroy and ACTION_CANCEL can reach it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								// Create the resource arrays.
								final String [] files = res.getStringArray(filesResId);
								final String [] titles = res.getStringArray(titlesResId);
							

								final String [] descriptions = res.getStringArray(descriptionsResId);

								final String [] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.defaultTrackType = basePlaylist.defaultTrackType;
								playlistExpander.defaultPlayerType = basePlaylist.defaultPlayerType;
								playlistExpander.defaultPlaylistType = basePlaylist.defaultPlaylistType;
								playlistExpander.header = basePlaylist.header;
								result = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
				
					// Checked first, so an expansion cancelled partway through is reported as
					// CANCELLED_EXPANDING even if it returned a playlist. The id sent is the
					// source playlist's.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,expandId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if(result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and afterwards to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,expandId);			
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null, ERROR_SAVING is broadcast.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * Load a playlist from a file.
	 * @param filename The playlist file name.
	 * @param maxMillisecs The maximum age of the playlist in milliseconds. If 0, then the playlist is always loaded
	 * regardless of the timestamp.
	 * @return The playlist if it was loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxMillisecs) {
		// Assigned to the field before loading starts, so a cancel that arrives during the load
		// reaches this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// towards the age.
				final long currentMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = currentMillisecs - playlistLoader.timestamp;
					// A maxMillisecs of 0 or less skips the check. A timestamp in the future
					// counts as stale. Example: with a limit of 86400000 and a timestamp 90000000
					// ms ago, the playlist is STALE.
					if (maxMillisecs > 0L && (age < 0L || age > maxMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first; Java rejects it after the IOException catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Save a playlist to a file. 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);					
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}
	
	/**
	 * Set the status. Put it into a preferences file so that it can be read by any activity that wants it.
	 * @param status The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Other components read the status from the preferences file through getStatus, not from
		// this field. commit() writes synchronously, so the value is stored before this method
		// returns.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Get the status from the shared prefs file.
	 * @param context The context in which the prefs are being accessed.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev445584.app1024500.Audio585732.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains("STATUS") ) {
				// The stored text must be a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for anything else.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Determine whether a playlist is being expanded.
	 * @param context The calling context.
	 * @return Whether the playlist is expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = getStatus(context) == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	/**
	 * Determine whether a playlist is being loaded or expanded.
	 * @param context The calling context.
	 * @return Whether the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		boolean loading = currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
		return loading;
	}
	
	/**
	 * Determine whether a playlist is being saved or expanded.
	 * @param context The calling context.
	 * @return Whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		boolean saving = currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
		return saving;
	}
	
	/**
	 * Create a load intent. The playlist is loaded regardless of its age.
	 * @param context The context in which it is started.
	 * @param filename The filename of the playlist.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio585732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Broadcast an error.
	 * @param filename The filename. Can be null if absent.
	 * @param playlistId The playlist id. Can be null if absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());	
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
