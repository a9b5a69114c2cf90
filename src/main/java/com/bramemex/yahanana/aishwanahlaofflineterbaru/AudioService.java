/*
 * Receives each playlist that is loaded or expanded and writes its id to the log under the tag
 * AudioService.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.util.Log;

/**
 * Stand-in for the app's audio player, which is not part of this code. PlaylistManager tells it of
 * each playlist it loads or expands; with no player here, it only logs them.
 */
public final class AudioService {

    /**
     * Private constructor: callers use only the static methods and never create an instance.
     */
    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        Log.i("AudioService", "playlist loaded: " + playlist.id);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        Log.i("AudioService", "playlist expanded: " + playlist.id);
    }
}
