package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder in the background, then broadcasts SAVED, or ERROR when there is no such map or the write
 * fails, with FILENAME. Started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        boolean saved = map != null && write(this, fileName, map);
        Intent broadcast = new Intent("com.mivorio.dev445584.app1024500.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev445584.app1024500.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification of the index services, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Writes map to the index file fileName of the app's files folder, through a temporary file
     * so that a failed write leaves the old index whole. Returns whether it is written.
     */
    static boolean write(Context context, String fileName, AudioCacheMap map) {
        File file = context.getFileStreamPath(fileName);
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temporary))) {
            map.write(out);
        } catch (IOException e) {
            temporary.delete();
            return false;
        }
        return temporary.renameTo(file);
    }
}
