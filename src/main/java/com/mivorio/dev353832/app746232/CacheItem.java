/*
 * A mutable record the audio cache keeps per track, holding state, file name, pinned flag and
 * progress.
 */
package com.mivorio.dev353832.app746232;

/**
 * One entry of the audio cache: the state of a track (keyed by its URL in AudioCacheMap), the name
 * of its file in the cache directory, whether the file is downloaded and kept, and the playback
 * progress.
 */
public class CacheItem
	{
	public enum CacheState
		{
		/**
		 * A new item starts at NONE.
		 */
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
		}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	// the file is downloaded and kept in the cache
	public boolean pinned;
	public int progress;

	/**
	 * Each call gives a new item: NONE state, empty file name, not pinned, progress 0.
	 */
	public static CacheItem empty()
		{
		return new CacheItem();
		}
	}
