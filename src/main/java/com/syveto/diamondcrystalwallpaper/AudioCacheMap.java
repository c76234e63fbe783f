/*
 * Keeps one cache file's items in an access-ordered map capped at maxSize, so every insert past
 * the cap evicts the least recently used item, deletes its file and tells deleteListener. Lookups
 * that miss return a detached empty item, while setters first create the item through item() and
 * put(). read and write turn the map into a JSON array in the app's private files and back, eldest
 * first, so a round trip keeps recency order.
 */
package com.syveto.diamondcrystalwallpaper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URI to CacheItem map of one cache file, holding at most maxSize items; past that the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /**
     * With maxSize 0, every put evicts the item it just added, so setters leave EMPTY empty:
     * setCached(u, true) creates the item, put drops it at once, and isCached(u) stays false.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.StatusListener statusListener;
    FileDeleteListener deleteListener;
    private final int maxSize;
    // access order, so the eldest entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey does not count as an access, so unlike getItem this check leaves the
        // eviction order unchanged.
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // get marks the entry most recently used; a miss inserts nothing and returns a fresh item
        // with uri "", path "", cached false and status READY.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean value) {
        item(uri).cached = value;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // Only the field write is locked; the listener is called after the lock is released, not
        // while this map's lock is held.
        synchronized (this) {
            item(uri).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    // the folder that audio files are downloaded into, on the shared external storage
    public String getPath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // a path in the cache folder, named after the URI's last path segment, that no file holds yet
    public String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a URI ending in /song.mp3 gives song.mp3, then song-1.mp3, song-2.mp3 while
        // those exist; a URI with no last segment uses "audio".
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension: ".mp3" has base ".mp3" and
        // no extension, so its second candidate is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getPath(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getPath(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    // the URI of the item whose file has the given name, "" if none
    public synchronized String getFileUri(String filename) {
        // Iterating values does not change access order; items without a path are skipped, and the
        // first match, eldest first, wins.
        for (CacheItem item : items.values()) {
            if (item.path.length() > 0 && new File(item.path).getName().equals(filename)) {
                return item.uri;
            }
        }
        return "";
    }

    // takes in the other map's items that this one lacks
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock and this map is locked only afterwards, so
        // the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (CacheItem item : others.values()) {
                if (!items.containsKey(item.uri)) {
                    // The same CacheItem objects are inserted, not copies, and each one enters as
                    // most recently used, so merging can evict this map's older items and delete
                    // their files.
                    put(item);
                }
            }
        }
    }

    // the item of the URI, created if this map doesn't hold it yet
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    /**
     * Adds or replaces the entry, then drops entries from the eldest end until the size is within
     * maxSize. Example: with maxSize 2 holding A then B, putting C drops A.
     */
    private void put(CacheItem item) {
        items.put(item.uri, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            File file = new File(dropped.path);
            // A dropped item's file is deleted only when the item has a path that exists;
            // deleteListener gets the URI, the path and whether the delete succeeded.
            if (dropped.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(dropped.uri, dropped.path, success);
                }
            }
        }
    }

    /*****************************************************************
     cache files: a JSON array, one object per item
     *****************************************************************/

    static AudioCacheMap read(Context context, String filename, int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The map gets no delete listener and items go in in file order, so when the file has more
        // entries than maxSize, the first ones are evicted here and their files deleted without
        // any report.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("uri"));
            item.path = object.getString("path");
            item.cached = object.getBoolean("cached");
            // Every key is required: a missing one throws JSONException, and an unknown status
            // name makes valueOf throw IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            map.put(item);
        }
        return map;
    }

    /**
     * Writes items eldest first, the order read() puts them back in; the lock keeps the snapshot
     * consistent, and MODE_PRIVATE replaces the whole file.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
