/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description and clearing the
 * artist, album, year and shoutcast fields.
 */
package com.mivorio.dev353832.app746232;

final class Audio264070_TrackInfoRunnable implements Runnable {
    Audio264070_TrackInfoRunnable(Audio264070 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.dismissLoadingState();
    audio.resetTrackInfoScroll();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Called after every field is set and before showDialog(2).
    audio.refreshTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  private final Audio264070 audio;
  private final AudioItem item;
}
