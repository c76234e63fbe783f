/*
 * Handles only the SET_DOWNLOADED action: it marks the KEY URI in the named cache file as cached
 * and DOWNLOADED at PATH, then writes that file, running in the foreground like AudioCacheSaver.
 * The map used is the one AudioCacheService has registered, else the one read from the file, else
 * a new empty map when the file is missing. A local broadcast then reports SAVED, with the path
 * and autoplay extras, or ERROR; both carry the KEY.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.KEY");
            String path = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.PATH");
            // The broadcast starts as ERROR and switches to SAVED only after write returns, so any
            // exception in the try leaves ERROR with just the KEY extra.
            Intent broadcast = new Intent("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.ERROR");
            try {
                // the registered map if there is one, else the file's, else a new one
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, filename, AudioCacheService.getMaxCacheSize());
                    }
                    catch (FileNotFoundException e) {
                        // A missing file is not an error here: the write below creates the file
                        // holding only this item.
                        cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    }
                }
                // setFilePath may add the item, and at the size cap that evicts the least recently
                // used item and deletes its file; setStatus then notifies a registered map's
                // status listener.
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, filename);
                broadcast.setAction("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.PATH", path);
                broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", false));
                broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT"));
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                // reported as ERROR
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
