/*
 * Checks AudioCacheMap's size limit and its merge. The least recently used entry is evicted first,
 * a saved entry has its file deleted and reported to the listener, and merging never overwrites
 * entries already present.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsSavedFile() throws Exception {
        List<String> deletions = new ArrayList<>();
        // Capacity is 2. The listener records each deletion as the key plus whether deleting the
        // file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deletions.add(key + " " + success));
        File first = folder.newFile();
        map.setFilePath("k1", first.getPath());
        map.setSaved("k1", true);
        map.setFilePath("k2", new File(folder.getRoot(), "gone").getPath());
        map.setSaved("k2", true);
        // Reading k1 makes it the most recently used entry, so k2 is evicted first.
        map.getItem("k1");
        map.setState("k3", CacheItem.State.QUEUED);
        map.setState("k4", CacheItem.State.QUEUED);
        map.setState("k5", CacheItem.State.QUEUED);

        // k3 evicts k2, whose file never existed ("false"). k4 evicts k1, whose file is deleted
        // ("true"). k5 evicts k3, which was never saved and adds nothing.
        assertEquals(Arrays.asList("k2 false", "k1 true"), deletions);
        assertFalse(first.exists());
        assertFalse(map.isCached("k3"));
        assertTrue(map.isCached("k4") && map.isCached("k5"));
    }

    @Test
    public void mergeFromAddsOnlyTheEntriesItLacks() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setFilePath("k1", "/mine");
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setFilePath("k1", "/theirs");
        theirs.setFilePath("k2", "/theirs2");
        mine.mergeFrom(theirs);
        assertEquals("/mine", mine.getFilePath("k1"));
        // k1 keeps its own path, while k2, missing from mine, is copied over from theirs.
        assertEquals("/theirs2", mine.getFilePath("k2"));
    }
}
