package com.mivorio.dev353832.app746232;

final class Audio264069$17 implements TrackDetailsCallback {
    final Audio264069 activity;
    private final AudioItem item;

    Audio264069$17(Audio264069 audio264069, AudioItem item) {
        this.activity = audio264069;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.activity.removeDialog(3);
        Audio264069.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are blanked so values from
        // an earlier track are not left behind.
        if (details != null) {
            this.activity.infoArtist = details.artist;
            this.activity.infoAlbum = details.album;
            this.activity.infoYear = details.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio264069.access$5100(this.activity);
        // The flag is set before the dialog opens.
        this.activity.trackInfoUpdated = true;
        Audio264069.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
