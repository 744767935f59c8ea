package com.mivorio.dev353832.app746232;

/**
 * Forwards metadata read from the stream for one item to its Audio264072 screen.
 */
final class Audio264072_MetadataListener implements HtmlInfoTask.DownloadListener {
  Audio264072_MetadataListener(Audio264072 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onMetadata(ShoutcastInfo metadata) {
    this.audio.showTrackInfo(this.item, metadata);
  }
  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the stream in lastBadHtml, so isNewSource skips asking it
    // again. Other codes are ignored.
    if (errorCode == -3 ||
        errorCode == -1)
      audio.lastBadHtml = html;
  }
  private final Audio264072 audio;
  private final AudioItem item;
}
