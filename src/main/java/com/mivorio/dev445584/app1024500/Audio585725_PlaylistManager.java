/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. The playlist being worked on lives in
 * a static field, so a playlist loaded by one request, or set through setCurrentPlaylist, is what
 * a later EXPAND or SAVE request uses. Every status change goes into a volatile field and is also
 * written to SharedPreferences, which lets the static getStatus helpers answer without a service
 * instance. Cancel requests are caught in onStartCommand on the main thread. They set flags that
 * the worker checks after each long step.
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

public class Audio585725_PlaylistManager extends IntentService {
    
	private static final String ACTION_PREFIX = "com.mivorio.dev445584.app1024500.Audio585725.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev445584.app1024500.PlaylistManager.";
	/**
	 * Broadcast actions are ACTION_PREFIX plus "broadcast", followed by a dot and the event name.
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast";
    /**
     * This preferences file holds only the "STATUS" key written by setStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev445584.app1024500.Audio585725.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * Resource ids of string arrays that the EXPAND handler reads with getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";    
    
    /**
     * Static, so it outlives the service instance, which is destroyed when its queue empties. It
     * is written on the worker thread and read through the static accessors.
     */
    private static Playlist currentPlaylist;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * write them on the main thread while onHandleIntent reads them on the worker.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile boolean        cancelled;
    /**
     * Kept in step with the "STATUS" preference by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager; 
        
    public Audio585725_PlaylistManager() {
        super("Audio585725_PlaylistManager");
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
        // Never stop a save in progress.
        if (status != PlaylistStatus.SAVING) {
           if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
               playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
           }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
     }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the worker queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	    	String backupFilename;
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default maximum age is 86400000 ms (24 hours).
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            Playlist loadedPlaylist = null;
	            // A null or empty filename fails at once with ERROR_LOADING, and no loader is
	            // created.
	            if (filename != null && !"".equals(filename)) {
	                loadedPlaylist = loadPlaylist(filename, maxAge);
	            }
	            else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
		        }                             
	
	            // check if we should continue ie not stopped
	            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
	            }
	            else if (loadedPlaylist != null) {
	            	if (loadedPlaylist != null) {
		                Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = loadedPlaylist;
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
	            else {
	                Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } 
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
	            // otherwise it reports ERROR_EXPANDING with no filename or id.
	            Playlist playlist = currentPlaylist;
	            if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
	            }
	            String playlistId = playlist.id;
	            Playlist expandedPlaylist = null;
	            // All four ids must name string array resources; getStringArray throws
	            // Resources.NotFoundException for an unknown id, such as the default 0.
	            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            backupFilename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saving needs the flag set and a filename that is not empty. A null filename
	            // passes this test, but savePlaylist then reports ERROR_SAVING.
	            boolean saveAfterExpansion = !"".equals(backupFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlist.id);
	                return;
	            }
	            else if (playlist != null) {
	                Resources resources = getResources();
	                if (resources != null) {
	                	// A new expander for each request, holding the current playlist's id and
	                	// title; it is kept in the field so that cancel and onDestroy can reach
	                	// it.
	                	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	                	if (playlistExpander != null) {
		                	String[] files = resources.getStringArray(filesId);
		                	String[] titles = resources.getStringArray(titlesId);
		                	String[] descriptions = resources.getStringArray(descriptionsId);
		                	String[] trackTypes = resources.getStringArray(trackTypesId);
		                	// Pass the items of the existing playlist to the expander.
		            		playlistExpander.files = playlist.files;
		            		playlistExpander.descriptions = playlist.descriptions;
		            		playlistExpander.titles = playlist.titles;
		            		playlistExpander.trackTypes = playlist.trackTypes;
		            		// The four resource arrays are passed in the order files, titles,
		            		// descriptions, track types, and build() returns the resulting
		            		// Playlist.
		            		expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                	}
		            }
	            }

	            // check if we should continue ie not stopped
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	            }
	            else if (expandedPlaylist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	            	if (expandedPlaylist != null) {
		                Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = expandedPlaylist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            	if (saveAfterExpansion) {
	            		savePlaylist(expandedPlaylist, backupFilename);
	            	}	                	
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
	            }
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	// SAVE writes whatever playlist is current; with none, savePlaylist reports
	        	// ERROR_SAVING.
	        	backupFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(currentPlaylist, backupFilename);
	        }	
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        }
    	}
    }

    /**
     * Load a playlist from the specified file unless it is older than the specified max age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give STALE.
                    // A timestamp later than now makes the age negative, which is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
	                    // The playlist is older than the max age given by the client.
	                    setStatus(PlaylistStatus.STALE);
                    } 
                }
                else if (playlistLoader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validation failures and IOExceptions both end in ERROR_SAVING plus an error broadcast. The
     * saving loader is stored in playlistLoader, where onDestroy sees it alongside the SAVING
     * status.
     */
    private void savePlaylist(Playlist playlist, String backupFilename) {
        try {
            if (playlist == null || backupFilename == null || "".equals(backupFilename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(backupFilename, null);
            }
            else{
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    playlistLoader.save(this, backupFilename);
                    setStatus(PlaylistStatus.SAVED);
	                Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, backupFilename);
	                broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(backupFilename, null);
        }

    }

    /**
     * commit() writes the preference synchronously on the calling thread, so getStatus in other
     * components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the preference rather than the field, so it works without a running service and
     * returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes the load accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filepath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio585725_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the status name, so receivers tell failures apart by
     * EXTRA_STATUS; the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);    	
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
