/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. onHandleIntent dispatches
 * by action. A load reads a file through a PlaylistLoader. An expand adds resource string arrays
 * to the shared playlist through a PlaylistExpander. A save writes the shared playlist back to a
 * file. The static sharedPlaylist carries a successful load or expand on to later expand and save
 * requests. Static helpers read the last status back from SharedPreferences, so other components
 * can tell whether work is underway. Cancel intents are caught in onStartCommand and flag the
 * running loader and expander.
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

/**
 * Every status change goes through setStatus, which keeps the in-memory field and the stored
 * preference in step, so readStatus callers elsewhere see the same value.
 */
public class Audio264073_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save and left pointing at the last one afterwards, so cancel
     * handling and onDestroy act on the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so once it is set, every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance. It is written after a successful load or expand
     * and read by later expand and save requests.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set in onCreate; the broadcast helpers depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio264073_PlaylistManager() {
        super("Audio264073_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String fileName) {
        // A max age of 0 means the loaded playlist never counts as stale
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio264073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Default used when a load intent has no max-age extra: 60*60*24*1000 = 86,400,000 ms.
     */
    public static final int PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;   // 24 hours

    /**
     * Returns the read playlist, or null when the file is missing, unreadable or too old. It also
     * returns null when the loader reports cancelled or failed after open, in which case no status
     * is set here.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the moment this load
                // started.
                long currentTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileAge = (currentTime - loader.lastModified);
                    // Age is checked only when maxAgeMillis > 0. With the default 86,400,000 ms, a
                    // file modified 25 hours earlier (age 90,000,000) is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        // Nothing is read; the caller sees null and broadcasts PLAYLIST_NOT_LOADED
                        // carrying status STALE.
                        return null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts and before
                        // sharedPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The same file name is used by readStatus and writeStatusPref, which is what lets the static
     * checks see the worker's status.
     */
    private static final String PREFS_FILE_PLAYLIST_MANAGER = "com.mivorio.dev353832.app746232.Audio264073.PlaylistManager";

    /**
     * Shared prefix for the action and broadcast names below. The EXTRA_ keys do not use it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Matched in onStartCommand. onHandleIntent has no branch for it, so once it reaches the queue
     * it does nothing there.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() at the moment of sending.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code set the playlist that a later expand or save intent works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * without a reference to the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here because an expand can go on to save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a file operation in progress unless a save is running
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // This check does not depend on status, unlike the loader check above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Called last; IntentService's own onDestroy quits the worker looper.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled at once instead of waiting in the work queue
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Written on the main thread while onHandleIntent may be running on the worker thread;
            // volatile makes the change visible there.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id ends the service, so onDestroy runs and cancels again.
            // Intents still waiting in the queue can be dropped when the looper quits.
            stopSelf();
        }
        // Still passed to super, so the cancel intent is also queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an intent with no
                // name briefly reads as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result, so a playlist that was read in
                    // full is discarded if a cancel arrived during the load.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, so a failed load leaves the previous playlist
                        // in place for expand and save.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no shared playlist set, the outer else below reports ERROR_EXPANDING with
                // neither a filename nor an id.
                Playlist playlist = getSharedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four resource ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING. An empty name disables the save.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request, built from the playlist's
                            // id and folder.
                            expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Playback state is copied so the expanded playlist keeps the same
                                // repeat and shuffle.
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                // The playlist's own source arrays come first; the resource arrays
                                // are added after them.
                                expander.filesSource = playlist.filesSource;
                                expander.titlesSource = playlist.titlesSource;
                                expander.descriptionsSource = playlist.descriptionsSource;
                                expander.trackTypesSource = playlist.trackTypesSource;
                                // Both expand and build run on this worker thread before the
                                // result is checked.
                                Playlist.PlaylistExpander expandedList = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expandedList.build();
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that came during expand discards the
                    // result even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Same order as a load: AudioService is notified first, then
                            // sharedPlaylist is replaced and the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save starts after the EXPANDED broadcast, so listeners see the
                            // expansion first. The status then moves to SAVING, and then to SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                // Note: savePlaylist calls setStatus() on error.
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist when the inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds when this intent is handled: the latest
                // successful load or expand ahead of it in the queue, or a value set through
                // setSharedPlaylist.
                savePlaylist(sharedPlaylist, filename);
                // Note: savePlaylist calls setStatus on error.
            }
        }
    }

    /**
     * Checks the inputs, writes the file through a new PlaylistLoader that wraps the playlist,
     * then broadcasts SAVED or ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Note: 'playlist' can be null, in which case no file is saved
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field points cancel handling at this save, but onDestroy leaves it
            // running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both ids are optional. Every caller sets the status just before calling, so the broadcast
     * carries the status that explains the error.
     */
    private void broadcastError(String fileName, String sharedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (sharedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is updated first and the preference second, so this instance and readStatus
     * callers agree once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, which for every setStatus
                // call is the worker thread, so the status is stored before the next step runs.
                editor.commit();
            }
        }
    }
}
