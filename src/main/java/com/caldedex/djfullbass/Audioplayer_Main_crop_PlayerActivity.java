package com.caldedex.djfullbass;

import android.app.Dialog;
import android.content.Intent;

/**
 * The launcher: player screen of the playlist of
 * {@link Audioplayer_1611546072_262b02c1db_PlaylistManager}.
 */
public class Audioplayer_Main_crop_PlayerActivity extends PlayerScreen {

    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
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
        itemLoader.load(item, new Audioplayer_Main_crop_PlayerActivity$16(this, item));
    }

    @Override
    void onTrackLongClick(AudioItem item) {
        showDialog(3);
        itemLoader.loadTrackInfo(item, new Audioplayer_Main_crop_PlayerActivity$17(this, item),
                new Audioplayer_Main_crop_PlayerActivity$18(this, item), new Audioplayer_Main_crop_PlayerActivity$19(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return trackInfoReady ? createTrackInfoDialog(trackTitle, trackArtist, trackAlbum,
                    getString(R.string.year, trackYear), trackComment, trackUrl) : null;
        }
        return super.onCreateDialog(id);
    }

    /** Shows the track's title on the screen. */
    static void access$5100(Audioplayer_Main_crop_PlayerActivity owner) {
        owner.setTitle(owner.trackTitle);
    }
}
