package com.mivorio.dev353832.app746232;

final class Audio264075$18 implements Runnable {
    final Audio264075 this$0;
    final AudioItem val$item;

    Audio264075$18(Audio264075 audio264075, AudioItem audioitem) {
        this$0 = audio264075;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no details: artist, album, year and shoutcast are always blank.
        // access$5500 runs here before the fields are filled.
        this$0.removeDialog(3);
        Audio264075.access$5300(this$0);
        Audio264075.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio264075.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
