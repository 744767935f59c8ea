/*
 * A background task that fills a TrackDetails from a MediaMetadataRetriever pointed at the uri,
 * and hands it to the callback on the main thread.
 */
package com.mivorio.dev353832.app746232;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri: a remote file over HTTP, or a local file path. The
 * callback gets the tags, or null when they could not be read.
 */
public class ItemInfoLoader extends TrackInfoTask<String, TrackDetails> {
	private final TrackDetailsCallback callback;

	public ItemInfoLoader(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever is handed to the inherited
			// release every time.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		// details may be null; the callback has to handle that.
		callback.onTrackDetails(details);
	}
}
