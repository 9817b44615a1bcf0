package com.caldedex.djfullbass;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The app's one audio player. The playlist managers tell it which playlist is current; the player
 * screens have it play a local file. Only one file plays at a time.
 */
final class AudioService {

    /** The playlist the managers last told about. */
    static volatile Playlist playlist;
    /** The player of the file playing now, or null. */
    static MediaPlayer player;
    /** The path of that file. */
    static String playingPath;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the local file at the given path, releasing the player of the previous one.
     *
     * @return true if the file is playing
     */
    static synchronized boolean play(String path) {
        if (player != null) {
            player.release();
            player = null;
            playingPath = null;
        }
        final MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(path);
            newPlayer.prepare();
            newPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            newPlayer.release();
            return false;
        }
        player = newPlayer;
        playingPath = path;
        return true;
    }
}
