/*
 * Runs each request on an IntentService worker thread. It refuses an existing TO_PATH unless
 * OVERWRITE is set, opens an HTTP connection to FROM_URI with the given Accept header, rejects
 * replies outside 2xx and listed MIME types, and then streams the body into the file. Results go
 * out as local broadcasts (DOWNLOADING, one PROGRESS per chunk, then DOWNLOADED, or ERROR with a
 * message), and send() adds the request's identifying extras to each.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH and reports through local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.syveto.diamondcrystalwallpaper.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH"));
        String errorMessage = null;
        // This check runs before any connection, and returning here skips the delete below, so the
        // existing file is kept.
        if (file.exists() && !intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.OVERWRITE", false)) {
            sendError(intent, "File already exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request, so the Accept header must be set before it.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped: "audio/mpeg; charset=x" gives "audio/mpeg", and a
            // missing header gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syveto.diamondcrystalwallpaper.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: a 404 reply gives "HTTP 404 Not Found: " followed by the URI; the status
            // text comes from the server's reply.
            if (code < 200 || code >= 300) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            else if (unacceptable != null && unacceptable.contains(mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType + ": " + fromUri;
            }
            else {
                // HttpURLConnection returns -1 when the length is unknown, and that value is
                // passed on as TOTAL_BYTES.
                long total = connection.getContentLength();
                send(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADING"));
                InputStream in = connection.getInputStream();
                // Opening the stream creates the file or truncates it.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long taken = 0;
                    int n;
                    // Each buffer read brings one PROGRESS broadcast with the running byte count;
                    // an IOException during the copy lands in the catch below, which leads to the
                    // file being removed.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        taken += n;
                        send(intent, new Intent(BROADCAST_PREFIX + "PROGRESS")
                                .putExtra("com.syveto.diamondcrystalwallpaper.extra.PROGRESS_BYTES", taken)
                                .putExtra("com.syveto.diamondcrystalwallpaper.extra.TOTAL_BYTES", total));
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                // Sent only after both streams are closed, and passes the request's autoplay
                // extras through unchanged.
                send(intent, new Intent(BROADCAST_PREFIX + "DOWNLOADED")
                        .putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY",
                                intent.getBooleanExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY", false))
                        .putExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT",
                                (PendingIntent) intent.getParcelableExtra("com.syveto.diamondcrystalwallpaper.extra.AUTOPLAY_INTENT")));
            }
        }
        catch (IOException e) {
            errorMessage = "Download failed: " + e;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (errorMessage != null) {
            // no partial file is left
            file.delete();
            sendError(intent, errorMessage);
        }
    }

    private void sendError(Intent request, String errorMessage) {
        send(request, new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra("com.syveto.diamondcrystalwallpaper.extra.ERROR_MESSAGE", errorMessage));
    }

    // every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as they came in
    private void send(Intent request, Intent broadcast) {
        // CATEGORY_DEFAULT is added to every broadcast, errors included.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI", request.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.FROM_URI"));
        broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH", request.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.TO_PATH"));
        broadcast.putExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.syveto.diamondcrystalwallpaper.extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
