/*
 * Robolectric tests of AudioCacheMap. The first test checks how merge combines a map loaded from
 * disk with the current one, covering kept files, replaced files and new entries. The second
 * checks how an entry's status and protected flag drive isDownloaded and isCached. Each listener
 * call is recorded as a string in told and then compared.
 */
package com.mivorio.dev445584.app1024500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> told = new ArrayList<>();

    @Test
    public void mergeKeepsAKeptFileElseTakesTheNewerEntryAndDeletesTheFileItReplaces() throws Exception {
        // The constructor's listener reports each file deletion with its key, the file name and
        // whether the delete succeeded.
        AudioCacheMap loaded = new AudioCacheMap((key, path, deleted) -> told.add(key + " deleted " + new File(path).getName() + " " + deleted));
        File directory = new File(loaded.getDirectory());
        directory.mkdirs();
        loaded.setFileName("a", "a.mp3");
        loaded.setProtected("a", true);
        loaded.setFileName("b", "b-part.mp3");
        // Only b's old file exists on disk, so deleting it during the merge can be seen and
        // reported as true.
        assertTrue(new File(directory, "b-part.mp3").createNewFile());
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("a", CacheItem.CacheItemState.QUEUED);
        current.setFileName("b", "b.mp3");
        current.setStatus("b", CacheItem.CacheItemState.DOWNLOADING);
        current.setStatus("c", CacheItem.CacheItemState.QUEUED);
        // The status listener is attached only after setup, so only the changes made by merge are
        // recorded.
        loaded.statusListener = (key, state) -> told.add(key + " " + state);

        loaded.merge(current);
        // a keeps its protected a.mp3 even though the current map has it QUEUED, and its status
        // comes back as NONE.
        assertEquals(directory + "/a.mp3", loaded.getFilePath("a"));
        assertEquals(CacheItem.CacheItemState.NONE, loaded.getStatus("a"));
        // b takes the current entry's b.mp3, and its old b-part.mp3 is deleted and reported.
        assertEquals(directory + "/b.mp3", loaded.getFilePath("b"));
        assertFalse(new File(directory, "b-part.mp3").exists());
        assertTrue(loaded.isDownloaded("c"));
        assertEquals(new HashSet<>(Arrays.asList("b deleted b-part.mp3 true", "b DOWNLOADING", "c QUEUED")), new HashSet<>(told));
    }

    @Test
    public void entryIsKnownFromItsFirstChangeAndCachedOnlyOnceKept() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, state) -> told.add(key + " " + state);
        assertEquals(CacheItem.CacheItemState.NONE, map.getStatus("u"));
        assertFalse(map.isDownloaded("u"));
        map.setStatus("u", CacheItem.CacheItemState.DOWNLOADED);
        assertTrue(map.isDownloaded("u"));
        assertFalse(map.isCached("u"));
        // Setting protected reports the status again, which is why told holds "u DOWNLOADED"
        // twice.
        map.setProtected("u", true);
        assertTrue(map.isCached("u"));
        assertEquals(Arrays.asList("u DOWNLOADED", "u DOWNLOADED"), told);
        // the screens pass an entry's file name
        assertEquals(map.getDirectory() + "/x.mp3", map.getFilePath("x.mp3"));
    }
}
