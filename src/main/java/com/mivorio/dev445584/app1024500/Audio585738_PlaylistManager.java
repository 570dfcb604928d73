/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * LOAD goes through loadPlaylist. EXPAND merges string-array resources into the current playlist
 * through a PlaylistExpander. SAVE, and the optional save after expanding, go through
 * savePlaylist. A loaded or expanded playlist is kept in a static field that other components
 * share. Each status change is written to the status field and to shared preferences, so static
 * helpers can read it without the service. A CANCEL is acted on in onStartCommand on the main
 * thread: it flags the live loader or expander, and the worker checks that flag after its call
 * returns.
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

public class Audio585738_PlaylistManager extends IntentService
{
	/**
	 * onDestroy reads this on the main thread while onHandleIntent writes it on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each call to loadPlaylist or savePlaylist, and read from the main thread so a
	 * CANCEL or onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	/**
	 * Kept so that a CANCEL or onDestroy on the main thread can call cancel on the expansion
	 * running on the worker.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set from onStartCommand when a CANCEL arrives, and checked by the worker after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared with other components through the static accessors; onHandleIntent replaces it only
	 * after a load or expand that succeeded and was not cancelled.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Local broadcaster to allow other components easy access to playlist management events
	 */
	private LocalBroadcastManager broadcaster;	
	
	/**
	 * Handy ctor required by Android OS
	 */
	public Audio585738_PlaylistManager()
	{
		super("Audio585738_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled here; only a load task that is still pending or
		// running is marked CANCELLED.
		if(status != PlaylistStatus.SAVING)
			if(fileTask!=null)
				if(fileTask.isPending() || fileTask.isRunning())
					fileTask.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(expander!=null)
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}	
	
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId)
	{
		// Handled here on the main thread rather than waiting in the queue, so the loader or
		// expander the worker is running can be stopped mid-task. The intent is still passed to
		// super and later reaches onHandleIntent, which does nothing with it.
		if((intent != null) && ("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled=true;
			if(fileTask!=null)
				fileTask.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			if(expander!=null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAge = intent.getLongExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no FILENAME extra when path is null.
				if((path == null) || ("".equals(path)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path,null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(path,maxAge);
					// A cancel wins over any result: the playlist is dropped and currentPlaylist
					// keeps its old value, even though loadPlaylist may already have passed a
					// fresh playlist to AudioService.
					if(cancelled || ((fileTask!=null) && fileTask.isCancelled()) || ((expander!=null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path,null);
					}
					else					
						if(playlist==null)
						{
							// Tell the world it failed to load, and why
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is what loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING, or FRESH if build returned null.
							broadcastIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS",status.name());
							broadcastIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",path);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							if(playlist!=null)
							{
								// Tell the world it's loaded
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist=playlist;
								broadcastIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",path);
								broadcastIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
				}
			}
			else
				if("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					
					// Expansion always starts from the static current playlist, so a successful
					// LOAD or a call to setCurrentPlaylist must come first.
					final Playlist currentPlaylistBase = Audio585738_PlaylistManager.getCurrentPlaylist();
					if(currentPlaylistBase != null)
					{
						final String currentPlaylistId = currentPlaylistBase.id;
						// Each of the four ids must name a string array resource; 0, the default
						// when an extra is absent, is not a valid resource id.
						final int filesResId = intent.getIntExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String autoSaveFilename = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
						// An empty filename turns auto-save off; a null one does not, and
						// savePlaylist then reports ERROR_SAVING.
						final boolean saveAfterExpanding = "".equals(autoSaveFilename) ? false : intent.getBooleanExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist playlist = null;
						// Only a cancel that arrived before this point is caught here; a later one
						// is seen through expander.isCancelled once expand and build return.
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,currentPlaylistBase.id);
							return;
						}
						else
						{
							if(currentPlaylistBase!=null)
							{
								final Resources resources = getResources();
								if(resources != null)
								{
									expander = new Playlist.PlaylistExpander(currentPlaylistBase.id,currentPlaylistBase.title);
									if(expander != null)
									{
										final String files[] = resources.getStringArray(filesResId),
												titles[] = resources.getStringArray(titlesResId),
												descriptions[] = resources.getStringArray(descriptionsResId),
												types[] = resources.getStringArray(trackTypesResId);

										// Carry the current playlist's tracks over into the expander
										// These assign the base playlist's references, so the
										// expander starts from the current tracks.
										expander.files=currentPlaylistBase.files;
										expander.descriptions=currentPlaylistBase.descriptions;
										expander.titles=currentPlaylistBase.titles;
										expander.trackTypes=currentPlaylistBase.trackTypes;
										playlist = expander.expand(files, titles, descriptions, types).build();
									}
								}
							}
						}
						// Checked before the result, so a cancelled expansion never replaces
						// currentPlaylist even when build returned a playlist.
						if((expander!=null) && (expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,currentPlaylistId);
						}
						else
							if(playlist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								// The service is told with the expanded playlist, before
								// currentPlaylist is replaced below.
								AudioService.onPlaylistExpanded(playlist);
								if(playlist!=null)
								{
									// Tell the world it's expanded
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist=playlist;
									broadcastIntent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
									broadcaster.sendBroadcast(broadcastIntent);
								}
								// Runs after the EXPANDED broadcast, so receivers see EXPANDED
								// first and then either PLAYLIST_SAVED or an ERROR_SAVING error.
								if(saveAfterExpanding)
									savePlaylist(playlist,autoSaveFilename);
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null,currentPlaylistId);
							}
					}
					else
					{
						// With no current playlist, the error broadcast carries neither a filename
						// nor a playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}
				}
				else
					if("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.SAVE".equals(action))
					{
						// While the status is SAVING, onDestroy leaves fileTask uncancelled.
						setStatus(PlaylistStatus.SAVING);
					
						final Playlist playlist = Audio585738_PlaylistManager.getCurrentPlaylist();
						final String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME");
						// A null current playlist or a missing path ends in an ERROR_SAVING
						// broadcast rather than an exception.
						savePlaylist(playlist,path);
					}
					else
						if("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.CANCEL".equals(action))
						{
							// Cancellation is handled in onStartCommand
						}
		}
	}
	
	/*
	 * Loads a playlist file; returns null if it is missing, stale, cancelled or unreadable.
	 * A max age of zero or less accepts a playlist of any age.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis)
	{
		// Each load gets a new loader, so a CANCEL acts on this load and not on an earlier one.
		fileTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(fileTask!=null)
			try
			{
				// Taken before reading starts, so the age is measured from the request rather than
				// from when loading finished.
				final long nowTime = System.currentTimeMillis();
				fileTask.load(this,playlistFile);
				// A cancelled load sets no FRESH or STALE here; onHandleIntent sees the cancel and
				// sets CANCELLED_LOADING.
				if(!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					final long ageMillis = nowTime - fileTask.timestamp;
					// With the default max age of 86400000 ms, a file stamped 2 hours ago has age
					// 7200000 and is FRESH. One stamped 25 hours ago has age 90000000 and is
					// STALE. A timestamp later than now gives a negative age and is also STALE. A
					// max age of 0, as createLoadIntent sends, accepts all three.
					if((maxAgeMillis<=0) || ((ageMillis<=maxAgeMillis) && (ageMillis>=0)))
					{
						playlist=fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation or stores the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(fileTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist,String path)
	{
		// A null playlist, a null path or an empty path skips straight to ERROR_SAVING below.
		if((playlist!=null) && (path != null) && (!"".equals(path)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces fileTask with a loader that wraps the playlist for writing, so a CANCEL
			// during the save marks this loader.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if(fileTask==null)
				return;
			try
			{
				fileTask.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", path);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on invalid input and on an IOException from save; the error broadcast includes
		// the filename only when path is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path ,null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status=newStatus;
		// commit writes synchronously on this worker thread, so the static status helpers see the
		// new value once this returns.
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager",MODE_PRIVATE);
		if(sharedPreferences!=null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor!=null)
			{
				editor.putString("STATUS",newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager",MODE_PRIVATE);
		if((sharedPreferences!=null) && (sharedPreferences.contains("STATUS")))
			status=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Like the two helpers below, this reads the stored status, so it reports the last setStatus
	 * call rather than whether the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context,String path)
	{
		final Intent intent = new Intent("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.action.LOAD",null,context,Audio585738_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME", path);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastError(String filePath,String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it stands, so callers must set the failure status before
		// calling this.
		intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.STATUS",status.name());
		if(filePath != null)
			intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.FILENAME",filePath);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev445584.app1024500.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix()
	{
		// Action and broadcast names start with this prefix; the extra keys use a different
		// prefix, without the Audio585738 part.
		return "com.mivorio.dev445584.app1024500.Audio585738.PlaylistManager.";
	}
}
