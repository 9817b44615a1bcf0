package com.caldedex.djfullbass;

/**
 * Load callback bound to one AudioItem. The result is passed on together with that item.
 */
final class Audioplayer_Main_crop_PlayerActivity$16 implements ItemLoader.LoadListener {
    final Audioplayer_Main_crop_PlayerActivity this$0;
    
    Audioplayer_Main_crop_PlayerActivity$16(Audioplayer_Main_crop_PlayerActivity playeractivity, AudioItem audioitem) {
        this.this$0 = playeractivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        Audioplayer_Main_crop_PlayerActivity.access$3300(this.this$0, item, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if(code == -3 || code == -1)
            this.this$0.lastErrorMessage = message;
    }
    
    final AudioItem item;
}
