/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and SAVE writes the current playlist through savePlaylist. The static currentPlaylist
 * is shared between requests and instances: LOAD and EXPAND set it, while EXPAND and SAVE read it.
 * Every step calls setStatus, which keeps the status in a field and in SharedPreferences so the
 * static helpers can read it from any Context. CANCEL arrives on the main thread in onStartCommand
 * and flags the running loader or expander, which the worker checks afterwards.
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
import com.mivorio.dev445584.app1024500.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585743_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix. With its trailing dot removed, it
	 * is also the SharedPreferences file name used by setStatus and getStatus.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev445584.app1024500.Audio585743.PlaylistManager.";
	}
	/**
	 * Holds the last status this instance set. broadcastError and the NOT_LOADED broadcast copy
	 * its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander fields are volatile because onStartCommand and onDestroy read them
	 * on the main thread while onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives this service instance and later requests can expand or save
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so later LOAD and EXPAND
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio585743_PlaylistManager() {
		super("Audio585743_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so that destroying the service does
		// not cut off a save. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only see
			// it after the current request finished.
			if (action != null && (getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still queued, CANCEL included. onHandleIntent then reaches its empty
		// CANCEL branch.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Intent loadedIntent, notLoadedIntent, expandedIntent;
		final String action;
		String fileName, playlistId;
		String[] files, titles, descriptions, trackTypes;
		long maxAge;

		if (intent != null) {
			action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent
						.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
				// createLoadIntent passes 0, which loadPlaylist treats as no age limit.
				maxAge = intent
						.getLongExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Returns null for every outcome except a fresh playlist, with the reason already
				// stored in status.
				playlist = loadPlaylist(fileName, maxAge);
				// A cancel is detected through either the flag or the worker objects' own state.
				// This check comes before any success broadcast, so a cancelled load never reports
				// PLAYLIST_LOADED.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {

						loadedIntent = new Intent();
						loadedIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before sending, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						loadedIntent
								.putExtra(
										"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",
										fileName);
						loadedIntent
								.putExtra(
										"com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);

					}
				} else {
					notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why there is no playlist: NOT_FOUND, STALE or
					// ERROR_LOADING.
					notLoadedIntent
							.putExtra(
									"com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS",
									status.name());
					notLoadedIntent
							.putExtra(
									"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",
									fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;
				// A local copy keeps the whole expansion on one playlist even if another request
				// replaces currentPlaylist meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = basePlaylist.id;
				// All four ids default to 0 and are passed unchecked to getStringArray below, so
				// callers must supply every one of them.
				int filesId = intent
						.getIntExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesId = intent
						.getIntExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsId = intent
						.getIntExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int typesId = intent
						.getIntExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				fileName = intent
						.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty file name. A null file name still passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean save = !"".equals(fileName)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {

						// The expander is stored in the field before expanding, so onStartCommand
						// or onDestroy can cancel it mid-run.
						playlistExpander = new PlaylistExpander(basePlaylist.id,
								basePlaylist.title);

						if (playlistExpander != null) {
							files = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(typesId);
							// Metadata comes from the base playlist, while tracks come only from
							// the four resource arrays.
							playlistExpander.description = basePlaylist.description;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.link = basePlaylist.link;
							playlist = playlistExpander.expand(files, titles,
									descriptions,
									trackTypes).build();
						}
					}
				}

				// Catches a cancel from onStartCommand or onDestroy that arrives while the expander
				// is running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						expandedIntent = new Intent();
						expandedIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						expandedIntent
								.putExtra(
										"com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or ERROR.
					if (save) {
						savePlaylist(playlist, fileName);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// The status is set before saving so that onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);

				fileName = intent
						.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// The loader is kept in the field so a cancel can reach it while load runs.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;

					// For example, with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the playlist is FRESH. A timestamp 25 hours old, or one later than
					// now, gives STALE. A maxAge of 0 or less accepts any timestamp.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Intent savedIntent;

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader for writing. Because the status is already SAVING,
		// onDestroy will not cancel this loader.
		playlistLoader = new PlaylistLoader(playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent
						.putExtra(
								"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",
								filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next broadcast or
	 * step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is always an enum name, because setStatus writes status.name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The zero maximum age means the saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio585743_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",
				playlistFilename);
		intent.putExtra(
				"com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}

	/**
	 * The STATUS extra reads the field, so every caller sets the status before calling this
	 * method.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent;

		intent = new Intent();
		intent
				.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			intent.putExtra(
					"com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
