/*
 * Keeps the index of cached tracks, keyed by URL, in insertion order, so the entry dropped on
 * overflow is the first one added, not the least used. Setters go through obtain, which creates an
 * entry on first use, and then report to statusListener. Readers return empty values for unknown
 * keys. merge, writeTo and readFrom move whole indexes between maps and the JSON file.
 */
package com.mivorio.dev353832.app746232;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per track URL, at most capacity of them. When it has to drop
 * the oldest entry, it deletes that entry's file and tells the delete listener. Every change of an
 * item is reported to the status listener. The index is stored as a JSON array, one object per
 * entry.
 */
public class AudioCacheMap
	{
	/**
	 * With capacity 0, every put is evicted at once, so EMPTY stays empty through its setters.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface CacheDeleteListener
		{
		/**
		 * success is the result of File.delete; the entry is gone from the map either way.
		 */
		void onDeleted(String key, String path, boolean success);
		}

	CacheListener.CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener)
		{
		this.deleteListener = deleteListener;
		// removeEldestEntry runs after each put and drops the first-inserted entry once size
		// exceeds capacity. For example, with capacity 2 holding a and b, putting c makes the size
		// 3, so a is dropped.
		items = new LinkedHashMap<String, CacheItem>()
			{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
				{
				if (size() <= capacity)
					return false;
				String path = pathOf(eldest.getValue());
				File file = new File(path);
				// Entries without a file name, or whose file is already gone, are dropped with no
				// delete and no listener call.
				if (path.length() > 0 && file.exists())
					{
					boolean success = file.delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				return true;
				}
			};
		}

	private String pathOf(CacheItem item)
		{
		if (item == null || item.fileName == null || item.fileName.length() <= 0)
			return "";
		return new File(getDirectory(), item.fileName).getAbsolutePath();
		}

	private CacheItem obtain(String key)
		{
		CacheItem item = items.get(key);
		// Any setter on an unknown key inserts it, which can evict the oldest entry and delete its
		// file.
		if (item == null)
			{
			item = new CacheItem();
			items.put(key, item);
			}
		return item;
		}

	private void changed(String key, CacheItem item)
		{
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.state);
		}

	/**
	 * Copies every field of other's entries over this map's and adds missing keys in other's
	 * order. No status change is reported, and keys found only in this map stay.
	 */
	public synchronized void merge(AudioCacheMap other)
		{
		synchronized (other)
			{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				{
				CacheItem item = obtain(entry.getKey());
				item.state = entry.getValue().state;
				item.fileName = entry.getValue().fileName;
				item.pinned = entry.getValue().pinned;
				item.progress = entry.getValue().progress;
				}
			}
		}

	public synchronized void setState(String key, CacheItem.CacheState state)
		{
		CacheItem item = obtain(key);
		item.state = state;
		changed(key, item);
		}

	public synchronized void setDownloaded(String key, boolean downloaded)
		{
		CacheItem item = obtain(key);
		item.pinned = downloaded;
		changed(key, item);
		}

	public synchronized void setProgress(String key, int progress)
		{
		CacheItem item = obtain(key);
		item.progress = progress;
		changed(key, item);
		}

	/**
	 * Both fields change under one lock with a single status report.
	 */
	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state)
		{
		CacheItem item = obtain(key);
		item.progress = progress;
		item.state = state;
		changed(key, item);
		}

	public synchronized void setFilename(String key, String filename)
		{
		CacheItem item = obtain(key);
		item.fileName = filename;
		changed(key, item);
		}

	public synchronized boolean contains(String key)
		{
		return items.containsKey(key);
		}

	/**
	 * True only when the entry has a non-empty file name; the file itself is not checked.
	 */
	public synchronized boolean hasFile(String key)
		{
		return pathOf(items.get(key)).length() > 0;
		}

	public synchronized String getPath(String key)
		{
		return pathOf(items.get(key));
		}

	public synchronized String getName(String key)
		{
		// Unknown keys give an empty string, but a known key with no name gives its null fileName.
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
		}

	public synchronized CacheItem getItem(String key)
		{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
		}

	public synchronized CacheItem.CacheState getState(String key)
		{
		return getItem(key).state;
		}

	// the app's cache directory on the external storage, where downloaded tracks are kept
	public String getDirectory()
		{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev353832.app746232/cache/audio").getAbsolutePath();
		}

	// a file name of its own for each URL, keeping the name the URL gives
	public String createFilename(String url)
		{
		// The hex hash of the whole URL keeps apart different URLs that end in the same file name,
		// such as two addresses both ending in song.mp3, unless their hashes collide.
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
		}

	/** Writes the index to the app's private file filename. */
	synchronized void writeTo(Context context, String filename) throws IOException
		{
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
			{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				{
				CacheItem item = entry.getValue();
				// Each entry becomes one object with key, fileName, state by enum name, pinned and
				// progress; readFrom expects exactly these names.
				array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
						.put("state", item.state.name()).put("pinned", item.pinned).put("progress", item.progress));
				}
			out.write(array.toString().getBytes("UTF-8"));
			}
		catch (JSONException e)
			{
			throw new IOException(e);
			}
		finally
			{
			out.close();
			}
		}

	/** Adds the entries of the app's private file filename. */
	synchronized void readFrom(Context context, String filename) throws IOException
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
			{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			}
		finally
			{
			in.close();
			}
		try
			{
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++)
				{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.fileName = object.getString("fileName");
				// An unknown state name throws IllegalArgumentException from valueOf, which is
				// rethrown as IOException as well.
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.pinned = object.getBoolean("pinned");
				item.progress = object.getInt("progress");
				// Entries are put one at a time, so a failure part-way leaves the entries read so
				// far in the map, and existing keys keep their position.
				items.put(object.getString("key"), item);
				}
			}
		catch (JSONException | IllegalArgumentException e)
			{
			throw new IOException(e);
			}
		}
	}
