package com.caldedex.djfullbass;

/**
 * Metadata listener for one item. It fills the owner's track fields and then shows dialog 2.
 */
final class Audioplayer_1611546071_73adbb16d6$17 implements MetadataListener {

	final Audioplayer_1611546071_73adbb16d6 owner;
	final AudioItem item;
	Audioplayer_1611546071_73adbb16d6$17(
		Audioplayer_1611546071_73adbb16d6 owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(3);
	Audioplayer_1611546071_73adbb16d6.access$5300(owner);

	owner.trackTitle = item.title;
	// If trackInfo is null, artist, album and genre become empty strings, not null. The comment
	// field is always cleared.
	if (trackInfo != null) {
		owner.trackArtist = trackInfo.artist;
		owner.trackAlbum = trackInfo.album;
		owner.trackGenre = trackInfo.genre;
	} else {
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
	}
	owner.trackComment = "";
	owner.trackUrl = item.url;
	Audioplayer_1611546071_73adbb16d6.access$5100(owner);

	// All track fields are set before trackInfoReady and the dialog, so anything that checks the
	// flag sees complete values.
	owner.trackInfoReady = true;
	Audioplayer_1611546071_73adbb16d6.access$5500(owner);
	owner.showDialog(2);
}
}
