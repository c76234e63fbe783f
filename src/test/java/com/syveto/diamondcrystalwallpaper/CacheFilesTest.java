/*
 * Tests how AudioCacheService and AudioCacheLoader read, write and merge cache files in the app's
 * private storage. Each test binds to the service through a new Device and changes the cache
 * directly through the service object. It then starts intents or sends broadcasts and lets
 * Device.settle() deliver them. Files, cache contents and recorded broadcasts are checked
 * afterwards.
 */
package com.syveto.diamondcrystalwallpaper;

import static com.syveto.diamondcrystalwallpaper.AudioCacheServiceTest.X;
import static com.syveto.diamondcrystalwallpaper.AudioCacheServiceTest.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private Device device;
    private AudioCacheService service;

    @Before
    public void setUp() {
        device = new Device();
        service = (AudioCacheService) device.bind(AudioCacheService.class);
    }

    /**
     * Extras come in name/value pairs, each name prefixed with X and "extra."; the call settles,
     * so the start's effects are complete when it returns.
     */
    private void start(Class<?> serviceClass, String action, String... extras) {
        Intent intent = new Intent(action).setClass(device.app, serviceClass);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + "extra." + extras[i], extras[i + 1]);
        }
        device.app.startService(intent);
        device.settle();
    }

    // a cache file holding one cached item, written through SAVE_CACHE
    private void saveFile(String filename, String uri, String path) {
        // The file is written through the service's own SAVE_CACHE, so later loads read the format
        // the service writes.
        service.setCurrentFile(filename, false);
        service.setCached(uri, true);
        service.currentCache.setFilePath(uri, path);
        start(AudioCacheService.class, X + "AudioCache.action.SAVE_CACHE", "FILENAME", filename);
        AudioCacheService.registerCache(filename, null);
        // Broadcasts from saving are cleared so each test counts only what follows.
        device.broadcasts.clear();
    }

    @Test
    public void saveCacheWritesTheCurrentCacheOnlyIfChanged() {
        service.setCurrentFile("save.json", false);
        service.setItemState("http://host/a.mp3", CacheItem.Status.READY);
        // The first save writes the file and sends SAVED with the file name.
        start(AudioCacheService.class, X + "AudioCache.action.SAVE_CACHE", "FILENAME", "save.json");
        File file = device.app.getFileStreamPath("save.json");
        assertTrue(file.exists());
        assertEquals("save.json", broadcasts(device, "SAVED").get(0).getStringExtra(X + "extra.FILENAME"));

        // With the file removed, an ONLY_IF_CHANGED save of an unchanged cache must neither
        // recreate it nor send a second SAVED.
        assertTrue(file.delete());
        Intent again = new Intent(X + "AudioCache.action.SAVE_CACHE").setClass(device.app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true);
        device.app.startService(again);
        device.settle();
        assertFalse(file.exists());
        assertEquals(1, broadcasts(device, "SAVED").size());
    }

    @Test
    public void selectingACacheFileLoadsIt() {
        saveFile("select.json", "http://host/s.mp3", "/music/s.mp3");
        // Switching to another file first makes selecting select.json again a change that loads
        // it.
        service.setCurrentFile("other-select.json", false);
        device.settle();
        service.setCurrentFile("select.json", false);
        device.settle();
        assertTrue(service.isCached("http://host/s.mp3"));
        assertEquals("/music/s.mp3", service.getFilePath("http://host/s.mp3"));
        assertEquals("select.json", broadcasts(device, "LOADED").get(0).getStringExtra(X + "extra.FILENAME"));

        // An explicit LOAD_CACHE loads the current file again and sends a second LOADED.
        start(AudioCacheService.class, X + "AudioCache.action.LOAD_CACHE");
        assertEquals(2, broadcasts(device, "LOADED").size());
    }

    @Test
    public void aMissingCurrentFileGivesAnError() {
        // Selecting a file that does not exist gives one ERROR broadcast and no LOADED.
        service.setCurrentFile("missing.json", false);
        device.settle();
        assertEquals(1, broadcasts(device, "ERROR").size());
        assertTrue(broadcasts(device, "LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() {
        saveFile("merged.json", "http://host/m.mp3", "/music/m.mp3");
        service.setCurrentFile("current.json", false);
        service.setItemState("http://host/c.mp3", CacheItem.Status.READY);
        device.settle();
        // The loader is started without an action; the two extras ask it to fold merged.json into
        // the current cache and then delete that file.
        Intent merge = new Intent(device.app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "merged.json")
                .putExtra(X + "extra.MERGE_AND_DELETE", true);
        device.app.startService(merge);
        device.settle();

        assertTrue(service.isCached("http://host/m.mp3"));
        assertTrue(service.hasItem("http://host/c.mp3"));
        assertFalse(device.app.getFileStreamPath("merged.json").exists());
        // A preference keyed by notfound_ plus the file name is expected to be true once the
        // merged file is gone.
        assertTrue(device.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_merged.json", false));
        assertEquals("merged.json", broadcasts(device, "LOADED").get(0).getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("now.json", false);
        device.settle();
        // A download finished for earlier.json while now.json is current, announced as the
        // downloader's local broadcast.
        Intent downloaded = new Intent(X + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "extra.FROM_URI", "http://host/u.mp3")
                .putExtra(X + "extra.TO_PATH", "/music/u.mp3")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "earlier.json");
        android.support.v4.content.LocalBroadcastManager.getInstance(device.app).sendBroadcast(downloaded);
        device.settle();

        // The download is recorded in earlier.json, not in the current cache, and the service
        // still repeats it as its own DOWNLOADED broadcast.
        AudioCacheMap recorded = AudioCacheMap.read(device.app, "earlier.json", 10);
        assertTrue(recorded.isCached("http://host/u.mp3"));
        assertEquals("/music/u.mp3", recorded.getFilePath("http://host/u.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem("http://host/u.mp3").status);
        assertFalse(service.hasItem("http://host/u.mp3"));
        assertEquals("/music/u.mp3", broadcasts(device, "DOWNLOADED").get(0).getStringExtra(X + "extra.TO_PATH"));
    }
}
