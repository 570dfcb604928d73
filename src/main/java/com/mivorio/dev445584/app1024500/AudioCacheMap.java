package com.mivorio.dev445584.app1024500;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per track URI, whose file lies in getDirectory(). The service,
 * the saver's worker and the screens' tasks share a map, so every access holds its lock; the
 * listeners are told after the lock is let go. Every change is told to statusListener, and every
 * file that the map itself deletes to deleteCallback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean successful);
    }

    /** Stands for "no map": AudioCacheService replaces it by a fresh one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static int lastFileNumber;

    private final Map<String, CacheItem> items = new HashMap<>();
    volatile CacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in other's entries. Where both hold a key, other's entry, the newer, stands, unless only
     * this one keeps a file; a file of this map that the key no longer names is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (String key : other.items.keySet()) {
                taken.put(key, other.getItem(key));
            }
        }
        for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem old;
            synchronized (this) {
                old = items.get(entry.getKey());
                if (old != null && old.isProtected && !item.isProtected) {
                    continue;
                }
                items.put(entry.getKey(), item);
            }
            if (old != null) {
                deleteReplaced(entry.getKey(), old.fileName, item.fileName);
            }
            changed(entry.getKey(), item);
        }
    }

    /** Whether the map has an entry for key, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** Whether key's file is complete and kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isProtected;
    }

    /**
     * The path of key's file. A name that is no key with a file, as the screens pass the entry's
     * file name, is taken as the name of a file in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return getDirectory() + "/" + (item != null && item.fileName != null ? item.fileName : key);
    }

    /** The app's own folder on the shared storage, which needs no permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev445584.app1024500/files/audio_cache").getAbsolutePath();
    }

    /** A file name that no other download of this process or an earlier one has. */
    public String generateFileName(String key) {
        int number;
        synchronized (AudioCacheMap.class) {
            number = ++lastFileNumber;
        }
        return Long.toString(System.currentTimeMillis(), 36) + "_" + number + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Gives key a new file; the file it named before is deleted. */
    public void setFileName(String key, String fileName) {
        CacheItem item;
        String oldName;
        synchronized (this) {
            item = entry(key);
            oldName = item.fileName;
            item.fileName = fileName;
        }
        deleteReplaced(key, oldName, fileName);
        changed(key, item);
    }

    public void setStatus(String key, CacheItem.CacheItemState state) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.state = state;
        }
        changed(key, item);
    }

    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setProtected(String key, boolean protectedFile) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.isProtected = protectedFile;
        }
        changed(key, item);
    }

    public void setPlaybackPosition(String key, int playbackPosition) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            item.playbackPosition = playbackPosition;
        }
        changed(key, item);
    }

    /** A copy of key's entry, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.state = item.state;
            copy.fileName = item.fileName;
            copy.isProtected = item.isProtected;
            copy.playbackPosition = item.playbackPosition;
        }
        return copy;
    }

    /** Writes the index: the count, then per entry its key, state, file name ("" for none), kept flag and position. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeBoolean(item.isProtected);
            data.writeInt(item.playbackPosition);
        }
        data.flush();
    }

    /** Reads into this map what write() wrote; an unknown state throws IllegalArgumentException. */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = CacheItem.empty();
            String key = data.readUTF();
            item.state = CacheItem.CacheItemState.valueOf(data.readUTF());
            String fileName = data.readUTF();
            item.fileName = fileName.length() > 0 ? fileName : null;
            item.isProtected = data.readBoolean();
            item.playbackPosition = data.readInt();
            items.put(key, item);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    private void deleteReplaced(String key, String oldName, String newName) {
        if (oldName == null || oldName.equals(newName)) {
            return;
        }
        File file = new File(getDirectory(), oldName);
        if (file.exists()) {
            boolean deleted = file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(key, file.getAbsolutePath(), deleted);
            }
        }
    }
}
