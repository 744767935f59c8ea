/*
 * Turns a stored cache index file into the shared AudioCacheMap registered under its name. The
 * outcome is reported as a local broadcast whose action ends in FILE_NOT_FOUND, ERROR, CANCELLED
 * or LOADED.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the private cache index file FILENAME into an AudioCacheMap and registers it with
 * AudioCacheService.putCache before it broadcasts LOADED. MERGE_AND_DELETE is handed back as given.
 */
public class AudioCacheLoader extends IntentService
	{
	/**
	 * Set by onDestroy on the main thread and read by the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	private void broadcast(String action, Intent request)
		{
		Intent intent = new Intent("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries every extra of the request, the file name included.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
		String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
		// An empty name, or a file that does not exist, is reported rather than treated as an
		// empty index.
		if (filename == null || filename.length() <= 0 || !getFileStreamPath(filename).exists())
			{
			broadcast("FILE_NOT_FOUND", intent);
			return;
			}
		// With no delete listener, an index longer than the default size loses its first entries,
		// and their files, while it is being read.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try
			{
			map.readFrom(this, filename);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			broadcast("ERROR", intent);
			return;
			}
		// A destroy during the read discards the map instead of registering it.
		if (cancelled)
			broadcast("CANCELLED", intent);
		else
			{
			AudioCacheService.putCache(filename, map);
			broadcast("LOADED", intent);
			}
		}
	}
