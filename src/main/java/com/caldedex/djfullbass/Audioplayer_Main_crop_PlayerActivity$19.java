package com.caldedex.djfullbass;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a message. The track fields and trackInfoReady are left unchanged.
 */
final class Audioplayer_Main_crop_PlayerActivity$19 implements Runnable {
    final Audioplayer_Main_crop_PlayerActivity this$0;
    
    Audioplayer_Main_crop_PlayerActivity$19(Audioplayer_Main_crop_PlayerActivity playeractivity) {
        this.this$0 = playeractivity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
