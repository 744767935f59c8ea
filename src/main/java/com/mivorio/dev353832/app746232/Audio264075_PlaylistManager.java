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
 Manages playlist loading, expanding and saving in a background thread.  Provides static utility methods for checking the various states that a playlist
 may be in.

 */

public class Audio264075_PlaylistManager extends IntentService {
    /**
     * Fields marked volatile are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;                 // handles the actual loading of data
    private volatile Playlist.PlaylistExpander expander;             // handles expanding playlists
    private volatile boolean cancelled;                              // whether user has requested to abort operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // overall status of the manager - loading, expanding etc.
    /**
     * Static, so the playlist outlives any one service instance and the static getters can reach
     * it without a running service.
     */
    private static Playlist currentPlaylist;                         // the currently loaded (possibly expanded) playlist
    private LocalBroadcastManager broadcastManager;                  // provides broadcast access locally to the rest of the app

    /** Construct an intent to load a playlist
     * @param context        the context for the intent
     * @param filename       name of asset file to load
     * @return intent to pass to onStartCommand()
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.LOAD",
                        null,
                        context,
                        Audio264075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here is
        // never reported STALE. The one-day default applies only when this extra is absent.
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /** Construct a background thread for playlist management */
    public Audio264075_PlaylistManager() {
        // Names the IntentService worker thread. Intents are handled one at a time on it, in
        // arrival order.
        super("Audio264075_PlaylistManager");
    }

    /** true if the manager is currently in the loading or expanding playlist states */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** retrieve the current status of the manager from shared prefs, so that anyone can read it */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the file name in putStatusPref, or readers never see what setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored value is an enum name. Renaming a PlaylistStatus constant makes valueOf
            // throw IllegalArgumentException on a value saved under the old name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** true if the manager is currently in the saving or expanding playlist states */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /** true if the manager is currently in the expanding playlist states */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** set/change the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** @return the current playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Set up broadcast manager when instantiating the service */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }

    /** If playlist manager is being killed, cancel any current activity */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is a writer and is not marked cancelled here. Only loads are
        // cancelled.
        if (status!= PlaylistStatus.SAVING) {
            if (loader!=null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /** playlist manager invoked with an intent - determine the action and call the appropriate method */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is validated, so isLoading reports true as soon as the
                // request is picked up.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation wins over the result: a playlist that loaded is discarded if a
                    // CANCEL arrived meanwhile.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist!=null) {
                        broadcastLoad(filename, newPlaylist);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field.
                Playlist preExpansionPlaylist = currentPlaylist;
                if (preExpansionPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion so error broadcasts still carry the original id.
                    String playlistId = preExpansionPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean doSave = (("").equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpansionPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(this, preExpansionPlaylist.id, preExpansionPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the existing playlist's items, and
                                // expand then adds the resource arrays to them.
                                expander.filesSource = preExpansionPlaylist.filesSource;
                                expander.descriptionsSource = preExpansionPlaylist.descriptionsSource;
                                expander.titlesSource = preExpansionPlaylist.titlesSource;
                                expander.trackTypesSource = preExpansionPlaylist.trackTypesSource;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // a cancel during expansion ends up in the checks below
                    if ((expander!=null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. This happens before
                        // broadcastExpansion makes the expanded one current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpansion(expandedPlaylist);
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.CANCEL".equals(action)) {
                // handled at a higher level in onStartCommand
            }
        }
    }

    /** handle CANCEL intent by setting internal status */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread, so this flag and the loader and expander
                // states reach a worker that is still busy. The flag is never reset on this
                // instance.
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Load the selected playlist, with age checking
     * @param filename - the asset file containing the playlist data
     * @param maxAgeMsecs - the maximum allowable age for the playlist data, in milliseconds
     * @return the playlist data which has been loaded, or null if an error occurred or the file is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader!=null) {
            try {
                long loadingStartTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns without changing status, so the caller decides between cancelled and not
                // loaded.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // Age is measured from the loader's lastModified. For example, with a max of 86400000
                // and a lastModified 90000000 ms before loading began, the age is 90000000 and the
                // data is stale. A negative age, meaning a lastModified in the future, is also
                // treated as stale.
                long dataAge = loadingStartTime - loader.lastModified;
                if ((maxAgeMsecs>0) && ((dataAge<0) || (dataAge>maxAgeMsecs))) {
                    // A stale playlist is not read. null is returned, and the caller broadcasts
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The listener is notified before broadcastLoad sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the supplied playlist to a file in internal storage
     * @param playlist the playlist to save
     * @param filenameOnly the filename, with no path, to save as
     */
    private void savePlaylist(Playlist playlist, String filenameOnly) {
        if (playlist==null || filenameOnly==null || "".equals(filenameOnly)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameOnly, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL targets this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filenameOnly);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filenameOnly);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameOnly, null);
                }
            }
        }
    }

    /** persist a status value in shared preferences under the given key */
    private void putStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /** set the status of the playlist manager, and persist so it's visible to anyone */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The broadcast helpers read this.status. setStatus must therefore run before
        // broadcastError or broadcastNotLoaded, or they report the previous state.
        putStatusPref("STATUS", status);
    }

    /** @return the prefix shared by the playlist manager's names */
    public static String getActionPrefix() {
        // Ends with a dot, unlike the preferences file name used by readStatus and putStatusPref.
        return "com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.";
    }

    /** broadcast reply indicating that the playlist has been saved */
    private void broadcastSaved(String filename) {
        final Intent playlistEvent = new Intent();
        playlistEvent.setAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistEvent);
    }

    /** broadcast reply indicating that an operation has failed, with error status information */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistEvent = new Intent();
        playlistEvent.setAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.ERROR");
        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(playlistEvent);
    }

    /** broadcast reply indicating that the playlist has been successfully loaded */
    private void broadcastLoad(String filename, Playlist playlist) {
        final Intent playlistEvent = new Intent();
        playlistEvent.setAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: the loaded playlist becomes current before receivers are told, so
        // getCurrentPlaylist already returns it when they handle the broadcast.
        currentPlaylist = playlist;
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", filename);
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(playlistEvent);
    }

    /** broadcast reply indicating that the playlist has failed to load */
    private void broadcastNotLoaded(String filename) {
        final Intent playlistEvent = new Intent();
        playlistEvent.setAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS", status.name());
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistEvent);
    }

    /** broadcast reply indicating that the playlist has been successfully expanded */
    private void broadcastExpansion(Playlist expandedPlaylist) {
        final Intent playlistEvent = new Intent();
        playlistEvent.setAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: replaces the current playlist with the expanded one before the broadcast is
        // sent.
        currentPlaylist = expandedPlaylist;
        playlistEvent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(playlistEvent);
    }

}
