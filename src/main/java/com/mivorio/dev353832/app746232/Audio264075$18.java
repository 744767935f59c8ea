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
        // prepareTrackInfoDialog runs here before the fields are filled.
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
