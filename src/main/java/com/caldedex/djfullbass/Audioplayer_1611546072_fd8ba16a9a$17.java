package com.caldedex.djfullbass;

final class Audioplayer_1611546072_fd8ba16a9a$17 implements MetadataListener {
    final Audioplayer_1611546072_fd8ba16a9a this$0;
    final AudioItem  val$item;

    Audioplayer_1611546072_fd8ba16a9a$17(Audioplayer_1611546072_fd8ba16a9a audioplayer_1611546072_fd8ba16a9a, AudioItem audioitem)
    {
        this.this$0 = audioplayer_1611546072_fd8ba16a9a;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Dialog 2 is shown only after every info field is set, so it
        // displays this item.
        this$0.removeDialog(3);
        Audioplayer_1611546072_fd8ba16a9a.access$5300(this$0);

        this$0.infoTitle = val$item.title;

        // A null trackinfo blanks artist, album and year so values from a previous track are not
        // shown. The comment is always cleared.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;

        Audioplayer_1611546072_fd8ba16a9a.access$5100(this$0);

        this$0.trackInfoShown = true;
        Audioplayer_1611546072_fd8ba16a9a.access$5500(this$0);

        this$0.showDialog(2);
    }
}
