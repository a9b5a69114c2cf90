/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Setters create an entry on first use, and any insertion past the limit evicts the least recently
 * used entry and deletes its saved file. setState also tells statusListener. save and load turn
 * the whole map into one JSON object and back, and mergeFrom fills in the entries another map has.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The index of the audio cache: a CacheItem for each URI a file is downloaded from. It holds at
 * most maxEntries; past that the least recently used entry is dropped, its saved file deleted and
 * deleteCallback told how that went. The files lie in one directory on the external storage.
 */
public class AudioCacheMap {

    /**
     * Called after an eviction tried to delete a saved file; success is what File.delete returned.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing, for a service that has no cache yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. With maxEntries 2, putting a and b, reading a, then
                // putting c gives size 3, so b, the eldest by access, is dropped and a is kept.
                if (size() <= maxEntries) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a saved file with a path is deleted; an unsaved partial file stays on disk
                // while its entry goes.
                if (item.saved && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates the entry on first use, and that put can evict another entry. With maxEntries 0, as
     * in EMPTY, the new entry evicts itself at once, so setters change nothing that can be read
     * back.
     */
    private CacheItem itemOf(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * A key that is not held gives a fresh empty item, never null. get, unlike containsKey in
     * isCached, makes the entry the most recently used.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Whether a saved file is recorded for the key.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved && item.path.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setFilePath(String key, String path) {
        itemOf(key).path = path;
    }

    /**
     * A new path in the cache directory, for a download of the key.
     */
    public String createTempPath(String key) {
        // The name is a random UUID, so two downloads, even of one key, get distinct files; no
        // lock is taken because no entry is read.
        return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
    }

    /**
     * The path of the key's file while it is not saved whole, else "".
     */
    public synchronized String getPartialPath(String key) {
        CacheItem item = items.get(key);
        // An unsaved entry whose path was never set also gives "".
        return item != null && !item.saved ? item.path : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    public synchronized void setState(String key, CacheItem.State state) {
        itemOf(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        itemOf(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        itemOf(key).progress = progress;
    }

    /**
     * Progress is set before setState, so the listener already sees the new progress; both run
     * under one hold of the reentrant lock.
     */
    public synchronized void setProgressState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copies the other map under its lock and releases that lock before taking this one. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects are shared, not copied, so a change made through
                    // either map shows in both; each put may evict this map's eldest entry.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries to the file as JSON, the least recently used first.
     */
    public synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Walking the entry set does not count as access, so saving leaves the eviction order
            // as it was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("saved", item.saved)
                        .put("progress", item.progress)
                        .put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the entries that save wrote; a missing file is a FileNotFoundException and content
     * that is not such an index an IOException.
     */
    public synchronized void load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                // Keys already held are overwritten field by field and become the most recently
                // used. Keys not in the file are kept, and reading more entries than maxEntries
                // evicts the eldest.
                CacheItem item = itemOf(key);
                item.path = entry.getString("path");
                item.saved = entry.getBoolean("saved");
                item.progress = entry.getInt("progress");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below; the entries read before it stay loaded.
                item.state = CacheItem.State.valueOf(entry.getString("state"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
