/*
 * Keeps one current AudioCacheMap, whose entries are looked up by URI and which belongs to a cache
 * file name, and drives the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services through intents while four inner receivers react to their local
 * broadcasts. Requests arrive as start-command actions or as AudioCacheControl calls from a bound
 * client; results go back to the UI as LocalBroadcastManager broadcasts and, for status changes,
 * also to one client listener. Started downloads are tracked in pendingDownloads and
 * downloadCount, and when the count falls to zero the map is saved if lastChangedTime is newer
 * than lastSavedTime and the foreground notification is removed. loadingFilename and
 * savingFilename block a second load or save of the same file until its result broadcast arrives,
 * and a static registry lets getCache find a map by file name.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// manages intents for downloading and managing audio files
// sends broadcasts for major download events
public class AudioCacheService extends Service implements AudioCacheControl {

    /*************************
     SECTION: Static

     static members and methods to support services

     **************************/

    private static Map<String, AudioCacheMap> caches;

    // registers cached data to be managed by this service
    public static void registerCache(String uid, AudioCacheMap cache) {
        // A null or empty uid is ignored completely, so neither an entry nor the map itself is
        // created for it.
        if (uid != null && uid.length() > 0) {
            // The registry is created lazily on the first valid registration, which is why
            // getCache checks it for null before looking anything up.
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            // ConcurrentHashMap rejects null values, so passing a null cache is the way to drop a
            // name from the registry instead of storing null.
            if (cache != null) {
                caches.put(uid, cache);
            }
            else {
                caches.remove(uid);
            }
        }
    }

    // flags the given cache file as not found in the preferences
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag lives in the private preference file "AudioCacheService" under the key
            // "notfound_" plus the name, so a file called "a.cache" gets the key
            // "notfound_a.cache"; apply writes it in the background without blocking the caller.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every AudioCacheMap created in this class gets this fixed value as its first constructor
     * argument.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /*****************************************************************
     spawn AudioCacheLoader background Intent for given filename
     *****************************************************************/
    private void loadCache(String filename) {
        // Comparing against loadingFilename drops a repeat request for the file already being
        // loaded; the loader receiver resets loadingFilename to "" on LOADED, CANCELLED,
        // FILE_NOT_FOUND and ERROR, after which the same file can be loaded again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
            // The name is recorded before the service starts, so a second call arriving at once is
            // already filtered by the check above.
            loadingFilename = filename;
            startService(intent);
            // A load that starts for the queued name satisfies the queue, so the queue is emptied
            // and the saver receiver will not start it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void startSave(String filename, AudioCacheMap cache) {
        // savingFilename is cleared only by the saver receiver (or onCreate and onDestroy), so
        // while a save of this name is running another save of the same name is dropped, not
        // queued.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the static registry under the save name before the saver
            // starts, so a later getCache with that name returns this map.
            registerCache(filename, cache);
            intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
            savingFilename = filename;
            // This time becomes lastSavedTime on a SAVED broadcast: a change at 100, a save
            // started at 200 and a change at 250 leave lastChangedTime 250 above lastSavedTime
            // 200, so hasChanges stays true.
            saveStartedTime = System.currentTimeMillis();
            // From Android 8.0 a background app must start such a service with
            // startForegroundService, and that service is then required by the platform to call
            // startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent); // API level 26
            }
            else {
                startService(intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any cache has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /*****************************************************************
     spawn AudioCacheSaver background Intent for given filename
     *****************************************************************/
    private void saveCache(String filename) {
        // The map saved is always currentCache, but under the given name, which from a SAVE_CACHE
        // intent can differ from currentFilename.
        startSave(filename, currentCache);
    }

    /*******************
     SECTION: Members
     *******************/

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each setContentText or setProgress
     * call changes the same builder for later notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds URIs of downloads this service still counts; it is set back to null whenever it
     * becomes empty, and isDownloading treats null as holding nothing.
     */
    private Set<String> pendingDownloads;
    // tracks changes and prevents redundant saves
    private long lastChangedTime;
    /**
     * Only a SAVED broadcast from AudioCacheSaver moves this value; both times start at 0, so with
     * no change since creation hasChanges is false.
     */
    private long lastSavedTime;
    /**
     * Written when a save is started and copied into lastSavedTime only when that save reports
     * SAVED.
     */
    private long saveStartedTime;

    /*******************************************************************
     SECTION: StatusListener

     automatically broadcast status changes (since all changes go through this service)

     ********************************************************************/
    private AudioCacheControl.StatusListener clientStatusListener;   // other objects can get notified
    /**
     * Attached to whichever map becomes current, so any status change stamps lastChangedTime,
     * which makes hasChanges true and lets the next saveIfChanged write the map.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            // notify the system
            lastChangedTime = System.currentTimeMillis();
            // The app-wide broadcast goes out first and the bound client is told afterwards; a
            // null clientStatusListener only skips the second step.
            broadcastStatusChange(filename, status);
            // and our client
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(filename, status);
            }
        }
    };

    /*************************************************
     SECTION: DeleteListener

     let other objects know when files are auto deleted

     **************************************************/
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Handed to every AudioCacheMap built or adopted here; a successful delete becomes a
        // DELETED broadcast and a failure becomes an ERROR broadcast with a formatted message
        // naming the path.
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // current instance of the cache
    AudioCacheMap currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    /**
     * Starts empty; receivers compare the cache filename carried by broadcasts against it to
     * decide whether a download or load still belongs to the current cache.
     */
    String currentFilename = "";
    /**
     * Null until onCreate sets it to "", and "" again after each load result, so equals checks
     * against it stay null-safe.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Cleared after loads and saves; when it holds a name, the saver receiver starts a load of
     * that name as soon as a save ends.
     */
    private String queuedFilename = "";

    /*****************************************
     SECTION: Listener For Downloader Messages
     *****************************************/
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Raised once per started download and lowered by receivers for tracked downloads; it is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int downloadCount;

    /**
     * The same notification id is used each time, so concurrent downloads share one notification
     * that is replaced rather than stacked, while the counter still records each start.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader; a
     * broadcast is acted on when it was tagged with the current cache filename or the current map
     * already has its URI.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // filter broadcasts from FileDownloader intents
            String action = intent.getAction();
            // only act on special files that are explicitly managed by this class
            boolean isCurrent = false;
            // download puts currentFilename into this extra, so a mismatch means the current cache
            // changed after that download started.
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }
            if ("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
                // Only a tracked URI moves to DOWNLOADING; it is added to pendingDownloads again
                // here, and the set ignores a URI that download already added.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Tracked downloads update the current map; the !isCurrent branch below can
                    // run as well, so a URI tracked by the current map but downloaded for another
                    // cache file is also recorded in that other file.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH");
                        // The entry is marked cached before its status changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // start playing the downloaded file
                        if (intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", false)) {
                            // PendingIntent.send throws CanceledException when the intent has been
                            // cancelled; that case is ignored and the download still counts as
                            // finished.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // nothing to play
                                }
                            }
                        }
                        // Must be decided before the URI is removed from pendingDownloads, because
                        // the removal makes isDownloading return false.
                        boolean wasDownloading = false;
                        if (isCurrent || isDownloading(fromUri)) {
                            wasDownloading = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only counted downloads are counted down: with two downloads started the
                        // count is 2, the first DOWNLOADED leaves 1, and the second reaches 0,
                        // saves changes and removes the notification.
                        if (wasDownloading) {
                            downloadCount--;
                            // If more end events arrive than downloads were counted, the count is
                            // held at zero instead of going negative, and the save and
                            // stopForeground run again harmlessly.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true); // time to clear our indicator
                            }
                        }
                    }
                    // The download was tagged with another cache file, so AudioCacheUpdater is
                    // asked to record it in that file; a missing cache filename, URI or path skips
                    // this step.
                    if (!isCurrent) {
                        // let AudioCacheUpdater record the download in its cache file
                        String toPath = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent intentForCache = new Intent("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, autoplay ones included, are copied first; the
                            // cache filename, KEY and PATH are then set explicitly for the
                            // updater.
                            intentForCache.putExtras(intent.getExtras());
                            intentForCache.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME", filename);
                            intentForCache.putExtra("com.syveto.diamondcrystalwallpaper.extra.KEY", fromUri);
                            intentForCache.putExtra("com.syveto.diamondcrystalwallpaper.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService from Android 8.0 and plain
                            // startService before it.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentForCache);
                        }
                    }
                }
            }
            // Progress only updates the notification; it changes no item status, so it does not
            // mark the map as changed.
            if ("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    long bytesTaken = intent.getLongExtra("com.syveto.diamondcrystalwallpaper.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.syveto.diamondcrystalwallpaper.extra.TOTAL_BYTES", 0);
                    String shortFilename = "";
                    // The notification shows only the last path segment: "/a/b/song.mp3" becomes
                    // "song.mp3", a backslash is tried only when there is no forward slash, and a
                    // missing path shows empty text.
                    String longFilename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH");
                    if (longFilename != null) {
                        shortFilename = longFilename;
                        int slash = shortFilename.lastIndexOf('/');
                        if (slash < 0) {
                            slash = shortFilename.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            shortFilename = shortFilename.substring(slash + 1);
                        }
                    }
                    // The byte counts are narrowed to int for setProgress as maximum and current
                    // value; 500000 of 2000000 bytes shows a quarter-filled, determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortFilename)
                            .setProgress((int) bytesTotal, (int) bytesTaken, false)
                            .build();
                    // Posting with the id used by startForeground updates the existing foreground
                    // notification in place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
                // Besides tagged or tracked URIs, a URI still in pendingDownloads is accepted, so
                // a download begun for an earlier cache file can still be counted down.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) || isDownloading(fromUri))) {
                    // The status is set even for an untracked URI; only tracked ones are counted
                    // down below. A tracked URI of a file that is no longer current is only
                    // counted down.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Same count-down as for DOWNLOADED: the URI leaves pendingDownloads, and a
                    // count reaching zero saves pending changes and clears the notification.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true); // time to clear our indicator
                        }
                    }
                }
            }
            // Same acceptance rule as CANCELLED; a status is set only for tagged or tracked URIs,
            // while the error broadcast goes out for any accepted URI.
            if ("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri) || isDownloading(fromUri))) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    }
                    // A non-empty downloader message is sent in the FILE extra of the error
                    // broadcast; otherwise FILE is empty.
                    String errorMessage = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                    // Counted down only when tagged current or still pending, like CANCELLED.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true); // time to clear our indicator
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Acts only when FILENAME equals savingFilename, so results of saves this instance did not
     * start are ignored; every outcome clears savingFilename, after which the same file can be
     * saved again.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // filter broadcasts from AudioCacheSaver intents
            String action = intent.getAction();
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR
                    // hasChanges still reports unsaved changes. It is set to the time the save
                    // started, so changes made while it ran still count as unsaved.
                    lastSavedTime = saveStartedTime;
                    // The UI hears of the save before savingFilename is cleared and any queued
                    // load starts.
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadCache already empties the queue when it starts that load, but it returns
                    // early when the same name is still loading, so the queue is also emptied here
                    // to cover that case.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSavedTime untouched, so the changes remain unsaved and
            // the next saveIfChanged tries again.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A failed save sends the generic error broadcast with an empty FILE extra and, like
            // CANCELLED, leaves lastSavedTime unchanged.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader results; a MERGE_AND_DELETE flag marks loads of another file whose content is
     * folded into the current map, and such loads are otherwise kept apart from normal loads.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // filter broadcasts from loader intents
            String action = intent.getAction();
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Without this flag the load is a normal one and only matters when it matches
                    // currentFilename or loadingFilename.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // a special load to merge and delete an existing file
                        boolean loaded = false;
                        // A merge load of the current file itself does nothing, and no LOADED
                        // broadcast follows.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry by name; with no
                            // entry nothing is merged, the file is left alone and no LOADED
                            // broadcast is sent.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as
                                // argument, and only when they are different objects.
                                if (newCache != currentCache && currentCache != null) {
                                    newCache.merge(currentCache);
                                }
                                // The loaded map takes over under the current file name, while its
                                // own name is dropped from the registry below.
                                currentCache = newCache;
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs through FileDeleteTask and its
                                // result is discarded.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // the result is not reported
                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // Set even when the file was already gone, so the flag records
                                // that this name has been merged.
                                markNotFound(AudioCacheService.this, filename);
                                // remove from cache lookup for GC
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    // Removing the merged file's name leaves the registry with no
                                    // entry under that name; the map itself stays registered under
                                    // currentFilename.
                                    caches.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping the change time makes the merged result count as unsaved,
                            // so the next saveIfChanged writes it under currentFilename.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load for a file that is no longer current is ignored, so a slow load
                        // cannot replace a newer choice; it only lets that file be loaded again.
                        if (filename.equals(currentFilename)) {
                            // loadingFilename still holds this name here, so if setCurrentFile
                            // finds no registered map, the loadCache it calls sees the same name
                            // loading and starts no second load.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marks the freshly loaded content as changed, so hasChanges is true
                            // until a later save of it reports SAVED.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load this instance is waiting for is cancelled; other names are ignored.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load a missing file is only flagged in the preferences, with no error
            // broadcast; a null name is ignored by markNotFound itself.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // don't see the file again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            // Errors from merge loads are silent; only the awaited normal load reports an error
            // and clears loadingFilename.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    // listen to the AudioCacheUpdater service and manage the state of the appropriate CacheItems
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // KEY carries the downloaded URI and PATH its file; autoplay extras are honoured here
            // as well, for downloads recorded in another cache file.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uid = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.KEY");
                if (uid != null && uid.length() > 0) {
                    String path = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.PATH");
                    // start playing the downloaded file
                    if (intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // nothing to play
                            }
                        }
                    }
                    // A download begun for a cache file that is no longer current, whose URI the
                    // current map lacks, is still pending after DOWNLOADED and is counted down
                    // here; otherwise only the DOWNLOADED broadcast is sent.
                    if (isDownloading(uid)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uid);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uid, path);
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true); // time to clear our indicator
                        }
                    }
                    else {
                        broadcastDownloaded(uid, path);
                    }
                }
            }
            // Cancellation or failure of recording only counts down a still-pending URI; it
            // changes no status and sends no broadcast.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uid = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.KEY");
                if (uid != null && uid.length() > 0 && isDownloading(uid)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uid);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true); // time to clear our indicator
                    }
                }
            }
            // Same handling as CANCELLED: the pending URI is removed and the count lowered, with
            // no status change or broadcast.
            if ("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uid = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.KEY");
                if (uid != null && uid.length() > 0 && isDownloading(uid)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uid);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true); // time to clear our indicator
                    }
                }
            }
        }
    }

    /**********************************************************************
     AudioCacheControl

     these methods can be used by intents or from bound clients

     ***********************************************************************/

    @Override
    public String getCachePath() {
        // Every AudioCacheControl method below delegates to currentCache, which onDestroy sets to
        // null; in that state getters return "", false or an empty item and setters do nothing.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath();
        }
        return result;
    }

    @Override
    public void setCached(String uri, boolean value) {
        if (currentCache != null) {
            currentCache.setCached(uri, value);
        }
    }

    @Override
    public boolean isCached(String uri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(uri);
        }
        return result;
    }

    @Override
    public boolean hasItem(String filename) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(filename);
        }
        return result;
    }

    @Override
    public CacheItem getItem(String filename) {
        // Never returns null: without a current map a CacheItem.empty() value is returned instead.
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(filename);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public void setProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    @Override
    public void setProgressAndState(String uri, int progress, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(uri, progress, state);
        }
    }

    @Override
    public void setItemState(String uri, CacheItem.Status state) {
        if (currentCache != null) {
            currentCache.setStatus(uri, state);
        }
    }

    @Override
    public String getFileUri(String filename) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFileUri(filename);
        }
        return result;
    }

    @Override
    public String getFilePath(String uri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(uri);
        }
        return result;
    }

    @Override
    public void setStatusListener(AudioCacheControl.StatusListener listener) {
        // Holds a single client listener; a new call replaces the previous one and null stops
        // client notifications.
        clientStatusListener = listener;
    }

    /*****************************************************
     Manage Pending Downloads
     *****************************************************/
    private void addPendingDownload(String uri) {
        // The set is created on the first add and discarded again when the last URI is removed;
        // adding a URI already present has no effect.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Package-visible so code besides the receivers can ask whether a URI is still counted; null
     * inputs give false.
     */
    boolean isDownloading(String uri) {
        return (pendingDownloads !=null && uri != null && pendingDownloads.contains(uri));
    }

    @Override
    public boolean queueDownload(String filename) {
        // Parameter name aside, the argument is passed as the URI, with no overwrite, no autoplay
        // and no autoplay intent.
        return download(filename, false, false, null);
    }

    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URI is already pending, already cached with its file present, or a
        // download was started; false for a null or empty URI, no current map, or when
        // StorageState.isAvailable() is false.
        boolean result = false;
        // A pending URI returns true at once, so a repeat request starts no second FileDownloader
        // and changes no status.
        if (isDownloading(uri)) {
            result = true;
        }
        else {
            if (currentCache != null && uri != null && uri.length() > 0) {
                // overwrite if the existing file is missing
                if (!overwrite) {
                    // A cached entry whose file still exists becomes READY and is announced as
                    // ALREADY_IN_CACHE; a cached entry with a missing file, or an uncached one,
                    // falls through to a download.
                    if (currentCache.isCached(uri)) {
                        String existingPath = currentCache.getFilePath(uri);
                        File existingFile = new File(existingPath);
                        if (existingFile.exists()) {
                            result = true;
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(uri, existingPath);
                        }
                        else {
                            overwrite = true;
                        }
                    }
                    else {
                        overwrite = true;
                    }
                }
                if (overwrite) {
                    // Without available storage nothing changes and the method returns false, so
                    // no notification is shown and nothing is counted.
                    if (StorageState.isAvailable()) {
                        // visual indicator, shown and counted only for a download that is started
                        Notification notification = getNotificationBuilder().setContentText("")
                                .build();
                        // The foreground notification starts before the downloader so the service
                        // runs in the foreground while it works, and this call also raises
                        // downloadCount.
                        showForegroundNotification(notification);
                        currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                        // ensure the directory exists
                        File directory = new File(currentCache.getPath());
                        // Creates the cache directory and any parents so the downloader can write
                        // into it; an existing directory is left as is.
                        directory.mkdirs();
                        //stage the file
                        String tempPath = currentCache.getTempPath(uri);
                        currentCache.setFilePath(uri, tempPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", uri);
                        String path = currentCache.getFilePath(uri);
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", path);
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file, which the receivers later
                        // compare with currentFilename.
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always receives OVERWRITE false, whatever the overwrite
                        // argument was.
                        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.syveto.diamondcrystalwallpaper.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // auto download in background
                        startService(intent);
                        // The URI is added after the downloader starts; the later DOWNLOADING
                        // broadcast adds it again, which the set ignores.
                        addPendingDownload(uri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean deleteCache(String filename) {
        // Returns true once a cached URI is found with storage available, before the background
        // delete has finished; the real outcome arrives as a DELETED or ERROR broadcast.
        boolean result = false;
        if (currentCache != null && filename != null && filename.length() > 0 && StorageState.isAvailable()) {
            if (currentCache.isCached(filename)) {
                final String path = currentCache.getFilePath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Only a successful delete marks the entry uncached and READY; on failure
                        // the entry keeps its cached state and an error names the path.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentCache.setCached(filename, false);
                                    currentCache.setStatus(filename, CacheItem.Status.READY);
                                    broadcastDeleted(filename, path);
                                }
                                else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    }
                    else {
                        // When the file is already gone the entry is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setCached(filename, false);
                        currentCache.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /************************************
     SECTION: Local Broadcasts For UI
     ***********************************/
    LocalBroadcastManager broadcastManager;

    // notifies the UI of internal state changes so they can act on it
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        // The status goes out as its enum name and the item key in FILE, for example "READY" for
        // CacheItem.Status.READY.
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.STATUS", status.name());
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        // Each broadcast below sets its action, adds CATEGORY_DEFAULT and is sent only inside the
        // app through LocalBroadcastManager.
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uid, String path) {
        // Download broadcasts carry the URI in FROM_URI and the target file in TO_PATH, mirroring
        // the downloader's own extras.
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", uid);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uid, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", uid);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uid, String path) {
        // Sent when download finds a cached entry whose file still exists, so no download starts.
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", uid);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(String uid, String path) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", uid);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError() {
        // The generic error carries an empty FILE extra and no message.
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // error broadcast carrying only the downloader's message
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, the message goes into ERROR_MESSAGE and FILE holds the item
     * key, so receivers see two different ERROR layouts.
     */
    private void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.syveto.diamondcrystalwallpaper.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /******************
     SECTION: Service Overrides
     ******************/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because the receivers registered below and any broadcast depend on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0; the id "audio_cache" matches the
        // channel given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW); // quiet
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false); // no dot
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map; it is replaced only when null or the
        // shared AudioCacheMap.EMPTY value.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // The constructor takes only the delete listener, so the status listener has to be
        // attached separately here.
        currentCache.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null field, and onDestroy unregisters
        // it and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
            // Resetting savingFilename with the saver receiver means no save counts as running
            // before this instance can hear results.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
            // From here loadingFilename is "" instead of null.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syveto.diamondcrystalwallpaper.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle methods for AudioCacheService
        String action = intent.getAction();
        // Dispatches on the intent action; START and SET_ITEM only cause the service to be
        // started.
        if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; if both are empty, startSave
            // ignores the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true the save is skipped when lastChangedTime is not newer than
            // lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Only starts the loader and does not change currentFilename, so the LOADED result for
            // any name other than currentFilename just frees loadingFilename.
            loadCache(filename);
        }
        else if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.syveto.diamondcrystalwallpaper.AudioCache.action.DELETE")) {
            // The item key for DELETE is read from FROM_URI.
            String filename = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
            deleteCache(filename);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach the receivers while the map
        // is being saved and detached.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so this final save is not blocked by an earlier
        // save still running; its result is no longer heard.
        saveIfChanged();

        // stop listening to changes
        if (currentCache != null) {
            // The map can stay in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true; //allows clients bind again by calling onRebind
    }

    private void saveIfChanged() {
        // Saves under currentFilename; when that is still "" startSave ignores it.
        if (hasChanges()) {
            saveCache(currentFilename);
        }
    }
    private boolean hasChanges() {
        // A strict comparison: equal times, such as both still 0, mean no changes.
        return (lastChangedTime > lastSavedTime);
    }

    // use compat builder to ensure support
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily because the string and application context are only usable once the service
        // exists; setContentText("") in download resets text left by progress updates.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // switch the cache context to the given file
    public void setCurrentFile(String filename, boolean purgeExisting) {
        // A registered map is reused, with listeners reattached and optionally merged with the old
        // one; without one, a fresh map is registered and its data loaded, and currentFilename
        // changes in both cases.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The new empty map replaces the current one without any merge; the previous map keeps
            // its registry entry if it had one.
            currentCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            // Registered before the load starts, so later getCache calls with this name, including
            // the one made when LOADED arrives, find a map.
            registerCache(filename, currentCache);
            // load necessary data for the new file
            loadCache(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merging needs purgeExisting, a current map and two different objects; the loader
            // receiver passes true here.
            if (purgeExisting && currentCache != null && newCache != currentCache) {
                // purge obsolete items
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set last, after the map switch and any load request, so receivers matching on
        // currentFilename see the new name from here on.
        currentFilename = filename;
    }
}
