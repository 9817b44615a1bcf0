package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of the playlist of {@link Audioplayer_1611546072_fd8ba16a9a_PlaylistManager}.
 */
public class Audioplayer_1611546072_fd8ba16a9a extends PlayerScreen {

    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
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
        itemLoader.load(item, new Audioplayer_1611546072_fd8ba16a9a$16(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        showDialog(3);
        itemLoader.loadTrackInfo(item, new Audioplayer_1611546072_fd8ba16a9a$17(this, item),
                new Audioplayer_1611546072_fd8ba16a9a$18(this, item), new Audioplayer_1611546072_fd8ba16a9a$19(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return trackInfoShown ? createTrackInfoDialog(infoTitle, infoArtist, infoAlbum,
                    getString(R.string.year, infoYear), infoComment, infoUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void access$5100(Audioplayer_1611546072_fd8ba16a9a owner) {
        owner.setTitle(owner.infoTitle);
    }
}
