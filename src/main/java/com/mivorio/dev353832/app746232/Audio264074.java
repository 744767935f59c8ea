/*
 * Activity that shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle
 * and repeat controls. It drives the bound AudioService through intents and reads its state back,
 * in refreshPlaybackUi and AudioServiceReceiver, to update the seek bar, times, title and buttons.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved through Audio264074_PlaylistManager, whose results arrive as local broadcasts
 * in PlaylistManagerReceiver and are pushed into the service and the adapter by
 * syncPlaylistWithService and setupAdapter. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop undoes each of these, so the service fields can be null
 * between calls and most uses check them. Row context menus set a track as a system sound after a
 * write-settings step and a storage permission step, share it, or open a track info dialog filled
 * by a background lookup.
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
 * The class is its own click listener for the control bar and its own item-click and context-menu
 * listener for the PlaylistAdapter that setupAdapter creates, so row taps and long presses come
 * straight back to onItemClick and onCreateTrackContextMenu.
 */
public class Audio264074 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs built in onCreateDialog. Dialog 3 is the indeterminate
     * progress dialog; preparing it starts the lookup, and the lookup's result removes it and
     * shows dialog 2 with the filled-in track info.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Context menu group ids. onContextItemSelected picks the action by group while the item id
     * carries the row position. Groups 1, 2 and 3 also serve as permission request codes in
     * setAudioWithPermission, so onRequestPermissionsResult can map an answer back to ringtone,
     * notification or alarm.
     */
    private static final int AUDIO_RINGTONE_MENU_GROUP = 1;
    private static final int AUDIO_NOTIFICATION_MENU_GROUP = 2;
    private static final int AUDIO_ALARM_MENU_GROUP = 3;
    private static final int AUDIO_SHARE_MENU_GROUP = 4;
    private static final int AUDIO_INFO_MENU_GROUP = 6;
    private static final int AUDIO_PLAY_TRACK_MENU_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_MENU_GROUP = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int AUDIO_PLAY_MENU_GROUP = 14;
    private static final int AUDIO_RESUME_MENU_GROUP = 15;
    private static final int AUDIO_PAUSE_MENU_GROUP = 16;
    private static final int AUDIO_STOP_MENU_GROUP = 17;
    private static final int AUDIO_BEGINNING_MENU_GROUP = 18;
    private static final int AUDIO_DELETE_MENU_GROUP = 19;

    /**
     * Vibrant color from the toolbar swatch; it is only used as the control bar background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    int appNameResId = -1;
    /**
     * Sound type and row waiting on a permission step. Both return to -1 whenever a step ends, is
     * refused or is cancelled, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private CacheListener serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Last text passed to setTrackTitle, kept apart from the view so it can be saved across
     * rotation and compared with the no_track string by refreshPlaybackUi and the broadcast
     * handlers.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Tint for the control icons and time texts; applyThemeColors replaces it from the toolbar
     * theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tint used for shuffle and repeat when they are off; applyThemeColors derives it from the
     * toolbar theme's accent.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set only by the connection callback, serviceBindRequested as soon as
     * bindService is called. onStart checks both so no second bind is issued while one is pending,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInMenuBar = true;
    /**
     * Blink phase; each timer tick shows or hides the current time according to it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra; autoPlayPending asks
     * for row 0. Whichever is set is consumed once, by the service connection callback or by
     * setupAdapter, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is known.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True only for expandable playlists; it decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist resources describe a list that the manager must load or expand
     * asynchronously; it selects the load path in onCreate and the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private static boolean flagEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the material theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Text for the track info dialog's sections. A lookup callback fills them before the dialog is
     * shown, and they go into the saved state so the dialog can be redrawn after rotation without
     * a new lookup. A null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog is up; non-null means a lookup
     * is in flight. It is saved across rotation, and onCreate then loads the playlist with a
     * maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment a lookup result shows the info dialog until OK or cancel closes it; it
     * is saved so the dialog's contents are redrawn after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog; reset to 0 for each new track and restored from
     * the saved state after rotation.
     */
    int trackInfoScrollY;
    /**
     * Compared with an item's uri by isNewBadHtml; when they match, a live stream's info dialog
     * opens at once without a new HTML lookup. volatile makes a write from any thread visible to
     * the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * On connect the service is taken from the LocalBinder, the controls are refreshed and the
     * paused blink restarted, and the playlists are reconciled: a service with no tracks receives
     * ours, a matching service playlist replaces ours so both share one object, and a different
     * one is left playing untouched. Pending auto-play runs only after that.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks that follow allow for serviceRef.get() giving null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // A track paused in this playlist blinks its time, as the Paused broadcast would
                // do if it had been received while unbound.
                if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // autoStart is switched off so handing over the playlist does not start playback;
                // the user or a pending auto-play still has to choose a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs here when the playlist was ready before the service connected;
                // setupAdapter covers the opposite order. A track index from the intent wins over
                // the plain pending flag, which starts row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after the service is known because getShuffleMode and getRepeatMode fall
            // back to the service's modes when the preferences are unavailable and there is no
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its value until onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * While the cache service is connected, the cache sync, the cached-file checks and the context
     * menu download, delete, cancel and reset actions call it directly; before it connects,
     * download and delete fall back to startService intents.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio264074_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceTask = null;
        }
    };
    /**
     * Each tick makes the current time blink while a track is paused; stopBlinking stops it and
     * leaves the text visible. blinkVisible is read before it is flipped, so from false the first
     * tick hides the text and the second shows it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                final int visibility = blinkVisible?
                        View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Pulls the position from the service and reposts itself on the seek bar while the service
     * reports playing; after a pause or stop the chain ends until refreshPlaybackUi posts it
     * again. A missing seek bar also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is treated as no position, so the time text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update every second while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds time_total on first use and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Marks the row current, hands the whole playlist to the service and sends its play action
     * with the row as TRACK_INDEX. Nothing is sent when the adapter has no item at that row or no
     * service is connected, though the current index has already been set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the row exists, so a position past its
        // end gives null and stops here.
        AudioItem item = adapter != null? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and autoStart off keep setPlaylist from starting playback by itself;
            // the explicit TRACK_INDEX extra below decides the track.
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", position);
            startService(i);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleText = null;
            // startService does not give this activity a reference, so a bind is made when none
            // exists; with a bound service the controls are refreshed at once instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Finds time_current on first use and caches it; stopBlinking relies on this cached view being
     * set before it can act.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the setAudioAs error toasts; any other
     * type throws, so callers must pass ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * no_track comparisons stay right.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Always returns audio_event, since the lower-casing runs on a constant.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it afterwards. A fresh playlist built with the current modes is handed over first, and
     * the refresh spinner starts. The result arrives as PLAYLIST_EXPANDED or as an ERROR
     * broadcast; both collapse the spinner.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264074_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio264074.this);
        expander.path = "Audio264074/playlist_746232_353832_264074";
        expander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The playlist travels to the manager through its static setter, not inside the intent.
        Audio264074_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264074_track_files);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264074_track_titles);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264074_track_descriptions);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264074_track_types);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME",
                "Audio264074_playlist.json");
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        expandRefreshAction();
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false and setAudioAs shows its
     * no-storage toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState());
    }

    /**
     * SEQUENTIAL gets the plain icon in the inactive tint, SHUFFLE keeps its icon in the text
     * color; any other mode is drawn as inactive and returns before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.textColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and separately to the service's playlist, then redraws,
     * stores it under PLAYLIST_MODE and toasts. When both are one object the first shuffle already
     * reordered it, so hasSameOrder prevents a second reshuffle; with two objects the service list
     * is shuffled only when its order differs from ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                (this.audioService != null)?
                        this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare, so the service list is
                // shuffled.
                boolean init = playlist != null?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (init) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so loadShuffleModePref can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * OFF draws the plain icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the text color. The final SRC_IN call replaces the colorPrimary
     * filter set for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this,
                            R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the mode is given to the service itself, not to its playlist, and to the
     * local playlist; it is then stored under REPEAT_MODE, which getRepeatMode prefers over both.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // save the new repeat mode
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Audio264074.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
    * Show or hide the play and pause buttons
    * @param playing Whether playback is in progress
    */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service shows the pause button only when it is playing this playlist; playback
        // of another list leaves play visible.
        playing = playing && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or an empty name, so the cache sync treats such an entry as
     * missing its file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; onPrepareDialog uses it to decide whether
     * a live stream gets an HTML lookup.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * A usable info object puts the current song under the item title and builds a five-line
     * block: online or offline from status, current and unique listeners, peak, maximum and
     * bitrate. A null info, or the object returned by ShoutcastInfo.empty() compared by reference,
     * leaves only title and description. Artist, album and year are cleared so a previous track's
     * sections do not stay visible.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title Radio with song Tune gives Radio, two line separators, then Tune; an empty
            // song title leaves just Radio.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a live stream lookup. The lookup is marked finished at once, while the dialog swap is
     * posted to the handler so it runs on the main thread: the progress dialog is removed, the
     * fields filled, the scroll reset and the info dialog shown.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup that the progress dialog stood for, as showShoutcastInfo does, so the
     * dialog's cancel listener and the saved state no longer see it.
     */
    void closeMetadataLoader() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * The track info dialog shows no image, so there is none to load.
     */
    void loadTrackInfoImage() {
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service also counts as having one, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone entry and ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First permission step for setting a sound. The request is stored, then the user is asked
     * before the system write-settings screen opens. Only OK keeps the pending values, and
     * onActivityResult with code 50 resumes from them. Cancel, any other button or dismissing
     * clears them.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                        DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system screen for the write settings permission
                        Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry rather
                        // than the full list.
                        Uri uri = Uri.parse(
                                "package:com.mivorio.dev353832.app746232");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                        DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step: storage permission. Without it, a rationale dialog or the system prompt is
     * shown, using the menu group as request code so onRequestPermissionsResult can map the answer
     * to a sound type. With it, setAudioAs runs at once for the chosen type and the pending values
     * are cleared.
     */
    private void setAudioWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType was set from type at the top, so this
                                    // request code matches the direct request further down.
                                    ActivityCompat.requestPermissions(Audio264074.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio264074.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
            case AUDIO_RINGTONE_MENU_GROUP:
                // pendingTrackIndex was set from index at the top, so this is the row the menu was
                // opened on.
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_NOTIFICATION_MENU_GROUP:
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_ALARM_MENU_GROUP:
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared only on this direct path; the request paths above leave them for
            // onRequestPermissionsResult, which clears them after acting.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // show a toast if the new text is not empty
    private void showToast(String newText) {
        if (newText != null && newText.length() > 0) {
            if (this.toast == null) {
                // One Toast is created and reused with new text, so a new message replaces the
                // shown one rather than adding another.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(newText);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * -1 means no color was given: the toolbar theme's text color is used when the theme attribute
     * resolves, otherwise textColor keeps its value. inactiveColor starts equal to textColor and
     * becomes the theme's accent when a toolbar theme exists. Play, pause, previous, next and both
     * times get textColor; shuffle and repeat get inactiveColor regardless of their mode.
     */
    private void applyThemeColors(int textColor) {
        final int toolbarTheme = ThemeAttrs.
                getThemeResId(this, R.attr.toolbar_theme);
        // onCreate passes -1; onToolbarSwatchReady passes the swatch text color, which can also be
        // -1.
        if (textColor == -1) {
            // take the text color from the toolbar theme
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getToolbarTextColor(
                        ThemeAttrs.getThemeContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            // we can just use the text color that was passed
            this.textColor = textColor;
        }
        this.inactiveColor = this.textColor;
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getAccentColor(
                    ThemeAttrs.getThemeContext(this, toolbarTheme),
                    this.textColor);
        }

        // set the text color for the music controls
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a phone
     * service for ringtones only. Passing all sends the item, the playlist folder and the type to
     * SetRingtoneService; each failure shows its own long toast. The service's answer arrives
     * later at SetRingtoneReceiver.
     */
    private void setAudioAs(int trackIndex, int type) {
        // check whether files can be saved
        boolean externalStorageWritable =
                isExternalStorageMounted();
        if (externalStorageWritable) {
            // external storage is writable
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // don't try to set live streams as a sound
                    if (!item.type.isLiveStream()) {
                        final boolean hasPhoneService =
                                this.hasPhoneService();
                        // without phone service the ringtone can't be set
                        if (hasPhoneService ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this,
                                    SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            i.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(i);
                        } else {
                            // can't set ringtone
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // can't set live stream
                        String errorMessage = getString(R.string.
                                unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // can't find item
                    Toast.makeText(this, R.string.
                            error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist not found
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // can't use the audio file, because the
            // external storage is not mounted
            String errorMessage = getString(R.string.
                    unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes are the menu groups passed in setAudioWithPermission. An empty grant array,
     * which comes when the request is interrupted, counts as refusal. The pending values are
     * cleared in every case, including codes this class does not handle itself.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case AUDIO_RINGTONE_MENU_GROUP:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case AUDIO_NOTIFICATION_MENU_GROUP:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case AUDIO_ALARM_MENU_GROUP:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds: 0
     * from onCreate while track info is being restored, otherwise one day, 1000*60*60*24 =
     * 86,400,000. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.action.LOAD", null,
                this, Audio264074_PlaylistManager.class);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME",
                "Audio264074_playlist.json");
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(i);
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to save to the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.action.SAVE",
                null, this, Audio264074_PlaylistManager.class);
        i.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME",
                "Audio264074_playlist.json");
        Audio264074_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Carries the service's current track and player state onto a newly loaded playlist, then
     * hands it to the service. When the service holds a different list it returns without touching
     * the service; when it holds this.playlist itself only the state is copied; when it holds none
     * the new list is simply handed over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass this.playlist after replacing it, so this compares the service's
                // list with the newly loaded object.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // keep the track that the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item still matches the
                    // current item. Otherwise the item is searched for in the new list, then its
                    // uri: a track found at row 5 makes row 5 current, and -1 from both searches
                    // leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so the adapter shows the service's playing or paused state on the new
                // list.
                playlist.playerState = audioService.getPlayerState();
            }
            // Reached unless the lists differ, so a foreign playlist the service is playing is
            // never replaced here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Order matters: the control bar is inflated from its stub before any control lookups,
     * listeners are wired, the recycler gets its layout manager, saved state is restored, and only
     * then is the playlist loaded or built, since setupAdapter needs the recycler. Theme colors
     * come last so they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio264074_activity_title);
        // Local copies that only choose the maximum age passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        boolean keepTrackInfo = false;
        ViewStub viewStub = (ViewStub)this.findViewById(
                R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has instead of giving it a new
            // one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize says adapter content changes do not change the RecyclerView's own size,
        // which lets item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once and kept, since the share actions use it for the fallback listening_to
        // text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores the track info texts, the in-flight lookup item, the status text and the
        // refresh flags written by onSaveInstanceState; the keys must match those there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was running at rotation, and it changes the load
            // age below.
            if (gettingTrackInfoItem != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An absent AutoPlayTrack extra gives -1, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", /*default*/-1);
            intent.getBooleanExtra("fromNotification", /*default*/false);
        }
        autoPlayPending = false;
        // When the manager is idle, decide now: an expandable list loads asynchronously and gets
        // the refresh action, any other is built at once from resources and shown. When a load is
        // already running its broadcast will deliver the list, so only the flags and spinner are
        // restored.
        if (!Audio264074_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio264074_track_types,
                            R.array.Audio264074_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With track info on screen or a lookup in flight, age 0 is passed; otherwise a
                // saved list up to one day old, 86,400,000 ms.
                if (this.showingTrackInfo || keepTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(1000* 60 * 60 * 24);
                }
            } else {
                // create the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264074/playlist_746232_353832_264074";
                expander = expander.fromResources(this,
                        R.array.Audio264074_track_files,
                        R.array.Audio264074_track_titles,
                        R.array.Audio264074_track_descriptions,
                        R.array.Audio264074_track_types);
                expander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerName = this.getClass().getName();
                // Built synchronously, so setupAdapter can show it and restore the scroll row
                // before onCreate returns.
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // A fresh launch has no saved flags, so they are recomputed; after rotation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio264074_track_types,
                        R.array.Audio264074_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A rebuild already running keeps its spinner across rotation.
            if (Audio264074_PlaylistManager.isExpanding(Audio264074.this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loaded here and again from onDelayedAdLoad into the same container.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; Activity keeps each until removeDialog and calls
     * onPrepareDialog before every showing. OK or cancel on the info dialog clears
     * showingTrackInfo so it is not restored after rotation. Cancelling the progress dialog
     * cancels the running task and discards the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in the field so onPrepareDialog and onSaveInstanceState can reach its
                // sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task is running; a cancel after the result arrived
                        // finds trackInfoTask already null.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills the title, artist, album, year, stream status and description
     * sections, hiding the heading, rule and text of each empty one. For the progress dialog,
     * starts the lookup for gettingTrackInfoItem, which survives in the saved state, so each
     * showing of that dialog is tied to a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string rather than a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Live streams get an HTML status lookup unless their uri equals lastBadHtml, in which
            // case the dialog opens straight away with only title and description. Assets are read
            // through a file descriptor, anything else through ItemInfoLoader on the uri; both
            // report to tagListener.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        HtmlInfoTask shoutcastTask = new HtmlInfoTask(new Audio264074_MetadataListener(this, item));
                        trackInfoTask = shoutcastTask;
                        // Returns at once; Audio264074_MetadataListener receives the result, and
                        // showShoutcastInfo is the path that replaces this dialog with the info
                        // dialog.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // Called with the tags, or null: a null or empty tag title falls back to the item
                // title, and null tags leave artist, album and year blank. The stream section is
                // cleared because a file has none.
                TrackDetailsCallback tagListener = new TrackDetailsCallback() {
                    @Override
                    public void onTrackDetails(TrackDetails tags) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                ? tags.title : item.title;
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                // Assets go through openFd, which needs the path inside the APK assets, so the
                // playlist folder is prefixed.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder sounds and file a.mp3 open sounds/a.mp3; a null or empty folder
                        // opens a.mp3 at the asset root.
                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote files and any other non-asset item are looked up by uri.
                ItemInfoLoader urlTask = new ItemInfoLoader(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed from a posted runnable,
            // which runs after this preparation and the showing that follows it.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction, remembered in refreshMenuItem, and expanded at once when a refresh
     * started before the menu existed. The inherited three-argument onCreateOptionsMenu finishes
     * the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenuBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action refreshMenuItem is nulled, so expandRefreshAction only records
        // a request and collapseRefreshAction does nothing to the menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Type reported to the base class's analytics for this screen; the title below is the same
     * string resource as the toolbar title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264074_activity_title);
    }

    /**
     * audio_main must contain the recycler, the music_controls stub and the content ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the refresh spinner and drops any pending request to start it once the menu exists.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Without a menu item yet, records the request so onCreateOptionsMenu can expand it later;
     * otherwise expands now.
     */
    private void expandRefreshAction() {
        startProgressWhenActionReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Scrolls to the row stored by saveScrollPosition in this activity's getPreferences file, or
     * to row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        int firstVisible = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", firstVisible);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the layout manager
     * returns NO_POSITION), plus the playlist's player state and current track, in this activity's
     * own preferences.
     */
    private void saveScrollPosition() {
        int firstVisible;
        if (layoutManager != null) {
            firstVisible = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, which scrollToPosition would not accept, so it is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Stored by enum name; nothing in this class reads playerState or
                        // currentTrack back.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate used throughout: the service must exist and hold a playlist that isSamePlaylist matches
     * to ours, so controls and broadcasts for another list are ignored.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once, passing this activity in all three callback roles, and later only
     * swaps its playlist; then restores the scroll row. With a service connected, pending
     * auto-play runs here, but only when the service is stopped or paused on another playlist, so
     * a track of this list that is playing or paused is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, this.playlist,
                        R.layout.audio_list_row_audio264074));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused on a different playlist.
            if (audioService.isStopped() || audioService.isPaused() &&
                    !playingThisPlaylist) {
                this.playTrack(autoPlayTrack);
            }
            // The index is consumed even when playback was not started.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() &&
                    !playingThisPlaylist) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        // Reached only from the two auto-play branches; the bare return above leaves the pending
        // flag as it was.
        autoPlayPending = false;
    }

    /**
     * Share text for one item: its title, then any metadata in brackets, then its url when
     * shareable. Title "Song", year "1999" and artist "Band" with no album give "Song (1999,
     * Band)". With no title, the uri is used alone. The result is always wrapped in
     * R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String valueText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                valueText = trackTitle;
                String year = item.year;
                String artist = item.artist;
                String album = item.album;
                boolean hasYear, hasArtist, hasAlbum;
                hasYear = year != null && year.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                if (hasYear || hasArtist || hasAlbum) {
                    valueText += " (";
                    // The year leads when present, then artist, then album, each after a comma:
                    // artist Band and album Live with no year give (Band, Live).
                    if (hasYear) {
                        valueText += year;
                        if (hasArtist) {
                            valueText += ", " + artist;
                        }
                        if (hasAlbum) {
                            valueText += ", " + album;
                        }
                    } else if (hasArtist) {
                        valueText += artist;
                        if (hasAlbum) {
                            valueText += ", " + album;
                        }
                    } else if (hasAlbum) {
                        valueText += album;
                    }
                    valueText += ")";
                }

                // The uri follows the bracketed part after one space; with no uri the text ends at
                // the title or the closing bracket.
                if (item.hasUri()) {
                    if (valueText.length() > 0) {
                        valueText += " ";
                    }
                    valueText += item.uri;
                }
            } else {
                // item might not have metadata
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    valueText = trackTitle;
                }
            }
        }

        // Even an empty value is wrapped, so a null item still gives the listening_to string with
        // an empty argument.
        return getString(R.string.listening_to, valueText);
    }

    /**
     * Preference file for shuffle and repeat modes, separate from the getPreferences file that
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev353832.app746232.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored value wins, and loadShuffleModePref defaults to SEQUENTIAL, so the playlist and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws when the stored string is not a ShuffleMode name.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws when the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Re-reads the control bar from the service. For this playlist it enables seeking, sets the
     * bar's maximum to the duration, fills the position and total, shows the service's now-playing
     * text when the title is blank or no_track, restarts the updater while playing and installs
     * the seek listener. Otherwise it disables and zeroes the bar and times, shows no_track, stops
     * blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        // Always looked up again because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // A real title already on screen is kept, so an error text or a broadcast
                    // title is not overwritten on every refresh.
                    if (trackTitleText == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 is treated as an unknown duration and shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the updater and the
                        // broadcasts fire this too, with fromUser false.
                        if (fromUser && audioService != null) {
                            // Seeking is sent only while this list is playing, but the time text
                            // follows the thumb either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the timer and leaves
     * the text visible whichever blink phase it was in.
     */
    private void stopBlinking() {
        if (this.blinkController != null && currentTimeText != null) {
            this.blinkController.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter row tap; negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, which onContextItemSelected reads back. The
     * info entry appears only for a real item, the ringtone entry only on devices with a phone
     * service, and the others follow their enabled flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_MENU_GROUP, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(AUDIO_RINGTONE_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(AUDIO_NOTIFICATION_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(AUDIO_ALARM_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(AUDIO_SHARE_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play resends the whole playlist and the current index to the service; pause and stop only
     * send actions. Previous and next go to the service while it plays this list, and otherwise
     * only move this list's cursor and redraw. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent i;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        i = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = playlist != null?
                                playlist.getCurrentIndex() : 0;
                        i.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX",
                                trackIndex);
                        i.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE",
                                0);
                        startService(i);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // While another list plays, previous and next leave it alone and only move the
                    // highlighted row here.
                    if (this.isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    // Any mode other than SEQUENTIAL turns shuffle off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row and the group the action. Sound entries check write-settings first
     * and then storage permission. Share sends a listening_to text. Info sets gettingTrackInfoItem
     * and shows the progress dialog, whose preparation starts the lookup. The remaining groups
     * drive the audio service or the cache service. A -1 id or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            handled = true;
            boolean trackEvent = false;
            switch (item.getGroupId()) {
                case AUDIO_RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings permission the row and type wait in the pending
                        // fields while the user is sent to the settings screen.
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                    AUDIO_RINGTONE_MENU_GROUP, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    AUDIO_RINGTONE_MENU_GROUP, itemIndex);
                        }
                    }
                    break;
                case AUDIO_NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                    AUDIO_NOTIFICATION_MENU_GROUP, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    AUDIO_NOTIFICATION_MENU_GROUP, itemIndex);
                        }
                    }
                    break;
                case AUDIO_ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(
                                    AUDIO_ALARM_MENU_GROUP, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    AUDIO_ALARM_MENU_GROUP, itemIndex);
                        }
                    }
                    break;
                case AUDIO_SHARE_MENU_GROUP:
                    if (shareMenuEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            // getItem is called without an isValidIndex check, unlike setAudioAs.
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String valueText = getNowPlayingText(audioItem);
                                if (valueText.length() == 0) {
                                    valueText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, valueText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case AUDIO_INFO_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case AUDIO_PLAY_TRACK_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only remote non-stream tracks can be downloaded and then played.
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Two separate request codes from IdGenerator keep the two
                                // PendingIntents from matching each other or earlier ones, since
                                // PendingIntents that differ only in extras count as the same.
                                final int requestCode = IdGenerator.next();
                                String trackTitle = audioItem.title;

                                Intent playIntent = new Intent(
                                        "com.mivorio.dev353832.app746232.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(
                                        "com.mivorio.dev353832.app746232.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra(
                                        "com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio264074_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev353832.app746232.extra.TITLE",
                                            trackTitle);
                                }
                                // lets the audio service reload the playlist
                                Intent loadIntent = Audio264074_PlaylistManager.createLoadIntent(
                                        this, "Audio264074_playlist.json");
                                PendingIntent pendingLoadIntent =
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra(
                                        "com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadIntent);
                                // Flags 0 with a fresh request code give a new PendingIntent that
                                // carries these extras.
                                final PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                if (pendingIntent != null) {
                                    // Either path gives the cache service the uri and the play
                                    // PendingIntent; the intent path also marks the download as
                                    // AUTOPLAY.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI",
                                                audioItem.uri);
                                        i.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(i);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_PLAY_MENU_GROUP:
                case AUDIO_RESUME_MENU_GROUP:
                    playTrack(itemIndex);
                    trackEvent = true;
                    break;
                case AUDIO_PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing.
                        boolean sameAudio =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (sameAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case AUDIO_STOP_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean sameAudio =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (sameAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // On the track the service is playing this seeks to 0 and zeroes its stored
                // progress; on any other row only the stored progress is zeroed, and only while
                // the cache service is bound.
                case AUDIO_BEGINNING_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean refreshView = false;
                        boolean sameAudio =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (sameAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String trackFile = playlist.getUri(itemIndex);
                                audioCacheService.setItemProgress(trackFile, 0);
                            }
                            refreshView = true;
                        } else if (audioCacheService != null) {
                            String trackFile = playlist.getUri(itemIndex);
                            audioCacheService.setItemProgress(trackFile, 0);
                            refreshView = true;
                        }
                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A bound cache service downloads directly; otherwise the DOWNLOAD
                                // intent starts it, with AUTOPLAY false so the track is not played
                                // afterwards.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI",
                                            audioItem.uri);
                                    i.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_DELETE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                case AUDIO_CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling has no intent fallback, so it needs the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }


    /**
     * Shuffle items set handled to false even after acting, so the base class also receives them.
     * Refresh saves the scroll row before expanding, since setupAdapter restores it when the
     * expanded list arrives. Share prefers the service's now-playing text plus uri, then this
     * list's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Repeat items count as handled only with a playlist; otherwise the base class gets
            // them.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.refresh:
                handled = true;
                this.saveScrollPosition();
                this.expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String valueText = "";
                // Now-playing text Song with item uri u gives the listening_to string for Song, a
                // space, then u; a no_track text is not shared, leaving only the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        valueText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (valueText.length() > 0) {
                            valueText += " ";
                        }
                        valueText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playItem = playlist.getCurrentItem();
                    valueText = getNowPlayingText(playItem);
                }
                if (valueText.length() == 0) {
                    valueText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, valueText);
                startActivity(i);
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens, so the radio
     * marks follow changes made with the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;

        MenuItem itemSub;
        itemSub = menu.findItem(R.id.shuffle_mode);
        if (itemSub != null) {
            SubMenu sub = itemSub.getSubMenu();
            if (sub != null) {
                int subId = this.getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        itemSub = menu.findItem(R.id.repeat_mode);
        if (itemSub != null) {
            SubMenu sub = itemSub.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode;
                repeatMode = this.getRepeatMode();
                int subId;
                switch (repeatMode) {
                    case OFF: subId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: subId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subId = R.id.repeat_mode_all; break;
                    default: subId = R.id.repeat_mode_off; break;
                }
                MenuItem subItem = sub.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Binds to AudioService and AudioCacheService once and registers the three local receivers;
     * onStop undoes each of these. The null checks keep a receiver from being registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to Service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i;
            i = new Intent("com.mivorio.dev353832.app746232.audio.action.START", null,
                this, AudioService.class);
            i.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE",
                    0);
            bindService(i, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app, so these actions
        // come from the app's own services.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new
                    IntentFilter("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev353832.app746232.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                            audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new
                    IntentFilter("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new
                    IntentFilter("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes from a service that is already connected; a new bind refreshes again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * The scroll row, player state and current index are saved on every pause, before the activity
     * can be stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Overridden with an empty body, so the base class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Back from the background, an expandable list picks up what the manager last did: EXPANDED
     * triggers a fresh expand, SAVED reloads the file with a one-day maximum age, 24*60*60*1000 =
     * 86,400,000 ms; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio264074_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    /**
     * Saves an expandable list unless a save is already under way, cancels the cache sync, unbinds
     * both services, unregisters the three receivers and drops the cached views, then collapses
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // isSaving stops a second save being queued while the manager is still writing the file.
        if (playlistIsExpandable && !Audio264074_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the audio service, also while its connection is still awaited
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // drop the references to the views
        trackTitleText = null;
        this.seekBar = null;

        // collapse the Refresh progress animation
        this.collapseRefreshAction();
    }

    /**
     * Cancels a running track info lookup before the base teardown, so its callback does not act
     * on a destroyed activity's dialogs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Colors the control bar with the swatch's vibrant color when one was found (-1 means none),
     * then re-tints the controls; a -1 text color makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlToolbar =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlToolbar != null) {
                musicControlToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read live from the dialog only
     * while it is showing; otherwise TrackInfoScrollY is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a lookup runs, so after rotation onCreate finds null and keepTrackInfo
        // stays false otherwise.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is keeping an instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the shared checker whether a parent screen is reachable under the material theme.
     */
    @Override // isParentReachable
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override // getParentClassNamesArray
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // isDetailActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. resultCode is
     * ignored and the grant is read back through canWriteSettings; when granted, the flow
     * continues to the storage permission step with the saved type and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Updates the control bar from the audio service's local broadcasts, all ignored unless the
     * service is playing this playlist. STATE_CHANGED sets buttons, blinking, seek bar and title
     * for each state and redraws every row; POSITION_CHANGED moves the bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateText;
            if (!isPlayingThisPlaylist()) {
                // only process notifications from our playlist
                return;
            }
            if ("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE",
                        0);
                // valueOf throws on a null or unknown state string, so the service must send a
                // PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a real title to an empty line but leaves no_track as it
                        // is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads the new duration and restarts the once-a-second
                    // updater for the track that just began.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused leaves the position in place and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing already shows pause and a zero position, so the button does not
                    // flip back while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until refreshPlaybackUi has found the bar, and again after onStop drops
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving after the service
                // stopped shows an empty line instead, unless no_track is already showing.
                if (stateText == null || stateText.length() == 0) {
                    stateText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped  &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    stateText = "";
                }
                setTrackTitle(stateText);
            } else if ("com.mivorio.dev353832.app746232.broadcast.ERROR".equals(action)) {
                stateText = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
                if (stateText != null) {
                    setTrackTitle(stateText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED take the manager's static playlist,
     * reapply the stored modes, sync it with the service and show it; LOADED also saves it and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources, EXPANDED and an
     * ERROR_EXPANDING status stop the spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has none or was already on this list, and then the service is given the new
                // object below.
                boolean result = false;
                if (audioService != null) {
                    result = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(Audio264074.this.playlist);
                }
                // Modes are read now and written onto the loaded list, so it follows the stored
                // preferences rather than its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio264074_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio264074.this.playlist = playlist;
                    Audio264074.this.playlist.repeatMode = repeatMode;
                    Audio264074.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio264074.this.playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (result) {
                        // result can only be true when audioService was non-null above, so this
                        // call does not need its own check.
                        audioService.setPlaylist(Audio264074.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED then delivers it.
                expandPlaylist();
            } else if ("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean result = false;
                if (audioService != null) {
                    result = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(Audio264074.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio264074_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio264074.this.playlist = playlist;
                    Audio264074.this.playlist.repeatMode = repeatMode;
                    Audio264074.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio264074.this.playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (result) {
                        audioService.setPlaylist(Audio264074.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev353832.app746232.Audio264074.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with what the service is doing, returning true when any record changed so onPostExecute
     * redraws the list. Pinned items whose file is gone lose their downloaded mark; plain
     * DOWNLOADED items are confirmed or reset to NONE. With a service it also requeues QUEUED
     * downloads, marks stale PLAYING or STREAMING rows STOPPED and stamps the current row
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it
         * without a check, so it must be set before execute.
         */
        Audio264074 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // When useCache is false every cached file counts as missing, so pinned items lose
                // their downloaded mark and DOWNLOADED items drop to NONE.
                boolean useCache = ConnectionPolicy.isAvailable();
                boolean useDownload = ConnectionPolicy.isAvailable();
                int numItems;
                int i;
                String audioPath;
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrentItem is used only together with isPlaying, so rows of a list the
                    // service is not playing never get a play state.
                    AudioItem currentItem = isPlaying?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    numItems = this.activity.playlist.size();
                    // synchronize cached item flags
                    for (i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioPath = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(audioPath)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioPath);
                                if (cacheItem.pinned) {
                                    boolean fileExists =
                                            useCache &&
                                            this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            useCache &&
                                            this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioPath, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    // Counted as a change in both outcomes, even when the record
                                    // is only reconfirmed.
                                    result = true;
                                }
                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                if (useDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            this.activity.audioCacheService.downloadDefault(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                   cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Runs after the cache record checks so the live state overwrites
                            // anything set above for the current row.
                            if (isPlaying && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    numItems = this.activity.playlist.size();
                    // synchronize cached item flags
                    for (i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioPath = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(audioPath)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(audioPath);
                                if (cacheItem.pinned) {
                                    boolean fileExists = useCache &&
                                            this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioPath, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCache &&
                                            this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemDownloaded(audioPath, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean in every path, so the cast and unboxing are valid.
            Boolean found = (Boolean)result;
            if (!isCancelled() && found && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
