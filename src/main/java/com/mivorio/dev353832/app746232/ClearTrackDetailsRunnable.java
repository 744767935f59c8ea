/*
 * Shows track info built only from the AudioItem's title and description, with artist, album, year
 * and shoutcast text blanked. When run, it replaces the progress dialog with the track-info dialog
 * after starting the album-art fetch.
 */
package com.mivorio.dev353832.app746232;

final class ClearTrackDetailsRunnable implements Runnable {
	final Audio264073 owner;
	final AudioItem item;

	ClearTrackDetailsRunnable(Audio264073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio264073.DIALOG_GETTING_TRACK_INFO);
		owner.dismissLoadingState();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fetchAlbumArt();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio264073.DIALOG_TRACK_INFO);
	}

}
