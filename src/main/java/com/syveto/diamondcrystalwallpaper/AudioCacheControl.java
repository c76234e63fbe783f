/*
 * Declares what a client can do with the audio cache: read and set each URI's item state (cached
 * flag, progress, status, file path), map between URIs and file names, queue or start downloads,
 * delete a cache, and watch status changes.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.PendingIntent;

/**
 * What a bound client (or an intent) can do with the audio cache.
 */
public interface AudioCacheControl {
    /**
     * AudioCacheMap calls this after each setStatus, passing the item's URI in filename.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    String getCachePath();

    void setCached(String uri, boolean value);

    boolean isCached(String uri);

    boolean hasItem(String filename);

    CacheItem getItem(String filename);

    void setProgress(String uri, int progress);

    void setProgressAndState(String uri, int progress, CacheItem.Status state);

    void setItemState(String uri, CacheItem.Status state);

    String getFileUri(String filename);

    String getFilePath(String uri);

    boolean queueDownload(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String filename);

    void setStatusListener(StatusListener listener);
}
