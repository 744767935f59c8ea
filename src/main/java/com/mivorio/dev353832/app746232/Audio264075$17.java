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
        this$0.trackInfoTitle = val$item.title;
        // Null details give empty strings, not null, for artist, album and year.
        if (trackdetails != null) {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
