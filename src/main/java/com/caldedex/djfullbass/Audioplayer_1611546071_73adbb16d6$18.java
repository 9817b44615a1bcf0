package com.caldedex.djfullbass;

/**
 * Fallback used when no metadata is available. The title and url come from the item and every
 * other field is empty.
 */
final class Audioplayer_1611546071_73adbb16d6$18 implements Runnable {

	final Audioplayer_1611546071_73adbb16d6 owner;
	final AudioItem item;
	Audioplayer_1611546071_73adbb16d6$18(
		Audioplayer_1611546071_73adbb16d6 owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void run() {
	owner.removeDialog(3);
	// access$5500 runs here before the fields are filled and before trackInfoReady is set, which
	// is the reverse of the metadata listener's order.
	Audioplayer_1611546071_73adbb16d6.access$5300(owner);
	Audioplayer_1611546071_73adbb16d6.access$5500(owner);

	owner.trackTitle = item.title;
	owner.trackArtist = "";
	owner.trackAlbum = "";
	owner.trackGenre = "";
	owner.trackComment = "";
	owner.trackUrl = item.url;
	Audioplayer_1611546071_73adbb16d6.access$5100(owner);

	owner.trackInfoReady = true;

	owner.showDialog(2);
}
}
