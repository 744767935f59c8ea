package com.mivorio.dev353832.app746232;

final class Audio264075$16 implements MetadataFetchTask.DownloadListener {
    final Audio264075 audio;
    final AudioItem val$item;

    Audio264075$16(Audio264075 audio, AudioItem audioitem) {
        this.audio = audio;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadResult(String s, int i) {
        // Only results -3 and -1 store the returned text in lastBadHtml. Other codes leave it
        // unchanged.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        Audio264075.access$3300(audio, val$item, streammetadata);
    }
}
