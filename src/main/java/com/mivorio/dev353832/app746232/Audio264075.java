/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls. onCreate either builds the playlist from resource arrays or asks
 * Audio264075_PlaylistManager to load or expand it, and the result comes back as local broadcasts.
 * onStart binds the playback and cache services and registers three receivers, and onStop undoes
 * all of that. The bound AudioService, the cache service and the playlist field are the shared
 * state: the connection callbacks and receivers keep the service's playlist in step with this one
 * and redraw the controls and rows. Long-press menus set a track as a system sound after
 * permission prompts, share it, show its details dialog, or drive caching and playback.
 */
package com.mivorio.dev353832.app746232;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and refreshList passes this activity three
 * times to the PlaylistAdapter constructor so the adapter can report row clicks and build row
 * context menus.
 */
public class Audio264075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Reconciles the cache service's entries for every playlist track with the files on disk and
    * with what the playback service reports. It then redraws the list if any entry changed.
    * doInBackground reads everything through the activity field, so that field must be set before
    * execute or the first dereference throws. onStop cancels the running task through cacheTask.
    */
   final class CacheRefreshTask extends AsyncTask {

      Audio264075 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Nothing is checked unless both a playlist and a bound cache service exist. In that case
         // changed stays false and onPostExecute does nothing.
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            boolean storageAvailable = ConnectionPolicy.isAvailable();
            boolean downloadAllowed = ConnectionPolicy.isAvailable();
            if(this.activity.audioService != null) {
               // Only when the service is playing this same playlist is its current item used.
               // Otherwise an empty item is used, so isSameAs is checked against it and later
               // yields isCurrent false for real tracks.
               boolean isActivePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               // The loop checks isCancelled before each track, so a cancel stops it part way and
               // the partial changed flag is still returned.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem audioItem = this.activity.playlist.getItem(index);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isCurrent = audioItem.isSameAs(currentItem);
                     if(this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A pinned entry is marked not downloaded when storage is unavailable or
                        // its file no longer exists. A pinned entry whose file is present is left
                        // as it is.
                        if(cacheItem.pinned) {
                           if(!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.cacheService.setItemDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.cacheService.setItemDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        // The state is read from the cacheItem object fetched above, after the
                        // updates just made through the service.
                        CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED entry starts its default download, but only for remote,
                        // non-live items. Any other type stays queued.
                        if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                              this.activity.cacheService.downloadDefault(audioItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry mirrors the player. It becomes STREAMING or
                     // PLAYING while playing and PAUSED while paused, and it keeps its previous
                     // status when stopped.
                     if(isActivePlaylist && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // With no playback service bound, only the file checks run. Playback marks are left
               // untouched.
               int count = this.activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem audioItem = this.activity.playlist.getItem(index);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     if(this.activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.pinned) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              // continue skips the changed flag, so a pinned entry with its file
                              // present does not cause a redraw.
                              continue;
                           }
                           this.activity.cacheService.setItemDownloaded(uri, false);
                        } else {
                           // Entries that are neither pinned nor DOWNLOADED are skipped entirely
                           // in this branch.
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.cacheService.setItemDownloaded(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }

         // The boolean is autoboxed into the Object result, and onPostExecute casts it back to
         // Boolean.
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The adapter is redrawn only when something changed, the task was not cancelled and the
         // list view exists.
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * This receiver's onReceive changes no state for any intent.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Registered in onStart for state, now-playing text, position, track-changed and error
    * broadcasts, and unregistered in onStop. It updates the title, seek bar and play or pause
    * buttons from the service's broadcasts.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Every broadcast is ignored while the service holds a different playlist or nothing is
         // bound, so another screen's playback never changes this screen's controls.
         if(!Audio264075.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.STATE");
            intent.getIntExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
            // The state extra must be an exact PlayerState constant name. Enum valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is absent.
            switch(AudioService.PlayerState.valueOf(state)) {
            // Preparing shows the new title from the service, shows the pause button, stops
            // blinking and rewinds the seek bar and elapsed time to zero before the track starts.
            case Preparing:
               if(Audio264075.this.audioService != null) {
                  Audio264075.this.setTitleText(Audio264075.this.audioService.getNowPlayingText());
               }

               Audio264075.this.updatePlayPauseButtons(true);
               Audio264075.this.stopBlink();
               if(Audio264075.this.seekBar != null) {
                  Audio264075.this.seekBar.setProgress(0);
               }

               Audio264075.this.setCurrentTimeText("0:00");
               break;
            // The title is cleared on stop unless it already reads the no_track text, which is
            // then kept.
            case Stopped:
               Audio264075.this.resetProgress();
               Audio264075.this.updatePlayPauseButtons(false);
               Audio264075.this.stopBlink();
               if(Audio264075.this.statusText != null && !Audio264075.this.statusText.equals(Audio264075.this.getString(R.string.no_track))) {
                  Audio264075.this.setTitleText("");
               }
               break;
            case Playing:
               // updatePlaybackUi also sets the seek bar maximum and starts the one-second
               // progress polling while the service reports playing.
               Audio264075.this.updatePlaybackUi();
               Audio264075.this.updatePlayPauseButtons(true);
               Audio264075.this.stopBlink();
               break;
            case Paused:
               // A paused track shows the play button, and the elapsed time blinks until another
               // state stops it.
               Audio264075.this.updatePlayPauseButtons(false);
               Audio264075.this.startBlink();
               break;
            default:
               break;
            }

            // Rows are redrawn after every state change so each row can show its play state.
            // recyclerView is used without a null check and relies on onCreate having set it.
            RecyclerView.Adapter adapter = Audio264075.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio264075.this.seekBar != null) {
               // Each position broadcast moves the seek bar and the elapsed time text. The
               // position defaults to 0 when the extra is absent.
               int position = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.SEEK_POSITION", 0);
               Audio264075.this.seekBar.setProgress(position);
               Audio264075.this.setCurrentTimeText(TimeFormat.format(position));
            }
            return;
         }

         if("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT");
            // With non-empty text, a stopped service and a title not already reading no_track, the
            // text is replaced by an empty string. Empty or null text becomes no_track. For
            // example, "Song" while stopped with title "Song" gives "", while "" gives the
            // no_track string.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Audio264075.this.audioService != null && Audio264075.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio264075.this.statusText != null && !Audio264075.this.statusText.equals(Audio264075.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio264075.this.getString(R.string.no_track);
            }

            Audio264075.this.setTitleText(nowPlaying);
            return;
         }

         // Any action equal to ERROR already differs from TRACK_CHANGED, so only ERROR reaches the
         // body. A TRACK_CHANGED broadcast therefore changes nothing here. A null message leaves
         // the title unchanged.
         if(!"com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev353832.app746232.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio264075.this.setTitleText(errorMessage);
            }
         }
      }
   }

   /**
    * Receives the playlist manager's results: loaded, not loaded, expanded, saved and error. It
    * installs the manager's current playlist into this screen and the playback service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // resetService starts true and turns false when no service is bound, or when the service
         // holds a non-null, different playlist. Because && binds tighter than ||, a service with
         // a null playlist keeps it true. The false case stops audioService.setPlaylist from being
         // called on a null service.
         boolean resetService = true;
         if("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(Audio264075.this.audioService == null || Audio264075.this.audioService.getPlaylist() != null && !Audio264075.this.audioService.getPlaylist().isSamePlaylist(Audio264075.this.playlist)) {
               resetService = false;
            }

            // The modes are read before the playlist is replaced. The loaded playlist then takes
            // the user's stored repeat and shuffle choices instead of whatever was saved with it.
            Playlist.RepeatMode repeatMode = Audio264075.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio264075.this.getShuffleMode();
            Playlist loadedPlaylist = Audio264075_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio264075.this.playlist = loadedPlaylist;
               Audio264075.this.playlist.repeatMode = repeatMode;
               Audio264075.this.playlist.shuffleMode = shuffleMode;
               // The order is: sync the playing position into the new playlist, show it, refresh
               // the mode icons, then hand it back to the manager for saving.
               Audio264075.this.syncServicePlaylist(Audio264075.this.playlist);
               Audio264075.this.refreshList();
               Audio264075.this.updateModeIcons();
               Audio264075.this.savePlaylist();
               // When resetService is true, the service gets this playlist again and startIndex is
               // reset to 0.
               if(resetService) {
                  Audio264075.this.audioService.setPlaylist(Audio264075.this.playlist);
                  Audio264075.this.audioService.startIndex = 0;
               }

               Audio264075.this.updatePlaybackUi();
               // If the service is paused on this playlist, blinking resumes so the paused state
               // still shows after the list reloads.
               if(Audio264075.this.audioService != null && Audio264075.this.isPlayingThisPlaylist() && Audio264075.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                  Audio264075.this.startBlink();
               }
            }
            return;
         }

         if("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the playlist is rebuilt from the resource
            // arrays through the manager.
            Audio264075.this.expandPlaylist();
            return;
         }

         // The same handling as for a loaded playlist, except that nothing is saved here, because
         // expandPlaylist already asked the manager to save after expanding. The refresh spinner
         // is hidden even when the manager returns no playlist.
         if("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio264075.this.audioService == null || Audio264075.this.audioService.getPlaylist() != null && !Audio264075.this.audioService.getPlaylist().isSamePlaylist(Audio264075.this.playlist)) {
               resetService = false;
            }

            Playlist.RepeatMode repeatMode = Audio264075.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio264075.this.getShuffleMode();
            Playlist expandedPlaylist = Audio264075_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio264075.this.playlist = expandedPlaylist;
               Audio264075.this.playlist.repeatMode = repeatMode;
               Audio264075.this.playlist.shuffleMode = shuffleMode;
               Audio264075.this.syncServicePlaylist(Audio264075.this.playlist);
               Audio264075.this.refreshList();
               Audio264075.this.updateModeIcons();
               if(resetService) {
                  Audio264075.this.audioService.setPlaylist(Audio264075.this.playlist);
                  Audio264075.this.audioService.startIndex = 0;
               }
            }

            Audio264075.this.hideRefreshAction();
            return;
         }

         // As with the audio receiver, the negated SAVED test is implied by the ERROR test, so
         // only ERROR is handled. PlaylistStatus.valueOf throws on a status name it does not know.
         if(!"com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
               // Only a failed expansion ends the refresh spinner. Other error statuses leave it
               // running.
               case ERROR_EXPANDING:
                  Audio264075.this.hideRefreshAction();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
    * SetRingtoneService. onReceive reads the action but changes no state.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev353832.app746232.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   private static boolean enabled = true;
   /**
    * Shared by every instance. isParentReachable uses it to decide whether the parent screen can
    * be reached.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Holds the last title text given to setTitleText even when the view is missing. The code
    * compares it with the no_track string to decide whether a new title may overwrite it, and it
    * is saved as StatusText across recreation.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from the bind call in onStart until onStop unbinds or the service disconnects. onStop
    * uses it to decide whether to call unbindService.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A running cache reconciliation that onStop cancels and clears.
    */
   private CacheRefreshTask cacheTask;
   /**
    * The inflated track-info dialog layout. onCreateDialog creates it, and onPrepareDialog and
    * onSaveInstanceState read its views.
    */
   private View trackInfoView;
   /**
    * The vertical scroll of the track-info dialog. It is saved and restored with the bundle and
    * applied after the description text is laid out.
    */
   int trackInfoScrollY;
   /**
    * trackInfoTitle through trackInfoDescription hold the text shown by the track-info dialog.
    * They are filled by fillTrackInfo or the loader callbacks and kept across recreation through
    * the saved bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose details are being loaded. It is saved as GettingTrackInfo, so a recreated
    * activity can show the progress dialog again and restart the lookup in onPrepareDialog.
    */
   AudioItem pendingTrackItem;
   /**
    * The running details loader. Cancelling the progress dialog and onDestroy both cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The last info URL whose HTML lookup failed, so hasNewHtml skips that URL next time. It is
    * volatile, so a write made on another thread is seen here.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the manager's load and expand cycle rather than directly
    * from resources. It controls saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When true and no specific auto-play track is set, track 0 starts once both the playlist and
    * the service are available. refreshList or onServiceConnected then resets it to false.
    */
   private boolean pendingAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show the refresh spinner made before the options menu existed.
    * onCreateOptionsMenu honours it once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh menu item is kept in the menu at all. It is set only for an
    * expandable playlist.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is open. The dialog's OK and cancel handlers reset it, and
    * it is saved so the dialog can be prepared again after recreation.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheListener cacheObserver;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app name resource has not been looked up yet. onCreate resolves it once through
    * AppInfo.
    */
   int appNameResId = -1;
   /**
    * permissionRequestCode and permissionItemIndex remember a pending set-as-sound request across
    * the permission dialogs. Request code 1, 2 or 3 selects the sound type, the index is the
    * playlist row, and -1 in either means nothing is pending.
    */
   private int permissionRequestCode = -1;
   private int permissionItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * toolbarIconColor and toolbarTintColor are replaced in applyThemeColors. The icon color paints
    * the transport controls, and the tint color paints the shuffle and repeat indicators in their
    * inactive state.
    */
   private int toolbarIconColor = -536870913;
   private int toolbarTintColor = -536870913;
   /**
    * serviceBound becomes true on connection. serviceBindPending marks a bind call whose
    * connection has not arrived yet. Together they keep onStart and playTrack from binding twice,
    * and onStop unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   private boolean showRingtoneOption = true;
   private boolean showNotificationOption = true;
   private boolean showAlarmOption = true;
   private boolean showShareOption = true;
   private boolean showShareAction = true;
   /**
    * Chooses the visibility for the next blink tick and is flipped after every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created during construction on the main thread, so its posted runnables run on the main
    * thread.
    */
   private final Handler handler = new Handler();
   private int lastRotation = -1;
   /**
    * The row to start playing once the playlist and service are ready, taken from the
    * AutoPlayTrack extra. -1 means none.
    */
   private int autoPlayTrack = -1;
   /**
    * Receives the playback service binding, adopts or provides the playlist, and consumes any
    * pending auto-play request.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to LocalBinder and the service is taken from its serviceRef. Later
         // steps check audioService for null before use.
         Audio264075.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
         Audio264075.this.serviceBound = true;
         Audio264075.this.updatePlaybackUi();
         if(Audio264075.this.audioService != null && Audio264075.this.isPlayingThisPlaylist() && Audio264075.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            Audio264075.this.startBlink();
         }

         // If the service already holds a non-empty copy of this playlist, the activity adopts the
         // service's instance, so both share one current index and player state. A non-empty
         // service playlist for another list is left alone. An empty or absent service playlist is
         // replaced by this one.
         if(Audio264075.this.playlist != null && Audio264075.this.audioService != null) {
            Playlist servicePlaylist = Audio264075.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio264075.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio264075.this.playlist = servicePlaylist;
                  Audio264075.this.audioService.startIndex = 0;
                  // Auto-start is switched off on the service in both cases, so binding alone does
                  // not start playback.
                  Audio264075.this.audioService.setAutoStart(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio264075.this.recyclerView.getAdapter();
                  if(playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio264075.this.audioService.setPlaylist(Audio264075.this.playlist);
               Audio264075.this.audioService.startIndex = 0;
               Audio264075.this.audioService.setAutoStart(false);
            }

            // A specific track requested by the launch intent wins over the generic start from
            // track 0. Both flags are cleared so each request plays once.
            if(Audio264075.this.autoPlayTrack >= 0) {
               Audio264075.this.playTrack(Audio264075.this.autoPlayTrack);
               Audio264075.this.autoPlayTrack = -1;
               Audio264075.this.pendingAutoPlay = false;
            } else if(Audio264075.this.pendingAutoPlay) {
               Audio264075.this.playTrack(0);
               Audio264075.this.pendingAutoPlay = false;
            }
         }

         Audio264075.this.updateModeIcons();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio264075.this.serviceBound = false;
      }
   };
   /**
    * Receives the cache service binding. The service starts unbound each time because onStop
    * unbinds it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio264075.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
         Audio264075.this.cacheBound = true;
         // The shared cache file is selected first, and only then is the screen-specific file
         // passed to mergeAndDelete.
         Audio264075.this.cacheService.selectCurrentCache("audio_cache.dat");
         Audio264075.this.cacheService.mergeAndDelete("Audio264075_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio264075.this.cacheBound = false;
         // The disconnect also drops the cache observer reference along with the bound flag.
         Audio264075.this.cacheObserver = null;
      }
   };
   /**
    * Toggles the elapsed time between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space, so
    * the controls do not shift while blinking.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio264075.this.currentTimeView != null) {
            int visibility;
            // The visibility comes from blinkVisible before the flag flips, so ticks alternate:
            // with the flag false the first tick hides the time and the next one shows it.
            if(Audio264075.this.blinkVisible) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.INVISIBLE;
            }

            Audio264075.this.currentTimeView.setVisibility(visibility);
            Audio264075.this.blinkVisible = !Audio264075.this.blinkVisible;
         }
      }
   });
   /**
    * Polls the service position once per second while it plays. It reposts itself only while
    * isPlaying is true, so pausing or stopping ends the chain after one more tick.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Audio264075.this.audioService != null && Audio264075.this.seekBar != null) {
            int position = Audio264075.this.audioService.getPosition();
            // -1 from the service means no known position. The time text then falls back to "0:00"
            // and the progress bar takes -1, which the progress bar keeps within its range.
            if(position != -1) {
               Audio264075.this.seekBar.setProgress(position);
               Audio264075.this.setCurrentTimeText(TimeFormat.format(position));
            } else {
               Audio264075.this.seekBar.setProgress(position);
               Audio264075.this.setCurrentTimeText("0:00");
            }

            if(Audio264075.this.audioService.isPlaying()) {
               Audio264075.this.seekBar.postDelayed(Audio264075.this.progressRunnable, 1000L);
            }
         }
      }
   };

   /**
    * "Audio" lowercased gives "audio", so this returns "audio_event". Callers in this class
    * discard the result.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Takes RingtoneManager's ringtone, notification and alarm types. Any other value throws.
    */
   private String getSoundTypeName(int type) {
      int resId;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         resId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         resId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         resId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }

      // The string resource depends on the type, so the sound type is named in the user's language
      // in the messages of setAsSound.
      return this.getString(resId);
   }

   /**
    * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
    * icon, stores the choice, and shows the toast text when it is non-empty.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            // Entering SHUFFLE reorders the list at once, while SEQUENTIAL only records the mode
            // here.
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list is shuffled separately only when its order differs from the one just
         // shuffled. When both fields refer to the same playlist the orders match, which avoids
         // shuffling that list a second time.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getSettingsPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            // The shuffle mode is stored under PLAYLIST_MODE, the key readShufflePref reads.
            // commit writes synchronously before the method returns.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }
   }

   /**
    * Applies the repeat mode to the service, the activity's playlist, the icon and the stored
    * preference under REPEAT_MODE, then shows any toast text.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getSettingsPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }
   }

   /**
    * SEQUENTIAL resets the drawable and uses the tint color. SHUFFLE keeps the current drawable
    * and uses the icon color, so the color alone shows the mode.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.toolbarTintColor;
            break;
         case SHUFFLE:
            color = this.toolbarIconColor;
            break;
         default:
            shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF uses the plain repeat drawable in the tint color. ONE_TRACK switches to the repeat-one
    * drawable in the icon color. ALL_TRACKS shows the plain drawable and ends with the icon color,
    * because the final setColorFilter below replaces the primary-color filter.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         int color;
         switch(mode) {
         case OFF:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.toolbarTintColor;
            break;
         case ONE_TRACK:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.toolbarIconColor;
            break;
         case ALL_TRACKS:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
            color = this.toolbarIconColor;
            break;
         default:
            repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatButton.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Both icons follow getRepeatMode and getShuffleMode, so they reflect the stored preferences
    * rather than the service's values.
    */
   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      // One listener handles both the OK and the cancel buttons and branches on the which
      // argument. A separate cancel listener covers back presses and outside touches.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only while playing and while the service holds this playlist. The
    * other button is GONE, so exactly one of the two buttons shows.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      // The button views are looked up on first use and cached.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Stores the request so the dialog or permission callback can finish it later. Request ids 1, 2
    * and 3 become the ringtone, notification and alarm sound types for setAsSound.
    */
   private void setRingtoneWithPermission(int requestId, int itemIndex) {
      // The request is stored before anything else, so the rationale dialog and
      // onRequestPermissionsResult can find the row and sound type later.
      this.permissionRequestCode = requestId;
      this.permissionItemIndex = itemIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When Android says a rationale should be shown, a dialog explains why first, and only
         // its OK button starts the system request. Otherwise the system prompt is requested at
         // once.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // Declining or any other button drops the pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio264075.this.permissionRequestCode = -1;
                     Audio264075.this.permissionItemIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio264075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio264075.this.permissionRequestCode);
                     break;
                  default:
                     Audio264075.this.permissionRequestCode = -1;
                     Audio264075.this.permissionItemIndex = -1;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio264075.this.permissionRequestCode = -1;
                  Audio264075.this.permissionItemIndex = -1;
               }
            };
            this.showPermissionDialog(message, clickListener, cancelListener);
         } else {
            // The request code doubles as the sound type, and onRequestPermissionsResult maps 1, 2
            // and 3 back to ringtone, notification and alarm.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
         }
      } else {
         // With storage permission already granted, the sound is set at once. For example, request
         // 2 for row 5 becomes setAsSound(5, TYPE_NOTIFICATION). Afterwards the pending request is
         // cleared.
         switch(requestId) {
         case 1:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         this.permissionRequestCode = -1;
         this.permissionItemIndex = -1;
      }
   }

   /**
    * Repeat and shuffle preferences live in one private preferences file named after the audio
    * activity, separate from the per-activity preferences used for the list position.
    */
   private SharedPreferences getSettingsPrefs() {
      return this.getSharedPreferences("com.mivorio.dev353832.app746232.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode readRepeatPref() {
      SharedPreferences preferences = this.getSettingsPrefs();
      // The stored enum name is parsed back with valueOf, and with nothing stored the default is
      // OFF. A name that no longer matches a constant makes valueOf throw.
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode readShufflePref() {
      SharedPreferences preferences = this.getSettingsPrefs();
      return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * The stored preference comes first, then the activity's playlist, then the service, and OFF
    * last. A stored value therefore wins over whatever the playlist or service currently use.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = this.readRepeatPref();
      if(repeatMode != null) {
         return repeatMode;
      } else if(this.playlist != null) {
         return this.playlist.repeatMode;
      } else if(this.audioService != null) {
         return this.audioService.getRepeatMode();
      } else {
         return Playlist.RepeatMode.OFF;
      }
   }

   /**
    * Follows the same order as getRepeatMode, ending with SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = this.readShufflePref();
      if(shuffleMode != null) {
         return shuffleMode;
      } else if(this.playlist != null) {
         return this.playlist.shuffleMode;
      } else if(this.audioService != null) {
         return this.audioService.getShuffleMode();
      } else {
         return Playlist.ShuffleMode.SEQUENTIAL;
      }
   }

   private void restoreListPosition() {
      // getPreferences uses a file private to this activity. The saved index defaults to 0, which
      // scrolls to the top.
      SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
      if(sharedPreferences != null) {
         int listIndex = sharedPreferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row, plus the playlist's player state and current track when a
    * playlist exists. Everything is written in one synchronous commit.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         // NO_POSITION means no row is fully visible, and it is stored as 0.
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * The seek bar is looked up again if onStop cleared it. The time text is reset even when no
    * seek bar exists.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Brings the seek bar, times, title and play or pause buttons in line with the service. The
    * seek bar is looked up anew on every call because onStop clears the cached reference.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached, no title text is set, or the title reads no_track. An error message set
               // by the receiver therefore stays visible.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTitleText(this.audioService.getNowPlayingText());
               }

               int currentPosition = this.audioService.getPosition();
               String currentTimeString;
               if(currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  currentTimeString = TimeFormat.format(currentPosition);
               } else {
                  this.seekBar.setProgress(0);
                  currentTimeString = "0:00";
               }

               this.setCurrentTimeText(currentTimeString);
               int totalTime = this.audioService.getDuration();
               // A duration of -1 means unknown and shows "0:00" instead of a formatted time.
               this.setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
               if(this.audioService.isPlaying()) {
                  // A new one-second polling chain starts here whenever the service is playing.
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it plays this playlist. The elapsed time
            // text follows the thumb in every case. Programmatic progress changes have fromUser
            // false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio264075.this.audioService != null) {
                     if(Audio264075.this.isPlayingThisPlaylist()) {
                        Audio264075.this.audioService.seekTo(progress);
                     }

                     Audio264075.this.setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private boolean canWriteSettings() {
      // Before Android 6.0 the write-settings permission is granted at install time, so only later
      // versions are asked.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Explains the write-settings permission in a dialog. OK opens the system screen for this
    * package with request code 50, and onActivityResult resumes the stored request when the user
    * returns.
    */
   private void requestWriteSettingsPermission(int requestId, int itemIndex) {
      this.permissionRequestCode = requestId;
      this.permissionItemIndex = itemIndex;
      String message = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio264075.this.permissionRequestCode = -1;
               Audio264075.this.permissionItemIndex = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.mivorio.dev353832.app746232"));
               Audio264075.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio264075.this.permissionRequestCode = -1;
               Audio264075.this.permissionItemIndex = -1;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio264075.this.permissionRequestCode = -1;
            Audio264075.this.permissionItemIndex = -1;
         }
      };
      this.showPermissionDialog(message, clickListener, cancelListener);
   }

   private boolean hasPhoneService() {
      // Devices without telephony report PHONE_TYPE_NONE. For them the ringtone option is hidden
      // and setting a ringtone is refused.
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having phone service.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isStorageMounted() {
      // True only when external storage is mounted for reading and writing, which setAsSound
      // requires.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * False when the cache service is not bound or the name is null or empty. Otherwise it checks
    * that the file exists at the path the cache service gives for that name.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected when it is the same list.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service already holds the activity's own playlist object, its current index
            // is kept. If it holds another list, that list must be the same playlist for anything
            // to change, and otherwise nothing is handed over.
            if(!servicePlaylist.isSameObject(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // When the service's index is unset or points at a different item than the one
               // playing, the playing item is looked up in the new list first as an item and then
               // by its URI. For example, a track moved from row 2 to row 4 is found at 4.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that is still -1 or out of range leaves the new list's current index
               // unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's player state, so rows can show playing or
            // paused after a reload.
            newPlaylist.playerState = this.audioService.getPlayerState();
         }

         // The new list is handed over even when the service had no playlist yet.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   private void setAsSound(int index, int ringtoneType) {
      // The checks run in this order: storage mounted, playlist present, valid row, not a live
      // stream, and phone service for ringtones. A toast explains the first check that fails.
      if(isStorageMounted()) {
         if(this.playlist != null) {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(index)) {
               audioItem = this.playlist.getItem(index);
            }

            if(audioItem != null) {
               if(audioItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // SetRingtoneService receives the item, the playlist folder and the
                  // RingtoneManager type, and its outcome comes back as RINGTONE_SET or ERROR
                  // broadcasts.
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM", audioItem);
                  setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(setRingtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Moves the playlist to the row, pushes the playlist to the service and starts the play action
    * with the row index. Nothing is sent when no service is bound or the adapter has no item at
    * that row.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // The item is taken from the adapter, not the playlist, so a row that the adapter cannot
      // resolve plays nothing.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem audioItem = null;
      if(playlistAdapter != null) {
         audioItem = playlistAdapter.getItem(index);
      }

      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoStart(false);
         Intent playTrackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playTrackIntent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", index);
         this.startService(playTrackIntent);
         // Clearing the cached title view makes updatePlaybackUi treat the title as unset and show
         // the new track's text.
         this.titleView = null;
         if(!this.serviceBound) {
            this.serviceBindPending = true;
            // When no binding exists yet, the play intent is also used to bind. onServiceConnected
            // then refreshes the controls instead of updatePlaybackUi here.
            this.bindService(playTrackIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }
   }

   private void setCurrentTimeText(String timeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }
   }

   private void setTitleText(String text) {
      // The text is stored before the view lookup, so it is kept and saved even when the view is
      // absent.
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Builds the share text for one item: the title, then album, artist and year in brackets, then
    * the URI for remote items. For example, title "Song", album "A" and year "1999" give "Song (A,
    * 1999)". An item with no title uses its URI, and a null item gives an empty name. The result
    * is always passed through the listening_to string.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String nowPlayingText = "";
      if(audioItem != null) {
         String formattedTitle = audioItem.title;
         if(formattedTitle != null && formattedTitle.length() > 0) {
            String trackAlbum = audioItem.album;
            String trackArtist = audioItem.artist;
            String trackYear = audioItem.year;
            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               formattedTitle = formattedTitle + " (";
               if(hasAlbum) {
                  formattedTitle = formattedTitle + trackAlbum;
                  if(hasArtist) {
                     formattedTitle = formattedTitle + ", " + trackArtist;
                  }

                  if(hasYear) {
                     formattedTitle = formattedTitle + ", " + trackYear;
                  }
               } else if(hasArtist) {
                  formattedTitle = formattedTitle + trackArtist;
                  if(hasYear) {
                     formattedTitle = formattedTitle + ", " + trackYear;
                  }
               } else if(hasYear) {
                  formattedTitle = formattedTitle + trackYear;
               }

               formattedTitle = formattedTitle + ")";
            }

            if(audioItem.isRemote()) {
               if(formattedTitle.length() > 0) {
                  formattedTitle = formattedTitle + " ";
               }

               formattedTitle = formattedTitle + audioItem.uri;
            }

            nowPlayingText = formattedTitle;
         } else if(audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
         }
      }

      return this.getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Asks the playlist manager to load the saved JSON playlist. maxAge is passed in milliseconds:
    * onCreate passes 86400000, which is 24 × 60 × 60 × 1000 or one day, or 0 when track-info state
    * is being restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent loadPlaylistIntent = new Intent("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.LOAD", null, this, Audio264075_PlaylistManager.class);
      loadPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264075_playlist.json");
      loadPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(loadPlaylistIntent);
   }

   /**
    * Starts a rebuild of the playlist from the resource arrays inside the manager service. Unlike
    * onCreate, the expander is built without fromResources and the array ids travel in the intent.
    * The manager saves the result after expanding, and the refresh spinner runs until EXPANDED or
    * an expansion error arrives.
    */
   private void expandPlaylist() {
      Intent expandPlaylistIntent = new Intent("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264075_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.path = "Audio264075/playlist_746232_353832_264075";
      playlistExpander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
      playlistExpander.shuffleMode = this.getShuffleMode();
      playlistExpander.repeatMode = this.getRepeatMode();
      playlistExpander.ownerName = this.getClass().getName();
      // The new playlist is registered with the manager before the intent is sent, so the service
      // finds it as the current playlist.
      Audio264075_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264075_track_files);
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264075_track_titles);
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264075_track_descriptions);
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264075_track_types);
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264075_playlist.json");
      expandPlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandPlaylistIntent);
      this.showRefreshAction();
   }

   /**
    * Shows the playlist, then consumes any pending auto-play request. It does so only when the
    * service is stopped, or paused on another playlist, so ongoing playback of this list is not
    * restarted.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }
      if(this.recyclerView.getAdapter() == null) {
         // The first call creates the adapter, and later calls only swap the playlist into it.
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264075));
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean isActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isActivePlaylist)) {
               this.playTrack(this.autoPlayTrack);
            }

            // The specific-track request is cleared whether or not it played. Without a bound
            // service both requests stay pending for onServiceConnected.
            this.autoPlayTrack = -1;
         } else if(this.pendingAutoPlay) {
            boolean isActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || (this.audioService.isPaused() && !isActivePlaylist)) {
               this.playTrack(0);
            }
         } else {
            return;
         }

         this.pendingAutoPlay = false;
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Compares playlist identity through isSamePlaylist rather than object identity, so a
      // reloaded copy of the same list still counts.
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Registers this playlist with the manager and asks it to write the JSON file under the same
    * name loadPlaylist reads.
    */
   private void savePlaylist() {
      Intent savePlaylistIntent = new Intent("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.action.SAVE", null, this, Audio264075_PlaylistManager.class);
      savePlaylistIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264075_playlist.json");
      Audio264075_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(savePlaylistIntent);
   }

   private void startBlink() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   private void stopBlink() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         // Stopping also forces the time view visible, so blinking never leaves it hidden. A null
         // time view leaves the timer running.
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void showRefreshAction() {
      // The flag stays set when the menu item does not exist yet, and onCreateOptionsMenu then
      // calls this method again.
      this.startProgressWhenReady = true;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      }
   }

   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * An icon color of -1 means derive it from the toolbar theme's text color. The tint color
    * starts as the icon color and becomes the toolbar theme's accent when such a theme exists,
    * with the icon color passed as the second argument. Transport controls and time texts take the
    * icon color, and the shuffle and repeat indicators take the tint color.
    */
   private void applyThemeColors(int iconColor) {
      if(iconColor == -1) {
         int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            iconColor = ThemeAttrs.getToolbarTextColor(ThemeAttrs.getThemeContext(this, toolbarTheme));
            this.toolbarIconColor = iconColor;
         }
      } else {
         this.toolbarIconColor = iconColor;
      }

      this.toolbarTintColor = this.toolbarIconColor;
      int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.toolbarTintColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeContext(this, toolbarTheme), this.toolbarIconColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.toolbarIconColor);
      }

      TextView currentTime = (TextView)this.findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(this.toolbarIconColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.toolbarTintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(this.toolbarIconColor);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int elementId = view.getId();
         if(elementId == R.id.play) {
            // Play pushes the playlist to the service and starts the current row, or row 0 without
            // a playlist, with player type 0.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(elementId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(elementId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(elementId == R.id.prev) {
            // While the service plays this list, previous goes through the service. Otherwise only
            // the playlist's cursor moves and the rows are redrawn, without starting playback.
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(elementId == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               // The local advance passes MANUAL as the reason, the same as a user skip.
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(elementId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and confirms with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if(elementId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF.
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      // Every receiver registered later goes through this process-local broadcast manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio264075_activity_title);
      ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps its own layout id. onToolbarSwatchReady looks it
         // up as R.id.music_controls.
         musicControls.setInflatedId(View.NO_ID);
         if(musicControls.inflate() == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The recycler must exist in the layout. It is used without null checks here and in later
      // methods.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameResId == -1) {
         this.appNameResId = AppInfo.getAppNameResId(this);
      }

      boolean restoringTrackInfo;
      // The track-info dialog counts as restoring when it was showing or when a details lookup was
      // pending. In that case loadPlaylist below gets a maximum age of 0.
      if(bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if(this.statusText != null) {
            this.setTitleText(this.statusText);
         }

         this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent startIntent = this.getIntent();
      if(startIntent != null) {
         this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      this.pendingAutoPlay = false;
      // When the manager is not already busy, an expandable playlist is loaded through the
      // manager, and a plain one is built from the resource arrays and shown at once.
      if(!Audio264075_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264075_track_types, R.array.Audio264075_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Audio264075/playlist_746232_353832_264075";
            Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio264075_track_files, R.array.Audio264075_track_titles, R.array.Audio264075_track_descriptions, R.array.Audio264075_track_types);
            trackExpander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
            trackExpander.shuffleMode = this.getShuffleMode();
            trackExpander.repeatMode = this.getRepeatMode();
            trackExpander.ownerName = this.getClass().getName();
            this.playlist = trackExpander.build();
            this.refreshList();
         }
      } else {
         // While the manager is still loading, a fresh start recomputes the expandable flags, and
         // an expansion in progress shows the spinner again.
         if(bundle == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264075_track_types, R.array.Audio264075_track_files);
         }

         if(Audio264075_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // The volume keys adjust media volume here.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The display rotation is recorded at creation.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to derive the icon color from the toolbar theme until
      // onToolbarSwatchReady supplies one.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track details and dialog 3 is the progress dialog shown while they load. Ids
    * are cached by Activity.showDialog, so removeDialog(3) is needed before a later showDialog(3)
    * recreates it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               // Both ways of closing dialog 2 clear showingTrackInfo, so it is not reopened after
               // recreation.
               Audio264075.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio264075.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               // Cancelling the progress dialog cancels the loader, forgets the pending item and
               // removes the dialog, so the next request builds a fresh one.
               if(Audio264075.this.trackInfoTask != null) {
                  Audio264075.this.trackInfoTask.cancel(true);
                  Audio264075.this.trackInfoTask = null;
                  Audio264075.this.pendingTrackItem = null;
                  Audio264075.this.removeDialog(3);
               }
            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
      // details lookup for pendingTrackItem.
      if(id == 2) {
         // Each section is shown only when its text is non-empty and is otherwise GONE, so no empty
         // headings remain.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty or null title shows the track_has_no_title text instead.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll is applied in a posted runnable because the scroll view has no
                     // measured height until the new text is laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio264075.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem trackItem = this.pendingTrackItem;
         if(trackItem != null) {
            // A live stream's station info is fetched from its URL unless that URL was the last
            // one to fail. Then the dialog shows at once with empty station info.
            if(trackItem.type.isLiveStream()) {
               if(this.hasNewHtml(trackItem.uri)) {
                  this.pendingTrackItem = trackItem;
                  // The helper shows the station info and records a URL whose server has no status page.
                  HtmlInfoTask.DownloadListener htmlCallback = new Audio264075_MetadataListener(this, trackItem);
                  HtmlInfoTask htmlTask = new HtmlInfoTask(htmlCallback);
                  this.trackInfoTask = htmlTask;
                  htmlTask.execute(new String[]{trackItem.uri});
                  return;
               }

               this.showTrackInfo(trackItem, ShoutcastInfo.empty());
               return;
            }

            this.pendingTrackItem = trackItem;
            // The helper shows the tags the loader read.
            TrackDetailsCallback metaDataCallback = new Audio264075_TrackDetailsCallback(this, trackItem);
            // Asset tracks are read through an AssetFileDescriptor, and other tracks are read by
            // URI through ItemInfoLoader.
            if(trackItem.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(metaDataCallback);
               this.trackInfoTask = assetTask;
               try {
                  String uri = trackItem.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // The asset path joins the playlist folder and the URI. For example, folder
                  // "music" and URI "a.mp3" give "music/a.mp3", and a null or empty folder uses
                  // the URI alone.
                  String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio264075.this.showTrackInfo(trackItem, null);
                        }
                     });
                  }
                  return;
               }
            }

            ItemInfoLoader infoLoader = new ItemInfoLoader(metaDataCallback);
            this.trackInfoTask = infoLoader;
            infoLoader.execute(new String[]{trackItem.uri});
            return;
         }

         // With no pending item the progress dialog is removed in a posted runnable, which runs
         // after onPrepareDialog returns.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio264075.this.removeDialog(3);
               }
            });
         }
      }
   }

   private boolean hasNewHtml(String infoUrl) {
      // False for a null URL or for the URL recorded as failing in lastBadHtml.
      return infoUrl != null && !infoUrl.equals(this.lastBadHtml);
   }

   /**
    * Fills the dialog fields from the item and the station info. Artist, album and year are
    * cleared, so unless a caller sets them later the dialog shows only title, station details and
    * description.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcastText;
      // The info is compared by reference with ShoutcastInfo.empty(), and either that value or
      // null takes the plain path.
      if(info != null && info != ShoutcastInfo.empty()) {
         String lineEnd = System.getProperty("line.separator");
         // A non-empty song title is appended below the item title after a blank line.
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
         // Five lines follow: online or offline from a non-zero status, current and unique
         // listeners, peak listeners, maximum listeners and bitrate.
         shoutcastText = new StringBuilder()
               .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnd)
               .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineEnd)
               .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineEnd)
               .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineEnd)
               .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * The track-info helpers (Audio264075_TrackDetailsCallback, Audio264075_TrackInfoRunnable) call
    * these three steps. Once the progress dialog is gone the loader has ended, so no task or pending
    * item is left to cancel or restore.
    */
   void dismissLoadingState() {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
   }

   /** A newly shown dialog starts scrolled to the top, as in showTrackInfo. */
   void resetTrackInfoScroll() {
      this.trackInfoScrollY = 0;
   }

   /** The dialog view kept from an earlier track is scrolled back to the top. */
   void prepareTrackInfoDialog() {
      if(this.trackInfoView != null) {
         this.trackInfoView.scrollTo(0, 0);
      }
   }

   /**
    * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
    * details dialog, scrolled to the top.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo infoItem) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio264075.this.removeDialog(3);
               Audio264075.this.fillTrackInfo(item, infoItem);
               Audio264075.this.trackInfoScrollY = 0;
               Audio264075.this.showingTrackInfo = true;
               Audio264075.this.showDialog(2);
               Audio264075.this.hasNewHtml(item.uri);
            }
         });
      }
   }

   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         // One Toast is reused, so rapid taps replace its text rather than queueing messages.
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is enabled the share item is forced into the toolbar with the share icon, and
      // otherwise it is removed.
      if(this.showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if(shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists. A spinner requested earlier
      // through startProgressWhenReady starts now that the item exists.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      case R.id.goto_current_track:
         // This item shows the no_current_track message whatever the playback state.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // Refresh saves the scroll position first, so the rebuilt list can return to the same
         // row.
         this.saveListPosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.share:
         // The share text is built from the service's now-playing text plus the URI of a remote
         // track. Without a service track it comes from the playlist's current item. With neither
         // it names the app.
         String nowPlaying = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String serviceText = this.audioService.getNowPlayingText();
            if(serviceText != null && serviceText.length() > 0 && !serviceText.equals(this.getString(R.string.no_track))) {
               nowPlaying = this.getString(R.string.listening_to, serviceText);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }

               nowPlaying = nowPlaying + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : nowPlaying;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         // The shuffle items report false after changing the mode, so the superclass also receives
         // the selection.
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position and current track are stored each time the screen leaves the foreground.
      this.saveListPosition();
      this.retainingInstance = false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            // Exactly one radio item is checked in each submenu, matching the stored shuffle and
            // repeat modes.
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Returning to an expandable playlist refreshes the ad and follows the manager's last
      // status: EXPANDED rebuilds from resources, and SAVED reloads from the file with a one-day
      // maximum age.
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus playlistManagerStatus = Audio264075_PlaylistManager.readStatus(this);
         if(playlistManagerStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(playlistManagerStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set while the system retains state for a configuration change, and cleared in onPause.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outBundle) {
      super.onSaveInstanceState(outBundle);
      // The keys written here must match those onCreate reads back, including LastBad7Html and
      // GettingTrackInfo.
      if(this.pendingTrackItem != null) {
         outBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outBundle.putString("LastBad7Html", this.lastBadHtml);
      outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            // The dialog's current scroll is captured only while it is open. Otherwise the last
            // stored value is saved.
            this.trackInfoScrollY = scrollView.getScrollY();
            outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
      outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
      outBundle.putString("TrackInfoYear", this.trackInfoYear);
      outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outBundle.putString("TrackInfoDescription", this.trackInfoDescription);
      outBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outBundle.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Both services are bound once per start, and the playback bind sends the START action with
      // player type 0.
      if(!this.serviceBound && !this.serviceBindPending) {
         this.serviceBindPending = true;
         Intent serviceIntent = new Intent("com.mivorio.dev353832.app746232.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
         // cacheBound is set at bind time rather than on connection, so onStop unbinds even when
         // the connection never arrived.
         this.cacheBound = true;
      }

      // Each receiver is registered only while its field is null. onStop unregisters it and nulls
      // the field, so every start registers it exactly once.
      if(this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev353832.app746232.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264075.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Without a bound service this shows the empty player until onServiceConnected updates it.
      this.updatePlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Audio264075_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      // Unbinding also covers a bind still pending, so a connection arriving later is not left
      // bound.
      if(this.serviceBound || this.serviceBindPending) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBindPending = false;
      }

      if(this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The cached views are dropped and looked up again on the next start.
      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio264075_activity_title);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
      // A swatch of -1 leaves the controls background unchanged, while the icon color is still
      // applied.
      if(swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(iconColor);
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each menu item stores the row in its item id and the action in its group id: 6 details, 1
    * ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected decodes both.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            // The details entry is added only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also requires telephony.
         if(this.showRingtoneOption && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      // An item id of -1 carries no row and goes straight to the superclass.
      if(position == -1) {
         return super.onContextItemSelected(item);
      }

      boolean handled = true;
      int groupId = item.getGroupId();
      switch(groupId) {
      // Groups 1 to 3 first need write-settings access, then storage permission, before the sound
      // is set. The group number becomes the request code.
      case 1:
         if(this.showRingtoneOption) {
            if(this.canWriteSettings()) {
               this.setRingtoneWithPermission(1, position);
            } else {
               this.requestWriteSettingsPermission(1, position);
            }
         }
         break;
      case 2:
         if(this.showNotificationOption) {
            if(this.canWriteSettings()) {
               this.setRingtoneWithPermission(2, position);
            } else {
               this.requestWriteSettingsPermission(2, position);
            }
         }
         break;
      case 3:
         if(this.showAlarmOption) {
            if(this.canWriteSettings()) {
               this.setRingtoneWithPermission(3, position);
            } else {
               this.requestWriteSettingsPermission(3, position);
            }
         }
         break;
      case 4:
         if(this.showShareOption) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(position);
               if(audioItem != null) {
                  String nowPlayingText = this.buildNowPlayingText(audioItem);
                  // The share text comes from buildNowPlayingText. Only an empty result falls back
                  // to the app name.
                  String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : nowPlayingText;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      case 6:
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
               // The row becomes the pending item, and showDialog(3) leads to onPrepareDialog,
               // which starts its lookup.
               this.pendingTrackItem = audioItem;
               this.showDialog(3);
            }
         }
         break;
      case 11:
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            // Groups 11 and 12 download only remote, non-live items. Group 11 also plays the track
            // once the download finishes.
            if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
               // Separate IdGenerator values serve as PendingIntent request codes, so the play and
               // load PendingIntents are not merged with earlier ones.
               int requestId = IdGenerator.next();
               String playTitle = audioItem.title;
               Intent autoPlayIntent = new Intent("com.mivorio.dev353832.app746232.audio.action.PLAY", null, this, AudioService.class);
               autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", position);
               autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
               if(this.playlist != null) {
                  autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", this.playlist.id);
               }

               autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX", Audio264075_PlaylistManager.getActionPrefix());
               if(playTitle != null && !playTitle.isEmpty()) {
                  autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.TITLE", playTitle);
               }

               // The play intent carries a PendingIntent for loading the playlist file, along with
               // the playlist id and the manager's action prefix.
               Intent loadIntent = Audio264075_PlaylistManager.buildLoadIntent(this, "Audio264075_playlist.json");
               autoPlayIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent playAudioIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
               if(playAudioIntent != null) {
                  if(this.cacheService != null) {
                     // A bound cache service is called directly. Otherwise the download is started
                     // through an intent carrying the URI, the autoplay flag and the play
                     // PendingIntent.
                     this.cacheService.download(audioItem.uri, false, true, playAudioIntent);
                  } else {
                     Intent cacheIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", true);
                     cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", playAudioIntent);
                     this.startService(cacheIntent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      case 12:
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
               if(this.cacheService == null) {
                  Intent cacheIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false);
                  this.startService(cacheIntent);
               } else {
                  this.cacheService.downloadDefault(audioItem.uri);
               }
            }
         }
         break;
      case 13:
         // Cancelling needs a bound cache service. Without one the selection does nothing.
         if(this.playlist != null && this.cacheService != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
               this.cacheService.cancelDownload(audioItem.uri);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         break;
      case 16:
         // Pause and stop apply only to the row that is current in the playlist the service is
         // playing.
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 18:
         boolean dataSetChanged = false;
         if(this.audioService != null && this.playlist != null) {
            // For the playing row this seeks to 0 and clears its stored progress. For other rows
            // only the stored progress is cleared, and that needs a bound cache service.
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.startIndex = 0;
               this.audioService.setAutoStart(false);
               this.audioService.seekTo(0);
               if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
               }

               dataSetChanged = true;
            } else if(this.cacheService != null) {
               this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
               dataSetChanged = true;
            }
         }

         if(dataSetChanged) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         break;
      case 19:
         if(this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(position);
            if(trackItem != null) {
               // A bound cache service deletes the cached copy directly. Otherwise a DELETE intent
               // is sent with the item's URI.
               if(this.cacheService == null) {
                  Intent cacheIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", trackItem.uri);
                  this.startService(cacheIntent);
               } else {
                  this.cacheService.deleteItem(trackItem.uri);
               }
            }
         }
         break;
      default:
         handled = super.onContextItemSelected(item);
         break;
      }

      return handled;
   }

   /**
    * Activity result handlers for request codes:
    *    50 - Permission for write settings.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case 50:
            // Back from the write-settings screen, a granted permission resumes the stored
            // request, which next checks storage permission. A refusal drops the request.
            if (this.canWriteSettings()) {
               if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                  this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionItemIndex);
               }
            } else {
               this.permissionRequestCode = -1;
               this.permissionItemIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
         // grantResults is empty when the request was interrupted, and that counts as denied.
         case 1:
            // The row comes from permissionItemIndex, which setRingtoneWithPermission stored. The
            // pending request is cleared for every request code after the switch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            // Let the super class deal with other request codes.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.permissionRequestCode = -1;
      this.permissionItemIndex = -1;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // The content ad is loaded again into the same container used in onCreate.
      LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, contentAdLayout);
   }

   @Override
   public void onDestroy() {
      // A running details lookup is cancelled, and the service reference is dropped before the
      // superclass finishes destroying the activity.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }
      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

}
