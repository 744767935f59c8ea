/*
 * Fills the owner's track-info fields when details arrive and then shows the track-info dialog in
 * place of the progress dialog. Title and description always come from the AudioItem, and the
 * shoutcast text is always cleared.
 */
package com.mivorio.dev353832.app746232;

final class TrackDetailsLoadedCallback implements TrackDetailsCallback {
	final Audio264073 owner;
	final AudioItem item;

	TrackDetailsLoadedCallback(Audio264073 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails result) {
		owner.removeDialog(Audio264073.DIALOG_GETTING_TRACK_INFO);
		owner.dismissLoadingState();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving values from a previously
		// shown track.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} 
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fetchAlbumArt();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(Audio264073.DIALOG_TRACK_INFO);
	}

}
