package com.syveto.diamondcrystalwallpaper;

/**
 * Stand-in for the app's audio player, which is not in this code: it only keeps the playlist that
 * the playlist manager hands it.
 */
public class AudioService {
    /**
     * Both callbacks replace it, so the last one wins.
     */
    static Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
