package com.caldedex.djfullbass;

/**
 * Fills only title and url for the item and leaves the other fields empty. It still ends with
 * trackInfoReady set and dialog 2 shown.
 */
final class Audioplayer_Main_crop_PlayerActivity$18 implements Runnable {
    final Audioplayer_Main_crop_PlayerActivity this$0;
    
    Audioplayer_Main_crop_PlayerActivity$18(Audioplayer_Main_crop_PlayerActivity playeractivity, AudioItem audioitem) {
        this.this$0 = playeractivity;
        item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
    	Audioplayer_Main_crop_PlayerActivity.access$5300(this.this$0);
    	// This call comes before the fields are set, whereas the metadata callback makes it after
    	// setting trackInfoReady.
    	Audioplayer_Main_crop_PlayerActivity.access$5500(this.this$0);
    	this.this$0.trackTitle = item.title;
    	this.this$0.trackArtist = "";
    	this.this$0.trackAlbum = "";
    	this.this$0.trackYear = "";
    	this.this$0.trackComment = "";
        this.this$0.trackUrl = item.url;
        Audioplayer_Main_crop_PlayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
    
    final AudioItem item;
}
