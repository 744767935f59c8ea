/*
 * Fixes the progress type to Void for every track-info task and adds a shared helper that releases
 * a MediaMetadataRetriever.
 */
package com.mivorio.dev353832.app746232;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info tasks (HtmlInfoTask, AssetInfoTask, ItemInfoLoader), so a
 * screen can hold and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	static void release(MediaMetadataRetriever retriever) {
		// The catch is needed because release declares IOException; a failure is only printed and
		// never reaches the caller.
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
