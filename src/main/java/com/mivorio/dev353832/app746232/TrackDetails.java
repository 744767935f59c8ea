/*
 * The constructor reads four tags from a retriever the caller owns and never releases it, so the
 * caller must release it afterwards.
 */
package com.mivorio.dev353832.app746232;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track: title, artist, album and year. A tag the track lacks is "".
 */
public class TrackDetails {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackDetails(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata gives null for an absent tag, and tag turns that into the empty string,
		// so the fields are never null.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
