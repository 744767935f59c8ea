/*
 * Opens dialog 2 of Audio264075 from an AudioItem alone, with the title and description copied
 * from the item and every other trackInfo field blank.
 */
package com.mivorio.dev353832.app746232;

final class Audio264075_TrackInfoRunnable implements Runnable {
    final Audio264075 audio;
    final AudioItem item;

    Audio264075_TrackInfoRunnable(Audio264075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no details: artist, album, year and shoutcast are always blank.
        // prepareTrackInfoDialog runs here before the fields are filled.
        audio.removeDialog(3);
        audio.dismissLoadingState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // showingTrackInfo is raised only once every field holds this item's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
