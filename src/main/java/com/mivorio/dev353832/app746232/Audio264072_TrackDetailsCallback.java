package com.mivorio.dev353832.app746232;

/**
 * Fills the info fields for one item from looked-up details, then shows the info dialog in place
 * of the progress dialog.
 */
final class Audio264072_TrackDetailsCallback implements TrackDetailsCallback {
    Audio264072_TrackDetailsCallback(Audio264072 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    audio.removeDialog(Audio264072.DLG_TRACK_INFO_PROGRESS);
    audio.dismissLoadingState();
    audio.infoTitle = item.title;
    // With no details, artist, album and year become empty strings, so no value from an earlier
    // track stays in them.
    if (trackDetails != null) {
      audio.infoArtist = trackDetails.artist;
      audio.infoAlbum = trackDetails.album;
      audio.infoYear = trackDetails.year;
    } else {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    // Unlike Audio264072_TrackInfoRunnable, the reset here runs after the fields are set and the
    // views refreshed.
    audio.resetTrackInfoScroll();
    audio.showDialog(Audio264072.DLG_TRACK_INFO);
  }
  private final Audio264072 audio;
  private final AudioItem item;
}
