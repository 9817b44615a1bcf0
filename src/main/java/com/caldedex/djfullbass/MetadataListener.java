package com.caldedex.djfullbass;

/**
 * Told on the main thread the tags of a cached track, or null when its file has none.
 */
interface MetadataListener {
    void onTrackInfo(TrackInfo trackInfo);
}
