/*
 * Opens the Audio264074 track info dialog from the AudioItem alone, when there are no tags or
 * status-page text to add.
 */
package com.mivorio.dev353832.app746232;

/**
 * Fallback that shows only the item's own title and description and clears the other info fields.
 */
final class Audio264074_TrackInfoRunnable implements Runnable {
    final Audio264074 owner;

    Audio264074_TrackInfoRunnable(Audio264074 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio264074.GET_TRACK_INFO_DIALOG_ID);
        owner.closeMetadataLoader();
        // Here the scroll is reset before the fields change, while loadTrackInfoImage still runs
        // after them, as on the tag path.
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio264074.TRACK_INFO_DIALOG_ID);
    }

    final AudioItem item;
}
