/*
 * Fills the Audio264074 screen's trackInfo fields from the tags read for one AudioItem, or blanks
 * the tag fields when none were read, and then replaces the progress dialog with the track info
 * dialog.
 */
package com.mivorio.dev353832.app746232;

final class Audio264074_TrackDetailsCallback implements TrackDetailsCallback {
    final Audio264074 owner;

    Audio264074_TrackDetailsCallback(Audio264074 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(Audio264074.GET_TRACK_INFO_DIALOG_ID);
        owner.closeMetadataLoader();
        owner.trackInfoTitle = item.title;
        // Without details, the fields are cleared to empty strings, so values from an earlier
        // track do not carry over.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Status-page text does not come from tags, so it is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // loadTrackInfoImage runs after the text fields are set and before the dialog is shown.
        owner.loadTrackInfoImage();
        // Every trackInfo field is assigned before showDialog is called.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(Audio264074.TRACK_INFO_DIALOG_ID);
    }

    final AudioItem item;
}
