/*
 * Shows one fixed audio playlist with player controls, a seek bar and a per-track context menu,
 * and keeps it in step with a bound AudioService (playback) and AudioCacheService (offline
 * copies). The playlist is either built at once from four resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio264072_PlaylistManager and handed back
 * through its static current playlist when PlaylistManagerReceiver gets PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED. onStart binds both services and registers three local receivers; onStop
 * unbinds, unregisters and saves an expandable playlist, so every visible period has one bind and
 * one registration. Shuffle and repeat modes live in a named SharedPreferences file and are copied
 * into both the local and the service playlist. Track info, ringtone setting and sharing go
 * through legacy managed dialogs, the write-settings screen and the runtime storage permission,
 * with pending state kept in fields between the callbacks.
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

public class Audio264072 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Int colors are packed as: alpha-red-green-blue
    private int normalColor = -536870913;
    /**
     * Starts equal to normalColor; applyThemeColor replaces it with the toolbar theme's accent.
     * updateShuffleIndicator and updateRepeatIndicator use it for the sequential and repeat-off
     * looks.
     */
    private int accentColor = -536870913;
    /**
     * -1 means not yet loaded. onCreate fills it from AppInfo.getAppNameResId, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Written only by onToolbarSwatchReady when the swatch colour is not -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    
    // HTML scanning info
    volatile String lastBadHtml;
    
    // Info dialog
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is saved, and onCreate
     * passes a max age of 0 to the playlist load when it was true, or when a fetch was in flight.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, so the same text position survives a rotation. showTrackInfo
     * and resetTrackInfoScroll set it back to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what onPrepareDialog shows in the info dialog. Each one is saved and
     * restored by name, and a null or empty value hides its heading, divider line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showDialog so that
     * onPrepareDialog can read it. It is saved as a Parcelable, and a non-null value after
     * recreation counts as pending track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch: HtmlInfoTask, AssetInfoTask or ItemInfoLoader. Cancelling the
     * progress dialog and onDestroy call cancel(true) on it. showTrackInfo and dismissLoadingState
     * clear it, so a later cancel finds nothing to stop.
     */
    TrackInfoTask pendingTask;
    
    private boolean activityRetained;
    
    // Pending set ringtone/notification/alarm info
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Holds one of RINGTONE_SET_* while a ringtone, notification or alarm request waits for the
     * write-settings screen or the storage permission, and pendingPermissionTrack holds the track
     * index. -1 in both means nothing is pending. Every ending path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Found without a null check in onCreate, so audio_main must contain R.id.recycler.
     * playTrackAt and onClick also read its adapter directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is made on first use and reused by showToast, so repeated shuffle or repeat taps
     * change the text of the same toast.
     */
    private Toast toast = null;
    
    /**
     * Taken from the LocalBinder's serviceRef when the player connection arrives. It stays null
     * until then and again after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    
    /**
     * When true, refreshList or the player connection starts track 0 once a playlist and the
     * service are both present. onCreate sets it false, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    
    private int lastRotation = -1;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the playlist
     * manager. It selects manager loading in onCreate, saving in onStop and the reload check in
     * onRestart. It is saved so that a recreation during a load keeps the same mode.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

    // Refresh action
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it through showRefreshAction. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshVisible;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; when it is false the item is
     * removed and refreshItem becomes null.
     */
    private boolean needRefresh;
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null. This pairing keeps every start and stop at
     * exactly one registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection. Other code tests audioCacheService for null rather than this flag.
     */
    private boolean cacheBound;
    /**
     * onStop cancels it and clears the field if one is running.
     */
    private CleanupTask cacheTask;

    // Playlist
    private Playlist playlist;
    
    // Cache item reference
    private CacheListener cacheItemRef;

    /**
     * Only the player connection sets this. The cache service is bound and unbound alongside it in
     * onStart and onStop, so both binds share these two flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read both when building the track context menu and again when an item is
     * chosen, so a disabled action does nothing even if its item is present.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    
    /**
     * When true the share item is shown as an always-visible toolbar action with a share icon;
     * when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Looked up again on every updateSeekBarAndLabels call and set to null in onStop, so a new
     * layout after recreation is picked up.
     */
    private SeekBar seekBar;

    // Blink timer
    private boolean blinkVisible = false;

    /**
     * Made with the no-argument constructor on the thread that creates the activity, so its posts
     * run on the UI thread. showTrackInfo relies on this when a background task reports back.
     */
    private final Handler uiHandler = new Handler();

    // Parent activity checks
    private static final MivorioActivity.ParentChecker parentCheck = new MivorioActivity.ParentChecker();

    // Toolbar controls
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    // Title
    private TextView titleView;
    /**
     * The title text last shown. setTrackTitle always stores it, even when the view is missing. It
     * is saved as "StatusText", and its comparison with the no_track string decides whether a new
     * title replaces it.
     */
    private String statusText;
    
    /**
     * updatePlayPauseButtons keeps exactly one of these two visible: pause while this playlist
     * plays, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	// Target track index for an action
	private int autoPlayTrack = -1;

    /**
     * The group of a context menu item chooses the action, and its item id carries the track
     * index. onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also
     * handles 11 to 19 for items that carry those groups.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_ADD_OFFLINE_QUEUED = 12;
    private static final int CONTEXT_GROUP_REMOVE_TRACK_FROM_OFFLINE_QUEUE = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_REMOVE_TRACK_FROM_OFFLINE = 19;

    /**
     * Permission request codes. ensureWritePermission passes the pending RINGTONE_SET_* value as
     * the code, and the values match, so 2 (notification) returns to onRequestPermissionsResult as
     * RINGTONE_WRITE_EXT_STORAGE_NOTIFICATION_SOUND.
     */
    private static final int RINGTONE_WRITE_EXT_STORAGE_RINGTONE = 1;
    private static final int RINGTONE_WRITE_EXT_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_WRITE_EXT_STORAGE_ALARM = 3;
    
    private static final int RINGTONE_SET_RINGTONE = 1;
    private static final int RINGTONE_SET_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_SET_ALARM = 3;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow. The progress dialog
     * starts the fetch in onPrepareDialog, and the fetch result then opens DLG_TRACK_INFO.
     */
    static final int DLG_TRACK_INFO_PROGRESS = 3;
    static final int DLG_TRACK_INFO = 2;
	
	/**
	 * Runs when AudioService is bound. It brings the UI up to the service's state, settles which
	 * playlist object both sides use, and starts any auto-play that waited for the connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef is a reference that may already be cleared, so audioService can still be
			// null here; the code below checks it again before use.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			
            // Refreshes the controls before the playlist is settled. If the service is already
            // paused on this list, the time label starts blinking.
            updateSeekBarAndLabels();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            // If the service holds the same logical playlist, its object is adopted, so the
            // current index and player state are shared and the adapter shows the service's copy.
            // If the service has none or an empty one, ours is sent. A different non-empty service
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and takes priority
                // over autoPlayPending. Both are consumed here once, so a reconnection does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

			// Runs last because getShuffleModeOrDefault and getRepeatModeOrDefault may fall back
			// to the service, which exists only now.
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    
    /**
     * Binds the cache service and sets up its cache files as soon as the connection arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        	cacheBound = true;
        	
            // selectCurrentCache runs on the shared audio_cache.dat before mergeAndDelete runs on
            // Audio264072_cache.dat. Keep this order and both fixed names.
            audioCacheService.selectCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio264072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheItemRef is dropped together with the binding. audioCacheService keeps its
            // reference, so later calls may still reach the disconnected service.
            cacheBound = false;
            cacheItemRef = null;
        }
    };

    /**
     * Toggles the current-time label each time BlinkTimer runs this. The stored flag is applied
     * before it is flipped, so two runs give one visible and one invisible phase. startBlink runs
     * it while paused; resetBlinkLabel stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                	visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying() is
     * true, so pausing or stopping ends the loop until updateSeekBarAndLabels starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition() returns -1 when there is no position. The label then shows 0:00
                // and the raw -1 goes to the seek bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                	seekBar.setProgress(position);
                	setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	@Override
	protected final boolean isToolbarEnabled() {
        return true;
    }
    
	@Override
    protected final boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected final boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected final String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio264072_activity_title);
    }
    
    @Override
    protected final String getActivityTypeForAnalytics() {
    	return "Audio";
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
    	return "Audio"
                .toLowerCase()
                + "_event";
    }
    
    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the list is set
     * up before saved state can call refreshList, and the playlist source is chosen only after
     * saved state and intent extras are read.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set window title
        setToolbarTitle(R.string.Audio264072_activity_title);
        
        // Music controls stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) keeps whatever id R.layout.music_controls gives its root
        // instead of replacing it with the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        // Hook up control buttons
        // Play
        if (playButton == null) {
            // The buttons are looked up lazily, the same way as in updatePlayPauseButtons, so
            // either place may be first to cache them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        // Previous
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        // Next
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // Shuffle indicator/button
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        // Repeat indicator/button
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so notifyDataSetChanged does not relayout the parent.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
        	appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // running. Either case later forces a fresh playlist load with max age 0.
        if (savedInstanceState != null) {
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	
            // A saved pendingItem means the fetch was cut short by recreation. The restored
            // progress dialog's onPrepareDialog starts it again from this item.
            if (pendingItem != null) {
            	trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            // These three flags come back before the playlist branch below. On a recreation during
            // loading they are not recomputed, so the menu looks the same as before.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
        	// The default of -1 means no auto-play. A valid index is played when refreshList or
        	// the player connection first has both a playlist and the service.
        	autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
        	activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; autoPlayTrack is the only auto-play request read from the
        // intent.
        autoPlayPending = false;
        
        // Check for active load...
        if (!Audio264072_PlaylistManager.isLoading(this)) {
        	// Not loading, so proceed to load via new task
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio264072_track_types, R.array.Audio264072_track_files);
	        // Expandable playlists are never built here: the manager loads the JSON file and the
	        // playlist only arrives with the PLAYLIST_LOADED broadcast, so playlist stays null
	        // until then.
	        if (playlistExpandable) {
	        	needRefresh = true;
	        	// While the info dialog was open or pending, a max age of 0 is passed. Otherwise
	        	// the max age is the manager's default, one day.
	        	requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? Audio264072_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
	        } else {
	            // The non-expandable path builds the playlist at once from the files, titles,
	            // descriptions and types arrays, with the stored shuffle and repeat modes, and
	            // shows it right away.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.path = "Audio264072/playlist_746232_353832_264072";
	            Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio264072_track_files, R.array.Audio264072_track_titles, R.array.Audio264072_track_descriptions, R.array.Audio264072_track_types);
	            
	            tracks.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
            	tracks.shuffleMode = getShuffleModeOrDefault();
            	tracks.repeatMode = getRepeatModeOrDefault();
            	tracks.ownerName = getClass().getName();
            	
	            playlist = tracks.build();
	            // The playlist is ready, so the adapter can be created now; auto-play still waits
	            // for the service connection.
	            refreshList();
	        }
        } else {
    		// A load is already running. On a fresh start the expandable flags are computed again;
    		// on recreation they came from saved state. The playlist arrives later through the
    		// receiver.
    		if (savedInstanceState == null) {
        		needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio264072_track_types, R.array.Audio264072_track_files);
    		}
    		// If the manager is expanding, the refresh progress is shown or remembered in
    		// refreshVisible until the menu exists.
    		if (Audio264072_PlaylistManager.isExpanding(this)) {
    			showRefreshAction();
    		}
        }
        
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ad
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Check rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null) {
	    	lastRotation = display.getRotation();
        }

		// -1 asks applyThemeColor to take its colours from the toolbar theme; onToolbarSwatchReady
		// calls it again later with a real colour.
		applyThemeColor(-1);
    }

    /**
     * Chooses normalColor and accentColor and tints the controls with them. With -1 the toolbar
     * theme's text colour becomes normalColor; if the theme attribute resolves to 0, normalColor
     * keeps its previous value. accentColor is then read from the same theme with normalColor as
     * its fallback.
     */
    private void applyThemeColor(int appAccentColor) {
        // Accent toolbar.
        if (appAccentColor == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                appAccentColor = ThemeAttrs.getToolbarTextColor(
                        ThemeAttrs.getThemeContext(this, toolbarTheme));
                normalColor = appAccentColor;
            }
        } else {
            // Set colors
            normalColor = appAccentColor;
        }
        
        // accentColor starts as normalColor, so a missing toolbar theme makes the shuffle and
        // repeat indicators match the other controls.
        accentColor = normalColor;
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeAttrs.getAccentColor(
                    ThemeAttrs.getThemeContext(this, toolbarTheme), normalColor);
        }
        
        // Highlighted buttons
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // Play, pause, title, current and total time, previous and next get normalColor; only the
        // shuffle and repeat indicators get accentColor.
        if (playIcon != null) {
            playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(normalColor);
        }
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(normalColor);
        }
        
        // Normal buttons
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Accented buttons
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Normal text
        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(normalColor);
        }
    }

    /**
     * Asks the playlist manager service to load Audio264072_playlist.json. The action and extra
     * names must match what Audio264072_PlaylistManager reads. maxAgeMillisecs is sent as the
     * MAX_AGE_MILLISECS extra.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.action.LOAD", 
        null, this, Audio264072_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264072_playlist.json");
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        
        // startService returns at once. The loaded playlist is picked up by
        // PlaylistManagerReceiver, which onStart registers.
        startService(intent);
    }
 
    
    /**
     * Returns false for a null URI and for the URI stored in lastBadHtml. For example, with
     * lastBadHtml equal to a stream's URI, onPrepareDialog skips HtmlInfoTask for that stream and
     * shows the dialog with empty stream data.
     */
    private boolean isNewSource(String url) {
		return url != null && !url.equals(lastBadHtml); 
    }

    /**
     * Needs the bound cache service. A null or empty file name counts as not present; otherwise
     * the answer comes from the file system at the service's item path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
    @Override
    public final void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	
    	// Restore is done in the onCreate method
    }
    
    /**
     * Every key written here must match the one onCreate reads: pending item, last failed stream,
     * dialog state, info fields, refresh flags, expandable flag and title text.
     */
    @Override
    public final void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	
    	if (pendingItem != null) {
        	state.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	state.putString("LastBad7Html", lastBadHtml);
    	
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll position is measured only while the dialog is showing and its view exists.
    	// Otherwise no TrackInfoScrollY is written, and onCreate's default of 0 applies.
    	if (showingTrackInfo && trackInfoView != null) {
    		View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
    		if (trackInfoScroller != null) {
    			trackInfoScrollY = trackInfoScroller.getScrollY();
	    		state.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);
        
        state.putBoolean("StartProgressWhenActionReady", refreshVisible);
        
        state.putBoolean("NeedRefreshAction", needRefresh);
        
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        state.putString("StatusText", statusText);
    }
    
    /**
     * Stores the first fully visible row in the activity's own preferences, plus the playlist's
     * player state and current index when a playlist exists. onPause and the refresh item call it
     * so that restoreListScroll can come back to the same row.
     */
    private void saveListState() {
        if (layoutManager == null) {
        	return;
        }
        // NO_POSITION (-1) occurs when no row is fully visible, for example an empty list; it is
        // stored as 0.
        int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visibleIndex == RecyclerView.NO_POSITION) {
        	visibleIndex = 0;
        }
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
        	return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
        	return;
        }
        // commit() writes synchronously, so the value is on disk before onPause returns.
        editor.putInt("listIndex", visibleIndex);
        if (playlist != null) {
        	editor.putString("playerState", playlist.playerState.name());
        	editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }
    
    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Shows the current playlist and then handles any auto-play that waited for one. The adapter
     * is created once; later calls only swap its playlist. Auto-play needs both a playlist and the
     * service.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
    	
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264072);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        
        if (playlist == null || audioService == null) {
        	return;
        }
        
        if (autoPlayTrack >= 0) {
        	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        	// Reads as isStopped() || (isPaused() && !sameList). A stopped service always starts
        	// the track; a service paused on this same list is left paused; one paused on another
        	// list switches.
        	if (audioService.isStopped() || audioService.isPaused() && !sameList) {
        		playTrackAt(autoPlayTrack);
        	}
    		// The requested track is consumed whether or not it was played, so returning to the
    		// activity does not replay it.
    		autoPlayTrack = -1;
        } else {
        	if (!autoPlayPending) {
        		return;
        	}
        	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
	        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
	        	playTrackAt(0);
	        }
        }
        autoPlayPending = false;
    }

    /**
     * Called when a fetch finishes, possibly off the UI thread, so the UI work is posted to
     * uiHandler. Pending fields are cleared first so that cancelling the progress dialog
     * afterwards stops nothing.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		this.pendingItem = null;
		
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public final void run() {
                // The progress dialog is removed before the info dialog opens, so they are never
                // both on screen.
                removeDialog(DLG_TRACK_INFO_PROGRESS);

                String shoutcastText;
                // ShoutcastInfo.empty() is compared by reference, so only that shared instance or
                // null counts as no stream data.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                    // Non-SHOUTcast stream
                    infoTitle = trackItem.title;
                    shoutcastText = "";
                } else {
                    // SHOUTcast stream
                    String separator = System.getProperty("line.separator");
                    // With a song title, the track title and song title are joined by a blank
                    // line, for example "Station", a blank line, then "Song". An empty song title
                    // leaves just the track title.
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        infoTitle = trackItem.title + separator + separator + shoutcastInfo.getSongTitle();
                    } else {
                        infoTitle = trackItem.title;
                    }
                    StringBuilder sb = new StringBuilder();
                    // A non-zero status counts as online. The lines that follow are status,
                    // current and unique listeners, peak, maximum and bitrate, each ending in the
                    // platform line separator except the last.
                    String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    sb.append(status).append(separator);
                    String current = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                    sb.append(current).append(separator);
                    String peak = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                    sb.append(peak).append(separator);
                    String max = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                    sb.append(max).append(separator);
                    String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    sb.append(bitrate);
                    shoutcastText = sb.toString();
                }
                // This path fills only title, stream data and description; artist, album and year
                // are blank, so onPrepareDialog hides those rows.
                infoShoutcast = shoutcastText;
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = trackItem.description;

                // The new dialog starts at the top, and showingTrackInfo makes onPrepareDialog
                // fill the views during the showDialog that follows.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO);
                isNewSource(trackItem.uri);
            }
		});
    }
    
    /**
     * Ends the fetch, as showTrackInfo does first: a later cancel of the progress dialog finds
     * nothing to cancel, and a recreation does not start the fetch again.
     */
    void dismissLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog's views are filled from the info fields by onPrepareDialog, which the
     * showDialog(DLG_TRACK_INFO) that follows runs; there is nothing to push before it.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * The scroll position restarts at the top. The info fields stay: the tag callback calls this
     * after filling them.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * When the menu item exists, expanding its action view shows the progress and the request is
     * done. Otherwise refreshVisible keeps the request until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		refreshVisible = false;
    	} else {
    		refreshVisible = true;
    	}
    }
    
    /**
     * Collapses the progress if the item exists and always clears the pending request, so a later
     * menu build does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

	/**
	 * Builds the options menu from audio_list_options_menu, then adjusts the share and refresh
	 * items according to the flags below.
	 */
	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while refresh is offered. When it is null, showRefreshAction
        // and hideRefreshAction change only the flag.
        if (needRefresh) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (refreshVisible) {
        		showRefreshAction();
        	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
    	// Ticks the submenu entry for the stored mode; any mode other than SEQUENTIAL ticks
    	// "shuffle on".
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
            	Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            	int shuffleResId = 
            			Playlist.ShuffleMode.SEQUENTIAL == shuffleMode 
            				? R.id.shuffle_mode_off 
            				: R.id.shuffle_mode_on;
            	MenuItem selected = shuffleMenu.findItem(shuffleResId);
            	if (selected != null) {
            		selected.setChecked(true);
            	}
            }
    	}
    	
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		if (repeatMenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
    			int repeatResId = R.id.repeat_mode_off; 
    			// OFF and any mode other than the two named ones fall through to repeat_mode_off.
    			switch (repeatMode) {
    			case ALL_TRACKS:
    				repeatResId = R.id.repeat_mode_all;
    				break;
    			case ONE_TRACK:
    				repeatResId = R.id.repeat_mode_single;
    				break;
    			default:
    				break;
    			}
    			MenuItem selected = repeatMenu.findItem(repeatResId);
    			if (selected != null) {
    				selected.setChecked(true);
    			}
    		}
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles the toolbar items. Cases that set handled return true; the rest return the result of
	 * super.
	 */
	@Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
        	case R.id.share:
        	{
        		// The share text is built in three steps. If the service has a track: "listening
        		// to" the now-playing text, unless it is empty or equals no_track, then the track
        		// URI after a space. Otherwise the playlist's current item through
        		// buildNowPlayingText. If the text is still empty, the app name.
        		String shareText = "";
        		// Use message similar to notification
        		if (audioService != null && audioService.hasTrack()) {
	        		String trackTitle = audioService.getNowPlayingText();
	        		if (trackTitle != null 
	        				&& trackTitle.length() > 0
	        				&& !trackTitle.equals(getString(R.string.no_track))) {
	        			shareText = getString(R.string.listening_to, trackTitle);
	        		}
		        	AudioItem playingTrack = audioService.getCurrentItem();
		        	if (playingTrack != null && playingTrack.hasUri()) {
		        		if (shareText.length() > 0) {
			        		shareText += " ";
		        		}
		        		shareText += playingTrack.uri;
		        	}
        		} else {
                    // With no current item (index -1) the text stays empty, and the app-name text
                    // below is used.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
        		}
    			if (shareText.length() == 0) {
    				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
    			}

        		intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/plain");
        		intent.putExtra(Intent.EXTRA_TEXT, shareText);

        		startActivity(intent);
        		
    			handled = true;
    			break;
        	}
    		// Saves the list position first, because the expanded playlist replaces the adapter's
    		// data and refreshList scrolls back to the saved row.
    		case R.id.refresh:
    		{
            	saveListState();
        		expandPlaylist();
        		
               	getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        	}
            // Always answers with the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // handled stays false for both shuffle items, so the return value comes from super
            // even though the mode has been changed.
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            // The repeat items act only when a playlist exists; without one they fall through to
            // super.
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
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Comes back from the write-settings screen. If the setting is now granted, the pending action
     * continues through ensureWritePermission, which may still ask for storage access. If not, the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
	        case REQ_WRITE_SETTINGS:
	            if (canWriteSettings()) {
	            	// Try to continue with an action
	            	if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
	            		ensureWritePermission(pendingPermissionType, pendingPermissionTrack);
	            	}
	            } else {
	            	// Give up
	            	pendingPermissionType = -1;
	            	pendingPermissionTrack = -1;
	            }
	            break;
        }
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current index
     * (0 without a playlist). Pause and stop send the service's own actions. Previous and next
     * move playback only when this playlist is playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local current index moves and the list is redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
            // a toast that names the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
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
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
    	TelephonyManager manager = (TelephonyManager) 
    			getSystemService(Context.TELEPHONY_SERVICE);
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * From API 23 writing system settings needs the user's grant, checked by
     * Settings.System.canWrite; older versions have no such check.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }
    
    /**
     * The second permission stage, after write settings is granted. Without storage access it asks
     * the user (with a rationale dialog if the platform wants one), using the pending type as
     * request code, and returns; onRequestPermissionsResult continues. With access it sets the
     * sound at once and clears the pending fields.
     */
    private void ensureWritePermission(final int pendingType, final int pendingTrack) {
    	pendingPermissionType = pendingType;
    	pendingPermissionTrack = pendingTrack;
    	
    	// Check for permission
    	if (ContextCompat.checkSelfPermission(this, 
    			Manifest.permission.WRITE_EXTERNAL_STORAGE) 
    				!= PackageManager.PERMISSION_GRANTED) {
    		// We do not have access
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
    				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			// Ask if user wants to grant permission
    			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
	    				switch (which) {
		    				case DialogInterface.BUTTON_POSITIVE:
		    					// User wants to grant permission, so ask the system to do so
		    	            	ActivityCompat.requestPermissions(Audio264072.this,
		    	            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		    	            			pendingPermissionType);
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
    			},
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
        	            pendingPermissionType = -1;
        	            pendingPermissionTrack = -1;
    				}
    			});
    		} else {
	            // The request code is pendingType (1 to 3), and it arrives at
	            // onRequestPermissionsResult as the matching RINGTONE_WRITE_EXT_STORAGE_* case.
	            ActivityCompat.requestPermissions(this,
	            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	    			pendingType);
    		}
    		// Return now since we wait for callback to deal with permission result
    		return;
    	}
    	
    	// We have access, so continue
    	switch (pendingType) {
	    	// Each pending type maps to its RingtoneManager type; any other value does nothing and
	    	// the pending fields are still cleared.
	    	case RINGTONE_SET_RINGTONE:
	    		setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case RINGTONE_SET_NOTIFICATION_SOUND:
	    		setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case RINGTONE_SET_ALARM:
	    		setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
    	}
    	pendingPermissionType = -1;
    	pendingPermissionTrack = -1;
    }
    
    /**
     * Continues the storage request started in ensureWritePermission. The request code names the
     * sound type, and the track index comes from pendingPermissionTrack.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
    	switch(requestCode) {
        	case RINGTONE_WRITE_EXT_STORAGE_RINGTONE:
        		// grantResults is empty when the request was interrupted, and the action is then
        		// dropped like a denial.
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        		}
        		break;
        	case RINGTONE_WRITE_EXT_STORAGE_NOTIFICATION_SOUND:
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        		}
        		break;
        	case RINGTONE_WRITE_EXT_STORAGE_ALARM:
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        		}
        		break;
        	default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
    	}
    	
    	// Runs for every request code, including ones handed to super, so no pending action
    	// outlives one permission answer.
    	pendingPermissionType = -1;
    	pendingPermissionTrack = -1;
    }
    
    /**
     * The item id is the track index set in onCreateTrackContextMenu, and the group chooses the
     * action. Every listed group returns true, even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// -1 is the id of items added without a track, which are passed to super unchanged.
    	int index = item.getItemId();
        if (index == -1) {
        	return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
        // pendingItem must be set before showDialog, because onPrepareDialog for the progress
        // dialog reads it to start the fetch.
        case CONTEXT_GROUP_INFO:
            if (playlist != null) {
            	AudioItem sourceItem = playlist.getItem(index);
            	if (sourceItem != null) {
            		pendingItem = sourceItem;
                    showDialog(DLG_TRACK_INFO_PROGRESS);
            	}
            }
        	break;
        // Setting a sound takes two grants: write settings first, if the platform needs it, then
        // storage through ensureWritePermission. The track index travels in
        // pendingPermissionTrack.
        case CONTEXT_GROUP_RINGTONE:
			if (!ringtoneMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				ensureWritePermission(RINGTONE_SET_RINGTONE, index);
			} else {
				requestWriteSettingsPermission(
						RINGTONE_SET_RINGTONE, index);
			}
			break;
        case CONTEXT_GROUP_NOTIFICATION:
            if (!notificationMenuEnabled) {
                break;
            }
            if (canWriteSettings()) {
            	ensureWritePermission(RINGTONE_SET_NOTIFICATION_SOUND, index);
            } else {
				requestWriteSettingsPermission(
						RINGTONE_SET_NOTIFICATION_SOUND, index);
			}
            break;
        case CONTEXT_GROUP_ALARM:
            if (!alarmMenuEnabled) {
                break;
            }
			if (canWriteSettings()) {
	            ensureWritePermission(RINGTONE_SET_ALARM, index);
			} else {
				requestWriteSettingsPermission(
						RINGTONE_SET_ALARM, index);
			}
			break;
        // Shares one track's text, built the same way as the toolbar share for the current item,
        // with the app name as fallback when the text is empty.
        case CONTEXT_GROUP_SHARE:
        	if (shareMenuEnabled) {
        		intent = null;
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null) {
                		String shareText = buildNowPlayingText(audioItem);
    	    			if (shareText.length() == 0) {
    	    				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
    	    			}
    	
    	        		intent = new Intent(Intent.ACTION_SEND);
    	        		intent.setType("text/plain");
    	        		intent.putExtra(Intent.EXTRA_TEXT, shareText);
        			} else {
	        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		if (intent != null) {
        			startActivity(intent);
        		}
        	}
            break;
        // Offered only for remote, non-live tracks. A play intent for this track is wrapped in a
        // PendingIntent and given to the cache, so playback can start once the download is done.
        // The intent also carries the playlist id, the manager's action prefix, the title and a
        // PendingIntent that reloads the playlist file.
        case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(index);
        		if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                	// "Download and play" action
                	final int reqCode = IdGenerator.next();
                	// reqCode comes from IdGenerator.next(). PendingIntents that differ only in
                	// extras are treated as the same, so distinct request codes keep downloads of
                	// different tracks from sharing one PendingIntent.
                	String metaTitle = audioItem.title;
        			intent = new Intent("com.mivorio.dev353832.app746232.audio.action.PLAY",
        					null,
	                		this, 
	                		AudioService.class);
        			intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX",
        					index);
        			intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE",
        					0);
        			if (playlist != null) {
        				intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", playlist.id);
        			}
                    intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX", Audio264072_PlaylistManager.getActionPrefix());
            		if (metaTitle != null && !metaTitle.isEmpty()) {
	            		intent.putExtra("com.mivorio.dev353832.app746232.extra.TITLE", metaTitle);
            		}
        			Intent reloadIntent = Audio264072_PlaylistManager.buildLoadIntent(
        					this, "Audio264072_playlist.json");
        			intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));
        			
	                // Flags 0 means an existing PendingIntent with the same request code and
	                // intent is reused with its old extras.
	                final PendingIntent pendingIntent = PendingIntent.getService(
	                		this, 
	                		reqCode, 
	                		intent, 
	                		0);
	                if (pendingIntent == null) {
	                		Toast.makeText(
	                				this, 
	                				R.string.error_unable_to_start_audio_service, 
	                				Toast.LENGTH_LONG)
	                			.show();
	                } else {
                		// A bound cache service is called directly. Otherwise the cache service is
                		// started with a DOWNLOAD intent carrying the URI, auto-play and the play
                		// PendingIntent.
                		if (audioCacheService != null) {
                			audioCacheService.download(audioItem.uri, false, true, pendingIntent);
	                	} else {
		        			intent = new Intent(
		        					"com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD",
		        					null, 
		        					getApplicationContext(),
		        					AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
		        			intent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", true);
		        			intent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", pendingIntent);
		            		startService(intent);
	                	}
	                	getAnalyticsEventName();
	                	getActivityTitleForAnalytics();
	                }
        		}
        	}
        	break;
        // Queues a download without auto-play, through the bound service or a DOWNLOAD intent, for
        // remote non-live tracks only.
        case CONTEXT_GROUP_ADD_OFFLINE_QUEUED:
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(index);
        		if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            		if (audioCacheService == null) {
	        			intent = new Intent(
	        					"com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD",
	        					null, getApplicationContext(),
	        					AudioCacheService.class);
	        			intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
	        			intent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false);
	            		startService(intent);
            		} else {
            			audioCacheService.downloadDefault(audioItem.uri);
            		}
        		}
        	}
        	break;
        // Cancelling a queued download needs the bound cache service; without it nothing happens.
        case CONTEXT_GROUP_REMOVE_TRACK_FROM_OFFLINE_QUEUE:
        	if (playlist != null && audioCacheService != null) {
    			AudioItem audioItem = playlist.getItem(index);
    			if (audioItem != null) {
        			audioCacheService.cancelDownload(audioItem.uri);
    			}
        	}
        	break;
        // Both play groups start the chosen track through playTrackAt.
        case CONTEXT_GROUP_PLAY:
        case CONTEXT_GROUP_PLAY_NOW:
        	playTrackAt(index);
        	getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the service plays this playlist and the chosen track is its
        // current one; a menu on another row does nothing.
        case CONTEXT_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                // Only if this playlist is being played
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                	audioService.startIndex = 0;
                	audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case CONTEXT_GROUP_STOP:
            if (audioService != null && playlist != null) {
                // Only if this playlist is being played
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                	audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        // For the current track, playback seeks to 0 and its saved progress is cleared. For any
        // other track only the saved progress in the cache is cleared, which needs the cache
        // service. Either change redraws the list.
        case CONTEXT_GROUP_RESET:
            if (audioService != null && playlist != null) {
                boolean dirty = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                	audioService.startIndex = 0;
                	audioService.setAutoStart(false);
            	    audioService.seekTo(0);
            	    if (audioCacheService != null) {
            	    	audioCacheService.setItemProgress(playlist.getUri(index), 0);
            	    }
            	    dirty = true;
                } else if (audioCacheService != null) {
    	        	audioCacheService.setItemProgress(playlist.getUri(index), 0);
    	        	dirty = true;
                }
                if (dirty) {
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
                }
            }
            break;
        // Deletes the offline copy through the bound service, or through a DELETE intent to the
        // cache service when it is not bound.
        case CONTEXT_GROUP_REMOVE_TRACK_FROM_OFFLINE:
        	if (playlist != null) {
    			AudioItem audioItem = playlist.getItem(index);
    			if (audioItem != null) {
    				if (audioCacheService == null) {
	        			intent = new Intent(
	        					"com.mivorio.dev353832.app746232.AudioCache.action.DELETE",
	        					null,
		                		getApplicationContext(), 
		                		AudioCacheService.class);
	        			intent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri);
	            		startService(intent);
    				} else {
	        			audioCacheService.deleteItem(audioItem.uri);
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
     * The first permission stage on API 23 and up. It stores the pending action and, after
     * confirmation, opens the system page for this package's write-settings grant.
     * onActivityResult receives REQ_WRITE_SETTINGS when the user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    	pendingPermissionType = type;
    	pendingPermissionTrack = trackIndex;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// The positive button opens settings; the negative button, any other button and
				// cancel all drop the pending action.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
	                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    intent.setData(Uri.parse("package:com.mivorio.dev353832.app746232"));
	                    startActivityForResult(intent, REQ_WRITE_SETTINGS);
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
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
	            pendingPermissionType = -1;
	            pendingPermissionTrack = -1;
			}
		});
    }
    
    /**
     * Only expandable playlists react here. EXPANDED status starts a new expand. SAVED reloads the
     * file with the manager's default max age, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        	AdHelper.refresh();
            PlaylistStatus status = Audio264072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	requestPlaylistLoad(Audio264072_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }
    
    /**
     * Reads the player type, binds the player and cache services at most once, registers the three
     * local receivers, and brings the controls up to date.
     */
    @Override
    public final void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once: serviceBinding stays true until onStop unbinds, so repeated starts
        // before the connection arrives do not bind again.
        if (!serviceBound && !serviceBinding) {
        	// We are the caller, so we call to start
        	serviceBinding = true;
            // BIND_AUTO_CREATE creates each service if it is not running. This START intent is
            // only used to bind; playerConnection runs once the binding is made.
            Intent intent = new Intent("com.mivorio.dev353832.app746232.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The five actions cover playback state, now-playing text, position, track change and
        // errors. onReceive ignores all of them unless the service plays this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev353832.app746232.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may already be connected, for example after onStop and onStart, so the
        // controls are refreshed without waiting for a new connection.
        updateSeekBarAndLabels();
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. When it
     * plays this playlist with a track, the bar gets the duration as maximum and the position as
     * progress; for example 90000 and 30000 put the bar a third of the way. Otherwise everything
     * resets to 0:00 and no_track.
     */
    private void updateSeekBarAndLabels() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	        // isPlayingThisPlaylist already checks the service, so the outer null test adds
	        // nothing; both must hold to enable seeking.
	        if (audioService != null && isPlayingThisPlaylist()) {
	            seekBar.setEnabled(true);
	            
	            if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
	                
	                // The title is replaced only when no view is cached yet, nothing was shown, or
	                // no_track was shown, so a newer title from a broadcast is kept.
	                if (titleView == null
	                		|| statusText == null
	                		|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
	                }
	                
	                // -1 from getPosition or getDuration shows as 0:00.
	                int seekPosition = audioService.getPosition();
	                String timeText;
	                if (seekPosition != -1) {
	                	seekBar.setProgress(seekPosition);
	                	timeText = TimeFormat.format(seekPosition);
	                } else {
	                	seekBar.setProgress(0);
	                	timeText = "0:00";
	                }
	                setCurrentTimeText(timeText);
	                
	                int duration = audioService.getDuration();
	                timeText = duration != -1 ? TimeFormat.format(duration) : "0:00"; 
	                setTotalTimeText(timeText);
	
	                // Starts the once-a-second progressUpdater loop; it ends by itself when
	                // playback stops.
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
	            } else {
	            	seekBar.setProgress(0);
	            }
	            
	            // Only drags by the user seek, and only while this playlist plays. The label
	            // follows the drag either way.
	            seekBar.setOnSeekBarChangeListener(
	            		new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
	                    if (fromUser && audioService != null) {
	                        if (isPlayingThisPlaylist()) {
		                        audioService.seekTo(progress);
	                        }
	                        setCurrentTimeText(TimeFormat.format(progress));
	                    }
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
	            });
	
	            updatePlayPauseButtons(audioService.isPlaying());
	        } else {
	            // In this branch another or no playlist is playing: the bar is disabled, labels
	            // and title reset, blinking stops, and the list redraws so its rows can drop any
	            // now-playing marks.
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	
	            updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            resetBlinkLabel();
	
	            // Allow list to update any displayed now-playing text
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
    	}
    }

    /**
     * Clears the bar and the current-time label but leaves the total-time label and the maximum
     * unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * statusText is updated even when the view is missing, so the title saved in
     * onSaveInstanceState matches what was requested.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }
    
    private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
    }
    
    private void setTotalTimeText(String timeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeText);
    	}
    }
    
    /**
     * Pause is shown only when playing is true and the service plays this playlist; any other case
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = visible ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The playlist built here carries only path, modes and owner, and is set as the manager's
	 * current playlist before the service starts. The expanded playlist arrives with
	 * PLAYLIST_EXPANDED, and refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.action.EXPAND",
                null, 
                getApplicationContext(),
                Audio264072_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio264072/playlist_746232_353832_264072";
        expander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerName = getClass().getName();

		Audio264072_PlaylistManager.setCurrentPlaylist(expander.build());
		
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio264072_track_files);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio264072_track_titles);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio264072_track_descriptions);
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264072_track_types);
        
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", 
        		"Audio264072_playlist.json");
        // SAVE_AFTER_EXPANDING set to true asks the manager to write the result to
        // Audio264072_playlist.json, so the next start can load it instead of expanding again.
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
        		true);
        startService(intent);
        
        showRefreshAction();
    }
    
    /**
     * Builds the per-track menu; every item carries the row index as its id. An invalid index
     * leaves the menu empty. The ringtone item needs telephony, and each other item needs its own
     * menu flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
        	AudioItem trackInfo = playlist.getItem(itemId);
        	if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                menu.add(CONTEXT_GROUP_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        	} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneMenuEnabled && hasTelephony()) {
        		menu.add(CONTEXT_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationMenuEnabled) {
        		menu.add(CONTEXT_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmMenuEnabled) {
        		menu.add(CONTEXT_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareMenuEnabled) {
        		menu.add(CONTEXT_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        	}
        }
    }
    
    @Override
    protected final Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
            	// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            	// onSaveInstanceState reads its scroll position.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            	return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
						})
                        .create();
            // An indeterminate progress dialog. Cancelling it stops the running fetch and forgets
            // the pending item, so no info dialog follows. When no task is pending, the cancel
            // does nothing more.
            case DLG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (pendingTask != null) {
                        	pendingTask.cancel(true);
                        	pendingTask = null;
                            pendingItem = null;
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The managed dialog framework calls this before each showing. For the info dialog it copies
     * the info fields into the views; for the progress dialog it is where the fetch starts, so
     * each showDialog(DLG_TRACK_INFO_PROGRESS) starts a new one.
     */
    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
        switch (id) {
        	case DLG_TRACK_INFO:
        		// Nothing is filled unless showingTrackInfo is set and the view exists, so a
        		// dialog restored without that state keeps its old content.
        		if (showingTrackInfo && trackInfoView != null) {
		    		String displayText;
        			final ScrollView trackInfoScroller;
        			TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        			if (trackInfoTextView != null) {
	        			// A null or empty title shows the track_has_no_title text; the other
	        			// fields hide their rows instead.
	        			if (infoTitle == null || infoTitle.length() == 0) {
	        				displayText = getString(R.string.track_has_no_title);
	        			} else {
		        			displayText = infoTitle;
	        			}
	        			trackInfoTextView.setText(displayText);
        			}
        			View v;
        			TextView tv;
					v = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        			// Artist, album, year, stream data and description each follow the same rule:
        			// a non-empty value shows its heading, divider and text, and an empty or null
        			// value hides all three.
        			if (infoArtist != null && infoArtist.length() > 0) {
	        			if (v != null) v.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (tv != null) {
		        			tv.setText(infoArtist);
		        			tv.setVisibility(View.VISIBLE);
	        			}
				    } else {
				    	if (v != null) v.setVisibility(View.GONE);
				    	if (line != null) line.setVisibility(View.GONE);
				        if (tv != null) {
	        		    	tv.setVisibility(View.GONE);
				        }
				    }
        			v = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        			if (infoAlbum != null && infoAlbum.length() > 0) {
	        			if (v != null) v.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (tv != null) {
		        			tv.setText(infoAlbum);
		        			tv.setVisibility(View.VISIBLE);
	        			}
				    } else {
				    	if (v != null) v.setVisibility(View.GONE);
				    	if (line != null) line.setVisibility(View.GONE);
				        if (tv != null) {
	        		    	tv.setVisibility(View.GONE);
				        }
				    }
        			v = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        			if (infoYear != null && infoYear.length() > 0) {
	        			if (v != null) v.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (tv != null) {
		        			tv.setText(infoYear);
		        			tv.setVisibility(View.VISIBLE);
	        			}
				    } else {
				    	if (v != null) v.setVisibility(View.GONE);
				    	if (line != null) line.setVisibility(View.GONE);
				        if (tv != null) {
	        		    	tv.setVisibility(View.GONE);
				        }
				    }
        			v = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        			if (infoShoutcast != null && infoShoutcast.length() > 0) {
	        			if (v != null) v.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (tv != null) {
		        			tv.setText(infoShoutcast);
		        			tv.setVisibility(View.VISIBLE);
	        			}
				    } else {
				    	if (v != null) v.setVisibility(View.GONE);
				    	if (line != null) line.setVisibility(View.GONE);
				        if (tv != null) {
	        		    	tv.setVisibility(View.GONE);
				        }
				    }
        			v = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        			if (infoDescription != null && infoDescription.length() > 0) {
	        			if (v != null) v.setVisibility(View.VISIBLE);
	        			if (line != null) line.setVisibility(View.VISIBLE);
	        			if (tv != null) {
		        			tv.setText(infoDescription);
		        			tv.setVisibility(View.VISIBLE);
				    		trackInfoScroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    		if (trackInfoScroller != null) {
				    			// Restoring the scroll is posted so that it runs after the new
				    			// text is laid out; it only happens when a description is shown.
				    			trackInfoScroller.post(new Runnable() {
				    				@Override
				    				public final void run() {
									trackInfoScroller.scrollTo(0, trackInfoScrollY);
				    				}
				    			});
				    		}
	        			}
				    } else {
				    	if (v != null) v.setVisibility(View.GONE);
				    	if (line != null) line.setVisibility(View.GONE);
				        if (tv != null) {
	        		    	tv.setVisibility(View.GONE);
				        }
	    			}
        		}
        		break;
            case DLG_TRACK_INFO_PROGRESS:
            	// No pending item, for example after a recreation with nothing to fetch: the
            	// dialog is removed in a posted task, because it is still being prepared at this
            	// point.
            	final AudioItem item = pendingItem;
            	if (item == null) {
            		if (uiHandler != null) {
	            		uiHandler.post(new Runnable() {
	            			@Override
							public final void run() {
	                            removeDialog(DLG_TRACK_INFO_PROGRESS);
	            			}
	            		});
            		}
            		return;
            	}
            	
            	// Live streams are read as HTML by HtmlInfoTask unless their URI failed before;
            	// that failed case shows the dialog at once with empty stream data.
            	if (item.type.isLiveStream()) {
            		if (isNewSource(item.uri)) {
            			pendingItem = item;
            			// The helper also hears failures: onError keeps a failing stream in lastBadHtml.
            			HtmlInfoTask.DownloadListener streamHandler = new Audio264072_MetadataListener(this, item);
            			HtmlInfoTask task = new HtmlInfoTask(streamHandler);
            			pendingTask = task;
            			task.execute(new String[]{item.uri});
            			return;
            		}
            		showTrackInfo(item, ShoutcastInfo.empty());
            		return;
            	}
            	
            	// Non-live items are read for tags; pendingItem is set again so that a recreation
            	// while reading restarts the same fetch.
            	pendingItem = item;
                // Tags go to the helper, which fills artist, album and year (blank when they could
                // not be read) before showing the dialog.
                TrackDetailsCallback responseHandler = new Audio264072_TrackDetailsCallback(this, item);
                // Assets are opened by file descriptor, with the playlist folder as prefix when
                // there is one. For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                if (item.isAsset()) {
                	AssetInfoTask task = new AssetInfoTask(responseHandler);
                	pendingTask = task;
					try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch is abandoned and the dialog
						// shows the basic title and description with no tag rows.
						e.printStackTrace();
                    	pendingTask = null;
                        pendingItem = null;
                		if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                    			@Override
								public final void run() {
                                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                    			}
                            });
                		}
                		return;
					}
                }
            	// Other items go to ItemInfoLoader by URL. The stream task reports back through
            	// showTrackInfo, the two tag tasks through Audio264072_TrackDetailsCallback.
            	ItemInfoLoader task = new ItemInfoLoader(responseHandler);
            	pendingTask = task;
            	task.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Reloads the content ad into the same layout slot used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Saves the list position each time the activity leaves the front, so restoreListScroll
     * returns to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListState();
        
        activityRetained = false;
    }

    /**
     * Marks that the activity is being kept over a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	activityRetained = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves an expandable playlist, stops the cache task, unbinds both services,
     * unregisters the receivers, forgets cached views and hides refresh progress.
     */
    @Override
    public final void onStop() {
        super.onStop();
        
        // Saving is skipped while the manager is already saving or expanding, so two writers do
        // not touch the same file.
        if (playlistExpandable && !Audio264072_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylistToFile();
        }
        
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
    	// Unbinds also a bind still waiting for its connection; both flags reset so the next onStart
    	// binds again.
    	if (serviceBound || serviceBinding) {
	        unbindService(playerConnection);
	        unbindService(cacheConnection);
	        serviceBound = false;
	        serviceBinding = false;
    	}
    	if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next lookup, after a possible recreation, finds
        // the current layout.
        titleView = null;
        seekBar = null;

    	hideRefreshAction();
    }

    @Override
    protected final void onUserLeaveHint() {
    }
    
    /**
     * Makes trackIndex current and asks the service to play it. It does nothing more when the
     * adapter has no item at that index or the service is not connected. If the service is not
     * bound yet, it binds with the play intent so the connection callback refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
        	playlist.setCurrentIndex(trackIndex);
        }
        
        // Uses the adapter's item to check the index; an out-of-range index gives no item and
        // stops here, after the local current index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
        	item = adapter.getItem(trackIndex);
        } else {
        	item = null;
        }
        if (item == null || audioService == null) {
        	return;
        }

    	// The service always gets this activity's playlist, so playing from here switches it away
    	// from any other list.
    	audioService.setPlaylist(playlist);
    	audioService.startIndex = 0;
    	audioService.setAutoStart(false);

    	Intent intent = new Intent(audioService.getPlayAction(), 
                null,
                this, 
                audioService.getClass());
		intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX",
				trackIndex);
        startService(intent);
        // Forces setTrackTitle to look the view up again, and lets updateSeekBarAndLabels replace
        // the title with the new track's text.
        titleView = null;
        
        // When already bound, the controls are refreshed now; otherwise playerConnection does it
        // on connect.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
        	updateSeekBarAndLabels();
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking and makes the label visible again; nothing happens until the time view has
     * been cached.
     */
    private void resetBlinkLabel() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	
    /**
     * Turns a RingtoneManager type into its display name for toasts. Callers pass only alarm,
     * notification or ringtone; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage blocks setting a sound.
     */
    private static boolean isExternalStorageMounted() {
        String cardState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(cardState);
    }

    /**
     * True only when both sides exist and the service's playlist is the same logical playlist as
     * ours, as Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null
    			&& playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for the ringtone type. Each failing check shows its own toast. The item, playlist
     * folder and type then go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                    getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
        	if (playlist.isValidIndex(trackIndex)) {
            	audioItem = playlist.getItem(trackIndex);
        	}
        	if (audioItem != null) {
        		if (audioItem.type.isLiveStream()) {
        			Toast.makeText(this, 
        					getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
        					Toast.LENGTH_LONG).show();
    				return;
        		}

        		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
        			Toast.makeText(this,
        					R.string.unable_to_set_ringtone_on_wifi,
        					Toast.LENGTH_LONG).show();
        			return;
        		}

        		// Set with ringtone type
        		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            	setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM", audioItem);
            	setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            	setRingtoneIntent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", type);
            	startService(setRingtoneIntent);
        	} else {
        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	}
        } else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The same listener handles OK and Cancel, so it tells them apart by the which argument; the
     * cancel listener handles dismissal with the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
    		DialogInterface.OnCancelListener cancel) {
    	new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positive)
        .setNegativeButton(android.R.string.cancel, positive)
        .setOnCancelListener(cancel)
        .create()
        .show();
    }
    
	/**
	 * A tap plays the row; negative ids, such as a row no longer in the list, are ignored.
	 */
	@Override
	public final void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }

        // Single tap just plays.
        playTrackAt(itemId);

    	getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * A named preferences file, separate from the activity preferences used for list position,
     * that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.dev353832.app746232.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored name as a ShuffleMode, SEQUENTIAL when none is stored. valueOf throws on
     * a name that is not a constant, so only names written by setShuffleMode belong here.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		return Playlist.ShuffleMode.valueOf(prefs.getString(
    				"PLAYLIST_MODE", 
    				Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	return null;
    }
    
    private Playlist.RepeatMode loadSavedRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		return Playlist.RepeatMode.valueOf(prefs.getString(
    				"REPEAT_MODE", 
    				Playlist.RepeatMode.OFF.name()));
    	}
    	return null;
    }
    
    /**
     * Preferences come first. The playlist, the service and OFF are used in that order only when
     * loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
    	Playlist.RepeatMode mode = loadSavedRepeatMode();
    	if (mode == null) {
	        if (playlist != null) {
		        mode = playlist.repeatMode;
			} 
	        else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
		        else {
		        	mode = Playlist.RepeatMode.OFF;
		        }
	        }
    	}
    	return mode;
    }
    
    /**
     * Same order as the repeat lookup: stored value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
    	Playlist.ShuffleMode mode = loadSavedShuffleMode();
    	if (mode == null) {
	        if (playlist != null) {
		        mode = playlist.shuffleMode;
			} 
	        else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
		        else {
		        	mode = Playlist.ShuffleMode.SEQUENTIAL;
		        }
	        }
    	}
    	return mode;
    }

    /**
     * Refreshes both indicators from the stored modes; called after the service connects and after
     * a playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }
    
	/**
	 * SEQUENTIAL draws the shuffle icon in accentColor and SHUFFLE in normalColor. Any other mode
	 * gets the sequential look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	int color;
        	switch (shuffleMode) {
        		case SEQUENTIAL:
        			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			color = accentColor;
        			break;
        		case SHUFFLE:
        			color = normalColor;
        			break;
        		default:
        			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        			return;
        	}
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF uses the plain repeat icon in accentColor, and ONE_TRACK the repeat-one icon in
     * normalColor. ALL_TRACKS sets a colorPrimary filter, but the call after the switch sets
     * normalColor on it. Other modes return early with the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	int color = normalColor; 
        	switch (repeatMode) {
	        	case OFF:
                    repeatIndicator.setImageDrawable(
                    		getResources()
                    			.getDrawable(R.drawable.ic_repeat_black_24dp));
		            color = accentColor;
	        		break;
	        	case ONE_TRACK:
	        		// Show template meaning "repeat one"
	                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		break;
	        	case ALL_TRACKS:
	        		// Show template meaning "repeat all"
	                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
	        		break;
	        	default:
	                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	        		return;
	        }
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, and on the service's
	 * playlist, then updates the indicator, stores the mode name and shows the message if one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set in-memory mode flag
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        // Set service-level order flag
        Playlist servicePlaylist;
        if (audioService != null) { 
        	servicePlaylist = audioService.getPlaylist();
        } else {
        	servicePlaylist = null;
        }
        // The service's list is shuffled again only when its order differs from ours. When the
        // service holds our object, the shuffle above already applied and is not repeated.
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
        			&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
    			servicePlaylist.shuffle();
        	}
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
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
	 * Sends the mode to the service and the local playlist, then updates the indicator and stores
	 * the mode name so that getRepeatModeOrDefault returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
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
     * Null or empty messages show nothing; mode changes without a message, such as those from the
     * options menu, stay silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Builds the share text for one track: the title, then artist, album and year in brackets when
     * any is present, then the URI. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)" followed by the URI. With no title only the URI is used; the result is
     * always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
    	String nowPlayingText = "";
    	if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
            nowPlayingText = trackInfo.title;
            String album = trackInfo.album;
            boolean artistPresent = trackInfo.artist != null && trackInfo.artist.length() > 0;
            boolean albumPresent = album != null && album.length() > 0;
            boolean yearPresent = trackInfo.year != null && trackInfo.year.length() > 0;
            // Without an artist the bracket holds the album, plus ", year" when there is one, or
            // just the year.
            if (artistPresent || albumPresent || yearPresent) {
            	String trackDetails = nowPlayingText + " (";
        		if (artistPresent) {
        			// Artist, album optional
        			trackDetails += trackInfo.artist;
        			if (albumPresent) {
        				trackDetails += ", " + album;
        			}
        			// Year optional if artist
        			if (yearPresent) {
        				trackDetails += ", " + trackInfo.year;
        			}
        		} else {
        			if (albumPresent) {
        				// Album only
            			trackDetails += album;
        				// Year optional if album
        				if (yearPresent) {
        					trackDetails += ", " + trackInfo.year;
        				}
        			} else {
        				// Year only
        				trackDetails += trackInfo.year;
        			}
        		}
        		nowPlayingText = trackDetails + ")";
            }
            
    		if (trackInfo.hasUri()) {
    			if (nowPlayingText.length() > 0) {
    				nowPlayingText += " ";
    			}
    			nowPlayingText += trackInfo.uri;
    		}
    	} else  {
    		// With no usable title, a non-empty URI becomes the whole text; otherwise an empty
    		// string goes into listening_to.
    		String url = trackInfo == null ? null : trackInfo.uri;
    		if (url != null && url.length() > 0) {
    			nowPlayingText = trackInfo.uri;
    		}
    	}
    	return getString(R.string.listening_to, nowPlayingText);
    }

    // Pushes the loaded playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService == null || loaded == null) {
            return;
        }
        // With no service playlist the loaded one is handed over as it is. Otherwise the current
        // track is carried over before the handover.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds our current object, no index is copied. A different
            // object is used only when it is the same logical playlist; otherwise the service
            // keeps its own list.
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loaded)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when its item matches the service's current
                // item. Otherwise the current item is searched in the loaded list, first as an
                // item and then by URI; an item not found gives -1.
                if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = loaded.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = loaded.indexOf(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or beyond the loaded list leaves the loaded list's own current
                // index unchanged.
                if (loaded.isValidIndex(currentIndex)) {
                    loaded.setCurrentIndex(currentIndex);
                }
            }
            // The player state is copied so the list shows the same playing or paused state as the
            // service.
            loaded.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(loaded);
        audioService.startIndex = 0;
    }
    
    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * files and the player. It returns Boolean.TRUE when any record changed, and onPostExecute
     * then redraws the list. It checks isCancelled() between tracks, so onStop's cancel ends it
     * early.
     */
    final class CleanupTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads; it must be set before
         * execute.
         */
        Audio264072 audioActivity;
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
        	Playlist ourPlaylist = audioActivity.playlist;
        	boolean dirty = false;
        	
            if (ourPlaylist == null || audioActivity.audioCacheService == null) {
                return dirty;
            }
            
            // Both flags come from the same ConnectionPolicy.isAvailable() check.
            boolean cacheOn = ConnectionPolicy.isAvailable();
            boolean autoDownloadOn = ConnectionPolicy.isAvailable();
            
            // With the service present, the pass also stops stale playing records and writes the
            // current item's status; without it only downloaded records are checked.
            if (audioActivity.audioService != null) { 
            	boolean playing = audioActivity.playlist.isSamePlaylist(
            			audioActivity.audioService.getPlaylist());
            	// When another playlist is playing, AudioItem.empty() is used as the playing item,
            	// so no track here is taken for the current one.
            	AudioItem playingItem = playing ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
	            int itemCount = audioActivity.playlist.size();
	            for (int i = 0; i < itemCount && !isCancelled(); i++) {
	            	AudioItem ourItem = audioActivity.playlist.getItem(i);
	            	if (ourItem == null) {
	            		continue;
	            	}
	
	    			String itemUrl = ourItem.uri;
	    			boolean isPlayingItem = ourItem.isSameAs(playingItem);
	            	// A pinned download whose file is gone, or whose cache is unavailable, loses
	            	// its downloaded flag. An unpinned DOWNLOADED record is flagged downloaded
	            	// when its file exists and reset to NONE when it is missing.
	            	if (audioActivity.audioCacheService.isDownloaded(itemUrl)) {
	                    CacheItem downloadedItem = audioActivity.audioCacheService.getItem(itemUrl);
	        			if (downloadedItem.pinned) {
	                        if (!(cacheOn && audioActivity.cachedFileExists(downloadedItem.fileName))) {
	                    		audioActivity.audioCacheService.setItemDownloaded(itemUrl, false);
	        					dirty = true;
	                        }
	        			} else if (downloadedItem.state == CacheItem.CacheState.DOWNLOADED) {
	    					if (cacheOn && audioActivity.cachedFileExists(downloadedItem.fileName)) {
	                    		audioActivity.audioCacheService.setItemDownloaded(itemUrl, true);
	    					} else {
	                    		audioActivity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
	    					}
							dirty = true;
	        			}
	        			// This reads the record fetched before the updates above, so the QUEUED
	        			// and PLAYING checks see the state from the start of this step.
	        			CacheItem.CacheState itemStatus = downloadedItem.state;
	        			
	        			// Check for new auto-download
		                if (autoDownloadOn
		                		&& itemStatus == CacheItem.CacheState.QUEUED) {
	                        // Queued remote, non-live tracks are handed to downloadDefault; a
	                        // record marked PLAYING or STREAMING for a track that is not the
	                        // current one becomes STOPPED.
	                        if (ourItem.isRemote()
	            					&& !ourItem.type.isLiveStream()) {
		    					audioActivity.audioCacheService.downloadDefault(ourItem.uri);
		                    }
		                } else if ((itemStatus == CacheItem.CacheState.PLAYING
		                		|| itemStatus == CacheItem.CacheState.STREAMING)
		                		&& (!playing || !isPlayingItem)) {
	                		// Not playing now, so stop it
		                    audioActivity.audioCacheService.setItemStatus(
		                    		itemUrl, 
		                    		CacheItem.CacheState.STOPPED);
	    					dirty = true;
		                }
	            	}
	            	
	            	// Update the state of the currently playing item
	            	if (playing && isPlayingItem) {
	            		// The current item gets STREAMING or PLAYING while playing, PAUSED while
	            		// paused; in any other state it is skipped without a write.
	            		CacheItem.CacheState currentItemStatus;
		            	if (audioActivity.audioService.isPlaying()) {
			            	if (audioActivity.audioService.isStreaming()) {
			            		currentItemStatus = CacheItem.CacheState.STREAMING;
		            		} else {
		            			currentItemStatus = CacheItem.CacheState.PLAYING;
		            		}
		            	} else {
		            		if (!audioActivity.audioService.isPaused()) {
		            			continue;
		            		}
		            		currentItemStatus = CacheItem.CacheState.PAUSED;
		            	}
		            	audioActivity.audioCacheService.setItemStatus(
                        		itemUrl, 
                        		currentItemStatus);
	    				dirty = true;
	            	}
	            }
            } else {
	            // Without the service only downloaded records are reconciled, with the same pinned
	            // and DOWNLOADED rules as above; tracks that need no change are skipped by
	            // continue.
	            int itemCount = audioActivity.playlist.size();
	            for (int i = 0; i < itemCount && !isCancelled(); i++) {
	            	AudioItem ourItem = audioActivity.playlist.getItem(i);
	            	if (ourItem == null) {
	            		continue;
	            	}
	    			String itemUrl = ourItem.uri;
	            	if (audioActivity.audioCacheService.isDownloaded(itemUrl)) {
	                    CacheItem downloadedItem = audioActivity.audioCacheService.getItem(itemUrl);
	        			if (downloadedItem.pinned) {
	                        if (cacheOn && audioActivity.cachedFileExists(downloadedItem.fileName)) {
	                        	continue;
	                        }
                    		audioActivity.audioCacheService.setItemDownloaded(itemUrl, false);
	        			} else {
	        				if (downloadedItem.state != CacheItem.CacheState.DOWNLOADED) {
	        					continue;
	        				}
	    					if (cacheOn && audioActivity.cachedFileExists(downloadedItem.fileName)) {
	                    		audioActivity.audioCacheService.setItemDownloaded(itemUrl, true);
	    					} else {
	                    		audioActivity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
	    					}
	        			}
						dirty = true;
	            	}
	            }
            }

            return dirty;
        }
        
        /**
         * Redraws the list only when the pass changed something, was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
        	final Boolean dirty = (Boolean)result;
        	if (!isCancelled() && dirty && audioActivity.recyclerView != null) {
        		// Update list to display latest cache status
        		RecyclerView.Adapter adapter =  audioActivity.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	}
        }
    }
    
    /**
     * Colours the music controls bar with the toolbar swatch (unless it is -1) and then tints the
     * buttons with the swatch's accent.
     */
    @Override
    protected final void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    	if (toolbarColor != -1) {
	    	this.toolbarColor = toolbarColor;
	    	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    	if (musicControls != null) {
	    		musicControls.setBackgroundColor(this.toolbarColor);
	        }
    	}
    	
    	applyThemeColor(accentColor);
    }

	@Override
	protected final void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The class names come from R.array.activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Whether the parent can be reached is decided by parentCheck with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
	}
	
    /**
     * Hands the current playlist to the manager through its static current playlist, then asks it
     * to write Audio264072_playlist.json. The playlist must be set before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Audio264072_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264072_playlist.json");
        
		Audio264072_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this playlist;
     * broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
            	return;
            }

            if ("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.STATE");
                intent.getIntExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlayerState constant; valueOf throws on
                // anything else.
                switch (AudioService.PlayerState.valueOf(stateName)) {
					case Preparing:
		            	if (audioService != null) {
		            		setTrackTitle(audioService.getNowPlayingText());
		            	}
		            	updatePlayPauseButtons(true);
		                resetBlinkLabel();
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
		                setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and the buttons, and blanks the title unless it
					// already shows no_track, so the last track's name does not remain.
					case Stopped:
                        resetSeekBar();
                        
                        updatePlayPauseButtons(false);
                        resetBlinkLabel();                    
                        
		            	// Don't display old track
		            	if (statusText != null 
		            			&& !statusText.equals(getString(R.string.no_track))) {
		                    setTrackTitle("");
		            	}
                        
                        break;
					case Playing:
						updateSeekBarAndLabels();
		                updatePlayPauseButtons(true);
		                resetBlinkLabel();
						break;
					// Paused shows the play button and starts the time label blinking; Playing or
					// Preparing stops the blinking again.
					case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
						break;
					default:
						break;
	            }
                // Allow list to update any displayed now-playing text
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals(action)) {
            	// The position extra defaults to 0; the label is formatted from it the same way as
            	// in progressUpdater.
            	if (seekBar != null) {
	            	int seekPosition = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
	                setCurrentTimeText(TimeFormat.format(seekPosition));
	            }
            } else if ("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// An empty text becomes no_track. While the player is stopped, a real title is
            	// blanked unless no_track is already shown.
            	String titleText = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT");
            	if (titleText == null || titleText.length() == 0) {
            		titleText = getString(R.string.no_track);
            	} else if (audioService != null 
            			&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            		if (statusText != null 
            				&& !statusText.equals(getString(R.string.no_track))) {
                		titleText = "";
            		}
            	}
            	setTrackTitle(titleText);
            } else if ("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED".equals(action)) {
            	// nothing to do here now
            } else if ("com.mivorio.dev353832.app746232.broadcast.ERROR".equals(action)) {
            	String text = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
            	if (text != null) {
                	setTrackTitle(text);
            	}
            }
        }
    }
    
    /**
     * onStart registers no instance of this receiver, and its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * onStart registers it for RINGTONE_SET and ERROR from SetRingtoneService; onReceive only
     * compares the action with those two names.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev353832.app746232.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the manager's results: a loaded or expanded playlist, a request to expand when
     * nothing could be loaded, and errors that end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
            	// Check service-based playlist first as we usually want
            	// to stick with it (as it is the playing playlist)
            	boolean playing = false;
            	// Counts as playing when the service has no playlist or holds the same one; this
            	// decides below whether the loaded list replaces the service's.
            	if (audioService != null) {
            		Playlist playingPlaylist = audioService.getPlaylist();
            		if (playingPlaylist != null) {
            			if (playingPlaylist.isSamePlaylist(playlist)) {
	            			playing = true;
            			}
            		} else {
            			playing = true;
            		}
            	}
            	Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            	// The loaded playlist is read from the manager's static current playlist. The
            	// stored modes are applied before anything uses it, so a saved file does not
            	// override the user's choice.
            	Playlist loadedPlaylist = Audio264072_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		// Sync, list refresh and indicators run in this order, so the adapter shows
            		// the index carried over from the service.
            		syncServicePlaylist(playlist);
                    refreshList();
                    
                	updateModeIndicators();
                    
                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    savePlaylistToFile();
                    
                    if (playing) {
                    	audioService.setPlaylist(playlist);
                    	audioService.startIndex = 0;
                    }
	                
	            	updateSeekBarAndLabels();
	
	                if (audioService != null && isPlayingThisPlaylist()
	                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
	                    startBlink();
	                }
            	}
            } else if ("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Nothing could be loaded, so the playlist is rebuilt from the resource arrays and
            	// saved.
            	expandPlaylist();
            } else if ("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Check service-based playlist first as we usually want
            	// to stick with it (as it is the playing playlist)
            	boolean playing = false;
            	if (audioService != null) {
            		Playlist playingPlaylist = audioService.getPlaylist();
            		if (playingPlaylist != null) {
            			if (playingPlaylist.isSamePlaylist(playlist)) {
	            			playing = true;
            			}
            		} else {
            			playing = true;
            		}
            	}
            	Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            	Playlist loadedPlaylist = Audio264072_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
	                refreshList();
	                updateModeIndicators();
                    
                    if (playing) {
                    	audioService.setPlaylist(playlist);
                    	audioService.startIndex = 0;
                    }
            	}
                // Progress ends even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev353832.app746232.Audio264072.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING acts, by hiding
            	// the refresh progress.
            	String status = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		PlaylistStatus state = PlaylistStatus.valueOf(status);
            		switch (state) {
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
}
