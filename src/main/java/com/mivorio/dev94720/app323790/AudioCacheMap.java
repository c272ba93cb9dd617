/*
 * Keeps each URL's download file name, status, saved position and protect/external flags in an
 * access-ordered LinkedHashMap, so iteration runs from least to most recently used. Setters create
 * missing entries through entry(), which calls evict(); evict() drops unprotected entries from the
 * front until the size fits capacity, deleting each one's file in the external podcasts folder and
 * telling the eviction listener. write() and read() store the map in the binary layout that
 * AudioCacheSaver and AudioCacheLoader use.
 */
package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-URL cache entries, least recently used first. Past capacity the oldest unprotected entry is
 * dropped and its downloaded file deleted. Methods are synchronized: the list screen's sync task
 * writes from a background thread.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String fileName, String path, boolean success);
    }

    /** Stands for "no cache"; AudioCacheService replaces it with a real map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setState outside the lock, and only when the status actually changes.
     */
    public StatusListener statusListener;
    public EvictionListener evictionListener;
    /**
     * Size above which evict() starts dropping; with 0, as in EMPTY, an unprotected entry is
     * removed as soon as entry() adds it.
     */
    private final int capacity;
    /**
     * The third argument true makes get and put move a key to the end, so lookups through
     * getState, isCached or getItem also count as use and delay eviction; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /** The entry for url, created when missing. */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(url);
            items.put(url, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Protected entries are skipped rather than removed. Example: capacity 2 with A
        // (protected), B, C gives size 3, A is skipped, B is dropped, and the loop stops at size
        // 2; if every entry is protected the loop ends when the iterator runs out.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            if (e.getValue().protect)
                continue;
            it.remove();
            // The listener hears only about entries whose file existed; success is false when the
            // delete fails.
            File file = new File(getDirectory(), e.getValue().fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (evictionListener != null)
                    evictionListener.onEvicted(e.getKey(), file.getPath(), success);
            }
        }
    }

    /** A URL gets a name from its hash and last path segment; a plain file name is kept. */
    static String fileNameFor(String key) {
        int slash = key.lastIndexOf('/');
        if (slash < 0)
            return key;
        String name = key.substring(slash + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        return Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Entries of other replace this map's, except where this map's entry is protected. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks other as well so its entries can't change mid-copy; the same CacheItem objects are
        // placed in this map, so both maps share them afterwards.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !mine.protect)
                    items.put(e.getKey(), e.getValue());
            }
        }
        // Merged entries can push the size past capacity, so the map is trimmed once at the end.
        evict();
    }

    /** Whether the map has an entry for url. */
    public synchronized boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    /** Whether url's file is in the cache directory. */
    public synchronized boolean isCached(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null && new File(getDirectory(), item.fileName).exists();
    }

    /** Downloaded, or a protected file still on storage. */
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // A protected external item counts without any file check; a protected local item counts
        // while its file exists, whatever its status.
        return item != null && (item.status == CacheItem.Status.DOWNLOADED || (item.protect && (item.external || new File(getDirectory(), item.fileName).exists())));
    }

    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        // Empty when there is no app context or no external files folder.
        return dir != null ? dir.getPath() : "";
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // Without an entry the name is derived from the URL, giving the same path entry() would
        // record later.
        return new File(getDirectory(), item != null ? item.fileName : fileNameFor(url)).getPath();
    }

    public String createTempPath(String url) {
        // Only computes a path; setTempPath records the one a download actually uses.
        return getFilePath(url) + ".tmp";
    }

    public synchronized void setTempPath(String url, String path) {
        entry(url).tempPath = path;
    }

    public synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.tempPath : "";
    }

    public synchronized CacheItem.Status getState(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setState(String url, CacheItem.Status status) {
        CacheItem item;
        // The compare and set happen under the lock, but the listener is called after it is
        // released; setting the status it already has fires nothing.
        synchronized (this) {
            item = entry(url);
            if (item.status == status)
                return;
            item.status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(url, status);
    }

    /** -1 when no position is stored. */
    public synchronized int getProgress(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setProgressAndState(String url, int progress, CacheItem.Status status) {
        // Progress is stored first, so a listener fired by setState already sees the new position.
        setProgress(url, progress);
        setState(url, status);
    }

    public synchronized void setProtected(String url, boolean protect) {
        entry(url).protect = protect;
    }

    public synchronized void setExternal(String url, boolean external) {
        entry(url).external = external;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: entry count, then for each entry the URL, file name, status name, progress,
        // protect and external flags; tempPath is not stored. Entries are written oldest first.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.protect);
            out.writeBoolean(item.external);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Entries are put back in file order, which rebuilds the recency order; an unknown status
        // name makes valueOf throw IllegalArgumentException and a short file throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.protect = in.readBoolean();
            item.external = in.readBoolean();
            items.put(url, item);
        }
    }
}
