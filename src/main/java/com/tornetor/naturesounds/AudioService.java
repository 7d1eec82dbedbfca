package com.tornetor.naturesounds;

/**
 * Stand-in for the app's audio player service, which is not part of this code: it only keeps the
 * playlist that the playlist manager handed it last. Nothing is played.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
