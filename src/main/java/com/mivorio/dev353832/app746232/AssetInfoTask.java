/*
 * Reads the tags of one asset with MediaMetadataRetriever and hands the resulting TrackDetails, or
 * null, to the TrackDetailsCallback given at construction.
 */
package com.mivorio.dev353832.app746232;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes when done.
 * The callback gets the tags, or null when they could not be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final TrackDetailsCallback callback;

	public AssetInfoTask(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read and closed.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length confine the retriever to this asset's slice of the shared file
			// descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The retriever is released and the descriptor closed on both the success and the null
			// path.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}
