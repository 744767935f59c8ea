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
  public final void onError(String uri, int errorCode) {
    // Only the two codes for a server with no status page keep the stream in lastBadHtml, so
    // isNewSource skips asking it again. Other codes are ignored.
    if (errorCode == HtmlInfoTask.ERROR_HTTP_STATUS ||
        errorCode == HtmlInfoTask.ERROR_NOT_STATUS_PAGE)
      audio.lastBadHtml = uri;
  }
  private final Audio264072 audio;
  private final AudioItem item;
}
