package com.mivorio.dev353832.app746232;

final class Audio264075$16 implements HtmlInfoTask.DownloadListener {
    final Audio264075 audio;
    final AudioItem val$item;

    Audio264075$16(Audio264075 audio, AudioItem audioitem) {
        this.audio = audio;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only results -3 and -1 (no status page) store the stream URL in lastBadHtml. Other codes
        // leave it unchanged.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(ShoutcastInfo streammetadata) {
        audio.showTrackInfo(val$item, streammetadata);
    }
}
