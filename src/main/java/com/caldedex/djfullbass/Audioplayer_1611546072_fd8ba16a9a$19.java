package com.caldedex.djfullbass;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched. Toast needs a thread
 * with a Looper to run on.
 */
final class Audioplayer_1611546072_fd8ba16a9a$19 implements java.lang.Runnable {
    final Audioplayer_1611546072_fd8ba16a9a this$0;

    Audioplayer_1611546072_fd8ba16a9a$19(Audioplayer_1611546072_fd8ba16a9a audioplayer_1611546072_fd8ba16a9a)
    {
        this.this$0 = audioplayer_1611546072_fd8ba16a9a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
