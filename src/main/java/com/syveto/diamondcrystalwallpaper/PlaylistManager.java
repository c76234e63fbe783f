/*
 * This service does playlist work on the IntentService worker thread, one queued intent at a time.
 * A load reads a playlist file through PlaylistLoader. An expand rebuilds the current playlist
 * with tracks from four string-array resources through PlaylistExpander. A save writes the current
 * playlist to a file. The static currentPlaylist links these steps, because expand and save act on
 * whatever the last load or expand stored there. Every step records its progress through
 * setStatus, which keeps the status in a field and in shared preferences for the static query
 * helpers, and ends with a local broadcast. A cancel intent is handled on the main thread in
 * onStartCommand, which flags the running loader or expander and stops the service.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.syveto.diamondcrystalwallpaper.Playlist.PlaylistExpander;
import com.syveto.diamondcrystalwallpaper.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * This prefix is used by the action constants, and getActionPrefix returns it with a trailing
     * dot. The broadcast actions below are spelled out in full with the same prefix.
     */
    private static final String ACTION_PREFIX = "com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is the shared-preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The field is static so that the result of one intent is still there for later intents and
     * for callers of the static accessors, even across service instances in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is, because any
     * value of 0 or less skips the age check.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. Status is set for stale, missing, unreadable and FAILED files only. A cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist p = null;
        this.loader = new PlaylistLoader();
        try {
            // The time is taken before loading, so a file's age is measured against the start of
            // the load. Example: with a maximum age of one day (86,400,000 ms) and a timestamp two
            // hours old, loadTime is 7,200,000, which is within range, so the result is FRESH. A
            // timestamp later than now gives a negative loadTime, which counts as STALE unless the
            // maximum age is 0 or less.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled()) {
                if (this.loader.state != PlaylistLoader.LoadState.FAILED) {
                    long loadTime = now - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillisecs)) {
                        p = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * This method reads the persisted value, not the instance field, so any context can query the
     * status. Enum valueOf throws if the stored string does not name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * If the playlist is null or the filename is null or empty, the method reports ERROR_SAVING
     * without touching the loader. Otherwise the loader field is replaced with one that wraps the
     * playlist, and onDestroy leaves it uncancelled while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistLoader(playlistToSave);
        try {
            this.loader.save(this, filenameToSave);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameToSave);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
    }

    /**
     * The status is stored in memory for this instance's broadcasts and in preferences for the
     * static helpers. commit writes synchronously, so a later readStatus call sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller sets the failure status first. The
     * filename and playlist ID extras are added only when they are present.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers check the persisted status, so they reflect the last status written by
     * any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any intent is handled, because every outcome path sends through
        // this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that has not finished is marked CANCELLED, except during a save, so a save
        // started before destruction is not interrupted through the state flag.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.state == PlaylistLoader.LoadState.PENDING || this.loader.state == PlaylistLoader.LoadState.RUNNING) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.state == PlaylistExpander.ExpandState.PENDING || this.expander.state == PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The status is set to LOADING before validation, so even an empty-filename request is
            // visible to isLoadingOrExpanding until it is replaced with ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This default of one day applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
                // even if loading had finished.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so receivers can fetch it at
                    // once with getCurrentPlaylist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A not-loaded result carries STALE, NOT_FOUND or ERROR_LOADING here, because
                    // cancelled loads are handled in the branch above.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                // An expand needs a playlist already stored by an earlier load or expand; without
                // one it fails at once.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlistToExpand.id;
                Playlist playlist = null;
                // The four array IDs default to 0 when absent, so callers must supply all of them
                // for getStringArray to find the arrays.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // The save is requested only by the boolean extra. A null filename passes this
                // check and is then reported by savePlaylist as ERROR_SAVING.
                if (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id, title and metadata,
                        // and its tracks come only from the four resource arrays.
                        this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        String[] audioFiles = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descrs = res.getStringArray(descrsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        this.expander.description = playlistToExpand.description;
                        this.expander.author = playlistToExpand.author;
                        this.expander.artwork = playlistToExpand.artwork;
                        this.expander.category = playlistToExpand.category;
                        playlist = this.expander.setTracks(audioFiles, titles, descrs, trackTypes).build();
                    }
                }
                // A cancel that arrives while the expander runs is checked before the built
                // playlist, so CANCELLED_EXPANDING takes precedence over a result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which also replaces
                    // currentPlaylist and is named in the broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        // The save happens only after the expanded broadcast, so receivers see
                        // EXPANDED before SAVING.
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whichever one the last load or expand left in
                // currentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
