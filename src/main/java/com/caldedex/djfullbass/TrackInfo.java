package com.caldedex.djfullbass;

/**
 * The tags read from a track's file; a tag the file lacks is empty.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
