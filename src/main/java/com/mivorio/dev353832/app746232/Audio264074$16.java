package com.mivorio.dev353832.app746232;

/**
 * Passes fetched metadata for the captured item on to the owner's track info display.
 */
final class Audio264074$16 implements HtmlInfoTask.DownloadListener {
    final Audio264074 owner;

    Audio264074$16(Audio264074 this$0, AudioItem val$item) {
        owner = this$0;
        item = val$item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo metadata) {
        owner.showShoutcastInfo(item, metadata);
    }

    final AudioItem item;

    @Override
    public final void onError(String data, int attemptNum) {
        // Only these two attempt codes keep the returned data. Other failures leave lastBadHtml
        // unchanged.
        if ((attemptNum == -3) || (attemptNum == -1)) {
            owner.lastBadHtml = data;
        }
    }
}
