package com.caldedex.djfullbass;

/**
 * Load listener tied to one item. Results are forwarded to the owner together with that item.
 */
final class Audioplayer_1611546071_73adbb16d6$16 implements ItemLoader.LoadListener {

	final Audioplayer_1611546071_73adbb16d6 owner;
	final AudioItem item;
	Audioplayer_1611546071_73adbb16d6$16(
		Audioplayer_1611546071_73adbb16d6 owner,
		AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

@Override
public final void onLoaded(final LoadResult result) {
	Audioplayer_1611546071_73adbb16d6.access$3300(owner, item, result);
}

@Override
public final void onError(final String message, final int errType) {
	// Only error types -3 and -1 store the message; all other types are ignored.
	if ((errType == -3) || (errType == -1)) {
		owner.errorMessage = message;
	}
}
}
