package com.caldedex.djfullbass;

/**
 * A track of a player screen's list.
 */
final class AudioItem {

    final String title;
    /** Where the track is downloaded from. */
    final String url;

    AudioItem(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
