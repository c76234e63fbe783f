package com.syveto.diamondcrystalwallpaper;

/**
 * One audio file of the cache, keyed by the URI it is downloaded from.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The map key. put stores the item under this value.
     */
    public final String uri;
    /**
     * Empty means no file. AudioCacheMap skips such items in getFileUri and in eviction deletes.
     */
    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    // stands in where there is no item
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
