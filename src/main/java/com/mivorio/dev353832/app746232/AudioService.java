/*
 * Runs the one MediaPlayer behind every screen: commands arrive as start intents, bound callers
 * read state and seek, and every change goes out as a local broadcast. playTrack is the only way
 * into playback: it releases the old player, marks the playlist position, announces the track and
 * prepares asynchronously, and onPrepared, onCompletion and onError take the state on from there.
 * A PLAY for a playlist the service does not hold is parked in pendingPlaylistId and autoStart
 * until a PlaylistManager hands that playlist over through the static hooks. Each state change is
 * also copied into the playlist's playerState.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: asset tracks from the playlist folder under assets/, remote
 * files and live streams by their address. The screens start it with the actions below, bind to it
 * through LocalBinder, and follow it through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no player, Preparing means prepareAsync is pending, and Playing and Paused
     * mean a prepared player whose position and duration can be read.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev353832.app746232.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio";
    /**
     * A fixed id, so each startForeground in playTrack replaces the one ongoing notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' static hooks. */
    private static volatile AudioService instance;

    /** The track a delayed start plays, see setAutoStart. The screens reset it on every hand-over. */
    public int startIndex;
    /**
     * Lets START or a playlist arrival begin playing startIndex; the first one that does clears
     * it.
     */
    private boolean autoStart;
    /** The playlist a PLAY is waiting for while its PlaylistManager loads it. */
    private String pendingPlaylistId;
    /**
     * At most one manager receiver is registered at a time, and listenToManager replaces it.
     */
    private BroadcastReceiver managerReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Holds the last EXTRA_PLAYER_TYPE seen; a command without the extra keeps the previous value,
     * which rides along on every state broadcast.
     */
    private int playerType;
    /**
     * Main-looper handler, so hand-overs from any thread reach playlistArrived on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Hands a playlist a PlaylistManager has loaded to the service; may be called on any thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Hands over the playlist a PlaylistManager has expanded; may be called on any thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // The null check runs on the caller's thread, and playlistArrived then decides on the
            // main thread whether this is the awaited playlist.
            service.handler.post(new Runnable() {
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, once the handler and broadcast manager exist, because deliver uses the handler
        // as soon as instance is visible.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY keeps the system from restarting the
        // service with one.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_START.equals(action)) {
            // START acts only when a delayed start is armed and startIndex fits the held playlist;
            // autoStart is cleared first, so a second START does not restart the track.
            if (autoStart && playlist != null && playlist.isValidIndex(startIndex)) {
                autoStart = false;
                playTrack(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless a track is playing, so it does nothing while Preparing or
            // Stopped.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP ends the service as well as playback.
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            // Only a move the playlist accepts starts a track; a false result leaves the player as
            // it is.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes the paused track. A PLAY for a playlist the service does not
     * hold (a download finished after its screen closed) has the PlaylistManager load it first.
     */
    private void play(Intent intent) {
        // An absent index reads as -1.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only a PLAY that names both a playlist and a way to load it, for a playlist other than
        // the held one, takes the deferred path. For example, with playlist A held and an intent
        // naming B with a load intent, playback stops and B is requested.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The current track stops before the load is requested, so nothing plays while B is
            // loading.
            stop();
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // The receiver is registered before the load is requested, so a quick failure reply
            // still finds it.
            listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is handled like a failed load.
                pendingFailed();
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An invalid index falls back to the playlist's current track; if that is invalid too, the
        // playlist is advanced once and its new current index is used.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Asking for the track that is already loaded does not restart it: a paused track resumes,
        // and a playing or preparing one is left alone.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /** The manager's broadcasts tell when the awaited playlist could not be loaded. */
    private void listenToManager(String managerPrefix) {
        // The old receiver is always removed, even when managerPrefix is null and no new one is
        // registered.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (managerPrefix == null) {
            return;
        }
        // Both the manager's not-loaded and error broadcasts end the wait; a successful load
        // arrives through onPlaylistLoaded instead.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pendingFailed();
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void pendingFailed() {
        // Does nothing once the wait is over, so a late failure after the playlist has arrived, or
        // a second failure broadcast, sends no error.
        if (pendingPlaylistId != null) {
            pendingPlaylistId = null;
            autoStart = false;
            sendError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void playlistArrived(Playlist loaded) {
        // Another playlist, a hand-over after the wait was abandoned, or an index the loaded
        // playlist lacks is ignored, and in the last case the wait goes on.
        if (autoStart && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(startIndex)) {
            pendingPlaylistId = null;
            autoStart = false;
            playlist = loaded;
            playTrack(startIndex);
        }
    }

    private void playTrack(int index) {
        // The old player is released before the new one exists, so two never play over each other.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An untitled track is announced by its uri.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder under assets/, so folder demo
                // with uri a.mp3 opens demo/a.mp3; a null or empty folder opens uri from the
                // assets root.
                String name = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer keeps its own reference to the descriptor, so it is closed as
                    // soon as setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once, and playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure stops everything and broadcasts an error naming the uri, so the
            // state never reaches Preparing.
            failed(currentItem.uri);
            return;
        }
        setState(PlayerState.Preparing);
        // The service goes foreground only once a track is being prepared, with a notification
        // showing the new now-playing text.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides whether anything follows; otherwise playback
        // stops, but the service keeps running.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed(currentItem != null ? currentItem.uri : "");
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    private void failed(String uri) {
        releasePlayer();
        stopForeground(true);
        setState(PlayerState.Stopped);
        sendError(getString(R.string.audio_error_unplayable, uri));
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // Every call is broadcast, even one that sets the same state again, together with the
        // current player type.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // null becomes an empty string, so receivers and the notification never get null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT to match, as the filter in
        // listenToManager does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** A tap on the notification opens the screen that owns the playlist. */
    private Notification buildNotification() {
        // The playlist id serves as the activity class name, so a tap brings up that screen;
        // SINGLE_TOP reuses it when it is already on top, and the extra fromNotification is set to
        // true.
        Intent open = new Intent().setClassName(this, playlist.id != null ? playlist.id : "")
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Clearing instance stops the static hooks from posting new hand-overs to this service.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, autoStart or any pending wait.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With auto-start on, START plays startIndex, and a playlist awaited from a PlaylistManager plays on arrival. */
    public void setAutoStart(boolean autoStart) {
        // Turning it off also abandons any playlist being awaited, so a later arrival does not
        // start playing.
        this.autoStart = autoStart;
        if (!autoStart) {
            pendingPlaylistId = null;
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A live stream is playing or about to. */
    public boolean isStreaming() {
        // Preparing counts too, so a stream that is still buffering already reports true.
        return state != PlayerState.Stopped && currentItem != null && currentItem.type.isLiveStream();
    }

    /** A prepared track: its position and duration can be read. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // -1 while stopped or preparing; getDuration follows the same rule.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * Ignored unless a track is prepared; the broadcast carries the requested position, not the
     * one MediaPlayer settles on.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held, and there is no setter here.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let bound callers build command intents without the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
