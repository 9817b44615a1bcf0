/*
 * Player screen for the playlist kept by Audioplayer_Main_PlaylistManager: the constructor and the
 * three playlist methods pass that manager's class, prefix, load intent and current playlist to
 * PlayerScreen. Clicks go through itemLoader. A click loads the track and passes the result to
 * playLoadedTrack. A long click shows dialog 3; then one of three callbacks removes it and either
 * fills the track fields and shows dialog 2, or shows a toast. The fields are state shared by
 * those callbacks and onCreateDialog, which builds dialog 2 from them.
 */
package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist of {@link Audioplayer_Main_PlaylistManager}.
 */
public class Audioplayer_1611546071_73adbb16d6 extends PlayerScreen {

    /**
     * Message of the last failed or refused load, returned by getErrorMessage; it is null until
     * such an error arrives.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Set by either track-info callback once the fields above describe a track; while it is false,
     * onCreateDialog returns no dialog for id 2.
     */
    boolean trackInfoReady;

    public Audioplayer_1611546071_73adbb16d6() {
        super(Audioplayer_Main_PlaylistManager.class, Audioplayer_Main_PlaylistManager.getPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_Main_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_Main_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Main_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return errorMessage;
    }

    @Override
    void onTrackClick(AudioItem item) {
        itemLoader.load(item, new TrackLoadListener(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        // Dialog 3 stays up while the tags are read; each of the three callbacks passed below
        // removes it before doing anything else.
        showDialog(3);
        itemLoader.loadTrackInfo(item, new TrackInfoListener(this, item),
                new UncachedTrackInfo(this, item), new TrackInfoFailure(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Dialog 2 is built from the fields as they are at creation time, so they must be
            // filled before showDialog(2); the genre is filled into R.string.genre and the other
            // values go in unchanged.
            return trackInfoReady ? createTrackInfoDialog(trackTitle, trackArtist, trackAlbum,
                    getString(R.string.genre, trackGenre), trackComment, trackUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void showTrackTitle(Audioplayer_1611546071_73adbb16d6 owner) {
        owner.setTitle(owner.trackTitle);
    }

    static final class TrackLoadListener implements ItemLoader.LoadListener {

        final Audioplayer_1611546071_73adbb16d6 owner;
        final AudioItem item;
        TrackLoadListener(
            Audioplayer_1611546071_73adbb16d6 owner,
            AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(final LoadResult result) {
            playLoadedTrack(owner, item, result);
        }

        @Override
        public final void onError(final String message, final int errType) {
            // Only the two types that ItemLoader documents are kept: -1 for a failed download, -3
            // for a refused one. ItemLoader runs its own error callback right after this listener,
            // so the field is already set by then.
            if ((errType == -3) || (errType == -1)) {
                owner.errorMessage = message;
            }
        }
    }

    static final class TrackInfoListener implements MetadataListener {

        final Audioplayer_1611546071_73adbb16d6 owner;
        final AudioItem item;
        TrackInfoListener(
            Audioplayer_1611546071_73adbb16d6 owner,
            AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            removeTrackInfoDialog(owner);

            // The title and URL come from the list item, not from the tags, so the dialog has them
            // even when the file is untagged.
            owner.trackTitle = item.title;
            if (trackInfo != null) {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // Neither callback reads a comment tag, so this slot is always blank.
            owner.trackComment = "";
            owner.trackUrl = item.url;
            showTrackTitle(owner);

            // This must be true before showDialog(2); otherwise onCreateDialog returns null for
            // that id.
            owner.trackInfoReady = true;
            refreshTrackList(owner);
            owner.showDialog(2);
        }
    }

    static final class UncachedTrackInfo implements Runnable {

        final Audioplayer_1611546071_73adbb16d6 owner;
        final AudioItem item;
        UncachedTrackInfo(
            Audioplayer_1611546071_73adbb16d6 owner,
            AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs when the service does not list the item as downloaded, or its file no longer
            // exists; the dialog then shows only the title and URL.
            owner.removeDialog(3);
            // refreshTrackList runs here before the fields are filled and before trackInfoReady is set, which
            // is the reverse of the metadata listener's order.
            removeTrackInfoDialog(owner);
            refreshTrackList(owner);

            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackUrl = item.url;
            showTrackTitle(owner);

            owner.trackInfoReady = true;

            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final Audioplayer_1611546071_73adbb16d6 owner;
        TrackInfoFailure(
            Audioplayer_1611546071_73adbb16d6 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // No field changes here, so trackInfoReady and the previous track's values stay as
            // they were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
