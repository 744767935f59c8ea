/*
 * Persists one registered AudioCacheMap to the private file of the same name. It replies with a
 * local broadcast whose action ends in SAVED, ERROR or CANCELLED and whose only extra is FILENAME.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file. It
 * is started as a foreground service and shows a silent notification on the "audio_cache" channel
 * while it works.
 */
public class AudioCacheSaver extends IntentService
	{
	/**
	 * Raised by onDestroy and checked once, before the write starts.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
		}

	private void broadcast(String action, String filename)
		{
		Intent intent = new Intent("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// startForeground runs on every start command, before the work is queued, with a fixed
		// notification id, so repeated starts reuse one notification.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
		String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// No registered map means there is nothing to write, which is reported as ERROR.
		if (map == null)
			{
			broadcast("ERROR", filename);
			return;
			}
		if (cancelled)
			{
			broadcast("CANCELLED", filename);
			return;
			}
		try
			{
			// writeTo holds the map's lock, so setters on other threads wait until the file is
			// written.
			map.writeTo(this, filename);
			broadcast("SAVED", filename);
			}
		catch (IOException e)
			{
			e.printStackTrace();
			broadcast("ERROR", filename);
			}
		}
	}
