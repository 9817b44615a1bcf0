/*
 * Player screen for the playlist kept by Audioplayer_1611546072_fd8ba16a9a_PlaylistManager, wired
 * to it through the constructor and the three playlist methods. A click has itemLoader load the
 * track and hands the result to playLoadedTrack. A long click shows dialog 3 while the tags are
 * read; one of three callbacks then removes that dialog and either fills the info fields and shows
 * dialog 2, or shows a toast. onCreateDialog builds dialog 2 from those shared fields and puts the
 * year where another screen puts the genre.
 */
package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist of {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager}.
 */
public class Audioplayer_1611546072_fd8ba16a9a extends PlayerScreen {

    /**
     * Holds the message of the last load with type -1 or -3 and is returned by getErrorMessage; it
     * is null until such an error arrives.
     */
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * While this is false, onCreateDialog creates nothing for id 2; both info callbacks set it
     * only after filling the fields above.
     */
    boolean trackInfoShown;

    public Audioplayer_1611546072_fd8ba16a9a() {
        super(Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.class,
                Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.getActionPrefix());
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1611546072_fd8ba16a9a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getErrorMessage() {
        return loadErrorMessage;
    }

    @Override
    void onTrackClick(AudioItem item) {
        itemLoader.load(item, new TrackLoadListener(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        // Every callback below removes dialog 3 first, so it disappears whichever way the tag read
        // ends.
        showDialog(3);
        itemLoader.loadTrackInfo(item, new TrackInfoListener(this, item),
                new UncachedTrackInfo(this, item), new TrackInfoFailure(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Fields are read only when the dialog is created, so each callback assigns them
            // before calling showDialog(2); the year goes through R.string.year.
            return trackInfoShown ? createTrackInfoDialog(infoTitle, infoArtist, infoAlbum,
                    getString(R.string.year, infoYear), infoComment, infoUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void showTrackTitle(Audioplayer_1611546072_fd8ba16a9a owner) {
        owner.setTitle(owner.infoTitle);
    }

    static final class TrackLoadListener implements ItemLoader.LoadListener {
        final Audioplayer_1611546072_fd8ba16a9a owner;
        final AudioItem  item;

        TrackLoadListener(Audioplayer_1611546072_fd8ba16a9a owner, AudioItem audioitem)
        {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            playLoadedTrack(owner, item, result);
        }

        @Override
        public final void onError(String message, int errorCode)
        {
            // -1 marks a failed download and -3 a refused one, per ItemLoader; ItemLoader calls
            // its error runnable right after this, so the message is stored in time for it.
            if (errorCode == -3 || errorCode == -1)
                owner.loadErrorMessage = message;
        }
    }

    static final class TrackInfoListener implements MetadataListener {
        final Audioplayer_1611546072_fd8ba16a9a owner;
        final AudioItem  item;

        TrackInfoListener(Audioplayer_1611546072_fd8ba16a9a owner, AudioItem audioitem)
        {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            removeTrackInfoDialog(owner);

            // The title and URL always come from the list item, so they appear even for a file
            // without tags.
            owner.infoTitle = item.title;

            // ItemLoader gives null when artist, album, genre and year are all empty; blanks then
            // replace any earlier track's values.
            if (trackinfo != null)
            {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoYear = trackinfo.year;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // No comment tag is read by either callback, so this stays blank.
            owner.infoComment = "";
            owner.infoUrl = item.url;

            showTrackTitle(owner);

            // Setting this before showDialog(2) is what lets onCreateDialog return a dialog.
            owner.trackInfoShown = true;
            refreshTrackList(owner);

            owner.showDialog(2);
        }
    }

    static final class UncachedTrackInfo implements Runnable {
        final Audioplayer_1611546072_fd8ba16a9a owner;
        final AudioItem  item;

        UncachedTrackInfo(Audioplayer_1611546072_fd8ba16a9a owner, AudioItem audioitem)
        {
            this.owner = owner;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Used when the item is not recorded as downloaded or its file is missing; only title
            // and URL are known then, and the list is refreshed before the fields change.
            owner.removeDialog(3);
            removeTrackInfoDialog(owner);
            refreshTrackList(owner);

            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoUrl = item.url;

            showTrackTitle(owner);

            owner.trackInfoShown = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1611546072_fd8ba16a9a owner;

        TrackInfoFailure(Audioplayer_1611546072_fd8ba16a9a owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Leaves every info field and trackInfoShown untouched, so an earlier track's values
            // remain.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
