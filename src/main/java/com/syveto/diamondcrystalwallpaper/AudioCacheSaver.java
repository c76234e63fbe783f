/*
 * Runs on an IntentService worker thread as a foreground service. onStartCommand shows the
 * notification before the intent is queued. onHandleIntent then writes the map that
 * AudioCacheService registered under the FILENAME extra, broadcasts SAVED or ERROR with the
 * filename, and leaves the foreground state.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a filename to that cache file. Started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    // apart from AudioCacheService's download notification
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the foreground notification of a service that writes a cache file
    static Notification foregroundNotification(Context context) {
        // Posts to the "audio_cache" notification channel, marked ongoing and shown without a
        // time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before super.onStartCommand, which hands the intent to the worker thread.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // ERROR also covers a filename with no registered map, in which case no file is
            // written.
            String result = "ERROR";
            if (cache != null) {
                try {
                    cache.write(this, filename);
                    result = "SAVED";
                }
                catch (IOException e) {
                    // reported as ERROR
                }
            }
            Intent broadcast = new Intent("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Runs for a null intent as well.
        stopForeground(true);
    }
}
