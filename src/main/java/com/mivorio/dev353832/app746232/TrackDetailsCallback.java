/*
 * One method, so callers can pass a lambda; implementations must handle a null argument.
 */
package com.mivorio.dev353832.app746232;

/**
 * Gets the result of AssetInfoTask or ItemInfoLoader on the main thread: the track's tags, or
 * null when they could not be read.
 */
public interface TrackDetailsCallback {
	void onTrackDetails(TrackDetails details);
}
