package com.caldedex.djfullbass;

import android.widget.Toast;

/**
 * Failure runnable. It removes dialog 3 and shows a toast, and leaves the track fields and
 * trackInfoReady unchanged.
 */
final class Audioplayer_1611546071_73adbb16d6$19 implements Runnable {

	final Audioplayer_1611546071_73adbb16d6 owner;
	Audioplayer_1611546071_73adbb16d6$19(
		Audioplayer_1611546071_73adbb16d6 owner) {
		this.owner = owner;
	}

@Override
public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
}
}
