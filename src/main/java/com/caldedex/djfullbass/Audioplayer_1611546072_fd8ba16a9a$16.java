package com.caldedex.djfullbass;

/**
 * Load listener bound to a single item. Results are handed back to the enclosing player together
 * with that item.
 */
final class Audioplayer_1611546072_fd8ba16a9a$16 implements ItemLoader.LoadListener {
    final Audioplayer_1611546072_fd8ba16a9a this$0;
    final AudioItem  val$item;

    Audioplayer_1611546072_fd8ba16a9a$16(Audioplayer_1611546072_fd8ba16a9a audioplayer_1611546072_fd8ba16a9a, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1611546072_fd8ba16a9a;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult pick)
    {
        Audioplayer_1611546072_fd8ba16a9a.access$3300(this$0, val$item, pick);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 store the message. Any other code is dropped without a trace.
        if (errorCode == -3 || errorCode == -1)
            this$0.loadErrorMessage = message;
    }
}
