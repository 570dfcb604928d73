package com.mivorio.dev445584.app1024500;

import android.os.Environment;

/**
 * Whether the audio cache can be used. Its directory (AudioCacheMap.getDirectory()) lies on the
 * shared storage, so the cache is there while that storage is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Entries left QUEUED are downloaded again when a screen brings the cache up to date, as long
     * as the cache can take them.
     */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }
}
