/*
 * Unit tests of AudioCacheMap on its own, with no service running. They check that eviction past
 * capacity skips protected entries and deletes the evicted file, that being cached requires the
 * file on disk, that merge keeps protected entries, that an external file counts as downloaded
 * only while protected, and that only a real status change reaches the status listener.
 */
package com.mivorio.dev94720.app323790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap: eviction, protection, merge and status notices. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private static final String C = "http://127.0.0.1/c.mp3";

    @Test
    public void pastCapacityTheOldestUnprotectedEntryGoesWithItsFile() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // Capacity 2; the eviction listener records each evicted key with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + success));
        map.setProtected(A, true);
        map.setState(B, CacheItem.Status.DOWNLOADED);
        File fileB = new File(map.getFilePath(B));
        fileB.getParentFile().mkdirs();
        assertTrue(fileB.createNewFile());
        // C is the third entry in a map of capacity 2. A is protected, so B, the oldest
        // unprotected entry, is evicted, its file is deleted and success is true.
        map.setState(C, CacheItem.Status.QUEUED);

        assertTrue(map.contains(A));
        assertFalse(map.contains(B));
        assertTrue(map.contains(C));
        assertFalse(fileB.exists());
        assertEquals(1, evicted.size());
        assertEquals(B + " true", evicted.get(0));
    }

    @Test
    public void onlyAnEntryWhoseFileIsThereIsCached() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Setting a state adds the entry, but isCached also needs its file on disk.
        map.setProgressAndState(A, 5, CacheItem.Status.STREAMING);
        assertTrue(map.contains(A));
        assertFalse(map.isCached(A));
        File file = new File(map.getFilePath(A));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertTrue(map.isCached(A));
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesButKeepsProtectedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProtected(A, true);
        map.setState(A, CacheItem.Status.DOWNLOADED);
        map.setProgress(B, 5);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState(A, CacheItem.Status.NONE);
        other.setProgressAndState(B, 9, CacheItem.Status.PAUSED);
        other.setState(C, CacheItem.Status.QUEUED);

        // A is protected, so it keeps DOWNLOADED against the other map's NONE; B takes progress 9
        // and PAUSED; C is added.
        map.merge(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getState(A));
        assertEquals(9, map.getProgress(B));
        assertEquals(CacheItem.Status.PAUSED, map.getState(B));
        assertEquals(CacheItem.Status.QUEUED, map.getState(C));
    }

    @Test
    public void aProtectedFileFoundOnStorageCountsAsDownloadedUntilUnprotected() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProtected(A, true);
        // PLAYING alone does not count as downloaded; setExternal marks a file found on storage.
        map.setState(A, CacheItem.Status.PLAYING);
        assertFalse(map.isDownloaded(A));
        map.setExternal(A, true);
        assertTrue(map.isDownloaded(A));
        map.setProtected(A, false);
        assertFalse(map.isDownloaded(A));
    }

    @Test
    public void onlyARealStatusChangeReachesTheListener() {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The listener is set after the entries would have been created, and only status names are
        // recorded.
        map.statusListener = (key, status) -> changes.add(status.name());
        map.setState(A, CacheItem.Status.QUEUED);
        // Setting the same state again sends no second notice; the change to DOWNLOADING sends
        // one.
        map.setState(A, CacheItem.Status.QUEUED);
        map.setProgressAndState(A, 10, CacheItem.Status.DOWNLOADING);
        assertEquals("[QUEUED, DOWNLOADING]", changes.toString());
    }
}
