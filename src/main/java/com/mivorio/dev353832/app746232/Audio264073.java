/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a bar of playback, shuffle and repeat
 * controls, and per-track context menus, acting on a bound AudioService through action intents
 * sent with startService. The playlist is built from resource arrays or, when expandable, loaded
 * and expanded by Audio264073_PlaylistManager, whose local broadcasts hand back a shared Playlist
 * that is then reconciled with the service's. onStart binds AudioService and AudioCacheService and
 * registers three local receivers; onStop undoes both, so service updates reach the UI only in
 * between. Shuffle and repeat choices persist in a private preferences file and are copied to both
 * playlists.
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
 * The activity is its own listener three times over: control buttons call onClick, and the
 * PlaylistAdapter, built in refreshPlaylistView with this passed for each listener, calls
 * onItemClick for row taps and onCreateTrackContextMenu for long presses. Playlist state lives in
 * the playlist field, service state in audioService, and most handlers check both for null because
 * either may be missing before binding or loading completes.
 */
public class Audio264073 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog. Showing DIALOG_GETTING_TRACK_INFO is what starts a
     * lookup, because onPrepareDialog launches the task, and the task's result path later opens
     * DIALOG_TRACK_INFO with the fields below filled in.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three values serve both as the type id passed to setTrackAsType and as the request
     * code given to requestPermissions, so onRequestPermissionsResult can map a request code
     * straight back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by setAsRingtoneOrSound;
     * onActivityResult matches on it to resume the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    int appNameId = -1;
    /**
     * Together these remember which sound type and which track row were requested while a
     * permission dialog or the settings screen is in front; -1 in either means nothing is pending,
     * and every ending path of those flows resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    /**
     * Placeholder tints only; applyThemeColor, called at the end of onCreate, overwrites
     * activeColor and derives inactiveColor from it before any control is drawn.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is raised as soon as bindService is called and serviceBound only once
     * onServiceConnected runs; onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private String statusText;
    /**
     * Flipped on every blink tick, so the current time alternates between hidden and shown while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed, and reset to -1, either when the player service connects or in
     * refreshPlaylistView, whichever sees a playlist and a service first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * needRefreshAction decides whether the refresh menu item is kept when the menu is built; it
     * is true only for expandable playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Held so the refresh action view can be expanded or collapsed later; null when the menu has
     * not been built yet or the item was removed, in which case showRefreshAction sets
     * progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that needs loading or expanding by
     * Audio264073_PlaylistManager; this also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * The track info dialog's content and scroll offset, kept in fields so onSaveInstanceState can
     * store them and onPrepareDialog can refill the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup;
     * both are cleared when the lookup ends, is cancelled from the progress dialog, or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A live stream address for which lookups are skipped: isDifferentFromLastBad compares against
     * it, and a match shows empty info at once. Being volatile, any write to it is visible to
     * reads on the UI thread.
     */
    volatile String lastBadHtml;
    private CacheListener cacheListener;
    /**
     * Each tick toggles the current-time view; starting from blinkVisible false, the ticks give
     * hidden, shown, hidden and so on. startTimeBlink and stopTimeBlink both force the view
     * visible, so the text never stays hidden after a stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refresh loop for the seek bar and the current time. It reposts itself after one second only
     * while the service reports playing, so pausing or stopping ends the loop without an explicit
     * cancel, and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            // Read into a local once because onStop sets the field to null; a posted run after
            // onStop then simply returns.
            SeekBar seekBar = Audio264073.this.seekBar;
            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none; the time then reads 0:00 rather than a
            // formatted negative value.
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            // postDelayed on the seek bar ties the callback to that view's message queue; a paused
            // or stopped service ends the chain here.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio264073.this.progressUpdater, 1000L);
            }
        }
    };
    /**
     * Connection for AudioService. On connect it takes the service instance, refreshes the
     * controls, reconciles the two playlists, and only then runs any pending auto-play, so
     * playTrack sees the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is dereferenced with get(), which can yield null; every later use of
            // audioService in this callback is guarded for that.
            final LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation below, so the controls reflect whatever
            // the service was already playing.
            updatePlaybackUi();

            // The time display blinks while the player is paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio264073.this.blinkTimer != null) {
                    startTimeBlink();
                }
            }

            // Local copy, because the branch below may swap the activity's playlist for the
            // service's instance.
            Playlist playlist = Audio264073.this.playlist;
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by the activity's without
                // autostart; if the service holds a different playlist it is left alone, and the
                // activity keeps its own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Update the service playlist from the activity playlist.
                    audioService.setPlaylist(playlist);
                    // startIndex 0 together with setAutoStart(false) is the same pair used
                    // wherever the activity hands the service a playlist, so nothing starts
                    // playing until a play intent arrives.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already has this playlist; use the service's instance.
                    playlist = servicePlaylist;
                    Audio264073.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter must show the adopted service instance, otherwise rows would
                    // reflect a copy whose current index the service no longer moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A specific track requested by the intent wins over the generic autoPlayPending
                // flag, which plays the first track; either way the request is consumed so a
                // reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Called last, so the indicators read modes from the playlist the activity ended up
            // with.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. The shared cache file is selected as current before the
     * activity-specific file name is passed to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio264073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheListener is dropped together with the binding; cacheService itself is not
            // cleared here, so the null checks on it elsewhere do not detect a lost connection.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds the share and display line for one item: the title, then any of artist, album and
     * year in parentheses joined by ", ", then the item's uri. For title "Song", empty artist,
     * album "X" and year "1999", the text is "Song (X, 1999)" plus " " and the uri when hasUri is
     * true. With no title, the uri alone is used, and a null item gives an empty text. The result
     * is always wrapped by the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title gets no empty "()".
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            title += album;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // A title that became empty cannot reach here, since this branch needs a non-empty
                // title; the length check only decides whether a space goes before the uri.
                if (item.hasUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                // Without a title, an item with an empty or null uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
            }
        }
        // getString formats the text into the listening_to resource, so even an empty text yields
        // the resource's surrounding wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Row tap: plays the tapped index. RecyclerView reports -1 for a position it cannot resolve,
     * which is ignored here.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventNameAsUri();
        getActivityTitleForAnalytics();
    }

    /**
     * Long-press menu for one row. Each entry's group id names the action and its item id carries
     * the row position, which is how onContextItemSelected decodes the choice without extra state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all, so onContextItemSelected never receives a stale
        // row for these groups.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track info entry; it is offered only when the row has an item to look
            // up.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony; hasTelephony also answers true when
        // the telephony service is unavailable.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource, so the navigation chain is
     * defined in resources rather than here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. The result code is not consulted; canWriteSettings is
     * checked again and, if writing is now allowed, the stored type and track resume through
     * setTrackAsType, which then asks for storage permission. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setTrackAsType(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // Called for every request code, so codes handled by the superclass still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button dispatch by view id. Play, pause and stop go to the service as action intents;
     * previous and next go to the service only when it holds this playlist, and otherwise just
     * move the local playlist cursor; shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands the activity's playlist to the service first, so the service plays this list
        // even if it held another one.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Update the service playlist from the activity playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The action string and target class are read from the service object, so the
                // intent addresses whatever service class is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                // Starts at the playlist's current index, or 0 without a playlist; player type 0
                // is the same value onStart sends when binding.
                intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventNameAsUri();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on another playlist, or none is bound, previous only moves the
            // highlighted track locally; nothing plays until the user presses play.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The whole list is redrawn because both the old and the new current rows change
                // appearance.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advancing with the MANUAL reason is what the playlist receives for a user-driven
                // skip.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id chosen in a context menu into an action on the row whose position is
     * the item id; handled groups return true and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so it goes to the superclass.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 are also handled
        // here, with the same item id as the row position.
        switch (item.getGroupId()) {
            // Track info: the item is stored before showDialog because preparing the progress
            // dialog reads pendingItem to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 share one pattern: with write-settings access the request goes
            // straight to the storage-permission step, otherwise the user is first asked to grant
            // write-settings, and onActivityResult resumes from there.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    } else {
                        setAsRingtoneOrSound(PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        setAsRingtoneOrSound(PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsType(PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    } else {
                        setAsRingtoneOrSound(PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    }
                }
                break;

            // Share: the same text builder as the now-playing line, with the app name as fallback;
            // missing items or playlists give a toast and no share intent.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // Falls back to a text built from the app name, looked up with the id
                            // cached in onCreate.
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                text = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download then play: a PLAY intent for this row is wrapped in a PendingIntent and
            // given to the cache service, which holds it for when the download completes. Only
            // remote items that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next, so
                        // earlier intents for other rows are not matched and overwritten.
                        final int pendingIntentId = IdGenerator.next();

                        String title = audioItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev353832.app746232.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX", Audio264073_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev353832.app746232.extra.TITLE", title);
                        }

                        // A second PendingIntent that reloads the playlist file travels inside the
                        // play intent, so the service can recover the playlist if it no longer
                        // holds it.
                        final Intent playlistLoadIntent = Audio264073_PlaylistManager.buildLoadIntent(this, "Audio264073_playlist.json");
                        playIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        // With the cache service bound the call is direct; otherwise the same
                        // request is sent as a DOWNLOAD action with the play intent and autoplay
                        // flag as extras, which starts the service if needed.
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent startService = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startService.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                                startService.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", true);
                                startService.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(startService);
                            }
                            getEventNameAsUri();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download of a remote, non-stream item; the unbound path sends AUTOPLAY false
            // and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadDefault(audioItem.uri);
                        } else {
                            final Intent startService = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                            startService.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false);
                            startService(startService);
                        }
                    }
                }
                break;

            // Cancelling is only possible through the bound service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the row, as a tap does.
            case 14:
            case 15:
                playTrack(position);
                getEventNameAsUri();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and this row is its
            // current track, so a menu on another row cannot pause what is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart from the beginning: for the service's current track it seeks to 0 and resets
            // the cached progress; for any other row only the cached progress is reset, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    // True only if the service holds this playlist and this row is its current
                    // track.
                    boolean isServicePlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needRefresh = false;
                    if (isServicePlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else {
                        // Without the cache service nothing changes for other rows, so no redraw
                        // is requested.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly when bound or through a DELETE action that
            // starts the cache service otherwise.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires its buttons, sets up the list, restores
     * saved state, reads the auto-play request, then either asks the playlist manager for the
     * playlist or builds it from resources at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager arrive through this
        // instance; onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio264073_activity_title);

        // The control bar is inflated from a ViewStub; NO_ID keeps the id the inflated layout
        // declares instead of replacing it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // If inflation produced nothing, the stub is hidden so it takes no space; every later
            // lookup of the controls is null-checked for that case.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup; only missing ones are looked
        // up.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is resolved once and reused for the share fallbacks.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean busyLoading = false;

        // Restores track-info state and the refresh-menu flags. busyLoading is true when the info
        // dialog was open or a lookup was in progress, which later lowers the playlist load's age
        // limit to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Being non-null after a restore, pendingItem lets the re-shown progress dialog start
            // its lookup again in onPrepareDialog.
            busyLoading = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status line is shown immediately, before the service connects and may
            // replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags keep the refresh action's visibility and progress across
            // recreation, since the menu is rebuilt from them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            busyLoading = false;
        }

        // The launching intent's auto-play request is read on every creation, including after
        // recreation.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic first-track auto-play starts cleared; only an explicit track index from the
        // intent can trigger playback.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist. A fresh start still decides whether the list is expandable,
        // and a running expansion shows the refresh progress.
        if (Audio264073_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Expandability is judged from the track types and track files arrays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264073_track_types, R.array.Audio264073_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Loading alone shows no progress; only an expansion does.
            if (Audio264073_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Not busy: an expandable list is requested from the saved file, and the manager
            // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed list is built
            // synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264073_track_types, R.array.Audio264073_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist manager gets its one-day age limit. When track info was open or
                // being fetched before recreation, 0 is passed instead.
                final long maxAgeMillis = (showingTrackInfo || busyLoading) ? 0L : Audio264073_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed path builds the playlist from the four resource arrays with automatic
                // saving and the stored shuffle and repeat modes, then shows it at once; no
                // broadcast is involved.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio264073/playlist_746232_353832_264073";
                final Playlist.PlaylistExpander e = expander.fromResources(this, R.array.Audio264073_track_files, R.array.Audio264073_track_titles, R.array.Audio264073_track_descriptions, R.array.Audio264073_track_types);
                e.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = getRepeatMode();
                // The owner is recorded as this class's name.
                e.ownerName = this.getClass().getName();
                playlist = e.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be null, in which case the rotation stays -1.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color; onToolbarSwatchReady later calls this again
        // with a generated color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs. The info dialog inflates a fresh audio_track_info view each time it is
     * created, and onPrepareDialog fills that view. The progress dialog is indeterminate and
     * cancelable.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showingTrackInfo must be cleared on both OK and cancel, or
                                // onSaveInstanceState would report the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog d = (ProgressDialog) dialog;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so a
                // later showDialog creates and prepares a new one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a task nothing is cancelled and the dialog is not removed here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu. Share is forced into the app bar when shareActionVisible,
     * otherwise removed; refresh is kept only for expandable playlists, and a progress request
     * made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionVisible is only ever true in this class, so the share action is always pinned
        // to the app bar.
        if (shareActionVisible) {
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

        // The refresh item is kept only when the playlist can be expanded; refreshMenuItem tracks
        // it so showRefreshAction and hideRefreshAction can reach it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction needs refreshMenuItem, which is assigned just above, so a progress
            // request that came before the menu existed is applied here.
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu_inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup so its callback cannot touch this activity after destruction,
     * and drops the service reference; unbinding itself happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // pendingItem is cleared whether or not a task was running.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu actions. Items that act set handled so the superclass is skipped; the shuffle items
     * never set it, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Share prefers the service's now-playing text when it has a track, dropping the
                // placeholder no_track text, and appends the service item's uri; otherwise it
                // describes the playlist's current item. If both yield nothing, the app name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so there is nothing to
                    // describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            // The scroll position is saved before expanding so the rebuilt list can be scrolled
            // back by refreshPlaylistView.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventNameAsUri();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop is sent even when the service holds another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle items apply the mode without a toast, since the menu shows the choice.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position, player state and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stored in this activity's private preferences and read back by restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it is shown. The info dialog reads the trackInfo fields;
     * the progress dialog starts the lookup for pendingItem, which is why re-showing it after
     * recreation resumes a lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Only filled while showingTrackInfo is set and the view from onCreateDialog exists.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        tv.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, the ShoutcastInfo text and description follow one
                    // pattern: an empty value hides its heading, divider line and text together,
                    // so no empty section is shown.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The restore is posted because the text has just changed; a scroll
                            // requested before the next layout pass would not reach positions
                            // below the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the right lookup for pendingItem. Live streams use HtmlInfoTask unless their
            // address equals lastBadHtml, which shows empty info at once; assets are opened from
            // the APK, under the playlist folder when one is set; anything else goes to
            // ItemInfoLoader by uri.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        // A null uri also counts as not different, so it skips the lookup and
                        // shows empty info.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            final TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
                            pendingTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo itself removes this progress dialog and opens the info
                            // dialog.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Re-stored even though it already holds this item, so pendingItem stays
                        // set while the task runs.
                        pendingItem = item;
                        final TrackDetailsLoadedCallback callback = new TrackDetailsLoadedCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                // With folder "music" and uri "a.mp3" the asset path becomes
                                // "music/a.mp3"; with no folder or an empty one the uri is used as
                                // is.
                                final String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    url = playlistFolder + "/" + url;
                                }
                                final AssetFileDescriptor afd = this.getAssets().openFd(url);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the lookup state and posts
                                // ClearTrackDetailsRunnable, which runs after preparation returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ClearTrackDetailsRunnable(this, item));
                                }
                                break;
                            }
                        } else {
                            // Both loaders report through the TrackDetailsLoadedCallback built
                            // above, which ties the result to this item.
                            final ItemInfoLoader itemInfoLoader = new ItemInfoLoader(callback);
                            pendingTask = itemInfoLoader;
                            itemInfoLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing to look up, the progress dialog is dismissed through the
                    // handler, with the failure toast.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the current modes;
     * unknown values fall back to the off entries through the default labels.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                    default:
                        // Because default shares the SEQUENTIAL branch, any mode other than
                        // SHUFFLE marks the off entry.
                        menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results of the storage requests made in setTrackAsType, whose request codes are the type
     * ids. A grant continues with the stored track; a denial, or an empty result array when the
     * request was interrupted, ends the request silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM:
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass, so no request
        // outlives its answer.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Coming back from stopped: for expandable playlists the manager's last status decides what to
     * fetch. EXPANDED triggers a new expansion, SAVED a load with the normal age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio264073_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio264073_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags read back in onCreate. Managed dialogs are
     * restored after recreation, so a saved pendingItem lets the progress dialog resume its
     * lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // An absent pendingItem leaves the key out, which reads back as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only refreshed from the dialog while it is showing; otherwise the
        // last value is saved as is.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers the three local receivers if not already registered, and
     * refreshes the controls; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev353832.app746232.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so onStop unbinds the cache connection even if
            // onServiceConnected never ran.
            cacheBound = true;
        }

        // Receives player state, position, now-playing text, track and error broadcasts from
        // AudioService.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so it first shows the no-service state;
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services and unregisters all receivers. The cached title and
     * seek bar views are dropped, which also stops the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving while the manager is busy would hand it a second playlist mid-operation, so the
        // save is skipped.
        if (playlistExpandable) {
            if (!Audio264073_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when binding was requested but never connected, as the connection was still
        // registered.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Later uses look these views up again; progressUpdater sees a null seek bar and stops
        // reposting.
        titleView = null;
        seekBar = null;

        // Collapses any running refresh progress, since the manager's broadcasts are no longer
        // received.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called with -1 as the background when no swatch was produced; then only the text color is
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The swatch color is kept in toolbarColor and painted onto the control bar.
        if (backgroundColor != -1) {
            // A color swatch was generated.
            toolbarColor = backgroundColor;
            final LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text color becomes activeColor for the controls; -1 falls back to the theme color.
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from the given color or, for -1, from the toolbar theme's text color, then
     * derives inactiveColor as the theme's accent for that color. Playback buttons and time labels
     * use activeColor; the shuffle and repeat indicators use inactiveColor until their modes are
     * applied.
     */
    private void applyThemeColor(int color) {
        // If the theme attribute is missing, activeColor keeps its previous value.
        if (color == -1) {
            // No color was given; use the toolbar theme's color.
            int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getToolbarTextColor(ThemeAttrs.getThemeContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Without a toolbar theme, inactive and active colors stay equal.
        inactiveColor = activeColor;
        int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeContext(this, themeResId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty configured
     * playlist is placed in the manager's shared slot first, then the EXPAND intent carries the
     * resource ids, file name and save flag. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264073_PlaylistManager.class);
        // Same path, owner and modes as the fixed playlist built in onCreate, so the expanded list
        // matches the format of the one it replaces.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264073/playlist_746232_353832_264073";
        expander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        // setSharedPlaylist is called before startService, so the shared playlist is in place by
        // the time the EXPAND intent is handled.
        Audio264073_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264073_track_files);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264073_track_titles);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264073_track_descriptions);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264073_track_types);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264073_playlist.json");
        // The manager is asked to save after expanding, so the next start can load instead of
        // expanding again.
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until hideRefreshAction is called from the EXPANDED or expansion-error
        // broadcast, or from onStop.
        showRefreshAction();
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a fully mounted, writable state passes; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        final String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * The gate used throughout: service updates and transport actions concern this screen only
     * when the service holds a playlist that isSamePlaylist matches with the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null counts as not different, so a null address never triggers a lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Always "audio_event".
     */
    private static String getEventNameAsUri() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only within maxAgeMillis; 0
     * is what onCreate passes when track info was open or being fetched. The answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.action.LOAD", null, this, Audio264073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264073_playlist.json");
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that index and a
     * service is bound, gives the service this playlist and sends a play intent for the index.
     * With no service only the highlight moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // Set before the adapter lookup, so the highlighted row changes even when nothing can
            // be played.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The recycler view is assumed present, as set up in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        // A null adapter item, for instance an index past the end, leaves the service untouched.
        if (item != null && audioService != null) {
            // Update the service playlist from the activity playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            titleView = null;

            // Bind to the service if not bound yet.
            if (!serviceBound) {
                // If the connection was lost, the play intent is reused to bind again; otherwise
                // the controls refresh right away.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int typeId) {
        String labelText;
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE:
                labelText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                labelText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return labelText;
    }

    /**
     * The adapter is created once and afterwards just given the new playlist. A pending auto-play
     * starts only when the service is stopped, or is paused on a different playlist. The request
     * is consumed either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264073));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // After new data is set, the list scrolls to the position saved by saveListPosition.
        restoreListPosition();

        // An auto-play request plays only when the service is stopped, or is paused on a different
        // playlist; playing anything, or paused on this one, is left as is. Either way the request
        // is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with autoPlayTrack 3 and the service stopped, track 3 plays; with
                // the service paused on this playlist nothing plays and autoPlayTrack still
                // becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // The generic request applies the same rule but always starts from track 0.
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or 0 if none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Read from this activity's own preferences, the same file saveListPosition writes.
            final int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its shared slot, then asks it to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.action.SAVE", null, this, Audio264073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264073_playlist.json");
        // setSharedPlaylist is called before startService, so the SAVE request sees this playlist.
        Audio264073_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
        int initialListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (initialListIndex == -1) {
            initialListIndex = 0;
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", initialListIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev353832.app746232.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Without a stored value the default name SEQUENTIAL is parsed; a stored name that
            // matches no constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: the stored mode, then the playlist's, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies a shuffle mode to the activity playlist, to the service's playlist, to the
     * indicator, and to preferences, then shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching on reorders the list; switching off leaves the current order in
            // place.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from the activity's;
            // when both are the same object, already shuffled above, it is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator is updated even with no playlist, so the saved mode is always shown.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode through the service's setter and directly on the activity playlist,
     * then updates the indicator and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the shuffle mode: SHUFFLE keeps the current icon in activeColor; SEQUENTIAL and any
     * other value set the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Shows the repeat mode: ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain
     * repeat icon, told apart by active versus inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The filter set last is the one applied, so the icon shows in activeColor.
                view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reads the effective modes, stored preferences first, and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the user to grant write-settings before setting a sound. The stored type and track
     * survive the trip to the system screen and are used by onActivityResult; declining or
     * cancelling clears them.
     */
    private void setAsRingtoneOrSound(int typeId, int track) {
        pendingPermissionType = typeId;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The system write-settings screen is opened for this package; the answer
                    // comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev353832.app746232"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;

                    // Any answer other than OK ends the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Continues a set-sound request once write-settings access exists. Without storage permission
     * it asks, after an explanation when the system suggests one, and returns, leaving the type
     * and track pending for onRequestPermissionsResult. With permission it maps the type id to a
     * RingtoneManager type and sets the sound at once.
     */
    private void setTrackAsType(int typeId, int track) {
        pendingPermissionType = typeId;
        pendingPermissionTrack = track;

        // Storage permission is needed because setTrackAsSound refuses to continue unless external
        // storage is mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking for it again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as the request code, matching the codes
                                // handled in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio264073.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog appears directly, with typeId as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
            }
            // Returning keeps the pending values for the permission result.
            return;
        }

        // A type id outside the three known codes sets nothing but still clears the pending
        // values.
        int ringtoneType;
        switch (typeId) {
            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setTrackAsSound(track, ringtoneType);
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(track, ringtoneType);
                break;

            case PERMISSION_REQUEST_WRITE_STORAGE_FOR_ALARM:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(track, ringtoneType);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Looks the view up lazily and caches it; a missing view is ignored.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Resets the seek bar to 0 and the time to 0:00, looking up the seek bar again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-stream item and,
     * for ringtones, telephony, with a toast at the first failure. Then SetRingtoneService
     * receives the item, the playlist folder and the type; its outcome arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // Checked before anything else, so a missing card gives the storage toast even for invalid
        // rows.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An invalid index leaves item null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Live streams have no fixed file to use as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone case is checked again here because the permission flow can resume
                // on another path.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder lets the service resolve the item's relative path the same way the
                // track-info asset lookup does.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or remembers the request
     * in progressPending until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // The menu isn't ready yet; show the progress once it is.
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears progressPending, so a rebuilt
     * menu does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * One Toast is reused, so quick mode changes update the message shown instead of queueing a
     * toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The first toast is created with empty text only as a carrier; setText fills it
            // before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Brings the service's playlist in line with the given one, keeping the service's current track.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        // With no service playlist, the given one is simply installed below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds this activity's own playlist object nothing needs
            // reconciling except the player state.
            if (!servicePlaylist.isSameObject(this.playlist)) {
                // A different playlist in the service is left untouched and the method returns
                // without installing this one.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's index is kept when it still points at the service's current item;
                // otherwise the item is found in the new list by identity, then by uri.
                int savedTrackIndex = servicePlaylist.getCurrentIndex();
                // For example, if the service's list says index 2 but its current item now sits at
                // index 4 of the new list, index 4 becomes current.
                if (savedTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedTrackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if (serviceCurrentItem != null) {
                        savedTrackIndex = playlist.indexOf(serviceCurrentItem);
                        if (savedTrackIndex == -1) {
                            savedTrackIndex = playlist.indexOf(serviceCurrentItem.uri);
                        }
                    } else {
                        savedTrackIndex = -1;
                    }
                }
                // Not found gives -1, which fails isValidIndex, so the new list keeps its own
                // current index.
                if (playlist.isValidIndex(savedTrackIndex)) {
                    playlist.setCurrentIndex(savedTrackIndex);
                }
            }
            // The new list takes the service's player state so rows show paused or playing
            // correctly.
            playlist.playerState = audioService.getPlayerState();
        }
        // Installed with startIndex 0 and, unlike the other hand-overs, without touching
        // auto-start.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * Background pass that brings cache entries for the playlist's rows in line with the files and
     * player state, returning whether anything changed so onPostExecute can redraw. It reads
     * everything through its activity field, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Read from the worker thread, so the activity's playlist and services may change while
         * the loop runs.
         */
        Audio264073 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean changed = false;

            // The playlist reference is taken once for the null check, but the loops read
            // activity.playlist again.
            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Both flags come from the same ConnectionPolicy check: false means cached files
                // are treated as unplayable and queued downloads are not restarted.
                boolean canPlayCacheItems = ConnectionPolicy.isAvailable();
                boolean canDownloadQueueItems = ConnectionPolicy.isAvailable();

                AudioItem currentItem;
                boolean servicePlayingThisPlaylist;

                // With the service bound, each row is also checked against the service's current
                // item to set or clear its playing state.
                if (activity.audioService != null) {
                    servicePlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, comparing against AudioItem.empty()
                    // makes no row match.
                    currentItem = servicePlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistCount = activity.playlist.size();
                    // The cancel check lets onStop end the pass early.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            // Computed once per row and used both for clearing a stale playing
                            // state and for setting the current one.
                            boolean sameItems = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry is only demoted when its file is missing or cache
                                // playback is not allowed; an existing file changes nothing.
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = canPlayCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is re-marked as downloaded if
                                    // its file exists, or reset to NONE if not; either counts as a
                                    // change.
                                    boolean isDownloaded = canPlayCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above, so it may not reflect them.
                                CacheItem.CacheState state = cacheItem.state;

                                // A queued remote, non-stream item has its download started again.
                                if (canDownloadQueueItems && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlayingThisPlaylist || !sameItems)) {
                                    // PLAYING or STREAMING on a row the service is not playing, or
                                    // when the service is on another playlist, becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (servicePlayingThisPlaylist && sameItems) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A stopped service leaves the row as is and does not count as
                                    // a change.
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not active.
                    final int playlistCount = activity.playlist.size();
                    // Without a service only file availability is checked; playing states are left
                    // untouched.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isDownloaded = canPlayCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = canPlayCacheItems && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation and when nothing changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts, but only while the service holds this playlist; otherwise
     * every broadcast is dropped, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the gate below.
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // If the service is playing a different playlist, ignore the broadcasts.
                return;
            }

            // A state change updates the buttons, time blink and title for the new state, then
            // redraws all rows so per-row indicators follow.
            if ("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.STATE");
                intent.getIntExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                // The state name must match a PlayerState constant, since valueOf throws for any
                // other.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button already and resets the time, so the bar
                    // looks active while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi reads duration and position and restarts the one-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // The play button returns and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            startTimeBlink();
                        }
                        break;

                    // The title is cleared only when it holds something other than no_track,
                    // leaving a no_track title in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows redraw after every state change, including states with no case here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and a real title is
                // shown, the new text blanks the title instead, matching the Stopped handling
                // above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev353832.app746232.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist is adopted and
     * reconciled with the service; a failed load starts an expansion; an expansion error only ends
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The loaded playlist is adopted: stored modes are copied onto it, it is reconciled
            // with the service, shown, saved back, and given to the service if the service held
            // the previous list.
            if ("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matches;

                // The playlist will be shared between this activity and the playlist manager.
                Playlist playlist;

                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the activity's previous one; true also when the service has no
                // playlist.
                matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio264073.this.playlist));
                // Modes are read before the swap, so the user's stored choices carry over to the
                // new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shared slot holds the manager's result; a null result leaves everything
                // unchanged.
                playlist = Audio264073_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio264073.this.playlist = playlist;
                    Audio264073.this.playlist.repeatMode = repeatMode;
                    Audio264073.this.playlist.shuffleMode = shuffleMode;

                    // Reconciling first keeps the service's current track selected in the new list
                    // before the view refreshes.
                    syncServicePlaylist(Audio264073.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Saving right away writes the carried-over modes into the playlist file.
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(Audio264073.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls refresh and the blink restarts if the service is paused on this
                    // list, as onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (Audio264073.this.blinkTimer != null) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was too old, so the list is expanded from
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches;

                // The playlist will be shared between this activity and the playlist manager.
                Playlist playlist;

                // Same adoption as for a loaded list, but without saving or refreshing the
                // controls; the expansion was started with SAVE_AFTER_EXPANDING.
                matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio264073.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlist = Audio264073_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio264073.this.playlist = playlist;
                    Audio264073.this.playlist.repeatMode = repeatMode;
                    Audio264073.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio264073.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (matches) {
                        audioService.setPlaylist(Audio264073.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev353832.app746232.Audio264073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a status extra naming ERROR_EXPANDING has an effect; other statuses are
                // ignored.
                final String statusString = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // PlaylistStatus.valueOf throws for a name that matches no constant.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone set and error actions; onReceive does nothing with
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a ringtone are not shown to the user.
        }
    }

    /**
     * Callback target for the track-info lookups. The lookup state is cleared at once, and the
     * dialog work is posted to the handler, which runs it on the main thread where dialogs may be
     * touched.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo resultsInfo) {
        pendingTask = null;
        pendingItem = null;
        // handler is a final field initialised at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Without stream info the title alone is shown; with it, the stream's song
                    // title follows after a blank line, then five status lines.
                    if (resultsInfo == null || resultsInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // The system line separator builds the multi-line title and status text.
                        String lineSeparator = System.getProperty("line.separator");

                        final String title;
                        // For item title "Radio" and song title "Tune", the title becomes "Radio",
                        // two separators, then "Tune"; an empty song title leaves just "Radio".
                        if (resultsInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + resultsInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        // A status of 0 reads as offline and any other value as online; listener
                        // counts and bitrate are formatted into their resource strings.
                        shoutcastInfo = getString(resultsInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, resultsInfo.currentListeners, resultsInfo.uniqueListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, resultsInfo.peakListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, resultsInfo.maxListeners) + lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate, resultsInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers call these steps once the progress dialog is gone. The lookup has
     * ended, so no task or item is left to cancel or to restart after recreation.
     */
    void dismissLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** New track info opens scrolled to the top, as in showTrackInfo. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** audio_track_info shows no album art, so there is nothing to fetch for the dialog. */
    void fetchAlbumArt() {
    }

    /**
     * The time is shown first so the blink starts from a visible state; without a cached time view
     * nothing starts.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            // Visibility is set after start, so the first tick hides the text.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Ends the blink with the time shown: while a track plays, when stopped and with no track. */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every title change also updates statusText, which is saved with the instance state and
     * checked against no_track in several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button is shown only when playing and the service holds this playlist; otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist therefore still shows the play button here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the control bar from the service. Bound to this playlist, it sets duration,
     * position, title and the seek handler and restarts the progress loop while playing; otherwise
     * it disables the seek bar, zeroes the times, shows no_track and redraws the rows.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up every time because onStop clears the field; without it nothing
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // isPlayingCurrentPlaylist already needs a service; the extra null check only repeats it.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is set or it shows no_track, so an error
                // message or stream text already shown is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means no position yet and shows as 0:00, as does a duration of -1 below.
                final int currentPosition = audioService.getPosition();
                String currentTime = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration != -1) {
                    totalTime = TimeFormat.format(duration);
                }
                setTotalTimeText(totalTime);

                // The progress loop is restarted only while playing; it reposts itself until
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. Only user drags seek, and only while the
            // service holds this playlist, but the time label follows the drag whenever a service
            // is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Programmatic setProgress calls from the loop and broadcasts report fromTouch
                    // false, so they never seek.
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // updatePlayPauseButtons checks the playlist again, so this only decides between
            // playing and not.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // With no service, or another playlist playing, the bar is reset and the rows redrawn
            // so no row shows a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
