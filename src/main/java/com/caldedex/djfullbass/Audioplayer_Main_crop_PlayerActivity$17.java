package com.caldedex.djfullbass;

/**
 * Fills the track fields for one AudioItem from the loaded metadata.
 */
final class Audioplayer_Main_crop_PlayerActivity$17 implements MetadataListener {
    final Audioplayer_Main_crop_PlayerActivity this$0;
    
    Audioplayer_Main_crop_PlayerActivity$17(Audioplayer_Main_crop_PlayerActivity playeractivity, AudioItem audioitem) {
        this.this$0 = playeractivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first. Dialog 2 is shown only after trackInfoReady is set.
        this.this$0.removeDialog(3);
        
    	Audioplayer_Main_crop_PlayerActivity.access$5300(this.this$0);
    	this.this$0.trackTitle = item.title;
        // Null metadata clears artist, album and year, so values from the previous track never
        // remain.
        if(trackinfo != null)
        {
        	this.this$0.trackArtist = trackinfo.artist;
        	this.this$0.trackAlbum = trackinfo.album;
        	this.this$0.trackYear = trackinfo.year;
        } else
        {
        	this.this$0.trackArtist = "";
        	this.this$0.trackAlbum = "";
        	this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackUrl = item.url;
        Audioplayer_Main_crop_PlayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_Main_crop_PlayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
    
    final AudioItem item;
}
