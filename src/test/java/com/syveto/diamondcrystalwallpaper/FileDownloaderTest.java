/*
 * Runs downloads against a local HTTP server and checks the cache service's files, item states,
 * broadcasts, notifications and request count. The server counts every request and answers a path
 * containing "missing" with a 404 and no body, a path ending in .html with a small text/html page,
 * and anything else with the AUDIO bytes as audio/mpeg. Each test queues work through startService
 * or direct service calls, then calls device.settle() before asserting; tearDown stops the server.
 */
package com.syveto.diamondcrystalwallpaper;

import static com.syveto.diamondcrystalwallpaper.AudioCacheServiceTest.X;
import static com.syveto.diamondcrystalwallpaper.AudioCacheServiceTest.broadcasts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Shared by all tests, but setUp refills it with the same values each time; the (byte) cast
     * wraps every 256, so byte 256 is 0 again, and the content has an order that a byte-for-byte
     * comparison would catch.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Incremented by the handler on the server's dispatcher thread, not on the test thread, hence
     * the atomic; the cache, existing-file and no-storage tests read it to prove that a second
     * request, or any request, never happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Device device;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port and backlog 0 takes the system default; base is
        // then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of -1 means the exchange sends headers with no body, so for a 404
            // the write below is skipped to match.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.contains("missing")) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        device = new Device();
        service = (AudioCacheService) device.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Starts AudioCacheService with the DOWNLOAD action for base + name; with autoplay it also
     * sets the AUTOPLAY flag and passes the intent that device.autoplayIntent builds for that
     * name.
     */
    private void download(String name, boolean autoplay) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD").setClass(device.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", base + name);
        if (autoplay) {
            intent.putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", device.autoplayIntent(name));
        }
        device.app.startService(intent);
    }

    @Test
    public void downloadsTwoFilesIntoTheCacheAndSavesOnce() throws Exception {
        service.setCurrentFile("downloads.json", false);
        download("one.mp3", false);
        download("two.mp3", false);
        device.settle();

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            String path = service.getFilePath(base + name);
            assertEquals(new File(service.getCachePath(), name).getPath(), path);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + name).status);
            assertEquals(base + name, service.getFileUri(name));
        }
        // Each file gives one DOWNLOADING and one DOWNLOADED broadcast, but the two downloads,
        // queued before a single settle, give just one SAVED broadcast.
        assertEquals(2, broadcasts(device, "DOWNLOADING").size());
        assertEquals(2, broadcasts(device, "DOWNLOADED").size());
        assertEquals(1, broadcasts(device, "SAVED").size());
        // The last progress notification is for two.mp3, the second file queued, and reads
        // 20000/20000, the length of AUDIO; after settling, none stays active.
        assertTrue(device.events.contains("notification posted: id=" + R.id.audio_download_notification
                + " title=Downloading text=two.mp3 progress=20000/20000"));
        assertEquals(0, activeNotifications());
    }

    private int activeNotifications() {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getActiveNotifications().length;
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsThere() {
        download("play.mp3", true);
        device.settle();
        // The autoplay entry must come before the DOWNLOADED broadcast for the same file. indexOf
        // gives -1 when an entry is absent, which would also pass this check, so the next line
        // checks that the entry exists.
        assertTrue(device.events.indexOf("autoplay intent sent: play.mp3")
                < device.events.indexOf("broadcast AudioCache.broadcast.DOWNLOADED FROM_URI=" + base + "play.mp3 TO_PATH="
                + service.getFilePath(base + "play.mp3")));
        assertTrue(device.events.contains("autoplay intent sent: play.mp3"));
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() {
        download("cached.mp3", false);
        device.settle();
        download("cached.mp3", false);
        device.settle();
        // The second request for cached.mp3 never reaches the server, so requests stays at 1, and
        // ALREADY_IN_CACHE carries the path of the first download.
        assertEquals(1, requests.get());
        List<Intent> already = broadcasts(device, "ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(base + "cached.mp3"), already.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(0, activeNotifications());
    }

    @Test
    public void anHttpErrorOrAnHtmlPageIsAnError() {
        download("missing.mp3", false);
        download("page.html", false);
        device.settle();
        List<Intent> errors = broadcasts(device, "ERROR");
        assertEquals(2, errors.size());
        // Errors arrive in queue order: the 404 for missing.mp3 first, then the text/html content
        // type for page.html, each reported in the FILE extra, and neither leaves a file at its
        // cache path.
        assertTrue(errors.get(0).getStringExtra(X + "extra.FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(X + "extra.FILE").contains("text/html"));
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getFilePath(base + name)).exists());
        }
    }

    @Test
    public void aFailedDownloadForAFileNoLongerCurrentStillEnds() {
        service.setCurrentFile("first.json", false);
        // download returns true when the job is accepted. Switching to second.json before settling
        // checks that the failing job still clears its downloading state and its notification.
        assertTrue(service.download(base + "missing.mp3", false, false, null));
        service.setCurrentFile("second.json", false);
        device.settle();
        assertFalse(service.isDownloading(base + "missing.mp3"));
        assertEquals(0, activeNotifications());
    }

    @Test
    public void anExistingFileIsNotOverwritten() throws Exception {
        File existing = new File(device.app.getFilesDir(), "existing.mp3");
        Files.write(existing.toPath(), new byte[] {1});
        // FileDownloader is started directly, with a TO_PATH that already holds one byte; zero
        // requests and a length of 1 show the file was neither fetched nor replaced.
        device.app.startService(new Intent(device.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", base + "existing.mp3")
                .putExtra(X + "extra.TO_PATH", existing.getPath()));
        device.settle();
        assertEquals(0, requests.get());
        assertEquals(1, existing.length());
    }

    @Test
    public void nothingIsRequestedWithoutSharedStorage() {
        // With shared storage reported as removed, download refuses the job, and no request or
        // notification follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(base + "no-storage.mp3", false, false, null));
        device.settle();
        assertEquals(0, requests.get());
        assertEquals(0, activeNotifications());
    }
}
