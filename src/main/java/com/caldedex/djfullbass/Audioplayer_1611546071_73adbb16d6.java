package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;

/**
 * Player screen of the playlist of {@link Audioplayer_Main_PlaylistManager}.
 */
public class Audioplayer_1611546071_73adbb16d6 extends PlayerScreen {

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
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
        itemLoader.load(item, new Audioplayer_1611546071_73adbb16d6$16(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        showDialog(3);
        itemLoader.loadTrackInfo(item, new Audioplayer_1611546071_73adbb16d6$17(this, item),
                new Audioplayer_1611546071_73adbb16d6$18(this, item), new Audioplayer_1611546071_73adbb16d6$19(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return trackInfoReady ? createTrackInfoDialog(trackTitle, trackArtist, trackAlbum,
                    getString(R.string.genre, trackGenre), trackComment, trackUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void access$5100(Audioplayer_1611546071_73adbb16d6 owner) {
        owner.setTitle(owner.trackTitle);
    }
}
