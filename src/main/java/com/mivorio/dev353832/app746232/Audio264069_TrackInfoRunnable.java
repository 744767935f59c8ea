package com.mivorio.dev353832.app746232;

final class Audio264069_TrackInfoRunnable implements Runnable {
    final Audio264069 activity;
    final AudioItem item;

    Audio264069_TrackInfoRunnable(Audio264069 audio264069, AudioItem audioItem) {
        this.activity = audio264069;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the title and description. Every other info field is cleared.
        this.activity.removeDialog(3);
        this.activity.dismissLoadingState();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
