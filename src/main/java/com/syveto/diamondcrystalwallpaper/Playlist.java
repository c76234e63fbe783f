/*
 * Holds a playlist's metadata and its list of immutable tracks, plus two helpers that produce one.
 * PlaylistLoader reads a playlist file from the app's private files into loaded, or writes loaded
 * back as indented JSON stamped with the save time; the Playlist(PlaylistLoader, Context)
 * constructor then copies the result. PlaylistExpander builds a playlist from parallel arrays.
 * Both helpers keep a volatile state that another thread can set to CANCELLED, and they check it
 * between steps of work.
 */
package com.syveto.diamondcrystalwallpaper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file, in the app's private files folder, is plain JSON.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // the playlist that the loader read
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, from load() or from its own constructor; the track list
        // is copied, but the Track objects are shared.
        this(loader.loaded.id, loader.loaded.title);
        description = loader.loaded.description;
        author = loader.loaded.author;
        artwork = loader.loaded.artwork;
        category = loader.loaded.category;
        tracks.addAll(loader.loaded.tracks);
    }

    /**
     * Reads a playlist file, or writes one. Setting state to CANCELLED from another thread stops a
     * load.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read and parse loops.
         */
        public volatile LoadState state = LoadState.PENDING;
        // when the file was saved
        public long timestamp;
        private Playlist loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            loaded = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // This overwrites the state, so a cancel set before load() starts is lost.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // A cancel stops the reading, and the partial text then usually fails to parse;
                // the catch keeps CANCELLED rather than FAILED.
                while (!isCancelled() && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, title, tracks and timestamp are required and throw JSONException when
                // absent; the other fields use optString, which gives "" when they are missing.
                Playlist playlist = new Playlist(json.getString("id"), json.getString("title"));
                playlist.description = json.optString("description");
                playlist.author = json.optString("author");
                playlist.artwork = json.optString("artwork");
                playlist.category = json.optString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel here ends the loop early, but timestamp and loaded are still set, with
                // the tracks read so far.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                loaded = playlist;
                if (!isCancelled()) {
                    state = LoadState.FINISHED;
                }
            }
            catch (JSONException e) {
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Needs loaded, set by the PlaylistLoader(Playlist) constructor or an earlier load;
         * timestamp becomes the save time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : loaded.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // org.json's put removes a key whose value is null, so a null description is left
                // out and later loads as "", while a null id or title makes the file fail to load.
                json.put("id", loaded.id)
                        .put("title", loaded.title)
                        .put("description", loaded.description)
                        .put("author", loaded.author)
                        .put("artwork", loaded.artwork)
                        .put("category", loaded.category)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // toString(2) indents by two spaces, and MODE_PRIVATE replaces any earlier file.
                out.write(json.toString(2).getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {
                out.close();
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist from its metadata and track arrays. cancel() from another thread stops it.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile for the same reason as the loader's state: cancel() may come from another
         * thread while build() runs.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String author;
        public String artwork;
        public String category;
        private final String id;
        private final String title;
        /**
         * Starts empty, so build() without setTracks gives a playlist with no tracks and never
         * touches the null arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The arrays are kept, not copied, and are read in parallel by index, so each must have at
         * least files.length entries; with 3 files and 2 titles, build() throws at index 2.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // the playlist with one track per file; null when cancelled
        public Playlist build() {
            // A cancel before build() returns null, and the state stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel in the middle of the loop discards the
                // tracks built so far and returns null.
                if (isCancelled()) {
                    return null;
                }
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpandState.FINISHED;
            return playlist;
        }
    }
}
