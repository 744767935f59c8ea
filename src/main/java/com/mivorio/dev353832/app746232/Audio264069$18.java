package com.mivorio.dev353832.app746232;

final class Audio264069$18 implements Runnable {
    final Audio264069 activity;
    final AudioItem item;

    Audio264069$18(Audio264069 audio264069, AudioItem audioItem) {
        this.activity = audio264069;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the title and description. Every other info field is cleared.
        this.activity.removeDialog(3);
        Audio264069.access$5300(this.activity);
        Audio264069.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio264069.access$5100(this.activity);
        this.activity.trackInfoUpdated = true;
        this.activity.showDialog(2);
    }
}
