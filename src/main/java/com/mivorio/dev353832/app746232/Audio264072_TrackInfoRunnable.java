package com.mivorio.dev353832.app746232;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared.
 */
final class Audio264072_TrackInfoRunnable implements Runnable {
    Audio264072_TrackInfoRunnable(Audio264072 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(Audio264072.DLG_TRACK_INFO_PROGRESS);
    audio.dismissLoadingState();
    audio.resetTrackInfoScroll();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio264072.DLG_TRACK_INFO);
  }
  private final Audio264072 audio;
  private final AudioItem item;
}
