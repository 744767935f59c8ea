/*
 * Marks one track as downloaded in a cache index and saves that index, whether or not the index is
 * currently loaded. Requests with any other action are ignored without a reply.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache index AUDIO_CACHE_FILENAME: in the
 * map registered under that name, else in one read from its file, and writes the file. The reply
 * carries every extra of the request. It runs as a foreground service like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
	{
	/**
	 * Raised by onDestroy and checked once, after the map is found or read and before any change
	 * is made.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
		{
		super("AudioCacheUpdater");
		}

	private void broadcast(String action, Intent request)
		{
		Intent intent = new Intent("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Its notification id differs from AudioCacheSaver's, so the two services' notifications
		// stay apart.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	public void onDestroy()
		{
		cancelled = true;
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent)
		{
		if (!"com.mivorio.dev353832.app746232.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.PATH");
		try
			{
			// A registered map is updated in place, so every holder of it sees the change and its
			// status listener is notified.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				{
				// Without a registered map, a fresh one is filled from the file when there is one
				// and otherwise starts empty; it is not registered afterwards.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (getFileStreamPath(filename).exists())
					map.readFrom(this, filename);
				}
			if (cancelled)
				{
				broadcast("CANCELLED", intent);
				return;
				}
			// Only the last path segment is stored, and pathOf rebuilds the full path from
			// getDirectory; for example, a PATH ending in cache/audio/x.mp3 stores x.mp3.
			map.setFilename(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.writeTo(this, filename);
			broadcast("SAVED", intent);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			broadcast("ERROR", intent);
			}
		}
	}
