/*
 * Tests AudioCacheService through the AudioCacheControl object its binder returns. It covers item
 * state and status listeners, deleting a cached file by start intent or by direct call, and
 * dropping the least recently used item once the cache is full. Each test gets a new Device, so
 * services and recorded broadcasts start empty. CacheFilesTest reuses broadcasts() and X.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Same prefix as Device.PACKAGE, used to build the action and extra names.
     */
    static final String X = "com.syveto.diamondcrystalwallpaper.";
    private Device device;
    private AudioCacheControl cache;

    @Before
    public void setUp() {
        device = new Device();
        cache = (AudioCacheControl) device.bind(AudioCacheService.class);
    }

    /**
     * Keeps the recorded broadcasts whose action is this AudioCache broadcast, in the order they
     * were sent.
     */
    static List<Intent> broadcasts(Device device, String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : device.broadcasts) {
            if ((X + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    // a cached item with a file in the cache folder
    private File cachedFile(String uri) throws IOException {
        // Reads currentCache from the running service instance, the one whose binder setUp used,
        // so changes made here are seen through cache.
        AudioCacheMap map = device.service(AudioCacheService.class).currentCache;
        File file = new File(map.getTempPath(uri));
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so each test uri must map to a
        // new path.
        assertTrue(file.createNewFile());
        map.setFilePath(uri, file.getPath());
        cache.setCached(uri, true);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsStatusChanges() {
        final List<String> heard = new ArrayList<>();
        cache.setStatusListener(new AudioCacheControl.StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                heard.add(filename + " " + status);
            }
        });
        // Only status changes reach the listener and STATUS_CHANGE; setProgress and setCached
        // below add nothing, so two entries are expected.
        String uri = "http://host/a.mp3";
        cache.setItemState(uri, CacheItem.Status.QUEUED);
        cache.setProgressAndState(uri, 10, CacheItem.Status.DOWNLOADING);
        cache.setProgress(uri, 40);
        cache.setCached(uri, true);
        device.settle();

        // The last status set was DOWNLOADING, and setProgress to 40 replaced the earlier progress
        // of 10.
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(cache.isCached(uri) && cache.hasItem(uri));
        assertEquals("[http://host/a.mp3 QUEUED, http://host/a.mp3 DOWNLOADING]", heard.toString());
        List<Intent> changes = broadcasts(device, "STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(X + "extra.STATUS"));
        assertEquals(uri, changes.get(1).getStringExtra(X + "extra.FILE"));
        // The cache lies under shared storage, which Device marks as mounted.
        assertTrue(cache.getCachePath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));

        String unknown = "http://host/unknown.mp3";
        // Unknown uris give an item with an empty uri and empty strings for paths rather than
        // null.
        assertEquals("", cache.getItem(unknown).uri);
        assertFalse(cache.isCached(unknown) || cache.hasItem(unknown));
        assertEquals("", cache.getFilePath(unknown));
        assertEquals("", cache.getFileUri("unknown.mp3"));
    }

    @Test
    public void deleteIntentDeletesACachedFile() throws IOException {
        String uri = "http://host/b.mp3";
        File file = cachedFile(uri);
        assertEquals(uri, cache.getFileUri(file.getName()));
        device.app.startService(new Intent(X + "AudioCache.action.DELETE").setClass(device.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
        device.settle();

        // DELETE removes the file and reports both the uri and the old path; the item stays known,
        // marked not cached and READY.
        assertFalse(file.exists());
        List<Intent> deleted = broadcasts(device, "DELETED");
        assertEquals(1, deleted.size());
        assertEquals(uri, deleted.get(0).getStringExtra(X + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void deleteOfAFileAlreadyGoneOrAnUncachedUri() throws IOException {
        String uri = "http://host/c.mp3";
        // The file is removed outside the service, so deleteCache still returns true but no
        // DELETED broadcast is sent.
        assertTrue(cachedFile(uri).delete());
        assertTrue(cache.deleteCache(uri));
        device.settle();
        assertFalse(cache.isCached(uri));
        assertTrue(broadcasts(device, "DELETED").isEmpty());
        // A second delete of the same uri, and a uri never added, both return false.
        assertFalse(cache.deleteCache(uri));
        assertFalse(cache.deleteCache("http://host/never.mp3"));
    }

    @Test
    public void addingPastTheCapacityDropsTheLeastRecentlyUsedItem() throws IOException {
        String oldest = "http://host/oldest.mp3";
        File file = cachedFile(oldest);
        cache.setItemState("http://host/used.mp3", CacheItem.Status.READY);
        // With oldest and used already added, this fills the cache to exactly getMaxCacheSize()
        // items; with a size of 10 that is 1 + 1 + 8 items.
        for (int i = 2; i < AudioCacheService.getMaxCacheSize(); i++) {
            cache.setItemState("http://host/" + i + ".mp3", CacheItem.Status.READY);
        }
        // Reading used makes it recent, which leaves oldest as the least recently used item.
        cache.getItem("http://host/used.mp3");
        assertTrue(cache.hasItem(oldest));
        // One item past the capacity evicts oldest, whose file is deleted with one DELETED
        // broadcast.
        cache.setItemState("http://host/one-too-many.mp3", CacheItem.Status.READY);
        device.settle();

        assertFalse(cache.hasItem(oldest));
        assertTrue(cache.hasItem("http://host/used.mp3"));
        assertFalse(file.exists());
        List<Intent> deleted = broadcasts(device, "DELETED");
        assertEquals(1, deleted.size());
        assertEquals(oldest, deleted.get(0).getStringExtra(X + "extra.FROM_URI"));
    }
}
