/*
 * Fills the activity's track-info fields from looked-up details, or blanks artist, album and year
 * when details are null, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev353832.app746232;

final class Audio264070_TrackDetailsCallback implements TrackDetailsCallback {
    Audio264070_TrackDetailsCallback(Audio264070 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    audio.removeDialog(3);
    audio.dismissLoadingState();
    audio.trackInfoTitle = item.title;
    // Null details still lead to the dialog, with only the title and description filled.
    if (trackDetails != null) {
      audio.trackInfoArtist = trackDetails.artist;
      audio.trackInfoAlbum = trackDetails.album;
      audio.trackInfoYear = trackDetails.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfoViews();
    // The flag is set and the scroll reset before showDialog(2).
    audio.showingTrackInfo = true;
    audio.resetTrackInfoScroll();
    audio.showDialog(2);
  }
  private final Audio264070 audio;
  private final AudioItem item;
}
