package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: a download ended for a cache index that is no longer AudioCacheService's
 * current one. Its entry KEY gets the file PATH, kept and DOWNLOADED, in the map registered under
 * AUDIO_CACHE_FILENAME, else in the one that file holds, and the index file is written. Broadcasts
 * SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a
 * foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setProtected(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            saved = AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | IllegalArgumentException e) {
            // an unreadable index is not overwritten
        }
        Intent broadcast = new Intent("com.mivorio.dev445584.app1024500.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
