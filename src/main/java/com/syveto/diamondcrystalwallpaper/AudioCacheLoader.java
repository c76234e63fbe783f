/*
 * Runs on an IntentService worker thread. It reads the cache file named in the FILENAME extra into
 * an AudioCacheMap sized by AudioCacheService.getMaxCacheSize() and registers that map only on
 * success. Then, for any non-null intent, it sends a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the filename and the MERGE_AND_DELETE flag as received.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
            String result = "LOADED";
            try {
                AudioCacheMap cache = AudioCacheMap.read(this, filename, AudioCacheService.getMaxCacheSize());
                AudioCacheService.registerCache(filename, cache);
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
            broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.MERGE_AND_DELETE", false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
