/*
 * Bounded per-URL cache records in an access-ordered LinkedHashMap. Every setter goes through
 * item(url), which adds a record on first use, so any setter can push the map past its capacity
 * and evict the least recently touched record. setState reads statusListener under the lock but
 * calls it after releasing it. save and load write and read the same field sequence, so the two
 * must change together.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, URL to CacheItem, least recently used first. Past its capacity the
 * oldest item is dropped and its cached file deleted, which fileDeleteListener hears of. Each state
 * change is passed to statusListener. The methods are synchronized because the screens' sync tasks
 * and the cache services call them off the main thread.
 */
public class AudioCacheMap {

    /**
     * Called for each evicted item whose file flag was set, with its key, the full path it tried
     * to delete, and whether that file is now gone.
     */
    public interface FileDeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    /** Holds nothing: with capacity 0 each new item is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by callers after construction; load and the constructor leave it null, and setState
     * skips notifying while it is null.
     */
    public PendingRequest.StatusListener statusListener;
    public FileDeleteListener fileDeleteListener;

    /**
     * With access order on, both get and put move an entry to the tail, so the head is the URL
     * least recently read or written; containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener aFileDeleteListener) {
        fileDeleteListener = aFileDeleteListener;
        // 16 and 0.75f are the usual initial size and load factor; the third argument, true,
        // selects access order instead of insertion order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Consulted after each new key is inserted. With capacity 3, adding a fourth
                // distinct URL makes size() 4, so the head entry is removed; with capacity 0,
                // every new entry goes at once.
                if (size() <= capacity) {
                    return false;
                }
                // Only items marked available have a file on disk; other items are dropped without
                // touching the file system.
                if (eldest.getValue().available) {
                    File f = new File(getDirectory(), eldest.getValue().path);
                    // A file that was already missing counts as deleted.
                    boolean success = f.delete() || !f.exists();
                    if (fileDeleteListener != null) {
                        fileDeleteListener.onDelete(eldest.getKey(), f.getPath(), success);
                    }
                }
                // The entry is removed whether or not the delete worked; the listener's success
                // flag is the only report of a failed delete.
                return true;
            }
        };
    }

    /** The URL's hash keeps two files of the same name apart. */
    private static String fileNameFor(String url) {
        // guessFileName with no content disposition or MIME type takes the name from the URL
        // itself. The hex of hashCode is prefixed, so two URLs ending in the same file name get
        // different names unless their hashes collide.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    /**
     * Callers must hold this map's monitor. The file name is fixed when the record is created, and
     * the put may evict the eldest record.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.path = fileNameFor(url);
            items.put(url, item);
        }
        return item;
    }

    /** Merges other into this map; where both hold a URL, other's item wins. */
    public synchronized void merge(AudioCacheMap other) {
        // Holds both monitors, this one first. Each item is copied so the two maps never share a
        // CacheItem. Entries arrive in other's order and become this map's most recent, so they
        // may evict older items here.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                items.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean hasFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.available;
    }

    /** A copy, so a caller reads the item as it was when fetched. */
    public synchronized CacheItem getItem(String url) {
        // An unknown URL yields a fresh empty item and is not added; a known URL is moved to most
        // recent by get.
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String url) {
        CacheItem item = items.get(url);
        // An unknown URL reads as NONE without being added.
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public String getDirectory() {
        return CachePreferences.getDirectory();
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        // For an unknown URL this computes the name item() would store later, so paths built
        // before and after the record exists agree.
        return item != null ? item.path : fileNameFor(url);
    }

    public String getPath(String url) {
        // Not synchronized itself; getFileName takes the lock for the lookup.
        return new File(getDirectory(), getFileName(url)).getPath();
    }

    public String makeTempPath(String url) {
        // The download's working file sits beside the final one, named as the final path plus
        // ".part".
        return getPath(url) + ".part";
    }

    public synchronized void setTempPath(String url, String path) {
        item(url).tempPath = path;
    }

    /**
     * Only a real change notifies. The listener is called after the lock is released, so it runs
     * without this map's monitor and the new state is already stored when it runs.
     */
    public void setState(String url, CacheItem.State aState) {
        PendingRequest.StatusListener listener = null;
        synchronized (this) {
            CacheItem item = item(url);
            if (item.state != aState) {
                item.state = aState;
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChange(url, aState);
        }
    }

    public synchronized void setAvailable(String url, boolean available) {
        item(url).available = available;
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setResumePosition(String url, int position) {
        item(url).resumePosition = position;
    }

    public synchronized void setSize(String url, int aSize) {
        item(url).size = aSize;
    }

    /**
     * The two setters lock separately, so another thread may see the new size before the new
     * state.
     */
    public void setSizeAndState(String url, int aSize, CacheItem.State aState) {
        setSize(url, aSize);
        setState(url, aState);
    }

    /** Writes the items to the app's private file filename. */
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file. The format is a count, then for each item the
        // URL, path, state name, pinned, available, size and resume position, head first so load
        // keeps the recency order. tempPath and the listeners are not written.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeBoolean(item.available);
                out.writeInt(item.size);
                out.writeInt(item.resumePosition);
            }
        } finally {
            // Closing flushes the buffered bytes; an exception here propagates like any write
            // error.
            out.close();
        }
    }

    /** Reads a file written by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map gets the default capacity and no listeners. If the file holds more items
        // than that capacity, the oldest are evicted as they are read, and their files are
        // deleted.
        AudioCacheMap aMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String url = in.readUTF();
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown state name; it is
                // rethrown below as IOException, so callers handle one exception type, the same as
                // a truncated file's EOFException.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.available = in.readBoolean();
                item.size = in.readInt();
                item.resumePosition = in.readInt();
                aMap.items.put(url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return aMap;
    }
}
