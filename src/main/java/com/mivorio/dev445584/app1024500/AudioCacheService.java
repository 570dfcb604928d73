/*
 * Keeps an in-memory map of audio cache entries for one named cache file at a time, and runs the
 * loading, saving and downloading of that cache through separate services started by intent.
 * Requests come in through onStartCommand actions or through the public methods reached via the
 * binder. Results come back as local broadcasts to four receivers, which update the map and send
 * AudioCache broadcasts back out. cacheMap and currentFileName name the current cache, while the
 * static cacheMaps registry holds maps by file name across service instances. savingFile and
 * loadingFile allow one save and one load per name at a time, and pendingDownloads with
 * activeDownloads keeps the service in the foreground until every handed-on download ends.
 */
package com.mivorio.dev445584.app1024500;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public accessors near the end act on whichever map is current; they return a neutral value
 * or do nothing once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the private preferences file that holds the not-found markers written by
     * markNotFound and read by loadAndMerge.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of each not-found key; the key is this prefix followed by the cache file name, so a
     * cache named x is tracked under notfound_x.
     */
    private static final String PREF_NOT_FOUND_FILENAME = "notfound_";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads handed to FileDownloader whose result has not yet arrived; the result
     * receivers clamp it at zero, and when it reaches zero they save if needed and leave the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Set on every map this service makes current, so a delete finished by the map turns into a
     * DELETED broadcast or an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Stamped by statusCallback on every status change and after each load or merge; isSaveNeeded
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Only the SAVED result for savingFile sets this, copying savingTime rather than the arrival
     * time.
     */
    private long lastSavedTime;
    /**
     * Empty until a cache is selected; while it is empty, a save or load of the current cache has
     * no name and is dropped by startSaver or startLoader.
     */
    private String currentFileName = "";
    /**
     * Replaced in onCreate when it is null or the shared EMPTY map, so writes never land in EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Name of the save in flight; startSaver drops a second save of the same name, and each saver
     * result clears it.
     */
    private String savingFile;
    /**
     * Time at which the save of savingFile was started.
     */
    private long savingTime;
    /**
     * Name of the load in flight; startLoader drops a second load of the same name, and the loader
     * receiver clears it on a result for that name.
     */
    private String loadingFile;
    /**
     * When not empty, the saver receivers start a load of this name once a save result arrives,
     * then clear it.
     */
    private String pendingFileName = "";
    /**
     * URIs handed to the downloader or reported as downloading; set back to null once empty, so
     * the null check in isPending also covers an empty set.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so maps registered here outlive a single service instance and stay shared for as
     * long as the process lives; created lazily by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, statusCallback forwards each status change here after it sends the STATUS_CHANGE
     * broadcast.
     */
    private CacheController.StatusListener statusListener;

    /**
     * Assigned in onCreate. Every receiver registration and broadcast helper depends on it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
    }

    /**
     * Creates the notification channel, makes sure a usable map is current with statusCallback
     * bound, and registers the four result receivers. Each registration is guarded by a null
     * check, so running it again never registers a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From API 26 on, a notification needs a channel; the id audio_cache must match the one in
        // getNotificationBuilder, or the foreground notification cannot be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Only the field's initial map or a replacement for null or EMPTY gets here; an existing
        // map keeps its entries.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Binding statusCallback makes each status change stamp lastChangeTime, so later calls to
        // isSaveNeeded see the change.
        cacheMap.statusListener = statusCallback;
        // A filter must list every category an intent carries for the intent to match, and the
        // broadcasts this class receives are built with CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clears the save guard together with registration, so the first save of any name is
            // accepted.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        // The updater reports on downloads that finished for a cache other than the current one;
        // see the DOWNLOADED branch of FileDownloaderReceiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond having started the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
            // An empty or missing name falls back to currentFileName; if both are empty,
            // startSaver returns without doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change was stamped after the
            // last finished save; without it, the save always runs.
            boolean onlyIfChanges = intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanges || isSaveNeeded()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // A name that is not the current one is made current, which loads it; only a load of
            // the current name is taken in.
            if (fileName != null && !fileName.equals(currentFileName)) {
                selectCache(fileName);
            } else {
                startLoader(fileName);
            }
        } else if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent is null; the
            // boolean result of enqueueDownload is dropped here.
            enqueueDownload(intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev445584.app1024500.AudioCache.action.DELETE")) {
            // The FROM_URI extra is the cache key of the entry whose file is removed.
            deleteCache(intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI"));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called when the last active download ends and during onDestroy; it saves the current map
     * under currentFileName only if it changed since the last finished save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves unconditionally. selectCache calls this before switching, so the map saved is the
     * outgoing one.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for a map under a name. It returns early on an empty name, a null
     * map, or a name already being saved.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) return;
        if (cache == null) return;
        // A repeated request is dropped, not queued. A change made while the first save runs stays
        // unsaved until a later save.
        if (fileName.equals(savingFile)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, cache);
        saveIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
        // The intent carries only the name, so the map was registered under that name beforehand
        // and getRegisteredMap can return it.
        savingFile = fileName;
        // Taken before the saver starts and copied into lastSavedTime on SAVED. Example: change at
        // 100, save started at 200, change at 250; after SAVED, lastSavedTime is 200 and 250 >
        // 200, so a save is still needed.
        savingTime = System.currentTimeMillis();
        // The saver is started as a foreground service, while the loader below uses a plain
        // startService.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Starts AudioCacheLoader for a name, at most one load per name at a time. The result arrives
     * at AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFile)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(loadIntent);
        // A pending load of this same name is now under way, so it is not started again after the
        // next save result.
        if (fileName.equals(pendingFileName)) pendingFileName = "";

    }

    // cache maps kept in memory by file name
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (fileName == null || fileName.length() == 0) return;
        // ConcurrentHashMap rejects null keys and values, so the name check above and the remove
        // branch below keep put and remove valid.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        // Passing a null map removes the name from the registry.
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }
    /**
     * Returns null for an empty name, before anything is registered, or when the name has no map.
     */
    public static AudioCacheMap getRegisteredMap(String fileName) {
        if (fileName == null || fileName.length() == 0) return null;
        return cacheMaps == null ? null : cacheMaps.get(fileName);
    }

    /**
     * Asks the loader to read another cache file for merging into the current map and deleting it
     * afterwards. It is skipped when that file was recorded as not found or is the current one.
     * fileName must not be null.
     */
    public final void loadAndMerge(String fileName) {
        // test pref to see if file exists
        if (fileName.length() > 0) {
            // A missing preferences object counts as not found being false, so the load goes
            // ahead.
            SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            boolean notFound = preferences != null ? preferences.getBoolean(PREF_NOT_FOUND_FILENAME + fileName, false) : false;
            // Loading the current file with the merge flag would merge a cache into itself, so
            // that case is skipped.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
                // This flag routes the loader's result to the merge-and-delete branches of
                // AudioCacheLoaderReceiver.
                loadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes fileName current. If no map is registered for it, a new map, with the current map's
     * entries when merge is set, becomes current and a load starts; the LOADED broadcast for the
     * current name then calls back here with merge set.
     * If a map is registered, its callbacks are rebound to this service before it becomes current.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        // Null means nothing for this name is held in memory, so a fresh map is created and filled
        // by a load.
        AudioCacheMap cache = getRegisteredMap(fileName);
        if (cache == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            // merge is true when no cache was current yet, so entries gathered before any name was
            // chosen carry over into the new map.
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            // Registered before the load starts, so when LOADED arrives and calls back with merge
            // set, getRegisteredMap finds this same map and no self-merge happens.
            registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Maps in the static registry may have had their callbacks cleared by onDestroy of an
            // earlier instance, so they are rebound here to this service.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge && cacheMap != null) {
                // Merging a map into itself is skipped when the registered map is already current.
                if (cache != cacheMap) {
                    cache.merge(cacheMap);
                }
            }
            cacheMap = cache;
        }
        // Assigned last, so during startLoader above currentFileName still holds the previous
        // name.
        currentFileName = fileName;
    }

    /**
     * Makes a named cache current. If it is already current, nothing happens. If no name was
     * current, it is adopted with merge. Otherwise the outgoing map is saved under its own name
     * before the switch, without merge. fileName must not be null.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // The current map has no name yet, so nothing can be saved. Its entries are merged
                // into the selected cache instead.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                // The registry then holds the same outgoing map object under its old name, so
                // switching back finds it without a load.
                registerMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, in which case no save is attempted before the
            // switch.
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Both times start at zero, so a new service needs no save until some change is stamped.
     */
    private boolean isSaveNeeded() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * ArraySet ignores duplicates, so marking a URI twice keeps one entry.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe both ways: a null set or a null URI gives false.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain download without overwrite or autoplay; see enqueueDownload for the return value.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Built once and reused. Progress updates change its text and bar in place, which is why
     * enqueueDownload resets the content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of uri into the current cache. Returns true when the URI is already
     * pending, already on disk, or handed to FileDownloader. Returns false when there is no map,
     * the name is empty, or CacheSettings.isAvailable() is false.
     */
    public final boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so the same URI is never handed to the downloader twice while a result is
        // outstanding; isPending(null) is false.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry counts as cached only if its file also exists on disk; a
        // missing file falls through to a new download.
        if (!overwrite) {
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                // Only this already-in-cache path sets READY and answers with an ALREADY_IN_CACHE
                // broadcast instead of downloading.
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", uri);
                    alreadyInCacheIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }
        }
        if (CacheSettings.isAvailable()) {
            // Empty content text clears the file name left by the last progress update on the
            // shared builder.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter is raised only for a download that is handed on. Each decrement comes
            // from a receiver, when a DOWNLOADED, CANCELLED or ERROR result arrives for a pending
            // URI or one in the current cache.
            activeDownloads++;
            // The same notification id is reused, so a second download replaces the notification
            // instead of adding one.
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(uri, CacheItem.CacheItemState.QUEUED);

            // The result of mkdirs is not checked; an existing directory is fine.
            File cacheFileDirectory = new File(cacheMap.getDirectory());
            cacheFileDirectory.mkdirs();
            // A fresh file name is generated and stored in the entry before getFilePath, so the
            // target path below uses the new name.
            String newFileName = cacheMap.generateFileName(uri);
            cacheMap.setFileName(uri, newFileName);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", uri);
            String toPath = cacheMap.getFilePath(uri);
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH", toPath);
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", autoplay);
            // The receivers compare this name with currentFileName to tell whether a result
            // belongs to the current cache, even after the user switched caches.
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets false here; the overwrite parameter only skips the
            // already-cached check above.
            downloadIntent.putExtra("com.mivorio.dev445584.app1024500.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev445584.app1024500.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);
            // Marked after the service start; the result receivers remove the URI when its
            // download ends.
            markPending(uri);
            return true;
        }
        return false;
    }

    /**
     * Sends a cancel request only for entries in QUEUED or DOWNLOADING state. The status changes
     * to CANCELLED later, when the downloader reports it.
     */
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState state = cacheMap.getStatus(uri);
            // For any other state, including a null status, nothing is sent.
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev445584.app1024500.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    // Delete downloaded file
    public final boolean deleteCache(final String uri) {
        // Returns true once the entry is cached and the checks pass, before any deletion finishes;
        // the outcome arrives later as a DELETED or ERROR broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isAvailable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            // An empty path still returns true, but nothing is deleted and the entry stays
            // unchanged.
            if (path != null && path.length() > 0) {
                // The file is deleted on a FileDeleteTask, and its callback runs later.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The service's own setters, as onDestroy may have cleared cacheMap.
                                setProtected(uri, false);
                                setStatus(uri, CacheItem.CacheItemState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the flags are reset and no broadcast is
                    // sent.
                    cacheMap.setProtected(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is present, never null.
     */
    public final CacheItem getItem(final String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean isDownloaded(final String uri) {
        return cacheMap != null ? cacheMap.isDownloaded(uri) : false;
    }

    public final boolean isCached(final String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }

    public final void setProtected(final String uri, boolean protectedState) {
        if (cacheMap != null) {
            cacheMap.setProtected(uri, protectedState);
        }
    }

    public final void setPlaybackPosition(final String uri, int playbackPosition) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(uri, playbackPosition);
        }
    }

    public final void setStatus(final String uri, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Returns an empty string, not null, once cacheMap is cleared.
     */
    public final String getFilePath(final String fileName) {
        return (cacheMap != null) ? cacheMap.getFilePath(fileName) : "";
    }

    /**
     * Stops listening first so no results arrive mid-teardown, then saves and detaches the map.
     * The map is still needed by saveIfChanged, so it is cleared last.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save guard here lets the final save below run even if a save of the
            // same name was still in flight; its result will not be received.
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any pending change is saved while cacheMap still exists.
        saveIfChanged();

        // Detached because registered maps can outlive this instance; setCurrentCache or the
        // loader receiver rebinds them later.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // called if the user has swiped the activity from the recents list, or otherwise killed the activity.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true so that onRebind is called
        return true;
    }

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Tells listeners a URI's file is at the given path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", from);
        downloadedBroadcast.putExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(downloadedBroadcast);
    }

    /**
     * Sent after a load or merge has been taken into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedBroadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used by both the map's delete callback and deleteCache's own task callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Error without a message; FILE carries an empty string.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILE", uri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Records that a cache file does not exist, so loadAndMerge no longer asks for it. Nothing in
     * this class removes the key.
     */
    private static void markNotFound(Context context, String fileName) {
        // remember that the file does not exist
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // apply writes asynchronously, so the marker may reach disk after this call
                    // returns.
                    editor.putBoolean(PREF_NOT_FOUND_FILENAME + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results. The merge-and-delete branches serve loadAndMerge, and the others end
     * a load started by startLoader or setCurrentCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.MERGE_AND_DELETE", false);
                    // Acts only when a map is registered under the loaded name and that name is
                    // not current; otherwise completed stays false and no LOADED broadcast is
                    // sent.
                    if (mergeAndDelete) {
                        boolean completed = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getRegisteredMap(fileName);
                            if (cache != null) {
                                completed = true;
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusCallback;
                                // The current entries are merged into the loaded map, which then
                                // becomes current.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // Re-registered under the current name, so the registry points at
                                // the merged map.
                                registerMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged source file is deleted, whatever the
                                // outcome.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    }).execute(path);
                                }
                                // Marking the file not found and dropping its registry entry keep
                                // a later loadAndMerge from merging it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }
                        if (completed) {
                            // Stamped so the next saveIfChanged writes the merged contents.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A LOADED for a name that is no longer current is ignored, but it still
                        // ends that name's load.
                        if (fileName.equals(currentFileName)) {
                            // The map registered by setCurrentCache is found again and, being the
                            // current map, is not merged into itself; a map registered meanwhile
                            // under this name gets the current entries merged in instead.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared whether or not the name was still current, so a later load of it
                        // is accepted.
                        if (fileName.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                // Results for a name other than loadingFile are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded and no error goes out; the
                // ERROR branch below likewise ignores merge loads.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Every saver result for savingFile ends that save and starts the pending load, if any; only
     * SAVED updates lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                // Results for names other than savingFile are ignored. lastSavedTime is the time
                // the save started, so a change stamped while it ran still counts as unsaved.
                if (fileName != null && fileName.equals(savingFile)) {
                    lastSavedTime = savingTime;
                    // rebroadcast
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // when saved, load the selected cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The load starts only after the save ends, so reading a file cannot
                        // overlap with writing it.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // load the selected cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // load the selected cache
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * other than the current one. KEY holds the original URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String originalFrom = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.KEY");
                if (originalFrom != null && originalFrom.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.PATH");
                    // Autoplay fires here for downloads that FileDownloaderReceiver forwarded
                    // instead of applying to the current map.
                    if (intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled pending intent is ignored and the result is still
                            // processed.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a pending URI ends an active download; otherwise DOWNLOADED is
                    // broadcast without touching the counter.
                    if (isPending(originalFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(originalFrom, path);
                        activeDownloads--;
                        // Clamped at zero. At the last download, changes are saved and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(originalFrom, path);
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String originalFrom = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.KEY");
                if (originalFrom != null && originalFrom.length() > 0) {
                    // Cancel and error results from the updater send no broadcast; they only end a
                    // pending download.
                    if (isPending(originalFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String originalFrom = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.KEY");
                if (originalFrom != null && originalFrom.length() > 0) {
                    if (isPending(originalFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(originalFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by every map this service makes current. It turns each status change into a stamp on
     * lastChangeTime, a STATUS_CHANGE broadcast and a call to statusListener.
     */
    private CacheController.StatusListener statusCallback = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum constant name.
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev445584.app1024500.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };


    /**
     * Handles FileDownloader results. A result applies to the current map when its cache name is
     * current or when the current map reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing name makes isCurrent false, so only the isDownloaded test can apply the
            // result to the current map.
            String cacheFileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheItemState.DOWNLOADING);
                        // Downloads reported as running are tracked even if this instance did not
                        // start them, so their end still adjusts the counter.
                        markPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A separate chain from the DOWNLOADING test above; an intent has one action, so at
            // most one branch runs.
            if ("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH");
                        // A finished download is marked protected and DOWNLOADED; deleteCache
                        // resets protection.
                        cacheMap.setProtected(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev445584.app1024500.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because after
                        // removal isPending would be false.
                        boolean decrement = (isCurrent || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent after the pending entry is removed, so a listener that asks
                        // isPending gets false.
                        broadcastDownloaded(from, to);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache is handed, with all its extras plus KEY and PATH,
                    // to AudioCacheUpdater, whose SAVED result reaches AudioCacheUpdaterReceiver
                    // and ends the pending download there.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent updateIntent = new Intent("com.mivorio.dev445584.app1024500.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                // Copying every extra carries the autoplay flag and autoplay
                                // intent along to the updater.
                                updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("com.mivorio.dev445584.app1024500.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                updateIntent.putExtra("com.mivorio.dev445584.app1024500.extra.KEY", from);
                                updateIntent.putExtra("com.mivorio.dev445584.app1024500.extra.PATH", path);
                                // Started as a foreground service, like the saver.
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }

                }

            } else if ("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the foreground notification; it sends no broadcast and
                // leaves the status unchanged.
                String from = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(from)) {
                        // Missing byte counts default to zero.
                        long progress = intent.getLongExtra("com.mivorio.dev445584.app1024500.extra.PROGRESS_BYTES", 0);
                        long filesize = intent.getLongExtra("com.mivorio.dev445584.app1024500.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.TO_PATH");
                        // show only the file name part of the path
                        if (path == null)
                            path = "";
                        else {
                            // Backslash is tried only when there is no forward slash. Example:
                            // dir/a.mp3 shows as a.mp3, and a path without separators is shown
                            // whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            path = (i >= 0) ? path.substring(i + 1) : path;
                        }
                        Notification notification = getNotificationBuilder().setContentText(path).setProgress((int) filesize, (int) progress, false).build();

                        // Notifying with the foreground id updates the foreground notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The CANCELLED status is set only when the result concerns the current map.
                    if (isCurrent || cacheMap.isDownloaded(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheItemState.CANCELLED);
                    }
                    // A pending download ends here even when another cache was selected since.
                    if (isCurrent || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev445584.app1024500.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A non-empty ERROR_MESSAGE goes out with the URI; otherwise a bare error with
                    // an empty FILE is sent.
                    if (isCurrent || cacheMap.isDownloaded(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev445584.app1024500.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev445584.app1024500.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.mivorio.dev445584.app1024500.extra.FILE", from);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A pending download ends here even when another cache was selected since.
                    if (isCurrent || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
