/*
 * Launcher player screen for the playlist kept by
 * Audioplayer_1611546072_262b02c1db_PlaylistManager, which the constructor and the playlist
 * methods delegate to. A tap asks itemLoader for the track and passes its LoadResult to
 * playLoadedTrack; failures keep their message for getErrorMessage. A long press shows dialog 3
 * and reads the tags; the tags callback, the not-cached callback or the failure callback then
 * removes it. The first two fill the track fields, set trackInfoReady and show dialog 2, which
 * onCreateDialog builds from those fields with the year as its fourth value.
 */
package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * The launcher: player screen of the playlist of
 * {@link Audioplayer_1611546072_262b02c1db_PlaylistManager}.
 */
public class Audioplayer_Main_crop_PlayerActivity extends PlayerScreen {

    /**
     * Returned by getErrorMessage; set only by a load error of type -1 or -3 and null before the
     * first one.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Gate for dialog 2: onCreateDialog returns null for that id until a track-info callback has
     * filled the fields and set this.
     */
    boolean trackInfoReady;

    public Audioplayer_Main_crop_PlayerActivity() {
        super(Audioplayer_1611546072_262b02c1db_PlaylistManager.class,
                Audioplayer_1611546072_262b02c1db_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1611546072_262b02c1db_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1611546072_262b02c1db_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1611546072_262b02c1db_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    void onTrackClick(AudioItem item) {
        itemLoader.load(item, new TrackLoadListener(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        // Dialog 3 is shown only for the duration of the tag read; all three callbacks passed next
        // start by removing it.
        showDialog(3);
        itemLoader.loadTrackInfo(item, new TrackInfoListener(this, item),
                new UncachedTrackInfo(this, item), new TrackInfoFailure(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Because the dialog copies the fields at creation, they must already hold the track
            // when showDialog(2) runs; the year is filled into R.string.year.
            return trackInfoReady ? createTrackInfoDialog(trackTitle, trackArtist, trackAlbum,
                    getString(R.string.year, trackYear), trackComment, trackUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void showTrackTitle(Audioplayer_Main_crop_PlayerActivity owner) {
        owner.setTitle(owner.trackTitle);
    }

    static final class TrackLoadListener implements ItemLoader.LoadListener {
        final Audioplayer_Main_crop_PlayerActivity owner;

        TrackLoadListener(Audioplayer_Main_crop_PlayerActivity owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadResult loadresult) {
            playLoadedTrack(owner, item, loadresult);
        }

        @Override
        public final void onError(String message, int code) {
            // Types -1 (download failed) and -3 (refused) are the ones ItemLoader documents; it
            // runs its error runnable immediately after this call, so the message is already set.
            if(code == -3 || code == -1)
                owner.lastErrorMessage = message;
        }

        final AudioItem item;
    }

    static final class TrackInfoListener implements MetadataListener {
        final Audioplayer_Main_crop_PlayerActivity owner;

        TrackInfoListener(Audioplayer_Main_crop_PlayerActivity owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            owner.removeDialog(3);

            removeTrackInfoDialog(owner);
            // Title and URL are taken from the list item, so they are present even for an untagged
            // file.
            owner.trackTitle = item.title;
            // Null arrives when the file has none of the artist, album, genre or year tags; empty
            // strings then overwrite the previous track's values.
            if(trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            // Neither callback reads a comment tag, so this is always empty.
            owner.trackComment = "";
            owner.trackUrl = item.url;
            showTrackTitle(owner);
            // Needs to precede showDialog(2), or onCreateDialog yields no dialog.
            owner.trackInfoReady = true;
            refreshTrackList(owner);
            owner.showDialog(2);
        }

        final AudioItem item;
    }

    static final class UncachedTrackInfo implements Runnable {
        final Audioplayer_Main_crop_PlayerActivity owner;

        UncachedTrackInfo(Audioplayer_Main_crop_PlayerActivity owner, AudioItem audioitem) {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void run() {
            // Runs when the service does not have the item as downloaded or its file is gone; the
            // list refresh here comes before the fields are filled.
            owner.removeDialog(3);
            removeTrackInfoDialog(owner);
            refreshTrackList(owner);
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackComment = "";
            owner.trackUrl = item.url;
            showTrackTitle(owner);
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }

        final AudioItem item;
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_Main_crop_PlayerActivity owner;

        TrackInfoFailure(Audioplayer_Main_crop_PlayerActivity owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // No field is touched, so trackInfoReady and the values of an earlier track stay.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
