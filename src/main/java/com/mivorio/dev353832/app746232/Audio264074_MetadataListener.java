/*
 * Handles both outcomes of an HtmlInfoTask run for Audio264074: metadata is shown against the
 * captured item, and a stream whose server has no status page is remembered.
 */
package com.mivorio.dev353832.app746232;

/**
 * Passes fetched metadata for the captured item on to the owner's track info display.
 */
final class Audio264074_MetadataListener implements HtmlInfoTask.DownloadListener {
    final Audio264074 owner;

    Audio264074_MetadataListener(Audio264074 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo metadata) {
        owner.showShoutcastInfo(item, metadata);
    }

    /**
     * The item whose request this listener answers, fixed at construction.
     */
    final AudioItem item;

    @Override
    public final void onError(String uri, int errorCode) {
        // Only these two error codes keep the stream uri. Other failures leave lastBadHtml
        // unchanged.
        if ((errorCode == HtmlInfoTask.ERROR_HTTP_STATUS) || (errorCode == HtmlInfoTask.ERROR_NOT_STATUS_PAGE)) {
            owner.lastBadHtml = uri;
        }
    }
}
