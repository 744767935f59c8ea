/*
 * Receives the tags read for one AudioItem, fills the Audio264069 screen's trackInfo fields from
 * them and from the item itself, and then swaps the progress dialog for the track info dialog.
 */
package com.mivorio.dev353832.app746232;

final class Audio264069_TrackDetailsCallback implements TrackDetailsCallback {
    final Audio264069 activity;
    private final AudioItem item;

    Audio264069_TrackDetailsCallback(Audio264069 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The progress dialog is removed before the track info dialog is shown, so the two are never
        // up together.
        this.activity.removeDialog(Audio264069.GETTING_TRACK_INFO_DIALOG);
        this.activity.dismissLoadingState();
        // The title always comes from the item, even when tags were read.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are blanked so values from
        // an earlier track are not left behind.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Status-page text is not part of tag-based info, so it is cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is set before the dialog opens.
        this.activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after every trackInfo field holds this track's values.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio264069.TRACK_INFO_DIALOG);
    }
}
