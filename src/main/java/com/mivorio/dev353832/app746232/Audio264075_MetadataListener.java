/*
 * Routes the outcome of an HtmlInfoTask for Audio264075: metadata goes to showTrackInfo with the
 * item captured at construction, and a missing status page is remembered in lastBadHtml.
 */
package com.mivorio.dev353832.app746232;

final class Audio264075_MetadataListener implements HtmlInfoTask.DownloadListener {
    final Audio264075 audio;
    final AudioItem item;

    Audio264075_MetadataListener(Audio264075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only the two no-status-page results store the stream URL in lastBadHtml. Other codes
        // leave it unchanged.
        if (errorCode == HtmlInfoTask.ERROR_HTTP_STATUS || errorCode == HtmlInfoTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadHtml = uri;
        }
    }

    @Override
    public final void onMetadata(ShoutcastInfo info) {
        // Uses the item fixed at construction, not the screen's current one.
        audio.showTrackInfo(item, info);
    }
}
