/*
 * Opens the Audio264069 track info dialog without any fetched tags or status-page text, using only
 * what the AudioItem itself carries.
 */
package com.mivorio.dev353832.app746232;

final class Audio264069_TrackInfoRunnable implements Runnable {
    final Audio264069 activity;
    final AudioItem item;

    Audio264069_TrackInfoRunnable(Audio264069 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the track info dialog with only the title and description. Every other info field is
        // cleared.
        this.activity.removeDialog(Audio264069.GETTING_TRACK_INFO_DIALOG);
        this.activity.dismissLoadingState();
        // Unlike on the tag path, prepareTrackInfoDialog is called here before the fields are
        // assigned, so it sees the fields as the previous display left them.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio264069.TRACK_INFO_DIALOG);
    }
}
