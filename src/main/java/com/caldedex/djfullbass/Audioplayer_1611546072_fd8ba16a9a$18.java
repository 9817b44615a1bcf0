package com.caldedex.djfullbass;

/**
 * Shows the info dialog using only the item's title and url. All other info fields are blanked.
 */
final class Audioplayer_1611546072_fd8ba16a9a$18 implements java.lang.Runnable {
    final Audioplayer_1611546072_fd8ba16a9a this$0;
    final AudioItem  val$item;

    Audioplayer_1611546072_fd8ba16a9a$18(Audioplayer_1611546072_fd8ba16a9a audioplayer_1611546072_fd8ba16a9a, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1611546072_fd8ba16a9a;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1611546072_fd8ba16a9a.access$5300(this$0);
        Audioplayer_1611546072_fd8ba16a9a.access$5500(this$0);

        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;

        Audioplayer_1611546072_fd8ba16a9a.access$5100(this$0);

        this$0.trackInfoShown = true;
        // Fields are set before showDialog(2) so the dialog reads this item's values.
        this$0.showDialog(2);
    }
}
