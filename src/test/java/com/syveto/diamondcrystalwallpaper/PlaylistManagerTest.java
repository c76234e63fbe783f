/*
 * Drives PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL actions under Robolectric. It
 * checks the broadcast each job sends, the current playlist, and the status reported by readStatus
 * and the isExpanding family of queries. Playlists are written as JSON into the app's files
 * directory. setUp clears PlaylistManager's current playlist and the static AudioService.playlist,
 * because both would otherwise carry over from one test into the next.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names start with this prefix and extras with EXTRA; the status
     * preferences file is this prefix without its final dot, as statusQueriesFollowTheLastJob
     * writes it.
     */
    private static final String PREFIX = "com.syveto.diamondcrystalwallpaper.Audioplayer_1610668850_0ba438bbbf.PlaylistManager.";
    private static final String EXTRA = "com.syveto.diamondcrystalwallpaper.PlaylistManager.extra.";
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private void writePlaylist(String filename, long timestamp) throws Exception {
        String json = "{\"id\": \"p1\", \"title\": \"Crystal\", \"author\": \"Me\", \"timestamp\": " + timestamp
                + ", \"tracks\": [{\"file\": \"a.mp3\", \"title\": \"A\"}]}";
        Files.write(device.app.getFileStreamPath(filename).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Clears earlier broadcasts, starts the job, settles and demands exactly one broadcast, which
     * it returns. The expand-and-save test expects two broadcasts, so it calls startService
     * itself.
     */
    private Intent run(Intent intent) {
        device.broadcasts.clear();
        device.app.startService(intent);
        device.settle();
        assertEquals(1, device.broadcasts.size());
        return device.broadcasts.get(0);
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action).setClass(device.app, PlaylistManager.class);
        // A null filename leaves the FILENAME extra out entirely, which is how the unnamed LOAD
        // and SAVE cases are built.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * An EXPAND job that names the four array resources for files, titles, descriptions and track
     * types; after it runs, the tests expect a second track titled Track 2.
     */
    private Intent expand() {
        return job("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(device.app);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        writePlaylist("list.json", 1000);
        Intent loaded = run(PlaylistManager.createLoadIntent(device.app, "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Me", playlist.author);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void aStaleMissingUnnamedOrBrokenPlaylistIsNotLoaded() throws Exception {
        writePlaylist("old.json", 1000);
        // With MAX_AGE_MILLISECS at one minute, timestamp 1000 counts as STALE, while
        // loadsASavedPlaylist loads the same content with no maximum age and gets FRESH.
        Intent stale = run(job("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(job("LOAD", "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A LOAD without a filename is an ERROR broadcast, whereas a missing file or a top-level
        // JSON array instead of an object gives PLAYLIST_NOT_LOADED; none of these cases leaves a
        // current playlist.
        Intent unnamed = run(job("LOAD", null));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

        Files.write(device.app.getFileStreamPath("broken.json").toPath(), "[1, 2]".getBytes(StandardCharsets.UTF_8));
        Intent broken = run(job("LOAD", "broken.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        writePlaylist("list.json", 1000);
        run(PlaylistManager.createLoadIntent(device.app, "list.json"));
        Playlist old = PlaylistManager.getCurrentPlaylist();
        device.broadcasts.clear();
        // With SAVE_AFTER_EXPANDING set, the job sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // two broadcasts, so run is bypassed and the list is read directly.
        device.app.startService(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        device.settle();

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", device.broadcasts.get(0).getAction());
        assertEquals("p1", device.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", device.broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Expanding replaces the current playlist with a new object, hands that same object to
        // AudioService, keeps the author and grows the playlist to two tracks.
        assertNotSame(old, expanded);
        assertSame(expanded, AudioService.playlist);
        assertEquals("Me", expanded.author);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertTrue(new String(Files.readAllBytes(device.app.getFileStreamPath("expanded.json").toPath())).contains("track2.mp3"));
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        Intent error = run(expand());
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistAndItLoadsBack() throws Exception {
        writePlaylist("list.json", 1000);
        run(PlaylistManager.createLoadIntent(device.app, "list.json"));
        run(expand());
        Intent saved = run(job("SAVE", "saved.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist before loading saved.json shows that the two tracks come
        // from the file, not from memory.
        PlaylistManager.setCurrentPlaylist(null);
        run(job("LOAD", "saved.json"));
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());

        // SAVE with no filename fails with ERROR_SAVING even though a current playlist exists.
        Intent unnamed = run(job("SAVE", null));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelMarksTheJobAndALaterLoadReportsCancelled() throws Exception {
        writePlaylist("list.json", 1000);
        PlaylistManager manager = device.service(PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t");
        // The expander is planted by reflection so that CANCEL has a job to mark; onStartCommand
        // is then called directly with start ids 1 and 2 rather than through startService.
        ReflectionHelpers.setField(manager, "expander", expander);
        manager.onStartCommand(job("CANCEL", null), 0, 1);
        assertTrue(expander.isCancelled());
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // a LOAD that reaches the same manager before it is destroyed
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        manager.onStartCommand(PlaylistManager.createLoadIntent(device.app, "list.json"), 0, 2);
        while (!shadowOf(worker).isIdle()) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.ERROR", device.broadcasts.get(0).getAction());
        // A LOAD arriving after a CANCEL reports CANCELLED_LOADING as an ERROR broadcast instead
        // of loading list.json.
        assertEquals("CANCELLED_LOADING", device.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesFollowTheLastJob() throws Exception {
        // Before any job the status is UNKNOWN, and a failed EXPAND with no playlist leaves
        // isExpanding false.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        run(expand());
        assertFalse(PlaylistManager.isExpanding(device.app));
        writePlaylist("list.json", 1000);
        run(PlaylistManager.createLoadIntent(device.app, "list.json"));
        // Writing EXPANDING under the STATUS key forces the status, and all three queries that
        // cover expanding then report true.
        device.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(device.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(device.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(device.app));
        // The failed unnamed SAVE replaces that status, so neither combined query stays true.
        run(job("SAVE", null));
        assertFalse(PlaylistManager.isSavingOrExpanding(device.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(device.app));
    }
}
