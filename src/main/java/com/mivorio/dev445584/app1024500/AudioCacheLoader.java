package com.mivorio.dev445584.app1024500;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME of the app's files folder in the background and registers
 * the map under that name with AudioCacheService before it broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast carries the request's extras, FILENAME
 * and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev445584.app1024500.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev445584.app1024500.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map that the index file fileName of the app's files folder holds.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName)))) {
            map.read(in);
        }
        return map;
    }
}
