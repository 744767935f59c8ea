/*
 * Groups the cache's status callback under one outer interface.
 */
package com.mivorio.dev353832.app746232;

/**
 * The role of a party that follows the audio cache; its status callback is CacheStatusListener.
 */
public interface CacheListener
	{
	interface CacheStatusListener
		{
		/**
		 * key is the track's cache key; state is its new CacheState.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
		}
	}
