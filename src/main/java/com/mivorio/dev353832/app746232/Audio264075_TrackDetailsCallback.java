/*
 * Turns the tags read for one AudioItem into the Audio264075 screen's trackInfo fields, taking the
 * title and description from the item itself, and then opens dialog 2 with them.
 */
package com.mivorio.dev353832.app746232;

final class Audio264075_TrackDetailsCallback implements TrackDetailsCallback {
    final Audio264075 audio;
    final AudioItem item;

    Audio264075_TrackDetailsCallback(Audio264075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed first. Every trackInfo field and showingTrackInfo must be set before
        // showDialog(2).
        audio.removeDialog(3);
        audio.dismissLoadingState();
        // The title comes from the item even when tags were read.
        audio.trackInfoTitle = item.title;
        // Null details give empty strings, not null, for artist, album and year.
        if (details != null) {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // prepareTrackInfoDialog is called last, after showingTrackInfo is set, so it sees this
        // track's values.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
