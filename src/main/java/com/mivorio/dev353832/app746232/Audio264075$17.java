package com.mivorio.dev353832.app746232;

final class Audio264075$17 implements com.mivorio.dev353832.app746232
        .TrackDetailsCallback {
    final Audio264075 this$0;
    final AudioItem val$item;

    Audio264075$17(Audio264075 audio264075, AudioItem audioitem) {
        this$0 = audio264075;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed first. Every trackInfo field and showingTrackInfo must be set before
        // showDialog(2).
        this$0.removeDialog(3);
        this$0.dismissLoadingState();
        // Tags that could not be read (null) end in the failure toast instead of the dialog.
        if (trackdetails == null) {
            new Audio264075$19(this$0).run();
            return;
        }
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = trackdetails.artist;
        this$0.trackInfoAlbum = trackdetails.album;
        this$0.trackInfoYear = trackdetails.year;
        // Shoutcast text is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
