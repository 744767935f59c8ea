/*
 * An Android screen that lists the tracks of one playlist and drives a bound playback service from
 * it. onStart binds the player and cache services and registers local broadcast receivers, and
 * onStop undoes all of it. The player receiver updates the seek bar, the time labels, the title
 * and the play/pause buttons only while the service's playlist matches the one shown here. The
 * playlist is either built directly from resource arrays or loaded and expanded by a separate
 * manager service, which reports back by broadcast and hands the result over through a static
 * holder. Repeat and shuffle modes are kept in shared preferences and copied onto both the shown
 * playlist and the service's playlist. A per-track context menu offers a track info dialog,
 * sharing, and setting the track as a sound after a write-settings and storage permission chain.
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

import com.mivorio.dev353832.app746232.Playlist.RepeatMode;
import com.mivorio.dev353832.app746232.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Rows report clicks and context menus through the two adapter callbacks. The View listener covers
 * the transport and mode buttons wired up in onCreate.
 */
public class Audio264070 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean	enableLogging = true;

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Group ids of the context menu entries, while the item id carries the track position. The
	 * ringtone, notification and alarm ids also serve as permission request codes and as
	 * pendingRingtoneType, which is how onRequestPermissionsResult knows which RingtoneManager
	 * type to set.
	 */
	private static final int	CONTEXT_MENU_GROUP_RINGTONE			= 1;
	private static final int	CONTEXT_MENU_GROUP_NOTIFICATION		= 2;
	private static final int	CONTEXT_MENU_GROUP_ALARM			= 3;
	private static final int	CONTEXT_MENU_GROUP_SHARE			= 4;
	private static final int	CONTEXT_MENU_GROUP_TRACK_INFO		= 6;
	private static final int	CONTEXT_MENU_GROUP_PLAY_NOW			= 11;
	private static final int	CONTEXT_MENU_GROUP_DOWNLOAD			= 12;
	private static final int	CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD	= 13;
	private static final int	CONTEXT_MENU_GROUP_PLAY_NEXT		= 14;
	private static final int	CONTEXT_MENU_GROUP_PLAY_LAST		= 15;
	private static final int	CONTEXT_MENU_GROUP_PLAY_PAUSE		= 16;
	private static final int	CONTEXT_MENU_GROUP_PLAY_STOP		= 17;
	private static final int	CONTEXT_MENU_GROUP_RESET_PROGRESS	= 18;
	private static final int	CONTEXT_MENU_GROUP_DELETE			= 19;

	/**
	 * Handles player broadcasts registered in onStart. Each broadcast is dropped unless the
	 * service is playing the playlist shown here, so playback started from another playlist leaves
	 * these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlayingThisPlaylist() )
				return;

			if ( "com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action) )
			{
				String playerStateStr = intent.getStringExtra( "com.mivorio.dev353832.app746232.extra.STATE" );
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra( "com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0 );

				// valueOf throws if the extra is missing or is not the name of a PlayerState.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
				switch ( playerState )
				{
					case Preparing:
					{
						// Preparing shows the pause button, because a new track is starting, and
						// puts the seek bar and the time label back to zero.
						if ( null != audioService )
							setTrackTitle( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						stopBlinking();

						if ( null != seekBar )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;
					}
					case Stopped:
					{
						// onStop clears the seekBar field, so it may need looking up again before
						// it can be reset.
						if ( null == seekBar )
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						if ( null != seekBar )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();

						// statusText holds the title text. Any real title is blanked when playback
						// stops, and the "no track" placeholder is left as it is.
						if ( null != statusText && !statusText.equals( getString(R.string.no_track)) )
							setTrackTitle( "" );
						break;
					}
					case Playing:
					{
						// updatePlayerControls reloads the duration, position and title, and
						// starts the one-second progress updater if the service is playing.
						updatePlayerControls();
						updatePlayPauseButtons( true );
						stopBlinking();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons( false );
						// While paused, the blink timer toggles the current time label on and off.
						// Every other state calls stopBlinking, which leaves the label visible.
						if ( null != blinkTimer )
							blinkTimer.start();
						break;
					}
					default:
						break;
				}

				// The rows are redrawn after each state change, so the list follows the player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( null != adapter )
					adapter.notifyDataSetChanged();

			}
			else if ( "com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( null != seekBar )
				{
					// The position is in the same unit as the seek bar maximum, which
					// updatePlayerControls takes from getDuration. TimeFormat.format turns the
					// same number into the label text.
					int seekPos = intent.getIntExtra( "com.mivorio.dev353832.app746232.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPos );
					setCurrentTimeText( TimeFormat.format(seekPos) );
				}
			}
			else if ( "com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT" );
				// A non-empty text is blanked while the service is stopped and a real title is on
				// screen. A missing or empty text shows the "no track" string instead.
				if ( null != nowPlayingText && nowPlayingText.length() != 0 )
				{
					if ( null != audioService && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& null != statusText && !statusText.equals( getString(R.string.no_track)) )
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString( R.string.no_track );

				setTrackTitle( nowPlayingText );
			}
			else if ( !"com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED".equals( action )
					&& "com.mivorio.dev353832.app746232.broadcast.ERROR".equals( action ) )
			{
				// An error message replaces the track title line. A broadcast without a message
				// leaves the title unchanged.
				String message = intent.getStringExtra( "com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE" );
				if ( null != message )
					setTrackTitle( message );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. Many methods check it
	 * for null because the bind may not have completed yet.
	 */
	private AudioService		audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean				serviceBound;

	/**
	 * Set when the cache service connects. While it is null, the delete and download menu actions
	 * start the cache service with an intent instead.
	 */
	private AudioCacheService audioCacheService;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !"com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET".equals(action) )
				"com.mivorio.dev353832.app746232.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles results from the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * both adopt the manager's static loaded playlist. PLAYLIST_NOT_LOADED falls back to expanding
	 * from resources, and an ERROR with status ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// This is computed before the field is replaced, because isSamePlaylist must compare
				// against the playlist this screen showed until now. A service with no playlist
				// counts as playing ours.
				boolean serviceIsPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));

				// The modes are read before the field is replaced, so the saved preference values
				// are applied to the adopted playlist rather than whatever it was stored with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through a static holder, not through the intent.
				// A null holder means there is nothing to adopt, and the broadcast changes
				// nothing.
				Playlist loadedPlaylist = Audio264070_PlaylistManager.getLoadedPlaylist();
				if ( null != loadedPlaylist )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Saving sends the adopted playlist, now carrying the current modes, back to
					// the manager's file.
					savePlaylist();

					// The service is pointed at the new object only if it had no playlist or was
					// playing this one. A service playing another playlist is left alone.
					if ( serviceIsPlayingOurPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updatePlayerControls();
					// A service paused on this playlist resumes the blinking time label, which the
					// earlier control update may have stopped.
					if ( null != audioService && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
					{
						if ( null != blinkTimer )
							blinkTimer.start();
					}
				}
			}
			else if ( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays
				// through an expand request.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// The same adoption as PLAYLIST_LOADED, with two differences. There is no save
				// here, because expandPlaylist asks the manager to save after expanding. The
				// refresh progress is hidden once the playlist is in place.
				boolean serviceIsPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio264070_PlaylistManager.getLoadedPlaylist();
				if ( null != loadedPlaylist )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );

					refreshPlaylistView();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( serviceIsPlayingOurPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ( !"com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusStr = intent.getStringExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS" );
				if ( null != statusStr )
				{
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING needs a reaction here: it ends the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch ( status )
					{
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
	 * The receivers are registered with the in-process broadcast manager in onStart and
	 * unregistered in onStop. Each receiver field is null while that receiver is not registered,
	 * and onStart relies on this to avoid registering twice.
	 */
	private LocalBroadcastManager	localBroadcastManager;
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;

	/**
	 * The palette swatch color applied to the control bar background in onToolbarSwatchReady.
	 */
	private int							toolbarColor;
	/**
	 * Mirrors the title line text. It is saved across recreation, and compared with the "no track"
	 * string to decide whether a service title may replace it.
	 */
	private String						statusText;
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	/**
	 * The visibility the blink runnable gives the current time label on its next tick. The
	 * runnable flips it after each tick.
	 */
	private boolean						blinkVisible = false;
	private CacheSyncTask				cacheSyncTask;

	/**
	 * The running track info fetch, or null when none is running. It is cancelled from the
	 * progress dialog or in onDestroy.
	 */
	TrackInfoTask			infoTask;
	private View			trackInfoView;
	/**
	 * True while the info dialog, id 2, is up. The dialog texts and scroll offset below are saved
	 * with it so onPrepareDialog can refill a recreated dialog.
	 */
	boolean					showingTrackInfo;
	int						trackInfoScrollY;
	String					trackInfoTitle;
	String					trackInfoAlbum;
	String					trackInfoArtist;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
	 * knows a fetch was under way and loads the playlist with a zero max age.
	 */
	AudioItem				pendingItem;
	/**
	 * The stream uri recorded by the HTML info helper; isNewBadHtml skips the HTML fetch for it.
	 * volatile makes a write from another thread visible to the main thread.
	 */
	volatile String			lastBadHtml;

	/**
	 * Set when the refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu shows the progress then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays need expanding by the manager rather than being built
	 * directly. This drives loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or onServiceConnected to start track 0 once both the playlist and
	 * the service exist.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * The tints for the control bar. applyToolbarTheme recomputes both: the inactive tint takes
	 * the theme accent when a toolbar theme exists.
	 */
	private int					activeColor			= 0xDFFFFFFF;
	private int					inactiveColor		= 0xDFFFFFFF;

	/**
	 * On connect, an empty service is given this playlist, and a service already holding the same
	 * playlist lends its object to this screen. Any pending auto play then runs, and the
	 * indicators are refreshed from the current modes.
	 */
	private ServiceConnection	playerConnection	= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if ( null != audioService && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
			{
				if ( null != blinkTimer )
					blinkTimer.start();
			}

			if ( null != playlist && null != audioService )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this playlist without starting
				// playback.
				if ( null == servicePlaylist || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
				}
				else
				{
					// When both hold the same playlist, the service's object replaces the local
					// one, so the list and the service share one current index and order. A
					// different playlist in the service is left playing untouched.
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart( false );

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( null != adapter )
							adapter.setPlaylist( servicePlaylist );
					}
				}

				// A track index from the launch intent wins over the pending auto play of track 0.
				// Both are cleared so that playback starts only once.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Only the flag drops. audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private boolean				cacheServiceBound;
	/**
	 * On connect, the cache service is switched to the "audio_cache.dat" file, and mergeAndDelete
	 * is called with the screen's own cache file name.
	 */
	private ServiceConnection		cacheConnection	= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			LocalBinder binder = (LocalBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCurrentCache( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio264070_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	private CacheListener cacheListener;

	/**
	 * The playlist shown in the list. It can be replaced by a loaded playlist or by the service's
	 * own object, so comparisons use isSamePlaylist rather than identity.
	 */
	private Playlist				playlist;
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;

	/**
	 * Created with the activity on the main thread, so runnables that fetch callbacks post to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until the menu is created, and also when the refresh item was removed.
	 * showRefreshAction defers through startProgressWhenReady while it is null.
	 */
	private MenuItem	refreshMenuItem;

	/**
	 * Looked up again by updatePlayerControls. onStop nulls it, which makes progressUpdater stop
	 * rescheduling.
	 */
	private SeekBar			seekBar;
	private TextView		currentTimeView;
	private TextView		totalTimeView;
	private TextView		titleView;

	/**
	 * -1 until onCreate resolves the app name resource, which is used in the fallback share
	 * message.
	 */
	int						appNameResId		= -1;
	/**
	 * The sound request kept across the settings screen and permission round trips; -1 means none.
	 * Both are reset after the permission result, and whenever a dialog is refused or cancelled.
	 */
	int						pendingRingtoneType	= -1;
	int						pendingTrackIndex	= -1;

	private boolean			ringtoneMenuEnabled			= true;
	private boolean			notificationMenuEnabled		= true;
	private boolean			alarmMenuEnabled			= true;
	private boolean			shareMenuEnabled			= true;
	private boolean			shareActionEnabled			= true;

	/**
	 * Set as soon as bindService is called, before the connection arrives. onStart then does not
	 * bind twice, and onStop unbinds even if onServiceConnected never ran.
	 */
	private boolean	serviceBindRequested	= false;

	/**
	 * The track index from the launch intent's AutoPlayTrack extra, or -1. It is used and reset by
	 * whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Read again from preferences on each onStart.
	 */
	private PlayerType	playerType	= PlayerType.STREAM;

	/**
	 * Sets up the controls, restores the track info and menu state, and starts getting the
	 * playlist. An expandable playlist is loaded asynchronously through the manager; any other
	 * playlist is built directly from the resource arrays. If the manager is already busy, no new
	 * request is made and the broadcast that is on its way supplies the playlist.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio264070_activity_title);

		// The control bar comes from a stub. If inflating the stub yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if ( null != stub )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// With NO_ID as the inflated id, ViewStub leaves the id of the inflated layout root as it
			// is.
			stub.setInflatedId( View.NO_ID );
			if ( null == stub.inflate() )
				stub.setVisibility( View.GONE );
		}

		if ( null == playButton )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( null != playButton )
			playButton.setOnClickListener( this );

		if ( null == pauseButton )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( null != pauseButton )
			pauseButton.setOnClickListener( this );

		ImageButton button = (ImageButton)findViewById( R.id.prev );
		if ( null != button )
			button.setOnClickListener( this );
		button = (ImageButton)findViewById( R.id.next );
		if ( null != button )
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( null != button )
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( null != button )
			button.setOnClickListener( this );

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// Tells RecyclerView that changes to the adapter's items do not change the list's own
		// size, so it can skip a full relayout.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 marks the app name resource as not yet resolved.
		if ( this.appNameResId == -1 )
			this.appNameResId = AppInfo.getAppNameResId( this );

		// True when the info dialog was showing or a fetch was in flight. In that case the
		// playlist is loaded with a zero max age instead of one day.
		boolean restoringTrackInfo;
		if ( savedInstanceState != null )
		{
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A non-null pendingItem means a fetch was running when the state was saved.
			if ( null != pendingItem )
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( null != statusText )
				setTrackTitle( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
			restoringTrackInfo = false;

		// Check for bundle extra to auto play specific track
		{
			Intent intent = getIntent();
			if ( intent != null )
			{
				// -1 when the extra is absent, which means no auto play.
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
				intent.getBooleanExtra( "fromNotification", false );
			}
		}

		autoPlayPending = false;
		// Skips a second request when a recreated activity finds the manager still loading or
		// expanding.
		if ( !Audio264070_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Load or expand the playlist, depending on whether it needs expansion
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio264070_track_types, R.array.Audio264070_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The value is passed to the manager as
				// MAX_AGE_MILLISECS, and 0 is passed when track info was involved.
				long max_age_millisecs = ( !showingTrackInfo && !restoringTrackInfo ) ? 86400000L : 0L;
				loadPlaylist( max_age_millisecs );
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the saved modes and shown at once, so no manager broadcast is involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio264070/playlist_746232_353832_264070";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources( this, R.array.Audio264070_track_files, R.array.Audio264070_track_titles, R.array.Audio264070_track_descriptions, R.array.Audio264070_track_types );
				resourceExpander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is still computed so that
			// the refresh item is kept. A restored state already carries both flags.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio264070_track_types, R.array.Audio264070_track_files );
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh progress again while an expansion is still running.
			if ( Audio264070_PlaylistManager.isExpanding( this ) )
				showRefreshAction();
		}

		// Volume keys affect volume of this stream type
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout contentAdwhirl = (LinearLayout)findViewById( R.id.contentAdLayout);
		AdHelper.loadContentAd( this, contentAdwhirl );

		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( null != display )
			displayRotation = display.getRotation();
		// -1 tells applyToolbarTheme to read the text color from the toolbar theme.
		applyToolbarTheme( -1 );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded again once the base class signals the delayed ad load.
		LinearLayout contentAdwhirl = (LinearLayout)findViewById( R.id.contentAdLayout);
		AdHelper.loadContentAd( this, contentAdwhirl );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio264070_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable( this, "material" );
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
		// -1 means there is no swatch. The control bar keeps its background, and only the text
		// color is applied.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls);
			if ( null != controls )
				controls.setBackgroundColor( toolbarColor );
		}

		applyToolbarTheme( textColor );
	}

	/**
	 * Tints the control bar. Play, pause, prev, next, the title and both time labels get
	 * activeColor, while the shuffle and repeat indicators start with inactiveColor until their
	 * update methods recolor them. With textColor -1, the color comes from the toolbar theme
	 * attribute, and when no such theme exists activeColor keeps its previous value.
	 */
	private void applyToolbarTheme( int textColor )
	{
		if ( -1 == textColor )
		{
			int themeResId = ThemeAttrs.getThemeResId( this, R.attr.toolbar_theme);
			if ( 0 != themeResId )
			{
				this.activeColor = ThemeAttrs.getToolbarTextColor( ThemeAttrs.getThemeContext( this, themeResId ) );
				textColor = this.activeColor;
			}
		}
		else
			this.activeColor = textColor;
		// inactiveColor starts equal to activeColor and only changes to the theme accent when a
		// toolbar theme is set.
		this.inactiveColor = this.activeColor;

		int theme = ThemeAttrs.getThemeResId( this, R.attr.toolbar_theme);
		if ( theme != 0 )
			this.inactiveColor = ThemeAttrs.getAccentColor( ThemeAttrs.getThemeContext( this, theme ), this.activeColor );

		ImageView imageView = (ImageView)findViewById( R.id.play );
		if ( null != imageView )
			imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.pause );
		if ( null != imageView )
			imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( null != textView )
			textView.setTextColor( this.activeColor );

		textView = (TextView)findViewById( R.id.time_current );
		if ( null != textView )
			textView.setTextColor( this.activeColor );

		imageView = (ImageView)findViewById( R.id.prev );
		if ( null != imageView )
			imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.next );
		if ( null != imageView )
			imageView.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( null != imageView )
			imageView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if ( null != imageView )
			imageView.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );

		textView = (TextView)findViewById( R.id.time_total );
		if ( null != textView )
			textView.setTextColor( this.activeColor );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists depend on the manager. A state of EXPANDED leads to another
		// expansion, and a state of SAVED leads to a load with a one-day age limit, since 24 * 60
		// * 60 * 1000 is 86400000 ms.
		if ( playlistExpandable )
		{
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio264070_PlaylistManager.getStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if ( playlistStatus == PlaylistStatus.SAVED )
				loadPlaylist( 24 * 60 * 60 * 1000 );
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// The player service is bound with a START action intent. The cache service is bound
		// alongside it, and its flag is set at once so that onStop unbinds it even before it
		// connects.
		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;

			Intent bindIntent = new Intent( "com.mivorio.dev353832.app746232.audio.action.START", null, this, AudioService.class );
			bindIntent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0 );
			bindService( bindIntent, playerConnection, BIND_AUTO_CREATE );
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
			cacheServiceBound = true;
		}

		// The player receiver covers state, now-playing text, position, track change and error
		// broadcasts.
		if ( null == audioServiceReceiver )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev353832.app746232.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( null != audioServiceReceiver )
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( null == setRingtoneReceiver )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev353832.app746232.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( null != setRingtoneReceiver )
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( null == playlistManagerReceiver )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( null != playlistManagerReceiver )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// If the service is already bound, the controls show its state now. Otherwise they show
		// the idle state until onServiceConnected.
		updatePlayerControls();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the info dialog texts and scroll offset, the menu progress flags, expandability and
	 * the title text. onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( null != pendingItem )
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && null != trackInfoView )
		{
			// The scroll offset is read from the live dialog view only while the dialog is
			// showing. Otherwise the last stored trackInfoScrollY is not written.
			View view = trackInfoView.findViewById( R.id.scrollview);
			if ( null != view )
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );

		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// Each time the screen pauses, the list position, player state and current track are
		// written to preferences.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, since a save is
		// part of expansion.
		if ( playlistExpandable && !Audio264070_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		if ( null != cacheSyncTask )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// A bind whose connection has not arrived yet is unbound too. serviceBindRequested is reset
		// with it so the next onStart binds again.
		if ( serviceBound || serviceBindRequested )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}
		if ( cacheServiceBound )
		{
			unbindService( cacheConnection );
			cacheServiceBound = false;
		}

		if ( null != audioServiceReceiver )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( null != setRingtoneReceiver )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( null != playlistManagerReceiver )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// The cached title view and seek bar are dropped. progressUpdater then returns early, and
		// both are looked up again on the next control update.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// A running info fetch is cancelled so its callback no longer shows dialogs for this
		// instance.
		if ( null != infoTask )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * True only when both a service and a playlist exist and isSamePlaylist matches the service's
	 * playlist. Most UI updates driven by the service depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}


	/**
	 * When sharing is enabled, share is always shown as an action with its icon; otherwise it is
	 * removed. The refresh item stays only for expandable playlists, and its progress starts now
	 * if it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled )
		{
			MenuItem item = menu.findItem( R.id.share);
			if ( null != item )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( null != item )
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon( R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem( R.id.share);

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh);
			if ( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh);
		}

		return super.onCreateOptionsMenu( mi, menu, false );
	}

	private static String getEventName()
	{
		// Lower-cases the type name and adds "_event", giving "audio_event".
		return ( ( "Audio".toLowerCase() ) + "_event" );
	}



	/**
	 * Each time the menu opens, the submenu entries matching the current modes are checked. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item;

		item = menu.findItem( R.id.shuffle_mode);
		if ( null != item )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( null != subMenu )
			{
				ShuffleMode mode = getShuffleMode();
				item = subMenu.findItem( mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( null != item )
					item.setChecked( true );
			}
		}

		item = menu.findItem( R.id.repeat_mode);
		if ( null != item )
		{
			SubMenu subMenu = item.getSubMenu();
			if ( null != subMenu )
			{
				int id;
				switch ( getRepeatMode() )
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem( id );
				if ( null != item )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Items left unhandled are passed to the base class. The repeat items count as handled
		// only when a playlist exists.
		boolean handled = false;
		int itemId = item.getItemId();
		switch ( itemId )
		{
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if ( null != audioService )
				{
					// Stop is a start command with the service's stop action, not a direct call on
					// the bound object.
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.OFF, null );

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );

					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first, so that refreshPlaylistView can restore it
				// once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				Audio264070.getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share:
			{
				// The message prefers the service's now-playing title and current item uri.
				// Without a service track it uses the shown playlist's current item, and an empty
				// result falls back to the app name.
				String message = "";

				// If playing this playlist, then display current track information
				if ( null != audioService && audioService.hasTrack() )
				{
					String title = audioService.getNowPlayingText();
					if ( null != title && title.length() > 0 )
					{
						// The "no track" placeholder is never shared as a title.
						String playerTitle = getString( R.string.no_track);
						if ( !title.equals( playerTitle ) )
							message = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( null != currentItem )
					{
						if ( currentItem.hasUri() )
						{
							if ( message.length() > 0 )
								message += " ";
							message += currentItem.uri;
						}
					}
				}
				else if ( null != playlist && playlist.getCurrentIndex() != -1 )
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText( currentItem );
				}

				if ( message.length() == 0 )
					message = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );

				Intent sharingIntent = new Intent( Intent.ACTION_SEND );
				sharingIntent.setType( "text/plain" );
				sharingIntent.putExtra( Intent.EXTRA_TEXT, message );
				startActivity( sharingIntent );


				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected( item );
	}


	private void updatePlayerControls()
	{
		// Looked up each time, since onStop clears the field; without a seek bar in the layout
		// nothing is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( null == seekBar )
			return;

		// When the service plays this playlist, the seek bar maximum is the duration and the
		// progress is the position, with -1 from either shown as 0:00. Otherwise everything
		// returns to the idle state with the "no track" title.
		if ( null != audioService && isPlayingThisPlaylist() )
		{
			seekBar.setEnabled( true );

			if ( audioService.hasTrack() )
			{
				seekBar.setMax( audioService.getDuration() );

				// The service title replaces the title line only when no title view is cached,
				// nothing is stored, or the placeholder is shown. An error message set by the
				// receiver therefore stays.
				if ( null == titleView || null == statusText || statusText.equals( getString( R.string.no_track)) )
					setTrackTitle( audioService.getNowPlayingText() );

				String timeString;
				int seekPos = audioService.getPosition();
				if ( seekPos != -1 )
				{
					seekBar.setProgress( seekPos );
					timeString = TimeFormat.format(seekPos);
				}
				else
				{
					seekBar.setProgress( 0 );
					timeString = "0:00";
				}
				setCurrentTimeText( timeString );

				int totalTime = audioService.getDuration();
				timeString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
				setTotalTimeText( timeString );

				// progressUpdater reposts itself every 1000 ms while the service keeps playing.
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
			else
				seekBar.setProgress( 0 );

			// A user drag seeks only when the service plays this playlist, but the time label
			// follows the drag whenever a service is bound. Changes made in code, with fromUser
			// false, are ignored.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}
				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					if ( fromUser && null != audioService )
					{
						if ( isPlayingThisPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormat.format( progress ) );
					}
				}
			} );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
		else
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );

			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( null != adapter )
				adapter.notifyDataSetChanged();
		}
	}

	private void updatePlayPauseButtons( boolean playing )
	{
		// Pause is shown only while playing this playlist. A service playing another playlist
		// still shows play here.
		if ( playing && isPlayingThisPlaylist() )
			playing = true;
		else
			playing = false;

		if ( null == playButton )
			playButton = (ImageButton)findViewById( R.id.play );
		// Exactly one of the two buttons is visible at a time.
		if ( null != playButton )
		{
			if ( playing )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( null == pauseButton )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( null != pauseButton )
		{
			if ( playing )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void setCurrentTimeText( String timeString )
	{
		if ( null == currentTimeView )
			currentTimeView = (TextView)findViewById( R.id.time_current);
		if ( null != currentTimeView )
			currentTimeView.setText( timeString );
	}

	private void setTotalTimeText( String timeString )
	{
		if ( null == totalTimeView )
			totalTimeView = (TextView)findViewById( R.id.time_total);
		if ( null != totalTimeView )
			totalTimeView.setText( timeString );
	}

	private void setTrackTitle( String title )
	{
		// statusText is updated even when the title view is missing, so it is still saved and
		// compared.
		statusText = title;
		if ( null == titleView )
			titleView = (TextView)findViewById( R.id.track_title);
		if ( null != titleView )
			titleView.setText( title );
	}

	/**
	 * One Toast is reused: each call sets its text and shows it again. Null or empty messages show
	 * nothing.
	 */
	private Toast 	toast	= null;
	private void showToast( String toastMsg )
	{
		if ( null != toastMsg && toastMsg.length() > 0 )
		{
			if ( null == toast )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( null != toast )
			{
				toast.setText( toastMsg );
				toast.show();
			}
		}
	}

	/**
	 * The runnable given to BlinkTimer flips the current time label between visible and invisible
	 * on each tick. Nothing happens before the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( null != currentTimeView )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	private void stopBlinking()
	{
		// Does nothing while the label is not cached, because there is no visibility to restore.
		if ( null != blinkTimer && null != currentTimeView )
		{
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Runs on the seek bar's message queue every 1000 ms while the service plays. It stops when
	 * the service stops playing, when audioService is gone, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( null == audioService || null == seekBar )
				return;

			int seekPos = audioService.getPosition();
			if ( seekPos != -1 )
			{
				seekBar.setProgress( seekPos );
				setCurrentTimeText( TimeFormat.format(seekPos) );
			}
			else
			{
				seekBar.setProgress( seekPos );
				setCurrentTimeText( "0:00" );
			}

			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		}
	};



	/**
	 * Selects trackNo in the shown playlist, hands that playlist to the service and sends a play
	 * command with the index. Nothing is sent when the adapter has no item at trackNo or no
	 * service is bound.
	 */
	private void playTrack( int trackNo )
	{
		if ( null != playlist )
			playlist.setCurrentIndex( trackNo );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		Object item = null;
		if ( null != adapter )
			item = adapter.getItem( trackNo );
		if ( null == item || null == audioService )
			return;

		audioService.setPlaylist( playlist );
		audioService.startIndex = 0;
		audioService.setAutoStart( false );

		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.mivorio.dev353832.app746232.extra.TRACK_INDEX", trackNo );
		startService( intent );

		// Clearing titleView makes the next control update take the service's now-playing text
		// even if a title is shown.
		this.titleView = null;
		// This bind is reached only when audioService is still set but the connection has dropped.
		// Otherwise the controls refresh at once.
		if ( !serviceBound )
		{
			serviceBindRequested = true;
			bindService( intent, playerConnection, BIND_AUTO_CREATE );
		}
		else
			updatePlayerControls();
	}

	private boolean hasPhoneHardware()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// With no TelephonyManager the device is treated as having a phone. Only PHONE_TYPE_NONE
		// counts as no phone.
		return ( null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite( this );
		else
			return true;
	}

	/**
	 * The item id is the track position and the group is the action, which onContextItemSelected
	 * reads back. The ringtone entry needs phone hardware, and an invalid position or a missing
	 * playlist produces an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int position )
	{
		if ( null == playlist || !playlist.isValidIndex( position ) )
			return;

		AudioItem item = playlist.getItem( position );
		if ( null != item )
		{
			menu.setHeaderTitle( item.title );
			menu.add( CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle( R.string.audio_context_menu_title);

		if ( ringtoneMenuEnabled && hasPhoneHardware() )
			menu.add( CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

		if ( notificationMenuEnabled )
			menu.add( CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

		if ( alarmMenuEnabled )
			menu.add( CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

		if ( shareMenuEnabled )
			 menu.add( CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the track position; -1 means the item did not come from a track row.
		int position = item.getItemId();
		if ( position == -1 )
			return super.onContextItemSelected( item );

		// Known groups report handled. Unknown groups go to the base class.
		switch ( item.getGroupId() )
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				if ( ringtoneMenuEnabled )
				{
					// Without write-settings access, the settings screen is asked for first, and
					// onActivityResult then continues with the storage step.
					if ( canWriteSettings() )
						requestStorageAndSetAs( CONTEXT_MENU_GROUP_RINGTONE, position );
					else
						requestWriteSettingsAndSetAs( CONTEXT_MENU_GROUP_RINGTONE, position );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if ( notificationMenuEnabled )
				{
					if ( canWriteSettings() )
						requestStorageAndSetAs( CONTEXT_MENU_GROUP_NOTIFICATION, position );
					else
						requestWriteSettingsAndSetAs( CONTEXT_MENU_GROUP_NOTIFICATION, position );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM:
			{
				if ( alarmMenuEnabled )
				{
					if ( canWriteSettings() )
						requestStorageAndSetAs( CONTEXT_MENU_GROUP_ALARM, position );
					else
						requestWriteSettingsAndSetAs( CONTEXT_MENU_GROUP_ALARM, position );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE:
			{
				if ( shareMenuEnabled )
				{
					Intent sharingIntent = null;
					// The share text comes from buildNowPlayingText for the chosen row, not from
					// the service.
					if ( null != this.playlist )
					{
						AudioItem audioItem = this.playlist.getItem( position );
						if ( null != audioItem )
						{
							String message = buildNowPlayingText( audioItem );
							if ( message.length() == 0 )
								message = getString( R.string.listening_to, AppInfo.getAppName( this, appNameResId ) );

							sharingIntent = new Intent( Intent.ACTION_SEND );
							sharingIntent.setType( "text/plain" );
							sharingIntent.putExtra( Intent.EXTRA_TEXT, message );
						}
						else
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
					else
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

					if ( sharingIntent != null )
						startActivity( sharingIntent );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				// Show the progress dialog while the track info is fetched
				if ( null != this.playlist )
				{
					AudioItem audioItem = this.playlist.getItem( position );
					if ( null != audioItem )
					{
						// The item is stored and the progress dialog is shown. onPrepareDialog for
						// id 3 starts the fetch for pendingItem.
						pendingItem = audioItem;
						showDialog( 3);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PLAY_PAUSE:
			{
				// Pause and stop act only on the track the service is currently on within this
				// playlist.
				if ( null != audioService && null != this.playlist && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoStart( false );

					Intent intent =	new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PLAY_STOP:
			{
				if ( null != audioService && null != this.playlist && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.startIndex = 0;
					audioService.setAutoStart( false );

					Intent intent =	new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PLAY_LAST:
			case CONTEXT_MENU_GROUP_PLAY_NEXT:
			{
				// Both entries start the chosen track at once through playTrack.
				playTrack( position );

				Audio264070.getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_GROUP_RESET_PROGRESS:
			{
				if ( null != audioService && null != this.playlist )
				{
					boolean updated = false;
					// For the current track, the service also seeks to 0. For other tracks only
					// the cache's stored progress is reset, and without a cache service nothing
					// changes.
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
						audioService.seekTo( 0 );

						if ( null != audioCacheService )
							audioCacheService.setItemProgress( playlist.getUri( position ), 0 );

						updated = true;
					}
					else if ( null != audioCacheService )
					{
						audioCacheService.setItemProgress( playlist.getUri( position ), 0 );
						updated = true;
					}

					if ( updated )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( null != adapter )
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_DELETE:
			{
				if ( null != this.playlist )
				{
					AudioItem audioItem = this.playlist.getItem( position );
					if ( null != audioItem )
					{
						// Without a bound cache service, the delete request is sent by intent with
						// the item's uri.
						if ( null == audioCacheService )
						{
							Intent intent = new Intent( "com.mivorio.dev353832.app746232.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
						else
							audioCacheService.deleteItem( audioItem.uri );
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if ( null != this.playlist && null != audioCacheService )
				{
					AudioItem audioItem = this.playlist.getItem( position );
					if ( null != audioItem )
						audioCacheService.cancelDownload( audioItem.uri );
				}
				break;
			}
			case CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if ( null != this.playlist )
				{
					AudioItem audioItem = this.playlist.getItem( position );
					// Only remote items that are not live streams can be downloaded.
					if ( null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream() )
					{
						if ( null == audioCacheService )
						{
							Intent intent = new Intent( "com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.mivorio.dev353832.app746232.extra.AUTOPLAY", false );
							startService( intent );
						}
						else
							audioCacheService.downloadDefault( audioItem.uri );
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_PLAY_NOW:
			{
				if ( null != this.playlist )
				{
					AudioItem audioItem = this.playlist.getItem( position );
					// Builds a play intent for the service and wraps it in a PendingIntent handed
					// to the cache download with autoplay on. The intent carries the track index,
					// the playlist id, the manager prefix and a pending load intent for the saved
					// playlist file.
					if ( null != audioItem && audioItem.isRemote() && !audioItem.type.isLiveStream() )
					{
						// Fresh request codes keep the PendingIntents from matching earlier ones,
						// since getService with an equal intent and the same code returns the
						// existing PendingIntent.
						int requestCode = IdGenerator.next();
						Intent intent = new Intent( "com.mivorio.dev353832.app746232.audio.action.PLAY", null, this, AudioService.class );
						intent.putExtra( "com.mivorio.dev353832.app746232.extra.TRACK_INDEX", position );
						intent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0 );

						if ( null != playlist )
							intent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", playlist.id );

						intent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX", Audio264070_PlaylistManager.getPrefix() );

						String title = audioItem.title;
						if ( null != title && !title.isEmpty() )
							intent.putExtra( "com.mivorio.dev353832.app746232.extra.TITLE", title );

						Intent loadIntent = Audio264070_PlaylistManager.createLoadIntent( this, "Audio264070_playlist.json" );
						intent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

						PendingIntent playIntent = PendingIntent.getService( this, requestCode, intent, 0 );
						if ( null != playIntent )
						{
							if ( null != audioCacheService )
								audioCacheService.download( audioItem.uri, false, true, playIntent );
							else
							{
								intent = new Intent( "com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev353832.app746232.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.mivorio.dev353832.app746232.extra.AUTOPLAY", true );
								intent.putExtra( "com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", playIntent );
								startService( intent );
							}

							Audio264070.getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected( item );
		}

		return true;
	}



	@Override
	public final void onItemClick( int trackNo )
	{
		// Negative positions are ignored; any other row starts playing.
		if ( trackNo < 0 )
			return;

		playTrack( trackNo );

		Audio264070.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Uses the saved preference first, then the playlist's mode, then the service's, then OFF.
	 * loadSavedRepeatMode yields OFF when nothing is saved, so the later fallbacks apply only if
	 * it returns null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadSavedRepeatMode();
		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else
			{
				if ( null != audioService )
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private ShuffleMode				getShuffleMode()
	{
		// The same order as getRepeatMode, with SEQUENTIAL as the last default.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else
			{
				if ( audioService != null )
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getAudioPrefs()
	{
		// The modes live in a named preference file. The list position uses getPreferences, which
		// is specific to this activity.
		return getSharedPreferences( "com.mivorio.dev353832.app746232.AudioActivity", MODE_PRIVATE );
	}
	private RepeatMode loadSavedRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if ( prefs != null )
			repeatMode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );

		return repeatMode;
	}
	private ShuffleMode loadSavedShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if ( prefs != null )
			shuffleMode = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );

		return shuffleMode;
	}

	/**
	 * SHUFFLE tints the icon activeColor and SEQUENTIAL tints it inactiveColor. The icon drawable
	 * is reset for SEQUENTIAL and for unknown modes.
	 */
	private void updateShuffleIndicator( ShuffleMode mode )
	{
		ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( null == button )
			return;

		int color;
		switch ( mode )
		{
			case SEQUENTIAL:
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
		}
		button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
	}

	private void setShuffleMode( ShuffleMode mode, String message )
	{
		// The shown playlist takes the mode, and is reshuffled each time SHUFFLE is applied.
		if ( null != playlist )
		{
			playlist.shuffleMode = mode;
			if ( mode == ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if ( null != audioService )
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if ( null != servicePlaylist )
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when there is no shown playlist or
			// hasSameOrder reports a different order. A shared object, or one already in matching
			// order, is not shuffled a second time.
			if ( mode == ShuffleMode.SHUFFLE && ( null == playlist || !servicePlaylist.hasSameOrder( playlist ) ) )
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getAudioPrefs();
		if ( null != prefs )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( null != ed )
			{
				ed.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				ed.commit();
			}
		}

		if ( null != message && message.length() > 0 )
			showToast( message );
	}

	/**
	 * OFF shows the plain icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in activeColor.
	 */
	private void updateRepeatIndicator( RepeatMode mode )
	{
		ImageView view = (ImageView)findViewById( R.id.indicator_repeat );
		if ( null == view )
			return;

		int color;
		switch ( mode )
		{
			case OFF:
				view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				color = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				color = activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				view.setColorFilter( ThemeAttrs.resolveColor( this, R.attr.colorPrimary ) );
				color = activeColor;
				break;
			default:
				view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				return;
		}
		view.setColorFilter( color, PorterDuff.Mode.SRC_IN );
	}

	private void setRepeatMode( RepeatMode mode, String message )
	{
		// The service takes the mode through its setter; the shown playlist takes it as a field.
		if ( null != audioService )
			audioService.setRepeatMode( mode );
		if ( null != playlist )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getAudioPrefs();
		if ( null != prefs )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( null != ed )
			{
				ed.putString( "REPEAT_MODE", mode.name() );
				ed.commit();
			}
		}

		if ( null != message && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( null != prefs )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}
	}

	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			// -1 means no row is fully visible, and it is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
				listIndex = 0;

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( null != prefs )
			{
				SharedPreferences.Editor ed = prefs.edit();
				if ( null != ed )
				{
					ed.putInt( "listIndex", listIndex );

					// The player state and current index are saved alongside the list position.
					if ( playlist != null )
					{
						ed.putString( "playerState", playlist.playerState.name() );
						ed.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					ed.commit();
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist( Playlist loadedPlaylist )
	{
		// Leaves the service untouched when it is unbound or nothing was loaded.
		if ( null == audioService || null == loadedPlaylist )
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null )
		{
			Playlist.prepare();

			// The caller has already put the loaded playlist into the field, so this compares the
			// service's playlist with it. When they differ but isSamePlaylist treats them as the same
			// playlist, the service's current track is carried over. The service's own current
			// index is used only while it still points at the item the service is playing.
			// Otherwise the loaded playlist is searched, first by item and then by uri.
			if ( !servicePlaylist.isSameObject( playlist ) )
			{
				if ( !servicePlaylist.isSamePlaylist( loadedPlaylist ) )
					return;

				// Example: the service's current index is 3, which holds track X, but the service
				// is playing Y. Y is then searched in the loaded playlist, first as an item and
				// then by uri. If Y is found at 5, the loaded playlist's current index becomes 5;
				// if it is not found, the index stays -1 and the loaded playlist keeps its own.
				int index = servicePlaylist.getCurrentIndex();
				if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null )
					{
						index = loadedPlaylist.indexOf( currentItem );
						if ( index == -1 )
							index = loadedPlaylist.indexOf( currentItem.uri );
					}
					else
						index = -1;
				}

				if ( loadedPlaylist.isValidIndex( index ) )
					loadedPlaylist.setCurrentIndex( index );
			}

			// The loaded playlist takes over the service's player state whenever the service had a
			// playlist.
			loadedPlaylist.playerState = audioService.getPlayerState();
		}

		// Reached unless the service held a different playlist, including when it had none.
		audioService.setPlaylist( loadedPlaylist );
		audioService.startIndex = 0;
	}

	/**
	 * Background pass over the shown playlist. It reconciles cache records with the files on disk
	 * and with what the service is playing, and returns whether anything changed so that
	 * onPostExecute can redraw the rows. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio264070 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean updated = false;

			if ( null != activity.playlist && null != activity.audioCacheService )
			{
				boolean trackLocalCopyCache = ConnectionPolicy.isAvailable();
				boolean delayedDownload = ConnectionPolicy.isAvailable();

				if ( null != activity.audioService )
				{
					boolean serviceIsPlayingOurPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = serviceIsPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks isCancelled before each track, so a cancel in onStop ends it
					// between items.
					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if ( null == item )
							continue;

						String uri = item.uri;
						// currentTrack only matters when serviceIsPlayingOurPlaylist is true,
						// because both places that use it check that first.
						boolean currentTrack = item.isSameAs( currentItem );

						if ( activity.audioCacheService.isDownloaded(uri)  )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A pinned record whose file is missing is marked not downloaded. An
							// unpinned DOWNLOADED record is marked downloaded again if its file
							// exists, or reset to NONE, and either way counts as a change.
							if ( cacheItem.pinned )
							{
								boolean fileExists = trackLocalCopyCache
													&& null != activity.audioCacheService
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& ( new File(activity.audioCacheService.getItemPath( cacheItem.fileName)) ).exists();
								if ( !fileExists )
								{
									activity.audioCacheService.setItemDownloaded( uri, false );
									updated = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = trackLocalCopyCache
													&& null != activity.audioCacheService
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& ( new File(activity.audioCacheService.getItemPath( cacheItem.fileName)) ).exists();
								if ( fileExists )
									activity.audioCacheService.setItemDownloaded( uri, true );
								else
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
								updated = true;
							}

							CacheItem.CacheState currentCacheState = cacheItem.state;
							// A QUEUED item is handed to the download queue when downloads are
							// allowed. A PLAYING or STREAMING mark on anything other than the
							// service's current track in this playlist becomes STOPPED.
							if ( delayedDownload && currentCacheState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isRemote() && !item.type.isLiveStream() )
									activity.audioCacheService.downloadDefault( item.uri );
							}
							else if ( currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING )
							{
								if ( !serviceIsPlayingOurPlaylist || !currentTrack )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}
						}

						if ( serviceIsPlayingOurPlaylist )
						{
							// The service's current track in this playlist gets STREAMING, PLAYING
							// or PAUSED, taken from the service.
							if ( currentTrack )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
									else
										activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );

									updated = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );

									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only the file checks run and no play state is
					// touched.
					int trackCount = activity.playlist.size();
					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem(i);
						if ( null == item )
							continue;

						String uri = item.uri;

						if ( activity.audioCacheService.isDownloaded(uri)  )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if ( cacheItem.pinned )
							{
								boolean fileExists = trackLocalCopyCache
													&& null != activity.audioCacheService
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& ( new File(activity.audioCacheService.getItemPath( cacheItem.fileName)) ).exists();
								if ( !fileExists )
								{
									activity.audioCacheService.setItemDownloaded( uri, false );
									updated = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean fileExists = trackLocalCopyCache
													&& null != activity.audioCacheService
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& ( new File(activity.audioCacheService.getItemPath( cacheItem.fileName)) ).exists();
								if ( fileExists )
									activity.audioCacheService.setItemDownloaded( uri, true );
								else
									activity.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE);
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			boolean updated = (Boolean)result;
			// The rows are redrawn only when the pass changed something and was not cancelled.
			if ( !isCancelled() && updated )
			{
				if ( null != activity.recyclerView )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( null != adapter )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Produces "title (artist, album, year) uri" with empty parts left out, or just the uri when
	 * the title is empty, and puts the result into the listening_to string. Example: title "Song",
	 * artist "A", no album, year "1999", uri "u1" gives "Song (A, 1999) u1".
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String text = "";

		if ( null != item )
		{
			String title = item.title;
			if ( null != title && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if ( showArtist || showAlbum || showYear )
				{
					title += " (";
					if ( showArtist )
					{
						title += artist;
						if ( showAlbum )
							title += ", " + album;
						if ( showYear )
							title += ", " + year;
					}
					else
					{
						if ( showAlbum )
						{
							title += album;
							if ( showYear )
								title += ", " + year;
						}
						else if ( showYear )
							title += year;
					}
					title += ")";
				}
				if ( item.hasUri() )
				{
					if ( title.length() > 0 )
						title += " ";
					title += item.uri;
				}
				text = title;
			}
			else
			{
				String uri = item.uri;
				if ( null != uri && uri.length() > 0 )
					text = item.uri;
			}
		}

		return getString( R.string.listening_to, text );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons go to the same listener, which tells them apart by the which argument.
		// Dismissing with back goes to cancelListener.
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Dialog 2 is the track info view, refilled from the trackInfo fields each time it is shown.
	 * Dialog 3 is the progress dialog, and preparing it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );

		if ( dialogId == 2 )
		{
			if ( !showingTrackInfo || null == trackInfoView )
				return;
			TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text);
			if ( null != titleText )
			{
				String displayStr = trackInfoTitle;
				// A missing or empty title shows the "track has no title" string.
				if ( null == trackInfoTitle || trackInfoTitle.length() == 0 )
					displayStr = getString( R.string.track_has_no_title);
				titleText.setText( displayStr );
			}

			View view = trackInfoView.findViewById( R.id.artist_heading);
			View view2 = trackInfoView.findViewById( R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById( R.id.artist_text);
			// Each optional field shows its heading, divider and text only when it is non-empty.
			// Otherwise all three are hidden, so no empty section remains.
			if ( null != trackInfoArtist && trackInfoArtist.length() > 0 )
			{
				if ( null != view )
					view.setVisibility( View.VISIBLE );
				if ( null != view2 )
					view2.setVisibility( View.VISIBLE );
				if ( null != text )
				{
					text.setText( trackInfoArtist );
					text.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( null != view )
					view.setVisibility( View.GONE );
				if ( null != view2 )
					view2.setVisibility( View.GONE );
				if ( null != text )
					text.setVisibility( View.GONE );
			}

			view = trackInfoView.findViewById( R.id.album_heading);
			view2 = trackInfoView.findViewById( R.id.album_line);
			text = (TextView)trackInfoView.findViewById( R.id.album_text);
			if ( null != trackInfoAlbum && trackInfoAlbum.length() > 0 )
			{
				if ( null != view )
					view.setVisibility( View.VISIBLE );
				if ( null != view2 )
					view2.setVisibility( View.VISIBLE );
				if ( null != text )
				{
					text.setText( trackInfoAlbum );
					text.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( null != view )
					view.setVisibility( View.GONE );
				if ( null != view2 )
					view2.setVisibility( View.GONE );
				if ( null != text )
					text.setVisibility( View.GONE );
			}
			view = trackInfoView.findViewById( R.id.year_heading);
			view2 = trackInfoView.findViewById( R.id.year_line);
			text = (TextView)trackInfoView.findViewById( R.id.year_text);
			if ( null != trackInfoYear && trackInfoYear.length() > 0 )
			{
				if ( null != view )
					view.setVisibility( View.VISIBLE );
				if ( null != view2 )
					view2.setVisibility( View.VISIBLE );
				if ( null != text )
				{
					text.setText( trackInfoYear );
					text.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( null != view )
					view.setVisibility( View.GONE );
				if ( null != view2 )
					view2.setVisibility( View.GONE );
				if ( null != text )
					text.setVisibility( View.GONE );
			}

			view = trackInfoView.findViewById( R.id.shoutcast_heading);
			view2 = trackInfoView.findViewById( R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById( R.id.shoutcast_text);
			if ( null != trackInfoShoutcast && trackInfoShoutcast.length() > 0 )
			{
				if ( null != view )
					view.setVisibility( View.VISIBLE );
				if ( null != view2 )
					view2.setVisibility( View.VISIBLE );
				if ( null != text )
				{
					text.setText( trackInfoShoutcast );
					text.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( null != view )
					view.setVisibility( View.GONE );
				if ( null != view2 )
					view2.setVisibility( View.GONE );
				if ( null != text )
					text.setVisibility( View.GONE );
			}

			view = trackInfoView.findViewById( R.id.description_heading);
			view2 = trackInfoView.findViewById( R.id.description_line);
			text = (TextView)trackInfoView.findViewById( R.id.description_text);
			if ( null != trackInfoDescription && trackInfoDescription.length() > 0 )
			{
				if ( null != view )
					view.setVisibility( View.VISIBLE );
				if ( null != view2 )
					view2.setVisibility( View.VISIBLE );
				if ( null != text )
				{
					text.setText( trackInfoDescription );
					text.setVisibility( View.VISIBLE );

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview);
					if ( null != scrollView )
					{
						// The saved offset is applied in a posted runnable, after layout has
						// measured the new text. ScrollView limits scrollTo to its content height.
						scrollView.post( new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else
			{
				if ( null != view )
					view.setVisibility( View.GONE );
				if ( null != view2 )
					view2.setVisibility( View.GONE );
				if ( null != text )
					text.setVisibility( View.GONE );
			}
		}
		else if ( dialogId == 3 )
		{
			final AudioItem item = pendingItem;
			if ( null != item )
			{
				// A live stream whose uri differs from lastBadHtml gets an HTML status page fetch.
				// The uri held in lastBadHtml shows its info at once with empty metadata.
				if ( item.type.isLiveStream() )
				{
					if ( isNewBadHtml( item.uri ) )
					{
						pendingItem = item;

						// The helper shows the info, and keeps the uri of a server without a status
						// page in lastBadHtml.
						HtmlInfoTask streamTask = new HtmlInfoTask( new Audio264070_MetadataListener( this, item ) );
						infoTask = streamTask;
						streamTask.execute( new String[] { item.uri } );
						return;
					}

					showStreamTrackInfo( item, ShoutcastInfo.empty() );
					return;
				}

				pendingItem = item;

				// Called when the tag fetch ends. The result is posted to the main-thread handler
				// before any dialog or field is touched.
				TrackDetailsCallback listener = new TrackDetailsCallback()
				{
					@Override
					public void onTrackDetails( final TrackDetails metadata )
					{
						infoTask = null;
						pendingItem = null;
						if ( null == handler )
							return;

						// Tags that could not be read (null) show the title and description with blank tags.
						if ( null == metadata )
						{
							handler.post( new Audio264070_TrackInfoRunnable( Audio264070.this, item ) );
							return;
						}

						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								// The progress dialog is removed rather than dismissed, so the
								// next request creates a fresh one.
								removeDialog( 3 );

								trackInfoTitle = item.title;
								trackInfoAlbum = metadata.album;
								trackInfoArtist = metadata.artist;
								trackInfoYear = metadata.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog( 2 );
							}
						} );
					}
				};

				// Assets are opened as file descriptors, under the playlist's folder when it has
				// one. For example, uri "a.mp3" with folder "tracks" opens "tracks/a.mp3".
				if ( item.isAsset() )
				{
					AssetInfoTask assetTask = new AssetInfoTask( listener );
					infoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if ( null != folder && !"".equals( folder ) )
							fileName = folder + "/" + fileName;
						assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
					}
					catch ( IOException exception )
					{
						// If the asset cannot be opened, the fetch is abandoned and the progress
						// dialog is removed.
						exception.printStackTrace();

						infoTask = null;
						pendingItem = null;

						if ( null != handler )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog( 3 );
								}
							} );
						}
					}
					return;
				}

				// Any item that is neither a live stream nor an asset is read by its uri.
				ItemInfoLoader fileTask = new ItemInfoLoader( listener );
				infoTask = fileTask;
				fileTask.execute( new String[] { item.uri } );
			}
			else
			{
				// With no pending item, there is nothing to fetch, and the progress dialog is
				// removed.
				if ( null != handler )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );
						}
					} );
				}
			}
		}
	}

	private boolean isNewBadHtml( String uri )
	{
		// Returns false for null, and for the uri last recorded in lastBadHtml.
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * With real metadata, the title gets the current song after a blank line, and the status text
	 * lists the online state, listeners, peak, maximum and bitrate, one per line. Otherwise only
	 * the item title is used. The artist, album and year fields are cleared.
	 */
	private void fillStreamTrackInfo( AudioItem item, ShoutcastInfo metadata )
	{
		String shoutcastText;
		if ( null != metadata && metadata != ShoutcastInfo.empty() )
		{
			// The platform line separator is used between lines.
			String lineSeparator = System.getProperty( "line.separator" );
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( lineSeparator )
					.append( getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
					.append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) ).toString();
		}
		else
		{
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
	 * Clears the fetch state, then posts the switch from the progress dialog to the info dialog
	 * onto the main thread, starting at the top of the text.
	 */
	void showStreamTrackInfo( final AudioItem item, final ShoutcastInfo metadata )
	{
		infoTask = null;
		pendingItem = null;

		if ( null != handler )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					fillStreamTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewBadHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Steps of the track-info helpers (Audio264070_TrackDetailsCallback, _TrackInfoRunnable). Once
	 * the progress dialog is gone the fetch has ended, so no task or item is left to cancel or
	 * restore.
	 */
	void dismissLoadingState()
	{
		infoTask = null;
		pendingItem = null;
	}

	/** A new track's info starts at the top, as the inline results do. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** The dialog view kept from an earlier track is scrolled back to the top. */
	void refreshTrackInfoViews()
	{
		if ( null != trackInfoView )
			trackInfoView.scrollTo( 0, 0 );
	}

	/**
	 * Pressing OK, or cancelling the dialog, clears showingTrackInfo, so a recreated activity does
	 * not bring it back.
	 */
	private DialogInterface.OnClickListener m_TrackInfoPositiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				showingTrackInfo = false;
			}
		};

	private DialogInterface.OnCancelListener m_TrackInfoCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				showingTrackInfo = false;
			}
		};




	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from( this );
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title).setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, m_TrackInfoPositiveListener ).setOnCancelListener( m_TrackInfoCancelListener )
					.create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog( this );

				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				// Cancelling with back stops the running fetch and removes the dialog. With no
				// task running, the dialog is simply cancelled.
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( null != infoTask )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );

				return dialog;
			}
		}
		return super.onCreateDialog( id );
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetAs. If
		// access was granted, the pending sound continues to the storage permission step;
		// otherwise the request is dropped.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
					requestStorageAndSetAs( pendingRingtoneType, pendingTrackIndex );
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			// The request code is the context menu group, which picks the RingtoneManager type. An
			// empty result array means the request was cancelled.
			case CONTEXT_MENU_GROUP_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION:
			{
				if ( grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM:
			{
				if ( grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;
			}
			default:
			{
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
			}
		}

		// The pending request is cleared after every result, including codes handled by the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// Get WRITE_EXTERNAL_STORAGE permission, then set the track as a sound
	private void requestStorageAndSetAs( final int type, final int trackIndex )
	{
		// The pending fields carry the request through the explanation dialog and the asynchronous
		// permission result.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED )
		{
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show an explanation; the permission is requested once the user accepts it.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener( )
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The permission request code is the sound's group id, which
								// onRequestPermissionsResult reads back.
								ActivityCompat.requestPermissions( Audio264070.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType );

								break;
							}
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener( )
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog( getString( R.string.file_save_permission_request), listener, cancelListener );
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
			}
		}
		else
		{
			// We already have permission so just set as sound
			switch ( type )
			{
				// With storage access already granted, the sound is set at once and the pending
				// request is cleared.
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	// Ask the user to grant WRITE_SETTINGS in the system settings
	private void requestWriteSettingsAndSetAs( final int type, final int trackIndex )
	{
		// The pending fields survive the trip to the settings screen, and onActivityResult reads
		// them back.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener( )
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the write-settings page for this package. The result returns
							// to onActivityResult with code 50.
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.mivorio.dev353832.app746232" ) );
							startActivityForResult( intent, 50 );

							break;
						}
						default:
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener( )
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			};

			showConfirmDialog( getString( R.string.write_settings_permission_request ), listener, cancelListener );
		}
	}

	private void setAsSound( int trackIndex, int type )
	{
		// Checks, in order: external storage, the playlist, the item, live stream, and phone
		// hardware for ringtones. The first failure is shown as a toast. Otherwise
		// SetRingtoneService receives the item, the folder and the RingtoneManager type.
		if ( !isExternalStorageMounted() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( null == playlist )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
		if ( null == item )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( item.type.isLiveStream() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( !hasPhoneHardware() && ( type == RingtoneManager.TYPE_RINGTONE ) )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM", item );
		intent.putExtra( "com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", type );
		startService( intent );
	}

	private String getSoundTypeLabel( int type )
	{
		int resId;

		// This class passes only the ringtone, notification and alarm types. Any other type
		// throws.
		switch ( type )
		{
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
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	@Override
	public void onClick(View v)
	{
		if ( null == v )
			return;

		if ( R.id.play == v.getId() )
		{
			// Play points the service at the shown playlist and plays its current index, or 0
			// without a playlist. The button therefore also takes playback over from another
			// playlist.
			if ( null != audioService )
			{
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev353832.app746232.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0 );
				startService( intent );

				Audio264070.getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( R.id.pause == v.getId() )
		{
			if ( null != audioService )
			{
				Intent intent =	new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( R.id.stop == v.getId() )
		{
			if ( null != audioService )
			{
				Intent intent =	new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( R.id.prev == v.getId() )
		{
			// When this playlist is not the one playing, prev and next only move the shown
			// playlist's current index and redraw the rows.
			if ( isPlayingThisPlaylist() )
			{
				Intent intent =	new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else
			{
				if ( null != playlist )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( null != adapter )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( R.id.next == v.getId() )
		{
			if ( isPlayingThisPlaylist() )
			{
				Intent intent =	new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else
			{
				if ( null != playlist )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( null != adapter )
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( R.id.indicator_shuffle == v.getId() )
		{
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			if ( getShuffleMode() == ShuffleMode.SEQUENTIAL )
				setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}
		else if ( R.id.indicator_repeat == v.getId() )
		{
			RepeatMode mode = getRepeatMode();
			// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch ( mode )
			{
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Puts a freshly built playlist, carrying the path and current modes, into the manager's
	 * static holder. It then asks the manager to expand from the resource arrays and save to the
	 * JSON file. The refresh progress shows until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264070_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio264070/playlist_746232_353832_264070";
		expander.autoSaveMode = Playlist.AutoSaveMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio264070_PlaylistManager.setLoadedPlaylist( expander.build() );
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264070_track_files);
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264070_track_titles);
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264070_track_descriptions);
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264070_track_types);
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264070_playlist.json" );
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		showRefreshAction();
	}

	private void loadPlaylist( long max_age_millisecs )
	{
		// Asks the manager to load the saved JSON file, passing max_age_millisecs on unchanged.
		// The receiver handles the LOADED and NOT_LOADED broadcasts.
		Intent intent = new Intent( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.action.LOAD", null, this, Audio264070_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264070_playlist.json" );
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs );
		startService( intent );
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev353832.app746232.Audio264070.PlaylistManager.action.SAVE", null, this, Audio264070_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", "Audio264070_playlist.json" );
		// The playlist travels through the static holder, so it is set before the service is
		// started.
		Audio264070_PlaylistManager.setLoadedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
	 * scroll position. A pending auto play runs once both a playlist and a service exist.
	 */
	private void refreshPlaylistView()
	{
		if ( null == recyclerView )
			return;

		if ( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio264070 ) );
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( null != adapter )
				adapter.setPlaylist( playlist );
		}

		restoreListPosition();

		if ( playlist != null && null != audioService )
		{
			if ( autoPlayTrack >= 0 )
			{
				// Example: the service is paused on another playlist and autoPlayTrack is 2, so
				// track 2 starts. If the service is playing anything, nothing starts, but the
				// request is still cleared.
				boolean serviceIsPlayingOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// Auto play starts only when the service is stopped, or is paused on another
				// playlist. The request is dropped either way, so it is tried only once.
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceIsPlayingOurPlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				boolean serviceIsPlayingOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !serviceIsPlayingOurPlaylist ) )
					playTrack( 0 );
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is
	 * recorded in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if ( null != refreshMenuItem )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if ( null != refreshMenuItem )
			MenuItemCompat.collapseActionView( refreshMenuItem );
		// Cleared even without a menu item, so a later menu creation does not start the progress.
		startProgressWhenReady = false;
	}

}
