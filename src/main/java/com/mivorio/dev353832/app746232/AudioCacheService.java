/*
 * Keeps an in-memory map of audio entries keyed by URL and runs the work in other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater records downloads into a cache file that is no longer current. Their
 * replies come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast AudioCache events. State is shared across all of these paths: the static caches map
 * by file name, the current map with its file name, the in-flight URL set, and a counter that
 * keeps the service in the foreground. onCreate must run first, because every broadcast goes
 * through the manager it sets up. When the last counted download ends, the map is saved if it
 * changed and the foreground notification is removed.
 */
package com.mivorio.dev353832.app746232;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// provides audio cache functions and broadcasts status changes
public class AudioCacheService extends Service implements CacheListener
  {
  /**
   * Name of the shared preferences file that holds the not-found flags read by isNotFound and
   * written by setNotFound.
   */
  private static final String PREFS_NAME = "AudioCacheService";
  /**
   * The flag key is this prefix joined to a cache file name, so the file "x" is flagged under
   * "notfound_x".
   */
  private static final String ABSENT_PREFS_PREFIX = "notfound_";
  /**
   * Passed as the first constructor argument to every AudioCacheMap this service creates, and
   * returned by getDefaultCacheSize.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Assigned only in onCreate, so none of the broadcast helpers below work before the service is
   * created.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Number of downloads holding the service in the foreground. Each startForegroundNotification
   * call raises it. Receivers lower it for counted replies, clamp it at zero, and on reaching zero
   * save if changed and stop the foreground.
   */
  private int activeCount;
  /**
   * Set by the status listener and by the loader receiver whenever the in-memory map changes.
   * hasChanged compares it with lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Time of the last save request. A matching SAVED reply copies it into lastSaveTime, so changes
   * made after the request still count as unsaved.
   */
  private long saveRequestTime;
  /**
   * Cache file with a save outstanding, or empty when none is. It drops repeated saves and matches
   * saver replies to the request.
   */
  private String savingFileName;
  /**
   * Cache file with a load outstanding, or empty. startLoading ignores a second request for it,
   * and loader replies for other names are not treated as errors or cancellations of this load.
   */
  private String loadingFileName;
  /**
   * Empty until a cache is selected. Each download and cancel request carries this name, so later
   * replies can tell the current cache from another one.
   */
  private String currentFileName = "";
  /**
   * A cache file whose load is started by the saver receiver once the outstanding save ends.
   * startLoading and the loader receiver clear it when that file is loaded.
   */
  private String pendingFileName = "";
  /**
   * URLs with a download in flight. The set is created on first add and set back to null once it
   * empties, so null simply means no downloads.
   */
  private Set<String> downloadingUrls;
  static int getDefaultCacheSize()
    {
    return DEFAULT_CACHE_SIZE;
    }

  /**
   * Each call adds one to activeCount. Every call reuses the same notification id, so repeated
   * downloads replace one notification instead of stacking several.
   */
  private void startForegroundNotification(Notification notification)
    {
    activeCount++;
    startForeground(R.id.audio_download_notification, notification);
    }

  // optional listener for status changes
  private CacheListener.CacheStatusListener listener;
  // key is filename, value is AudioCacheMap
  private static Map<String, AudioCacheMap> caches;
  /**
   * ConcurrentHashMap accepts neither null keys nor null values. For that reason an empty name is
   * ignored and a null cache removes the entry instead of storing it. The map is created on the
   * first put.
   */
  public static void putCache(String filename, AudioCacheMap cache)
    {
    if (filename == null || filename.length() <= 0)
      return;
    if (caches == null)
      caches = new ConcurrentHashMap<String, AudioCacheMap>();
    if (caches == null)
      return;
    if (cache != null)
      caches.put(filename, cache);
    else
      caches.remove(filename);
    }

  /**
   * Returns null for an empty name, before any putCache call, or when nothing is registered under
   * that name.
   */
  public static AudioCacheMap getCache(String filename)
    {
    if (filename != null && filename.length() > 0 && caches != null)
      return caches.get(filename);
    return null;
    }

  /**
   * True only if setNotFound flagged this name earlier. The flag lives in shared preferences, so
   * it outlives the service. Unknown names default to false.
   */
  private static boolean isNotFound(Context context, String filename)
    {
    if (filename != null && filename.length() > 0)
      {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
        return prefs.getBoolean(ABSENT_PREFS_PREFIX + filename, false);
      }
    return false;
    }

  /**
   * apply() commits the flag in memory at once and writes it to disk in the background. An empty
   * or null name is ignored.
   */
  private static void setNotFound(Context context, String filename)
    {
    if (filename != null && filename.length() > 0)
      {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
        {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
          {
          editor.putBoolean(ABSENT_PREFS_PREFIX + filename, true);
          editor.apply();
          }
        }
      }
    }

  /**
   * The saver intent carries only the file name, so the map is registered in caches under that
   * name before the saver starts. Returns early with no save when the name is empty or the cache
   * is null.
   */
  private void saveCache(String filename, AudioCacheMap cache)
    {
    if (filename == null || filename.length() <= 0 || cache == null)
      return;
    // A save requested again for the file already being saved is dropped until the saver replies.
    // For example, two quick saves of "a" start only one saver.
    if (filename.equals(savingFileName))
      return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCache(filename, cache);
    intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
    savingFileName = filename;
    saveRequestTime = System.currentTimeMillis();
    // ContextCompat uses startForegroundService on Android O and later, and plain startService on
    // earlier versions.
    ContextCompat.startForegroundService(this, intent);
    }

  /**
   * A second request for the file already loading is ignored. The loader's reply arrives at
   * AudioCacheLoaderReceiver, which clears loadingFileName.
   */
  final void startLoading(String filename)
    {
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName))
      return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
    loadingFileName = filename;
    startService(intent);
    if (filename.equals(pendingFileName))
      pendingFileName = "";
    }

  /**
   * If no map is registered under the name, a fresh empty map becomes current and is registered
   * while the file loads from disk. When the LOADED reply arrives, the receiver calls this again
   * with preserve true. If the loaded map is then a different object, this placeholder is passed
   * to its merge, so entries added meanwhile are kept. An existing map is rewired to this
   * service's listeners first, and merged with the previous map only when preserve is true.
   */
  private void switchCurrentCache(String filename, boolean preserve)
    {
    AudioCacheMap current = getCache(filename);
    if (current == null)
      {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
      cache.statusListener = cacheStatusListener;
      putCache(filename, cache);
      startLoading(filename);
      }
    else
      {
      current.deleteListener = cacheDeleteListener;
      current.statusListener = cacheStatusListener;
      if (preserve && cache != null && current != cache)
        current.merge(cache);
      cache = current;
      }
    // Set last, so downloads started from now on are tagged with the new name.
    currentFileName = filename;
    }

	/**
	 * Saves under currentFileName. With no current name, saveCache returns without doing anything.
	 */
	private void saveIfChanged()
		{
		if (hasChanged())
			{
			saveCache(currentFileName, cache);
			}
		}

	private void broadcastAlreadyInCache(String urlstr, String filename)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", urlstr);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * The map is registered under the current name again before the save, so the static caches map
	 * points at the map being written.
	 */
	private void saveCurrentCache()
		{
		putCache(currentFileName, cache);
		saveCacheAs(currentFileName);
		}

	/**
	 * Given to every map this service creates. It turns each delete result for an item into a
	 * DELETED broadcast, or an ERROR broadcast with a localised message.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteListener =
			new AudioCacheMap.CacheDeleteListener()
	{
	@Override
	public final void onDeleted(String key, String path, boolean success)
		{
		if (success)
			broadcastDeleted(key, path);
		else
			broadcastErrorMessage
					(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	// cache that temporarily stores information about audioitems in cache
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
	/**
	 * Each status change stamps lastChangeTime, which makes hasChanged true. It then broadcasts
	 * STATUS_CHANGE with the state's enum name and the item key, and passes the change to the
	 * optional listener.
	 */
	private CacheListener.CacheStatusListener cacheStatusListener =
			new CacheListener.CacheStatusListener()
			{
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState state)
				{
				lastChangeTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev353832.app746232.extra.STATUS", state.name());
				intent.putExtra("com.mivorio.dev353832.app746232.extra.FILE", key);
				broadcastManager.sendBroadcast(intent);
				if (listener != null)
					listener.onStatusChanged(key, state);
				}
			};

	private boolean hasChanged()
		{
		// Compares the last in-memory change with the last confirmed save. For example, a change
		// at 5000 ms after a save at 4000 ms gives true. Only a SAVED reply for savingFileName
		// moves lastSaveTime, to the time that save was asked for, so a change made while it was
		// pending, and a cancelled or failed save, leave this true.
		return lastChangeTime > lastSaveTime;
		}

	/**
	 * Built once and reused, so later setContentText or setProgress calls change the same builder.
	 * The "audio_cache" channel id matches the channel created in onCreate. setOnlyAlertOnce keeps
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if (notificationBuilder == null)
			{
			notificationBuilder = new NotificationCompat.Builder
					(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			}
		return notificationBuilder;
		}

	/**
	 * Always writes the current in-memory map, whatever name is given. That is how SAVE_CACHE can
	 * store it under another file.
	 */
	private void saveCacheAs(String filename)
		{
		saveCache(filename, cache);
		}

	/**
	 * Backed by a set, so adding a URL that is already present changes nothing.
	 */
	private void addDownloading(String urlstring)
		{
		if (downloadingUrls == null)
			downloadingUrls = new ArraySet<String>();
		downloadingUrls.add(urlstring);
		}

	/**
	 * These four setters forward to the current map. They do nothing once onDestroy has cleared
	 * it.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState newstate)
		{
		if (cache != null)
			cache.setState(key, newstate);
		}

	public final void setItemDownloaded(String key, boolean value)
		{
		if (cache != null)
			cache.setDownloaded(key, value);
		}

	public final void setItemProgress(String key, int progress)
		{
		if (cache != null)
			cache.setProgress(key, progress);
		}

	public final void setItemProgressState
			(String key, int progress, CacheItem.CacheState newstate)
		{
		if (cache != null)
			cache.setProgressAndState(key, progress, newstate);
		}

	/**
	 * DOWNLOADED and DELETED broadcasts carry the item URL as FROM_URI and its local path as
	 * TO_PATH. LOADED and CANCELLED carry a cache file name.
	 */
	final void broadcastDownloaded(String urlstr, String filename)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", urlstr);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastDeleted(String urlstr, String filename)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", urlstr);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra is empty, so receivers cannot link this error to a particular item.
	 */
	final void broadcastError()
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
		}

	final void broadcastErrorMessage(String key, String errorMessage)
		{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
		}

	final boolean isDownloading(String urlstr)
		{
		return downloadingUrls != null && urlstr != null && downloadingUrls.contains(urlstr);
		}

	public final boolean hasItem(String key)
	{
	if (cache != null)
		return cache.hasFile(key);
	return false;
	}

	public final boolean isDownloaded(String key)
	{
	if (cache != null)
		return cache.contains(key);
	return false;
	}

	/**
	 * Returns true when the URL is already in flight, when a file for it already exists, or when a
	 * new download was queued. Returns false for a missing map, an empty URL, or no connection.
	 * For example, a second call for the same URL returns true at the first check without starting
	 * FileDownloader again.
	 */
	public final boolean download(final String urlstr, boolean overwrite, boolean play, PendingIntent playIntent)
		{
		if (isDownloading(urlstr))
			return true; // already downloading this item
		if (cache == null || urlstr == null || urlstr.length() <= 0)
			return false;
		// When the map has an entry but the file is gone from disk, control falls through and the
		// item is downloaded again.
		if (!overwrite && cache.hasFile(urlstr))
			{   // check if file already exists
			String filename = cache.getPath(urlstr);
			File file = new File(filename);
			if (file.exists())
				{
				cache.setState(urlstr, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(urlstr, filename);
				return true;
				}
			}
		if (!ConnectionPolicy.isAvailable())
			return false;
		// The service goes to the foreground only for a download it queues, which the receivers
		// count back down. A URL already in downloadingUrls returns above without raising
		// activeCount again.
		Notification notification = getNotificationBuilder().setContentText("").build();
		startForegroundNotification(notification);
		cache.setState(urlstr, CacheItem.CacheState.QUEUED);
		// ensure directory exists
		File directory = new File(cache.getDirectory());
		// mkdirs returns false when the directory already exists. That is expected, so the result
		// is ignored.
		directory.mkdirs();
		// The new file name is stored before TO_PATH is read through getPath, so the downloader
		// writes to the path for the new name.
		String filename = cache.createFilename(urlstr);
		cache.setFilename(urlstr, filename);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", urlstr);
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", cache.getPath(urlstr));
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", play);
		// Replies echo this name back. If another cache becomes current before a download
		// finishes, FileDownloaderReceiver treats the reply as non-current and hands it to
		// AudioCacheUpdater.
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null)
			downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", playIntent);
		downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.OVERWRITE", false);
		// MIME types the downloader is told to refuse. Here the list holds only text/html.
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html");
		downloadIntent.putStringArrayListExtra("com.mivorio.dev353832.app746232.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(downloadIntent);
		addDownloading(urlstr);
		return true;
		}

	public final boolean downloadDefault(String urlstr)
	{
	return download(urlstr, false, false, null);
	}

	/**
	 * Returns an empty string once onDestroy has cleared the map.
	 */
	public final String getCacheDirectory()
		{
		if (cache != null)
			return cache.getDirectory();
		return "";
		}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(String key)
		{
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
		}

	/**
	 * Returns true whenever the map has a file entry for the URL, even though deletion runs as a
	 * task and may still fail. The outcome arrives as a DELETED or ERROR broadcast. If the file is
	 * already missing from disk, the item is marked not downloaded and READY at once, with no
	 * broadcast. Like download, this returns false when ConnectionPolicy reports no connection.
	 */
	public final boolean deleteItem(final String urlstr)
		{
		if (cache == null || urlstr == null || urlstr.length() <= 0 || !ConnectionPolicy.isAvailable())
			return false;
		if (cache.hasFile(urlstr))
			{
			final String path = cache.getPath(urlstr);
			if (path != null && path.length() > 0)
				{
				File file = new File(path);
				if (file.exists())
					{
					FileDeleteTask task = new FileDeleteTask
							(new FileDeleteTask.DeleteResultListener()
							{
							@Override
							public final void onDeleteFinished(boolean success)
								{
								if (success)
									{
									cache.setDownloaded(urlstr, false);
									cache.setState(urlstr, CacheItem.CacheState.READY);
									broadcastDeleted(urlstr, path);
									}
								else
									broadcastErrorMessage
											(urlstr, getString(R.string.unable_to_delete_file, path));
								}
							});
					task.execute(new String[]{path});
					}
				else
					{
					cache.setDownloaded(urlstr, false);
					cache.setState(urlstr, CacheItem.CacheState.READY);
					}
				}
			return true;
			}
		return false;
		}

	/**
	 * Only items in the QUEUED or DOWNLOADING state are cancelled. The downloader's CANCELLED
	 * reply comes back to FileDownloaderReceiver, which sets the state and counts the download
	 * down.
	 */
	public final void cancelDownload(String key)
		{
		if (cache != null && key != null && key.length() > 0)
			{
			CacheItem.CacheState state = cache.getState(key);
			if (state == CacheItem.CacheState.QUEUED
					|| state == CacheItem.CacheState.DOWNLOADING)
				{
				Intent intent = new Intent
						("com.mivorio.dev353832.app746232.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev353832.app746232.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev353832.app746232.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
				}
			}
		}

	/**
	 * Cache files flagged as not found, and the current file, are skipped. The loader's reply
	 * carries MERGE_AND_DELETE, so AudioCacheLoaderReceiver merges instead of switching.
	 */
	public final void mergeAndDelete(String filename)
		{
		if (filename.length() <= 0)
			return;
		// don't merge a cache file that was not found previously
		if (isNotFound(this, filename))
			return;
		if (filename.equals(currentFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev353832.app746232.extra.MERGE_AND_DELETE", true);
		startService(intent);
		}

	public final String getItemPathForKey(String key)
		{
		if (cache != null)
			return cache.getPath(key);
		return "";
		}

	/** The full path of a file name in the cache directory. */
	public final String getItemPath(String fileName)
		{
		// Joins the name to the cache directory. It does not check that the file exists or belongs
		// to an entry.
		return new File(getCacheDirectory(), fileName).getPath();
		}

	public final String getItemNameForKey(String key)
		{
		if (cache != null)
			return cache.getName(key);
		return "";
		}

		/**
		 * Covers three cases. With no current name, as on first selection of "a", the map is
		 * switched with preserve true, so entries added before any selection are kept. When "a" is
		 * current and "b" is selected, "a" is saved first and "b" replaces it without a merge.
		 * When the map is null, it switches directly.
		 */
		public final void selectCurrentCache(String filename)
			{
			if (filename.length() <= 0)
				return;
			if (cache != null)
				{
				if (filename.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0)
					{
					switchCurrentCache(filename, true);
					return;
					}
				saveCurrentCache();
				}
			switchCurrentCache(filename, false);
			}

	/**
	 * Handles loader replies. A LOADED reply either merges another cache file into the current
	 * one, or finishes loading the current file. Cancel, not-found and error replies only act on
	 * the load still outstanding.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;
				if (intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.MERGE_AND_DELETE", false))
					{
					// merges the current cache into the loaded one, makes it current
					// and deletes the loaded cache file
					boolean process = false;
					if (filename == null || filename.length() <= 0 || filename.equals(currentFileName))
						process = false;
					else
						{
						AudioCacheMap other = getCache(filename);
						if (other != null)
							{
							if (other != null)
								{
								other.deleteListener = cacheDeleteListener;
								other.statusListener = cacheStatusListener;
								if (other != cache && cache != null)
									other.merge(cache);
								cache = other;
								// The merged map is registered under the current name. The loaded
								// name is then removed from caches, its file deleted and the name
								// flagged not found, so mergeAndDelete never requests it again.
								putCache(currentFileName, cache);
								}
							// The cache file is looked up in the app's private files directory
							// through getFileStreamPath.
							File file = getFileStreamPath(filename);
							String cachepath = file.getAbsolutePath();
							if (file.exists())
								{
								FileDeleteTask task = new FileDeleteTask
										(new FileDeleteTask.DeleteResultListener()
									{
									@Override
									public final void onDeleteFinished(boolean success)
										{
										}
									});
								task.execute(new String[]{cachepath});
								}
							setNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0)
								{
								if (caches != null)
									caches.remove(filename);
								}
							process = true;
							}
						}
					if (process)
						{
						// Stamping the change time makes the next saveIfChanged write the merged
						// result under the current name.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						}
					}
				else // !MERGE_AND_DELETE
					{
					// A finished load for a file that is no longer current is ignored.
					// switchCurrentCache with preserve true merges the placeholder map into the
					// loaded one.
					if (filename.equals(currentFileName))
						{
						switchCurrentCache(filename, true);
						if (filename.equals(pendingFileName))
							pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
						}
					}
				}
			else if ("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName))
					{
					broadcastCancelled(filename);
					loadingFileName = "";
					}
				}
			else if ("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
				String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
				// During a merge, a missing file is flagged so later mergeAndDelete calls skip it.
				// A normal load that finds no file only reports an error and sets no flag.
				if (intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.MERGE_AND_DELETE", false))
					setNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFileName))
					{
					broadcastError();
					loadingFileName = "";
					}
				}
			else if ("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
				if (intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.MERGE_AND_DELETE", false))
					{
					}
				else if (filename != null && filename.equals(loadingFileName))
					{
					broadcastError();
					loadingFileName = "";
					}
				}
			}
		}

	/**
	 * Each outcome of the outstanding save clears savingFileName and starts any pending load. Only
	 * SAVED moves lastSaveTime forward. Replies for a name other than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if ("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
			String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
				{
				lastSaveTime = saveRequestTime;
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev353832.app746232.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
					{
					startLoading(pendingFileName);
					pendingFileName = "";
					}
				}
			}
		else if ("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
			String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
				{
				broadcastCancelled(filename);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
					{
					startLoading(pendingFileName);
					pendingFileName = "";
					}
				}
			}
		else if ("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
			String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
			if (filename != null && filename.equals(savingFileName))
				{
				broadcastError();
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0)
					{
					startLoading(pendingFileName);
					pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Replies are accepted when they were tagged with the current cache file or when the current
	 * map holds the URL. Otherwise the map is left alone.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			String downloadingfn = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.AUDIO_CACHE_FILENAME");
			boolean current = (downloadingfn != null && downloadingfn.equals(currentFileName));
			if ("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
				// A reply for another cache file whose URL is not in this map changes nothing
				// here.
				if (urlstr != null && urlstr.length() > 0 && (current || cache.contains(urlstr)))
					{
					String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.TO_PATH");
					cache.setState(urlstr, CacheItem.CacheState.DOWNLOADING);
					// Marks the URL as in flight even if this instance did not queue it. Because
					// activeCount is clamped at zero when it is counted down, the extra count does
					// no harm.
					addDownloading(urlstr);
					Intent loadingintent = new Intent();
					loadingintent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.DOWNLOADING");
					loadingintent.addCategory(Intent.CATEGORY_DEFAULT);
					loadingintent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", urlstr);
					loadingintent.putExtra("com.mivorio.dev353832.app746232.extra.TO_PATH", filename);
					broadcastManager.sendBroadcast(loadingintent);
					}
				}
			if ("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
				if (urlstr != null && urlstr.length() > 0 && (current || cache.contains(urlstr)))
					{
					String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.TO_PATH");
					cache.setDownloaded(urlstr, true);
					cache.setState(urlstr, CacheItem.CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false))
						{
						PendingIntent playintent = intent.getParcelableExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT");
						if (playintent != null)
							{
							try
								{
								playintent.send();
								}
							catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
					// Computed before the URL is removed from downloadingUrls, because
					// isDownloading would be false afterwards.
					boolean counted = (current || isDownloading(urlstr));
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(urlstr);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					broadcastDownloaded(urlstr, filename);
					if (counted)
						{
						activeCount--;
						// When the last counted download ends, the count is reset to zero, the map
						// is saved if it changed, and stopForeground(true) removes the
						// notification.
						if (activeCount <= 0)
							{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				// For a reply tagged with another cache file, AudioCacheUpdater is started with
				// every original extra plus the cache name, key and path, so that file records the
				// download. Its reply comes back to AudioCacheUpdaterReceiver.
				if (!current)
					{
					// item belongs to another cache file: let AudioCacheUpdater record it there
					String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.TO_PATH");
					if (downloadingfn != null && !downloadingfn.isEmpty()
							&& urlstr != null && !urlstr.isEmpty()
							&& filename != null && !filename.isEmpty())
						{
						Intent intentservice = new Intent
								("com.mivorio.dev353832.app746232.AudioCacheUpdater.action.SET_DOWNLOADED", null,
										getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							intentservice.putExtras(intent.getExtras());
						intentservice.putExtra("com.mivorio.dev353832.app746232.extra.AUDIO_CACHE_FILENAME", downloadingfn);
						intentservice.putExtra("com.mivorio.dev353832.app746232.extra.KEY", urlstr);
						intentservice.putExtra("com.mivorio.dev353832.app746232.extra.PATH", filename);
						ContextCompat.startForegroundService(AudioCacheService.this, intentservice);
						}
					}
				}
			if ("com.mivorio.dev353832.app746232.FileDownloader.broadcast.PROGRESS".equals(action))
				{
				String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
				if (urlstr != null && urlstr.length() > 0 && (current || cache.contains(urlstr)))
					{
					long downloadtotal = intent.getLongExtra("com.mivorio.dev353832.app746232.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev353832.app746232.extra.TOTAL_BYTES", 0);
					String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.TO_PATH");
					String name = "";
					if (filename != null)
						{
						// Shows only the last path segment. For example, "/data/x/abc.mp3" becomes
						// "abc.mp3". Backslashes are tried when there is no slash, and a name with
						// neither is shown whole.
						int pos = filename.lastIndexOf('/');
						if (pos < 0)
							pos = filename.lastIndexOf('\\');
						if (pos >= 0)
							name = filename.substring(pos + 1);
						else
							name = filename;
						}
					Notification note = getNotificationBuilder().setContentText(name)
							.setProgress((int) total, (int) downloadtotal, false).build();
					// Reuses the foreground notification id, so the progress replaces the
					// notification shown when the download was queued.
					notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			if ("com.mivorio.dev353832.app746232.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
				if (urlstr != null && urlstr.length() > 0 && (current || cache.contains(urlstr)))
					{
					cache.setState(urlstr, CacheItem.CacheState.CANCELLED);
					boolean counted = (current || isDownloading(urlstr));
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(urlstr);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					if (counted)
						{
						activeCount--;
						if (activeCount <= 0)
							{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				}
			if ("com.mivorio.dev353832.app746232.FileDownloader.broadcast.ERROR".equals(action))
				{
				String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
				if (urlstr != null && urlstr.length() > 0 && (current || cache.contains(urlstr)))
					{
					cache.setState(urlstr, CacheItem.CacheState.ERROR);
					boolean counted = (current || isDownloading(urlstr));
					// Sends the downloader's own message when it gave one. Otherwise it sends the
					// generic error with an empty FILE extra.
					String errorMessage = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev353832.app746232.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev353832.app746232.extra.FILE", urlstr);
						broadcastManager.sendBroadcast(errorIntent);
						}
					else
						broadcastError();
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(urlstr);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					if (counted)
						{
						activeCount--;
						if (activeCount <= 0)
							{
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
							}
						}
					}
				}
			}
		}

	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded in another cache file. SAVED
	 * fires the autoplay intent and always broadcasts DOWNLOADED. The counter is lowered only when
	 * the key is still in downloadingUrls, which keeps activeCount in step with URLs this instance
	 * tracks.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if ("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
			String key = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.KEY");
			if (key != null && key.length() > 0)
				{
				String path = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.PATH");
				if (intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false))
					{
					PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT");
					if (playIntent != null)
						{
						try
							{
							playIntent.send();
							}
						catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
				boolean counted = isDownloading(key);
				if (counted)
					{
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(key);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					broadcastDownloaded(key, path);
					activeCount--;
					if (activeCount <= 0)
						{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				else
					broadcastDownloaded(key, path);
				}
			}
		else if ("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
			String key = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.KEY");
			if (key != null && key.length() > 0)
				{
				boolean counted = isDownloading(key);
				if (counted)
					{
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(key);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					activeCount--;
					if (activeCount <= 0)
						{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				}
			}
		else if ("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
			String key = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.KEY");
			if (key != null && key.length() > 0)
				{
				boolean counted = isDownloading(key);
				if (counted)
					{
					if (downloadingUrls != null)
						{
						downloadingUrls.remove(key);
						if (downloadingUrls.isEmpty())
							downloadingUrls = null;
						}
					activeCount--;
					if (activeCount <= 0)
						{
						activeCount = 0;
						saveIfChanged();
						stopForeground(true);
						}
					}
				}
			}
		}
	}

	// binder gives clients direct access to this service's methods
	@Override
	public IBinder onBind(Intent intent)
		{
		return new LocalBinder<AudioCacheService>(this);
		}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again after all
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
		{
		return true;
		}

	/**
	 * The channel is created on Android O and later with low importance, no lights, no vibration
	 * and no badge. Each receiver is registered only if it is not registered yet, and the saving
	 * and loading names are reset when their receivers are registered.
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationChannel channel = new NotificationChannel
					("audio_cache", getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			}
		// Swaps a missing map, or the shared EMPTY map, for a fresh one. It then attaches the
		// status listener, which the field initialiser could not do.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev353832.app746232.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		if (saverReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
				{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
				}
			}
		if (loaderReceiver == null)
			{
			IntentFilter filter = new IntentFilter
					("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
				{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
				}
			}
		if (updaterReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev353832.app746232.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	@Override
	public void onTaskRemoved(Intent rootIntent)
		{
		super.onTaskRemoved(rootIntent);
		}

	/**
	 * Receivers are unregistered first so no reply reaches a map that is about to be dropped. The
	 * save runs while the map still exists. The listeners are detached because the map can stay in
	 * the static caches map after this service is gone.
	 */
	@Override
	public void onDestroy()
		{
		if (downloaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}
		if (saverReceiver != null)
			{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
			}
		if (loaderReceiver != null)
			{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
			}
		if (updaterReceiver != null)
			{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
			}
		saveIfChanged();
		if (cache != null)
			{
			cache.statusListener = null;
			cache.deleteListener = null;
			}
		cache = null; // let garbage collector collect
		super.onDestroy();
		}

	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}

	/**
	 * START_NOT_STICKY means the system does not restart the service after killing it unless start
	 * intents are still pending. START and SET_ITEM do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.START"))
			{
			}
		else if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.SAVE_CACHE"))
			{
			String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
			// A SAVE_CACHE without a FILENAME, sent while "a" is current, saves under "a". With
			// ONLY_IF_CHANGED set, it saves only when hasChanged is true. With no name at all,
			// saveCache ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean saveifchanged = intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.ONLY_IF_CHANGED", false);
			if (!saveifchanged || hasChanged())
				saveCacheAs(filename);
			}
		else if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.LOAD_CACHE"))
			{
			String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FILENAME");
			// LOAD_CACHE falls back to the current name the same way, and startLoading ignores an
			// empty name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			startLoading(filename);
			}
		else if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.SET_ITEM"))
			{}
		else if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD"))
		{
		download
				(intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI"),
						intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev353832.app746232.AudioCache.action.DELETE"))
			{
			String urlstr = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.FROM_URI");
			deleteItem(urlstr);
			}
		return START_NOT_STICKY;
		}
	}
