/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It keeps the latest good result in the static currentPlaylist and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus in a volatile field and in a
 * private SharedPreferences file, so other components can check progress through readStatus and
 * the isLoading-style helpers without binding to the service. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the active loader or expander for the queued work
 * to see. Loading and expanding also hand the new playlist to AudioService, and an expand can go
 * straight on to a save.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264072_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev353832.app746232.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which still fits in int
	 * arithmetic before widening to long.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	static final String PREFS_FILE = "com.mivorio.dev353832.app746232.Audio264072.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives; it
	 * is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; cancelled is never reset, so after a cancel every
	 * later request handled by this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy starts at UNKNOWN for each instance, even when the persisted value still
	 * holds the last instance's status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio264072_PlaylistManager() {
		super("Audio264072_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING); 
	}

	/**
	 * EXPANDING counts as loading too, so callers waiting for a load also wait for the expansion
	 * that follows it.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context); 
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)); 
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is in the middle of a save is left to finish, because the status is SAVING at
	 * that point. Any other active load is marked cancelled, and a pending or running expansion is
	 * cancelled as well.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so readers see progress even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// A result is thrown away if the service flag, the loader or an expander left
					// by an earlier expand in this instance reports cancellation.
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							if (playlist != null) {
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} 
						else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING if the loader reported cancelled or
							// failed without throwing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist src = currentPlaylist;
				if (src != null) {
					String playlistId = src.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set it
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savedPlaylistFilename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Cancellation is checked once before the work starts and again afterwards,
					// through the expander's own flag.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					}
					else if (src != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Assigning the field lets onStartCommand and onDestroy cancel this
							// expansion while it runs; the source fields are copied from src to
							// the expander.
							expander = new Playlist.PlaylistExpander(this, src.id, src.folder);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResid);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.filesSource = src.filesSource;
								expander.titlesSource = src.titlesSource;
								expander.descriptionsSource = src.descriptionsSource;
								expander.trackTypesSource = src.trackTypesSource;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This check comes before the result check, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						if (expandedPlaylist != null) {
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING before the next
						// queued intent is handled.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever playlist is current when this intent is reached in the
				// queue, not when it was sent.
				Playlist src = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(src, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
	 * intent is still being handled. The cancel intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null)
        {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        if (loader != null)
		        {
		        	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		        }
		        if (expander != null)
		        {
		        	expander.cancel();
		        }
		        stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent buildLoadIntent(Context context, String filename)
	{
		// The explicit component makes this intent start this service directly.
		Intent resultIntent = new Intent(ACTION_LOAD, null, context,
				Audio264072_PlaylistManager.class);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		resultIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return resultIntent;
	}
	
	/**
	 * The time is read before open, and age is now minus lastModified. With a max age of
	 * 86,400,000 and a file modified 90,000,000 ms earlier, age exceeds the limit, so the status
	 * becomes STALE and null is returned. A negative age, meaning a file dated in the future, is
	 * also stale. FileNotFoundException is caught first because it is a subclass of IOException,
	 * which gives NOT_FOUND instead of ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = currentTimeMillis - loader.lastModified;
					if ((maxAgeMillisecs > 0)
							&& ((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING without touching storage.
	 * Otherwise the playlist is wrapped in a new loader, which replaces the loader field. The
	 * SAVING status it sets makes onDestroy leave this save running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist)
				|| (null == filename)
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus called from other components sees the new value
	 * as soon as this returns; blocking here is acceptable because it runs on the worker thread.
	 */
	private void persistStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * The current status name travels with the error so receivers can tell cancellation, bad input
	 * and I/O failure apart; null filename or id extras are left out instead of sent as null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * The field feeds broadcast extras and onDestroy, while the persisted copy serves readStatus
	 * for other components; both are updated together.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
