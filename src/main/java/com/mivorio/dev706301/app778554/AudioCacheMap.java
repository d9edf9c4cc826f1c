/*
 * The map is an insertion-ordered LinkedHashMap whose removeEldestEntry enforces the capacity
 * after every put and tells the optional CacheListener how the file deletion went. Every method
 * that touches the entries is synchronized on this object, so one instance can be shared between
 * threads. Lookups of an unknown key return CacheItem.empty() and add nothing, while the setters
 * go through itemFor, which adds an entry and can therefore evict the eldest. setStatus reports
 * real state changes to the statusListener.
 */
package com.mivorio.dev706301.app778554;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file by URL, oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted. The files live in one folder of the app's files; the map itself is
 * stored as a JSON array in the app's files under the cache file's name.
 */
public class AudioCacheMap {
    interface CacheListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any entry put into this map is dropped again at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheListener cacheListener;
    MetadataTask.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        // Insertion order, not access order: reading or updating an existing key does not move it,
        // so the eldest is the key put first.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: after putting A and B, putting C makes the size 3, so A
                // is dropped and its file deleted; updating A or B alone never evicts.
                if (size() <= capacity) {
                    return false;
                }
                // The eldest is still in the map while this runs, so getFilePath can find its file
                // name. An entry with no name, or with no file on disk, is dropped without a
                // callback.
                String path = getFilePath(eldest.getKey());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.cacheListener != null) {
                        AudioCacheMap.this.cacheListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The buffer is sized from the file's length so that one readFully reads it all; a missing
        // file gives length 0, and openFileInput then throws FileNotFoundException.
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try (FileInputStream in = context.openFileInput(filename)) {
            new DataInputStream(in).readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // Built with the default cache size and no listener, so if the file holds more entries
        // than that, the earliest are evicted while reading and their files deleted without
        // notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.keep = object.getBoolean("keep");
            // Only fileName is optional, read with optString; a missing required field throws
            // JSONException, and an unknown state name throws IllegalArgumentException from
            // valueOf.
            item.fileName = object.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries are written in map order, so read restores the same oldest-first order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("keep", item.keep).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key is marked downloaded: its file kept, or its state DOWNLOADED.
     */
    synchronized boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        return item.keep || item.state == CacheItem.CacheState.DOWNLOADED;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the URL's file, prefixed with the URL's hash so that
     * two URLs ending in the same name get two files.
     */
    String createFilePath(String key) {
        // For a key ending in /song.mp3 this gives the key's hashCode in hex, an underscore and
        // the name guessFileName derives, such as song.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    synchronized void setFilePath(String key, String path) {
        // Only the last path segment is stored, and getFilePath always rebuilds the path inside
        // the cache folder, whatever folder the given path named.
        itemFor(key).fileName = new File(path).getName();
    }

    synchronized void setKeep(String key, boolean keep) {
        itemFor(key).keep = keep;
    }

    synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Tells the status listener when the key's state changes.
     */
    synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = itemFor(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChange(key, state);
            }
        }
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * Takes the other map's entries, except where this map keeps a downloaded file for the key.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // The other map's CacheItem objects are put as they are, so afterwards both maps share
        // them. Keys new to this map are appended and may evict the eldest.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!isDownloaded(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adding an entry is a put, so it can evict the eldest and delete that entry's file; an
     * existing key keeps its place.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
