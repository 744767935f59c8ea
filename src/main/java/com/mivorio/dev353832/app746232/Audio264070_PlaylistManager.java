/*
 * Runs playlist work as queued intents on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a fuller playlist from the loaded one plus string-array resources, SAVE
 * writes the loaded playlist, and CANCEL aborts. The current playlist lives in a static field
 * shared across intents, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND
 * left there. Each step records its status both in a volatile field and in private shared
 * preferences, so other components can poll progress without binding. Results go out as local
 * broadcasts carrying the filename, playlist id or status name.
 */
package com.mivorio.dev353832.app746232;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev353832.app746232.Playlist.PlaylistExpander;
import com.mivorio.dev353832.app746232.Playlist.PlaylistLoader;
import com.mivorio.dev353832.app746232.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264070_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and kept between intents. It is set after a successful load or
   * expansion and by setLoadedPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Assigned in onCreate, so it is only usable once the service has been created.
   */
  private LocalBroadcastManager broadcastManager;
  /** Current playlist status. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** Keep a reference to the playlist loader so that we can abort a load. */
  private volatile PlaylistLoader loader;
  /** Keep a reference to the playlist expander, so that we can abort it. */
  private volatile PlaylistExpander expander;
  /** Has the playlist been cancelled? */
  private volatile boolean cancelled;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio264070_PlaylistManager() {
    super("Audio264070_PlaylistManager");

  }

  /**
    * Creates an intent that loads the given playlist file without checking its age.
    */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit component intent, so it always reaches this service.
    Intent intent = new Intent(Audio264070_PlaylistManager.ACTION_LOAD, null,
        context, Audio264070_PlaylistManager.class);
    intent.putExtra(Audio264070_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
    // would fall back to one day.
    intent.putExtra(Audio264070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
    * Loads the playlist from the given file, unless a positive maxAgeMillis is given
    * and the file is older than that.
    * @return loaded Playlist, or null
    */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // This local shadows the static loadedPlaylist. The static field is only updated by
    // onHandleIntent, after it has checked for cancellation.
    Playlist loadedPlaylist = null;
    // Kept in the field so that onStartCommand or onDestroy, on the main thread, can mark it
    // cancelled while open or read is running.
    this.loader = new PlaylistLoader();
    if (this.loader != null) {
      PlaylistStatus errorStatus = null;
      try {
        // The time is taken before open, so the age is measured from the moment the load began.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // A loader that is cancelled or fails during open leaves the status at LOADING and the
        // result null. onHandleIntent then reports cancellation or sends NOT_LOADED.
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          long age = now - this.loader.lastModified;
          // Example: with a limit of one day (86,400,000 ms), a file modified 2 hours ago has an
          // age of 7,200,000 and is read, while one modified 2 days ago gives STALE and null. A
          // negative age, from a modification time in the future, also counts as stale unless
          // maxAgeMillis is 0 or less.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            loadedPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return loadedPlaylist;
  }

  /**
   * Reads the status that setStatus persisted, so callers outside the service see the last
   * recorded step even after the service has stopped. Returns UNKNOWN when nothing has been stored
   * yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; // default value if it can't be found in the preferences
    SharedPreferences myPrefs = context.getSharedPreferences(Audio264070_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
    if (myPrefs != null && myPrefs.contains(Audio264070_PlaylistManager.SHARED_PREFS_STATUS)) {
      playlistStatus = PlaylistStatus.valueOf(myPrefs.getString(Audio264070_PlaylistManager.SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Returns the prefix shared by every action and broadcast name.
   */
  public static String getPrefix() {
    return Audio264070_PlaylistManager.PREFIX;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts go through the local manager, so only receivers in this app's process get them.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While the status is SAVING the loader is left running so the save can finish; otherwise a
   * loader that is still loading is marked cancelled.
   */
  @Override
  public void onDestroy() {
    // Cancel load if it hasn't completed and save has not been started
    if (this.status != PlaylistStatus.SAVING && this.loader != null &&
        (this.loader.isLoading() || this.loader.isSaving())) {
      this.loader.state = State.CANCELLED;
    }
    // Cancel expansion if it has not completed.
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
   * overlap. Cancellation arrives from onStartCommand on the main thread, through the cancelled
   * flag and the loader and expander fields.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio264070_PlaylistManager.ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so pollers such as
        // isLoadingOrExpanding see the load at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(Audio264070_PlaylistManager.EXTRA_FILENAME);
        // Without the extra, the limit defaults to one day. createLoadIntent passes 0 to turn the
        // age limit off.
        final long maxAge = intent.getLongExtra(Audio264070_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio264070_PlaylistManager.MILLISEC_PER_DAY);
        // A null or empty filename skips loading and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result. A playlist read just before an abort is
          // therefore dropped, and the static field keeps its previous value.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(Audio264070_PlaylistManager.BROADCAST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is updated only here and after an expansion, so EXPAND works on
              // the latest successful result.
              Audio264070_PlaylistManager.loadedPlaylist = loadedPlaylist;
              broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_FILENAME, filename);
              broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // A null result without cancellation can come from STALE, NOT_FOUND, ERROR_LOADING or
            // a failed open still at LOADING. The current status name is sent in EXTRA_STATUS so
            // receivers can tell these apart.
            Intent broadcast = new Intent();
            broadcast.setAction(Audio264070_PlaylistManager.BROADCAST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_STATUS, this.status.name());
            broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if (Audio264070_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND reads the static playlist left by an earlier LOAD or EXPAND. With none, it
        // reports ERROR_EXPANDING with no playlist id.
        Playlist playlist = loadedPlaylist;
        Playlist expandedPlaylist = null;
        String sourcePlaylistId = null;
        if (playlist != null) {
          sourcePlaylistId = playlist.id; // just in case we need to report an error
          // The four extras are resource ids of string arrays, with 0 as the fallback when an
          // extra is absent.
          final int filesId = intent.getIntExtra(Audio264070_PlaylistManager.EXTRA_FILES_ID, 0);
          final int titlesId = intent.getIntExtra(Audio264070_PlaylistManager.EXTRA_TITLES_ID, 0);
          final int descriptionsId = intent.getIntExtra(Audio264070_PlaylistManager.EXTRA_DESCRIPTIONS_ID, 0);
          final int trackTypesId = intent.getIntExtra(Audio264070_PlaylistManager.EXTRA_TRACK_TYPES_ID, 0);
          final String filename = intent.getStringExtra(Audio264070_PlaylistManager.EXTRA_FILENAME);
          boolean save = false;
          // An empty filename forces save off. A null filename keeps EXTRA_SAVE, and savePlaylist
          // then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra(Audio264070_PlaylistManager.EXTRA_SAVE, false);
          }
          // An abort that arrived before expansion started is reported at once, without creating
          // an expander.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          } else  if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expand runs, so onStartCommand can cancel it midway.
              this.expander = new PlaylistExpander(this, playlist.id, playlist.folder);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                expander.filesSource = playlist.filesSource;
                expander.titlesSource = playlist.titlesSource;
                expander.descriptionsSource = playlist.descriptionsSource;
                expander.trackTypesSource = playlist.trackTypesSource;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // An expander cancelled during expand takes precedence over any result it returned.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first. The static field is then replaced, so a later SAVE
            // writes the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(Audio264070_PlaylistManager.BROADCAST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              Audio264070_PlaylistManager.loadedPlaylist = expandedPlaylist;
              broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs on the same worker thread after the EXPANDED broadcast, so receivers
            // see EXPANDED first and then SAVED or an error.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, sourcePlaylistId);
        }
      } else if (Audio264070_PlaylistManager.ACTION_SAVE.equals(action)) {
        // SAVE writes whatever the static playlist holds; if it holds nothing, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(Audio264070_PlaylistManager.EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      } else if (Audio264070_PlaylistManager.ACTION_ABORT.equals(action)) {
        // Do nothing, because the abort logic is in the onStartCommand() method.
      }
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued for onHandleIntent, so an
   * abort can reach work already running on the worker thread. This is why cancelled, loader and
   * expander are volatile.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio264070_PlaylistManager.ACTION_ABORT.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
        stopSelf();
      }
    }
    // The abort intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Carries the current status name so receivers can tell which step failed. The filename and
   * playlist id are added only when given, so LOAD errors carry the filename and EXPAND errors the
   * playlist id.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio264070_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio264070_PlaylistManager.BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(Audio264070_PlaylistManager.EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING.
   * The loader field is replaced by a saving loader, which onDestroy leaves alone while the status
   * is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean completed = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // completed is set before the broadcast, so only an IOException from save leads to
        // ERROR_SAVING.
        completed = true;
        sendSavedBroadcast(filename);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!completed) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }



  /**
   * Each change goes both to the field, which broadcasts read, and to shared preferences, which
   * getStatus reads from other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(Audio264070_PlaylistManager.SHARED_PREFS_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences myPrefs = getSharedPreferences(Audio264070_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
    if (myPrefs != null) {
      SharedPreferences.Editor prefsEditor = myPrefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit writes synchronously, so a poller reading right afterwards sees the new value.
        // Callers run on the worker thread, so the UI thread is not blocked.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Gives other components access to the shared playlist.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Changes what the next EXPAND or SAVE works on.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Method convenient for calling from UI thread to figure out what is going on
   * without needing to implement service connection handling or binding.
   *
   * @param context to assist polling the shared status preferences
   * @return true if loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Only these two statuses count; SAVING, cancelled and error states return false.
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Is the playlist busy expanding?
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Method convenient for calling from UI thread to figure out what is going on
   * without needing to have a need to implement service connection handling
   * or binding.
   *
   * @param context to assist polling the shared status preferences
   * @return true if saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Actions and broadcasts share this prefix, while extras use a different prefix without
   * Audio264070. ACTION_ABORT's string ends in CANCEL.
   */
  private final static String PREFIX = "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.";
  private final static String ACTION_LOAD = Audio264070_PlaylistManager.PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND = Audio264070_PlaylistManager.PREFIX + "action.EXPAND";
  private final static String ACTION_SAVE = Audio264070_PlaylistManager.PREFIX + "action.SAVE";
  private final static String ACTION_ABORT = Audio264070_PlaylistManager.PREFIX + "action.CANCEL";
  private final static String BROADCAST_LOADED = Audio264070_PlaylistManager.PREFIX + "broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_NOT_LOADED = Audio264070_PlaylistManager.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_EXPANDED = Audio264070_PlaylistManager.PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_SAVED = Audio264070_PlaylistManager.PREFIX + "broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_ERROR = Audio264070_PlaylistManager.PREFIX + "broadcast.ERROR";
  private final static String EXTRA_FILENAME = "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE = "com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_STATUS = "com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS";
  private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev353832.app746232.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * 86,400,000 ms, the default age limit for LOAD when no max-age extra is given.
   */
  private final static long MILLISEC_PER_DAY = (1000L * 60L * 60L * 24L);

  /**
   * Preferences file written by saveStatus and read by getStatus from any context.
   */
  private final static String SHARED_PREFS_NAME = "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager";
  private final static String SHARED_PREFS_STATUS = "STATUS";
}
