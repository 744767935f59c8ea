/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and mirrors a bound AudioService in a control bar with a seek bar, time labels,
 * play/pause buttons and shuffle and repeat indicators. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them, so
 * service updates reach the screen only between those two calls. Loading, saving and expanding the
 * playlist are handed to Audio264069_PlaylistManager through startService intents. Results come
 * back as broadcasts that replace the playlist field and resync it with the service. Context-menu
 * commands cover playback, caching, sharing, ringtone setting behind permission checks, and a
 * track info dialog filled by background tasks, while shuffle and repeat modes are kept in shared
 * preferences and read ahead of the playlist's own values.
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

import com.mivorio.dev353832.app746232.AudioService.PlayerState;
import com.mivorio.dev353832.app746232.CacheItem.CacheState;
import com.mivorio.dev353832.app746232.Playlist.AdvanceReason;
import com.mivorio.dev353832.app746232.Playlist.AutoSaveMode;
import com.mivorio.dev353832.app746232.Playlist.RepeatMode;
import com.mivorio.dev353832.app746232.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as the item-click and
 * context-menu listener for PlaylistAdapter; refreshAdapter passes this activity to the adapter's
 * constructor three times, once for each role.
 */
public class Audio264069 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	
	// Track info dialog constants
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids of the two managed dialogs. showDialog(GETTING_TRACK_INFO_DIALOG) shows a spinner and,
	 * through onPrepareDialog, starts the fetch; the fetch ends by removing the spinner and
	 * calling showDialog(TRACK_INFO_DIALOG).
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Information for track info dialog
	int trackInfoScrollY;
	/**
	 * The track info fields are the model for the info dialog: they are set on the UI thread
	 * before showDialog(TRACK_INFO_DIALOG), read in onPrepareDialog, and written to and read back
	 * from the saved instance state so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only from the context-menu request
	 * until the fetch finishes or is cancelled, and it is saved as a Parcelable so onCreate can
	 * tell that a fetch was still under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml: a live stream whose URI equals this value skips the HTML status
	 * fetch and goes straight to showTrackInfo with empty Shoutcast info. It is volatile, so a
	 * write from the fetch helper's thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	// Color information for tinting widgets
	private int toolbarColor;
    /**
     * Both colors start as 0xdfffffff and are replaced by applyThemeColor, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the swatch's text color.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    
    /**
     * Shared by all instances of this activity; used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * The list the adapter shows. After onServiceConnected it may be the very object the service
     * holds, or it may be a separate copy of the same list, which is why most comparisons use
     * isSamePlaylist rather than identity.
     */
    private Playlist playlist;
	// Views from layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View trackInfoView;
	
	// Service and receiver for player notifications
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so a second bind is not issued while one is pending, and onStop
	 * unbinds in either state.
	 */
	private boolean serviceBinding = false;
	// Receivers to receive play status changes from services
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Flags gating the context-menu entries and the share action. All start true, and
	 * onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
	 * string by the receivers and updateSeekBar to decide whether a real title is showing.
	 */
	private String statusText;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Flipped by each blink tick, so the current time label alternates between visible and
	 * invisible while the player is paused.
	 */
	private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background fetch
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
	
	// Service and receiver for local cache
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheListener cacheListener;

	/**
	 * True when the playlist is produced by the playlist manager from resources and kept in
	 * PLAYLIST_FILENAME; it makes onStop save the list and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * Set by startRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can start the progress action once the menu is built; stopRefresh clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed from the menu.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * pendingType and pendingIndex carry a ringtone request across permission dialogs and activity
	 * results; -1 in either means nothing is pending. pendingType is 1, 2 or 3 for ringtone,
	 * notification or alarm, matching the context-menu group ids, and it doubles as the permission
	 * request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Builds share text as the title, then album, artist and year in parentheses joined by commas,
	 * then the URI when the item has one. For title Song, no album, artist Band, year 1999 and URI
	 * u, the text inside listening_to is Song (Band, 1999) u. The result is always wrapped by the
	 * listening_to resource, even when the item is null and the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem current) {
		String nowPlayingText = "";
		if (current != null) {
			String title = current.title;
			String album = current.album;
			String artist = current.artist;
			String year = current.year;
			
			if (title != null && title.length() > 0) {
				boolean album_has_value = (album != null && album.length() > 0);
				boolean artist_has_value = (artist != null && artist.length() > 0);
				boolean year_has_value = (year != null && year.length() > 0);
				
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; with none of them the text is just the title.
				if (album_has_value || artist_has_value || year_has_value) {
					nowPlayingText = title + " (";
					if (album_has_value) {
						nowPlayingText += album;
						if (artist_has_value) {
							nowPlayingText += ", " + artist;
						}
						if (year_has_value) {
							nowPlayingText += ", " + year;
						}
					} else if (artist_has_value) {
						nowPlayingText += artist;
						
						if (year_has_value) {
							nowPlayingText += ", " + year;
						}
					} else if (year_has_value) {
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				
				// The space before the URI is added only when some text already precedes it.
				if (current.hasUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += current.uri;
				}
			} else {
				// Check to see if we might just have a URI
				String uri = current.uri;
				// An untitled item falls back to its raw URI, and the inner text stays empty if
				// the URI is null or empty as well.
				if (uri != null && uri.length() > 0) {
					nowPlayingText = current.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Runs when a bind from onStart or playTrack completes. It stores the service, refreshes the
     * control bar and restarts blinking if this playlist is paused, then reconciles playlists: an
     * empty service playlist is replaced by ours, and a matching one is adopted so both sides
     * share one object. In either case the service is told not to auto-start. A pending auto-play
     * request is honoured last, with an explicit track taking priority over the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceRef; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
        	serviceBound = true;
        	// Make sure the buttons are updated as appropriate
        	updateSeekBar();
			// If the service is paused, start the blinking of the current time
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlayerState() == PlayerState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			
        	// The playlists are reconciled only when both sides exist; a service holding a
        	// different, non-empty playlist is left untouched.
        	if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist == null || service_playlist.size() == 0) {
					// The empty playlist needs to be replaced.
					// No track to play.
					audioService.setPlaylist(playlist);
					// startIndex 0 and autoStart false hand the playlist over without starting
					// playback.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(service_playlist)) {
					// The current service playlist matches the current activity playlist.
					// Reset the selected item to the service playlist
					playlist = service_playlist;
					// Reset the service start index
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// Make sure the adapter is updated
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}
				
	        	// autoPlayTrack comes from the AutoPlayTrack intent extra and is reset to -1 after
	        	// use, so a later reconnection does not start the same track again.
	        	if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					// Make sure the auto-play flag isn't set
					autoPlayFirst = false;
	    		} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
	    		}
			}
        	
			// The indicators are refreshed after the playlist may have been swapped for the
			// service's, so they reflect the modes of the list now in use.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
        	// it to null.
        	serviceBound = false;
        }
    };
    
    /**
     * Once the cache service is bound, it selects the shared audio_cache.dat as the current cache
     * and then hands the per-screen cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        	cacheServiceBound = true;
			cacheService.selectCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio264069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheServiceBound = false;
        	cacheListener = null;
        }
    };

    // Audio properties
    int appNameResId = -1;
    
    /**
     * File the playlist manager loads from and saves to; it is passed by loadPlaylist,
     * savePlaylist, expandPlaylist and the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio264069_playlist.json";
    
    private AudioService audioService;
    /**
     * Each tick flips the current time label between visible and invisible. stopBlink stops the
     * timer and forces the label visible so it is not left hidden in the middle of a blink.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    	public void run() {
    		if (currentTimeView != null) {
	    		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	    		blinkVisible = !blinkVisible;
    		}
		};
    });

    // Member to store the track to auto play.
    private int autoPlayTrack = -1;
	
	/**
	 * One Toast reused by showToast, so a new message updates the same toast object rather than
	 * creating another each time.
	 */
	private Toast toast = null;
	
	/**
	 * Polls the service position and shows it on the seek bar and time label, then reschedules
	 * itself one second later on the seek bar while the service is playing. Once isPlaying is
	 * false it stops rescheduling, and updateSeekBar posts it again on the next update. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			if (position != -1) {
		    	seekBar.setProgress(position);
		    	setCurrentTime(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
	    	if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
	    	}
	        // Repeat this action again in 1 second
	    }
	};

	/**
	 * Stores the request in pendingType and pendingIndex, then either asks for storage permission
	 * or sets the sound at once. With permission missing it shows a rationale dialog or requests
	 * directly, using ringtoneType as the request code so onRequestPermissionsResult can map it
	 * back. With permission granted, type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
	 * TYPE_ALARM, any other type does nothing, and the pending values are cleared.
	 */
	private void trySetRingtone(int ringtoneType, int track) {
		pendingType = ringtoneType;
		pendingIndex = track;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Show an explanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.

				String message = getString(R.string.file_save_permission_request);
		    	DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// One listener serves both buttons; any answer other than OK abandons the
		    			// pending request.
		    			switch (which) {
		    			case DialogInterface.BUTTON_POSITIVE: {
		    		    	ActivityCompat.requestPermissions(Audio264069.this,
		    		    			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		    		    			pendingType);
		    		    	}
		    		    	break;
		    			case DialogInterface.BUTTON_NEGATIVE:
		    			default: {
		    				pendingIndex = -1;
		    				pendingType = -1;
		    				}
		    				break;
		    			}
		    		}
		    	};
		    	
		    	// Dismissing the rationale dialog without pressing a button also abandons the
		    	// request.
		    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
	    				pendingIndex = -1;
	    				pendingType = -1;
		    		}
		    	};
		    	
		    	showMessageDialog(message, continueListener, cancelListener);
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		                ringtoneType);
		    	// The ringtone type is the request code, and the
		        // callback method gets the result of the request.
		    }
				    
		} else {			
			// Reached only with the permission already granted, so the sound can be set right
			// away.
			switch (ringtoneType) {
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
	    	
	    	// Reset the pending values
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeMillis as an
	 * extra. onCreate passes 86400000 ms (24 hours), or 0 when the track info dialog is showing or
	 * pending. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.action.LOAD",
				null, this, Audio264069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/*
	 * Part of track info processing: shows the track info dialog on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo icyInfo) {
		// The fetch is over once this runs, so the task and the pending item are cleared at once,
		// before the UI work is posted.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Run this on the UI thread
        if (handler != null) {
        	handler.post(new Runnable() {
        		public void run() {
        			
        			// Everything in this runnable runs on the UI thread, where the progress dialog
        			// is removed and the fields that onPrepareDialog reads are set.
        			String icyString = "";
        			removeDialog(GETTING_TRACK_INFO_DIALOG);
        			// ShoutcastInfo.empty() is compared by reference, so only that instance means
        			// no stream info; any other object builds the listener summary.
        			if (icyInfo != null && icyInfo != ShoutcastInfo.empty()) {
        				final String separator = System.getProperty("line.separator");
          				
						trackInfoTitle = item.title;
	    	    		// A stream song title is appended after two line separators, so a station
	    	    		// title and the current song appear as two paragraphs in the title field.
	    	    		if (icyInfo.getSongTitle().length() > 0) {
	    	    			// Add in stream title
	    	    			trackInfoTitle += separator + separator + icyInfo.getSongTitle();
	    	    		}
					
        				// The summary has five lines joined by the system line separator: online
        				// or offline chosen by status != 0, current and unique listeners, peak
        				// listeners, maximum listeners and bitrate.
        				StringBuilder builder = new StringBuilder();
    	    			builder.append(getString(icyInfo.status != 0 ? R.string.metadata_status_online
    	    					: R.string.metadata_status_offline));
    	    			builder.append(separator);
    	    			builder.append(getString(R.string.metadata_current_listeners,
    	    					icyInfo.currentListeners, icyInfo.uniqueListeners));
    	    			builder.append(separator);
    	    			builder.append(getString(R.string.metadata_peak_listeners, icyInfo.peakListeners));
    	    			builder.append(separator);
    	    			builder.append(getString(R.string.metadata_max_listeners, icyInfo.maxListeners));
    	    			builder.append(separator);
    	    			builder.append(getString(R.string.metadata_bitrate, icyInfo.bitrate));
    	    			icyString = builder.toString();
        			} else {
						trackInfoTitle = item.title;
        			}
					trackInfoShoutcast = icyString;
					
					// Stream info has no tags, so artist, album and year are blanked to keep
					// values from an earlier track out of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
        		}
        	});
        }
	}
	
	/**
	 * The track-info helpers (Audio264069_TrackDetailsCallback, _TrackInfoRunnable) call these
	 * three steps. Once the progress dialog is gone the fetch has ended, so no task or pending
	 * item is left to cancel or restore.
	 */
	void dismissLoadingState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	
	/** A new track's info starts at the top, as showTrackInfo does. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	/** The dialog view kept from an earlier track is scrolled back to the top. */
	void prepareTrackInfoDialog() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Tints the shuffle button with accentColor while shuffling and with indicatorColor otherwise;
	 * only the sequential case also resets the drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SHUFFLE:
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SEQUENTIAL:
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and separately to the service's. Shuffling the
	 * service playlist is skipped when hasSameOrder says it already matches ours, so a shared
	 * order is not shuffled a second time. The mode is then saved under PLAYLIST_MODE, which
	 * getSavedShuffleMode reads ahead of the playlist's own value, and a toast appears only for a
	 * non-empty message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service_playlist = audioService == null ? null : audioService.getPlaylist();
		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;
			// With no activity playlist, the service playlist is shuffled unconditionally when
			// shuffle is turned on.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !service_playlist.hasSameOrder(playlist))) {
				service_playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode_text = mode.name();
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode_text);
				// commit writes synchronously, so the stored mode is in place before the next
				// getShuffleMode call.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in tint: accentColor while repeating and indicatorColor when off.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case OFF:
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and the playlist, refreshes the icon, stores the mode under
	 * REPEAT_MODE and shows a toast for a non-empty message. Because getRepeatMode prefers the
	 * stored value, the preference is what later reads of the mode return.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode_text = mode.name();
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			editor.putString("REPEAT_MODE", mode_text);
			editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Both OK and Cancel go to the same onClick listener, which tells them apart by its which
	 * argument; dismissal by back or an outside touch goes to onCancel.
	 */
	private void showMessageDialog(String message,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
	 * this activity's playlist, so playback of another playlist leaves play visible. The buttons
	 * are looked up on first use and kept in the fields.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean actuallyPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen for this
	 * package. The screen is started with request code 50, and onActivityResult continues with
	 * trySetRingtone if writing is allowed on return; declining or dismissing the dialog clears
	 * the pending values.
	 */
	private void requestWriteSettings(int requestCode, int index) {
    	pendingType = requestCode;
    	pendingIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		
    	// OK opens the settings screen; Cancel or any other button drops the pending request.
    	DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE: {
    				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    				intent.setData(Uri.parse("package:com.mivorio.dev353832.app746232"));
    				startActivityForResult(intent, 50);
    				}
    				break;
    			
    			case DialogInterface.BUTTON_NEGATIVE:
    			default:
    				pendingIndex = -1;
    				pendingType = -1;
    		    	break;
    			}
    		}
    	};
    	
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
				pendingIndex = -1;
    			pendingType = -1;
    		}
    	};
    	
    	showMessageDialog(message, continueListener, cancelListener);
	}
	
	/**
	 * Ignores null or empty text; the toast is created once with empty text and then has its text
	 * replaced on each later call.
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
	 * A row tap plays that row; negative indices are ignored.
	 */
	@Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        
        playTrack(index);
        
        final String activityEvent = eventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

	/**
	 * Builds a row's context menu, storing the track index as every entry's item id and the action
	 * as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected switches on the group id and reads the index back from the item id.
	 * Track info is offered only when the item exists, and the ringtone entry only on a device
	 * with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        
		if (showRingtoneMenu && isPhoneCapable()) {
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (showNotificationMenu) {
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (showAlarmMenu) {
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (showShareMenu) {
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Handles the return from the write-settings screen opened with request code 50. If writing is
	 * now allowed and a request is pending, trySetRingtone continues it, which may still ask for
	 * storage permission; if not, the pending request is dropped. Other request codes pass
	 * straight to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					trySetRingtone(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control bar buttons. Play hands the playlist to the service and starts it at
	 * the current index, while pause and stop only send their actions. Prev and next go through
	 * the service when it is on this playlist; otherwise they move the local current index and
	 * redraw the list without playing anything. Shuffle toggles between two modes, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
		case R.id.play: {
				if (audioService != null) {
			        Intent intent = new Intent(audioService.getPlayAction(), null,
			        		this, audioService.getClass());
		        	// The playlist is set directly on the bound service before the play intent is
		        	// sent, so the service plays this list at trackIndex; a null playlist sends
		        	// index 0.
		        	audioService.setPlaylist(playlist);
		        	audioService.startIndex = 0;
			        int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
					startService(intent);
					final String activityEvent = eventName();
					final String activityTitle = getActivityTitleForAnalytics();
				}
			}
			break;
			
		case R.id.pause: {
				if (audioService != null) {
			    	Intent intent = new Intent(audioService.getPauseAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
				}
			}
			break;
			
		case R.id.stop: {
				if (audioService != null) {
			    	Intent intent = new Intent(audioService.getStopAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
				}
			}
			break;
			
		case R.id.prev: {
				// isCurrentPlaylistPlaying requires audioService to be non-null, so the calls on
				// it below are guarded.
				if (isCurrentPlaylistPlaying()) {
			    	Intent intent = new Intent(audioService.getPrevAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(Audio264069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.next: {
				if (isCurrentPlaylistPlaying()) {
			    	Intent intent = new Intent(audioService.getNextAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(Audio264069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.indicator_shuffle: {
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;
			
		case R.id.indicator_repeat: {
				// Each press moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and
				// shows a toast naming the new mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
			break;
		}
	}

	/**
	 * The context menu sets the ID for each context menu item
	 * to the index of the track in the playlist.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index set in onCreateTrackContextMenu; -1 marks an entry not
		// built there, which goes straight to the superclass.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		case 1: {
				// Set as ringtone
				if (!showRingtoneMenu) {
					break;
				}
				
				// Setting a sound first needs write-settings approval; when it is missing,
				// requestWriteSettings records the request and resumes it through
				// onActivityResult. Groups 2 and 3 follow the same pattern with their own type.
				if (canWriteSettings()) {
					trySetRingtone(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			break;
			
		case 2: {
				// Set as notification sound
				if (!showNotificationMenu) {
					break;
				}
				
				if (canWriteSettings()) {
					trySetRingtone(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			break;
			
		case 3: {
				// Set as alarm sound
				if (!showAlarmMenu) {
					break;
				}
				
				if (canWriteSettings()) {
					trySetRingtone(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			break;
			
		case 4: {
			// Share
			if (!showShareMenu) {
				break;
			}
			
			// The share text comes from buildNowPlayingText for the selected item, and an
			// ACTION_SEND text intent is started only when both a playlist and the item exist;
			// otherwise a toast explains what is missing.
			Intent sendIntent = null;
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					String nowPlayingText = buildNowPlayingText(item);
					if (nowPlayingText.length() == 0) {
						String appName = AppInfo.getAppName(this, appNameResId);
						nowPlayingText = getString(R.string.listening_to, appName);
					}
					
					sendIntent = new Intent(Intent.ACTION_SEND);
			        sendIntent.setType("text/plain");
			        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				} else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
	        // Start the activity
			if (sendIntent != null) {
				startActivity(sendIntent);
			}
			}
			break;
		
		// Only records the item and shows the progress dialog; onPrepareDialog for
		// GETTING_TRACK_INFO_DIALOG starts the actual fetch.
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingTrackInfoItem = item;
					// Handled when dialog is created or prepared.
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
			
		case 11: {
				// Download to cache and play when done
				if (playlist == null) {
					break;
				}
				
				final AudioItem item = playlist.getItem(index);
				if (item == null || !item.isRemote() || item.type.isLiveStream()) {
					break;
				}
				
		        // Only remote, non-live items are downloaded. The play intent for AudioService
		        // carries the track index, player type, playlist id, the manager's action prefix,
		        // the title when non-empty, and a pending intent that loads PLAYLIST_FILENAME
		        // through the playlist manager. Each PendingIntent.getService call gets a fresh
		        // request code from IdGenerator, so these pending intents are kept distinct from
		        // one another.
		        final int requestCode = IdGenerator.next();
	    		final String itemTitle = item.title;
	    		
	    		// Create the pending intent for the service to call the audio
	    		// service when it has finished downloading the file.
	    		Intent serviceIntent = new Intent("com.mivorio.dev353832.app746232.audio.action.PLAY",
	    				null, this, AudioService.class);
		        serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", index);
		        serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
		        if (playlist != null) {
		        	serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_ID", playlist.id);
		        }
		        
		        serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_MANAGER_PREFIX",
		        		Audio264069_PlaylistManager.getActionPrefix());
				if (itemTitle != null && !itemTitle.isEmpty()) {
	    			serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.TITLE", itemTitle);
		    	}
				
				// Create the pending intent to send to the player when it starts
				// to load the playlist on start.
				Intent intent = Audio264069_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		        serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYLIST_LOAD_INTENT",
		        		PendingIntent.getService(this, IdGenerator.next(), intent, 0));
		        
		        // A null PendingIntent ends the command with an error toast before any download is
		        // requested.
		        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
				if (playIntent == null) {
		            Toast.makeText(Audio264069.this,
		                    R.string.error_unable_to_start_audio_service,
		                    Toast.LENGTH_LONG).show();
					break;
				}
	    		
				// With the cache service bound, the download is requested directly with the play
				// intent; otherwise a DOWNLOAD intent with AUTOPLAY true and the same play intent
				// starts the cache service.
				if (cacheService != null) {
		    		cacheService.download(item.uri, false, true, playIntent);
				} else {
		    		// Fire intent to start download service
			        Intent downloadIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null,
			        		getApplicationContext(), AudioCacheService.class);
			        downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", item.uri);
			        downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", true);
			        downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY_INTENT", playIntent);
			        startService(downloadIntent);
				}
				
				final String activityEvent = eventName();
				final String activityTitle = getActivityTitleForAnalytics();
			}
			break;
			
		case 12: {
			// Download to cache
			if (playlist == null) {
				break;
			}
			
			final AudioItem item = playlist.getItem(index);
			if (item == null || !item.isRemote() || item.type.isLiveStream()) {
				break;
			}
    		// A plain download uses the same remote, non-live check but no play intent; the bound
    		// service's downloadDefault is preferred, with a DOWNLOAD intent and AUTOPLAY false as
    		// the fallback.
    		if (cacheService == null) {
	    		// Fire intent to start download service
		        Intent downloadIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DOWNLOAD", null,
		        		getApplicationContext(), AudioCacheService.class);
		        downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", item.uri);
		        downloadIntent.putExtra("com.mivorio.dev353832.app746232.extra.AUTOPLAY", false);
		        startService(downloadIntent);
    		} else {
    			cacheService.downloadDefault(item.uri);
    		}
		}
		break;
		
		// Cancelling needs the bound cache service; with no binding nothing happens.
		case 13: {
			// Cancel download
			if (playlist == null || cacheService == null) {
				break;
			}
			
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				cacheService.cancelDownload(item.uri);
			}
		}
		break;
		
		// Groups 14 and 15 both play the chosen item.
		case 14:
		case 15: {
			// Play item
			playTrack(index);
			final String activityEvent = eventName();
			final String activityTitle = getActivityTitleForAnalytics();
        	}
			break;
			
		// Pause and stop act only when the service is on this playlist and the chosen row is its
		// current track; the service is told not to auto-start before the action is sent.
		case 16:
			// Pause item
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
        			&& playlist.isCurrentIndex(index)) {
	        	audioService.startIndex = 0;
	        	audioService.setAutoStart(false);
	        	
			    	Intent intent = new Intent(audioService.getPauseAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
        	}
			break;	
			
		case 17:
			// Stop item
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
        			&& playlist.isCurrentIndex(index)) {
	        	audioService.startIndex = 0;
	        	audioService.setAutoStart(false);
	        	
			    	Intent intent = new Intent(audioService.getStopAction(), null,
			        		this, audioService.getClass());
			    	startService(intent);
        	}
			break;
			
		// Starting over seeks to 0 when the row is the service's current track and also zeroes the
		// stored progress in the cache; for any other row only the cache progress is zeroed, which
		// needs the cache service bound. The list is redrawn only when something was reset.
		case 18: {
			// Start item over
        	if (audioService != null && playlist != null) {
        		boolean progressReset = false;
    			boolean itemPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
    			if (itemPlayable) {
		        	audioService.startIndex = 0;
		        	audioService.setAutoStart(false);

		        	audioService.seekTo(0);
	    			if (cacheService != null) {
	    				cacheService.setItemProgress(playlist.getUri(index), 0);
	    			}
	    			progressReset = true;
    			} else if (cacheService != null) {
        			// If the audio service is not playing the current playlist, set the progress on the
        			// cache item that matches.
    				cacheService.setItemProgress(playlist.getUri(index), 0);
    				progressReset = true;
    			}
    			
    			if (progressReset) {
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
    			}
        	}
        	}
			break;
			
		// Deletes the cached copy through the bound service, or through a DELETE intent to the
		// cache service when it is not bound.
		case 19: {
			// Delete from cache
			if (playlist == null) {
				break;
			}
			
			AudioItem item = playlist.getItem(index);
			if (item == null) {
				break;
			}
			
			if (cacheService != null) {
				cacheService.deleteItem(item.uri);
    		} else {
    			// Fire intent to delete the item directly
		        Intent deleteIntent = new Intent("com.mivorio.dev353832.app746232.AudioCache.action.DELETE", null,
		        		getApplicationContext(), AudioCacheService.class);
		        deleteIntent.putExtra("com.mivorio.dev353832.app746232.extra.FROM_URI", item.uri);
		        startService(deleteIntent);
    		}
		}
		break;
		
		// Unknown groups go to the superclass; every handled group returns true, including one
		// that broke out early without acting.
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons, restores the track info and
	 * refresh state from a saved bundle, and then obtains the playlist. If the playlist manager is
	 * idle, an expandable playlist is loaded from file, while any other is built synchronously
	 * from the resource arrays. If the manager is busy, the result will arrive by broadcast, and
	 * only the refresh state is set up here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up broadcast manager for local notifications
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio264069_activity_title);

		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View buttons = viewStub.inflate();
			if (buttons == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	
    	if (appNameResId == -1) {
    		appNameResId = AppInfo.getAppNameResId(this);
    	}
    	// trackInfoPending is true when the dialog was showing or a fetch was under way at save
    	// time; it makes the playlist load below use a max age of 0.
    	boolean trackInfoPending = false;
    	// See if there is a saved instance state from which to restore
    	if (savedInstanceState != null) {
    		// There are saved states: restore
    		trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = trackInfoPending;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		// A saved item means a fetch was in progress when the state was saved, so the info
    		// still counts as pending.
    		pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
       		if (pendingTrackInfoItem != null) {
       			trackInfoPending = true;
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
    		
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	Intent intent = getIntent();
    	// AutoPlayTrack selects a track to play once a playlist and a bound service are both
    	// present, either in onServiceConnected or in refreshAdapter; -1 means none.
    	if (intent != null) {
    		// Check to see if the user requested an auto-play.
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		// Check to see if the user was on a notification (doesn't do anything different yet)
    		boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    	}
		autoPlayFirst = false;
    	
    	// When the manager is idle, this activity decides how to get the playlist; otherwise it
    	// waits for the broadcast from the operation already running.
    	if (!Audio264069_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio264069_track_types,
					R.array.Audio264069_track_files);
	    	// An expandable playlist is read from PLAYLIST_FILENAME with a max age of 86400000 ms,
	    	// or 0 when track info is showing or pending, and the refresh action is enabled while
	    	// it loads.
	    	if (playlistExpandable) {
	    		// Display / hide any wait signs
    			needRefreshAction = true;
	    		// The playlist needs to be loaded from a file.
	    		loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
	    	} else {
	    		// A non-expandable playlist is built here from the four resource arrays with the
	    		// current shuffle and repeat modes and AUTOMATIC saving, and is shown at once.
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.path = "Audio264069/playlist_746232_353832_264069";
	    		Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
	        					R.array.Audio264069_track_files,
	        					R.array.Audio264069_track_titles,
	        					R.array.Audio264069_track_descriptions,
	        					R.array.Audio264069_track_types);
	    		resourceExpander.autoSaveMode = AutoSaveMode.AUTOMATIC;
	    		resourceExpander.shuffleMode = getShuffleMode();
	    		resourceExpander.repeatMode = getRepeatMode();
	    		resourceExpander.ownerName = getClass().getName();
	        	playlist = resourceExpander.build();
	    		refreshAdapter();
	    	}
    	} else {
    		// Without a saved state the refresh flag is recomputed; with one, it was already
    		// restored above.
    		if (savedInstanceState == null) {
    			// Set the needRefreshAction flag to make sure the progress is shown
    			playlistExpandable = Playlist.isExpandable(this,
    					R.array.Audio264069_track_types,
    					R.array.Audio264069_track_files);
    			needRefreshAction = playlistExpandable;
    		}
    		
    		// A playlist operation is still in progress.
    		if (Audio264069_PlaylistManager.isExpanding(this)) {
    			// Only an expansion in progress starts the progress action; a plain load in
    			// progress does not.
    			startRefresh();
    		}
    	}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
    	
    	// -1 makes applyThemeColor take its colors from the toolbar theme rather than from a
    	// swatch.
    	applyThemeColor(-1);
	}
	
	/**
	 * Creates the two managed dialogs. The track info dialog inflates a fresh trackInfoView each
	 * time it is created, so onPrepareDialog and onSaveInstanceState read the view of the current
	 * dialog, and closing it either way clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the running fetch and clears its state, but only when
			// a task is set; without one the listener does nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}
	
	/**
	 * Keeps or removes the share and refresh items according to the flags. When the refresh item
	 * stays, it is stored for startRefresh and stopRefresh, and a refresh requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Handles the options menu. Refresh saves the list position and re-expands the playlist from
	 * resources. The repeat entries report handled only when a playlist exists, and the shuffle
	 * entries always fall through to the superclass after applying the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				final String activityEvent = eventName();
				final String activityTitle = getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
			
		// Share text comes from the service's now-playing text and current URI when it has a
		// track, otherwise from the playlist's current item, and finally from the app name when
		// both give nothing.
		case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the player type, binds the audio service with a START intent together with the cache
	 * service, and registers receivers for player, ringtone and playlist manager broadcasts. Each
	 * receiver field doubles as a registered flag, so a repeated onStart does not register twice.
	 * updateSeekBar then resets the controls until the connection callback fills them in.
	 */
	@Override
    public void onStart() {
        super.onStart();
        
    	playerType = PodcastPreferences.getPlayerType(this);
        
        // Always bind for the service so the application can get the currently playing
        // information.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev353832.app746232.audio.action.START", null,
	        		this, AudioService.class);
	        serviceIntent.putExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
	        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	        // cacheServiceBound is set as soon as bindService is called rather than on connection,
	        // so onStop unbinds the cache connection even if it never connected.
	        cacheServiceBound = true;
        }
        
		// The filter covers five player broadcasts, all handled by AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
        
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
        
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
        
        updateSeekBar();
    }

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache sync task is cancelled, both services are unbound and the receivers
	 * unregistered.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable
				&& !Audio264069_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Stop the cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // Unbind service if there is one, or a bind still waiting for its connection
        if (serviceBound || serviceBinding) {
        	// Unbinding also covers a bind still waiting for its connection, since serviceBinding
        	// is checked together with serviceBound.
        	unbindService(audioConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached title view and seek bar are dropped so they are looked up again after the
		// next start, and the refresh action is collapsed.
		trackTitleView = null;
        seekBar = null;
        
        stopRefresh();
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference, so later callbacks find
	 * audioService null.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Writes the list scroll position, player state and current track each time the screen leaves
	 * the foreground, and clears retainingInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Checks the submenu entry matching the current shuffle mode and repeat mode before the menu
	 * is shown; the repeat entry defaults to the off item for a mode not listed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle menu item
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				MenuItem item = subMenu.findItem(
						mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Check the repeat menu item
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
					
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For the info dialog, fills trackInfoView from the track info fields, hiding the heading,
	 * divider and text of any section whose value is null or empty; a missing title shows
	 * track_has_no_title. For the spinner, it starts the fetch for pendingTrackInfoItem, and with
	 * no pending item it removes the spinner.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					
					titleText.setText(title);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the view has been laid out with
							// the new text; trackInfoScrollY is the offset saved before
							// recreation, or 0 for a new track.
							scrollView.post(new Runnable() { 
							    public void run() { 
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
			break;
			
		// Live streams query the stream's HTML status unless the URI matches lastBadHtml, asset
		// tracks are read through AssetInfoTask, and every other track through ItemInfoLoader.
		case GETTING_TRACK_INFO_DIALOG:
			if (pendingTrackInfoItem != null) {
				final AudioItem pendingItem = pendingTrackInfoItem;
				// Live streams skip the tag readers; the HTML task's listener shows the result
				// when it finishes.
				if (pendingItem.type.isLiveStream()) {
		    		if (isNewHtml(pendingItem.uri)) {
		    			// Start the live stream info fetcher
		    			pendingTrackInfoItem = pendingItem;
		    			// The helper shows the info and records a server without a status page.
		    			HtmlInfoTask shoutcastTask = new HtmlInfoTask(new Audio264069_MetadataListener(this, pendingItem));
		    			trackInfoTask = shoutcastTask;
		    			shoutcastTask.execute(new String[] { pendingItem.uri });
		    			return;
		    		}
		    		showTrackInfo(pendingItem, ShoutcastInfo.empty());
					return;
				}
				
				pendingTrackInfoItem = pendingItem;
				// Called from the background task: it clears the task state and posts the dialog
				// update to the UI thread. A null result is handled by
				// Audio264069_TrackInfoRunnable; otherwise the tags fill the dialog, with the
				// item's own title used when the tag title is null or empty.
				TrackDetailsCallback listener = new TrackDetailsCallback() {
					@Override
					public void onTrackDetails(final TrackDetails details) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// handler was created on the main thread, so the posted runnable updates
						// fields and dialogs there. Tags that could not be read (null) show the
						// title and description with blank tags.
						if (details == null && handler != null) {
							handler.post(new Audio264069_TrackInfoRunnable(Audio264069.this, pendingItem));
						} else if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = details.title != null && details.title.length() > 0 ? details.title : pendingItem.title;
									trackInfoAlbum = details.album;
									trackInfoArtist = details.artist;
									trackInfoYear = details.year;
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				
				if (pendingItem.isAsset()) {
					// Load track info from asset
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String trackuri = pendingItem.uri;
						// Asset paths are relative to the playlist folder when one is set: folder
						// tracks and URI a.mp3 give tracks/a.mp3.
						String tracksfolder = playlist != null ? playlist.folder : null;
						String asset_filename = trackuri;
						if (tracksfolder != null && !"".equals(tracksfolder)) {
							asset_filename = tracksfolder + "/" + trackuri; 
						}
						AssetFileDescriptor afd = getAssets().openFd(asset_filename);
						assetInfoTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									showTrackInfo(pendingItem, ShoutcastInfo.empty());
								}
							});
						}
					}
				} else {
					// Load track info from the item's location
					ItemInfoLoader dataStreamFetcher = new ItemInfoLoader(listener);
					trackInfoTask = dataStreamFetcher;
					dataStreamFetcher.execute(new String[] { pendingItem.uri });
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			break;
		}
	}
	
	/**
	 * The request code is the ringtone type from trySetRingtone, so 1, 2 and 3 map to ringtone,
	 * notification and alarm. The sound is set only when the first result is granted, and the
	 * pending request is cleared in every case, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}
	
	/**
	 * On return to a stopped screen, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED re-expands from resources, SAVED reloads the file with a
	 * max age of 86400000 ms, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Start the playlist loading or expansion.
		if (playlistExpandable) {
	    	AdHelper.refresh();
			PlaylistStatus playlistStatus =
					Audio264069_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Sets retainingInstance before delegating to the superclass; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves what onCreate reads back: the track info fields, the dialog and pending-fetch state,
	 * lastBadHtml, the refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// nothing is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * A background task that brings the cache state of the playlist items
	 * in line with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * The activity whose playlist and services the task reads; it must be set before execute,
		 * since doInBackground dereferences it at once.
		 */
		Audio264069 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the UI thread and returns whether any cache state changed, so onPostExecute
			// knows whether to redraw. With the audio service bound it also marks the service's
			// current item as streaming, playing or paused and demotes other playing or streaming
			// items to STOPPED; without it only downloaded and pinned states are checked against
			// the files on disk.
			Playlist playlist = activity.playlist;
			boolean recyclerUpdateNeeded = false;
			
			if (playlist != null && activity.cacheService != null) {
				boolean isOnline = ConnectionPolicy.isAvailable();
				boolean isDownloadAllowed = ConnectionPolicy.isAvailable();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the item compared against is
					// AudioItem.empty(); isUpdatedCacheItem is false in that case anyway, because
					// isCurrentPlaylist is false.
					AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each step, so a cancel from onStop stops the loop
					// between items.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem cacheItem = activity.playlist.getItem(index);
						if (cacheItem == null) {
							continue;
						}
						String uri = cacheItem.uri;
						
						boolean isUpdatedCacheItem = isCurrentPlaylist && cacheItem.isSameAs(serviceItem);

						// Check the flag for a downloaded or downloading item
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							// A pinned item stays downloaded only while online with its file
							// present; otherwise it is marked not downloaded. An unpinned
							// DOWNLOADED item is re-marked downloaded when its file exists and
							// reset to NONE when it does not.
							if (item.pinned) {
								// Check that the file is actually there before removing the pin
								if (!(isOnline && activity.cachedFileExists(item.fileName))) {
									// Mark as not downloaded.
									activity.cacheService.setItemDownloaded(uri, false);
									recyclerUpdateNeeded = true;
								}
							} else if (item.state == CacheState.DOWNLOADED) {
								// Check that the file is actually there before removing the cache status
								if (isOnline && activity.cachedFileExists(item.fileName)) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
								
								recyclerUpdateNeeded = true;
							}
							
							// Allow background downloading to restart if not done before process was terminated.
							CacheState itemState = item.state;
							
							// A QUEUED remote, non-live item is handed to downloadDefault again so
							// its download can continue.
							if (isDownloadAllowed && itemState == CacheState.QUEUED) {
								if (cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
						    		activity.cacheService.downloadDefault(cacheItem.uri);
								}
							} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isUpdatedCacheItem) {
									// Mark as stopped
									activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
									recyclerUpdateNeeded = true;
								}
							}
						}
						
						// Only the service's current item on this playlist gets its playing state
						// refreshed; a service that is neither playing nor paused leaves it
						// unchanged through the continue below.
						if (!isCurrentPlaylist || !isUpdatedCacheItem) {
							continue;
						}
						
						// If this is the current item, update the state.
		    			if (activity.audioService.isPlaying()) {
		    				if (activity.audioService.isStreaming()) {
		    					activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
		    				} else {
		    					activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
		    				}
						} else if (activity.audioService.isPaused()) {
		    				activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
						} else {
							continue;
	    				}
						recyclerUpdateNeeded = true;
					}
				} else {
					// Without the audio service, only the pinned and downloaded file checks run,
					// with no player-state updates.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem cacheItem = activity.playlist.getItem(index);
						if (cacheItem == null) {
							continue;
						}
						String uri = cacheItem.uri;
						
						// Check the flag for a downloaded or downloading item
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.pinned) {
								// Check that the file is actually there before removing the pin
								if (isOnline && activity.cachedFileExists(item.fileName)) {
									continue;
								}
								// Mark as not downloaded.
								activity.cacheService.setItemDownloaded(uri, false);
							} else {
								if (item.state != CacheState.DOWNLOADED) {
									continue;
								}
								// Check that the file is actually there before removing the cache status
								if (isOnline && activity.cachedFileExists(item.fileName)) {
									activity.cacheService.setItemDownloaded(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheState.NONE);
								}
							}
							recyclerUpdateNeeded = true;
						}
					}
				}
			}
			
			return recyclerUpdateNeeded;
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}
		
		/**
		 * Runs on the UI thread; the adapter is redrawn only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean recyclerUpdateNeeded = (Boolean)result;
			if (!isCancelled() && recyclerUpdateNeeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264069_activity_title);
	}

	/**
	 * -1 means no swatch color: the control bar keeps its background, and a -1 text color makes
	 * applyThemeColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorValue, int textColorValue) {
		if (colorValue != -1) {
			toolbarColor = colorValue;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(textColorValue);
	}

	/**
	 * Chooses accentColor from the given text color or, for -1, from the toolbar theme's text
	 * color when that theme exists. indicatorColor starts equal to accentColor and is then
	 * replaced by the theme's accent, with accentColor passed as its fallback.
	 */
	private void applyThemeColor(int textColorValue) {
		if (textColorValue == -1) {
			int indicatorThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (indicatorThemeId != 0) {
				accentColor = ThemeAttrs.getToolbarTextColor(ThemeAttrs.getThemeContext(this, indicatorThemeId));
			}
		} else {
			accentColor = textColorValue;
		}
		indicatorColor = accentColor;
		
		// The playback buttons and time and title labels take accentColor; shuffle and repeat take
		// indicatorColor, which updateShuffleIndicator and updateRepeatIndicator swap for
		// accentColor while a mode is on.
		int indicatorThemeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (indicatorThemeId != 0) {
			indicatorColor = ThemeAttrs.getAccentColor(ThemeAttrs.getThemeContext(this, indicatorThemeId), accentColor);
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView playTextView = (TextView)findViewById(R.id.track_title);
		if (playTextView != null) {
			playTextView.setTextColor(accentColor);
		}
		TextView curTimeView = (TextView)findViewById(R.id.time_current);
		if (curTimeView != null) {
			curTimeView.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totTimeView = (TextView)findViewById(R.id.time_total);
		if (totTimeView != null) {
			totTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks several conditions before starting SetRingtoneService: external storage must be
	 * mounted, the playlist and item must exist, live streams are refused, and TYPE_RINGTONE needs
	 * a phone radio. The service receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int track, int ringtoneType) {
		if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Start the ringtone setting service if there is something selected.
		if (playlist == null) {
        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An out-of-range track index is treated like a missing item.
		AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
		if (item == null) {
        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev353832.app746232.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev353832.app746232.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Points the audio service at the given playlist, keeping the current track
	 * of a playlist the service is already playing.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// A service with no playlist simply receives the loaded one. If the service holds a
		// different object that is not the same playlist, nothing changes. If it is the same
		// playlist reloaded, the loaded copy's current index is moved to the track the service is
		// playing, keeping the service's index while its item still matches and otherwise
		// searching the loaded list by item and then by URI.
		if (audioService != null && loadedPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.prepare();
				if (!service_playlist.isSameObject(playlist)) {
					if (!service_playlist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The current position can change when playlist saved to
					// disk and then reloaded from disk, so to keep playback
					// within the item, it needs to be matched up.
					int index = service_playlist.getCurrentIndex();
					// An index of -1, or one whose item differs from the service's current item,
					// triggers the search in the loaded list.
					if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = loadedPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Update the index in the reloaded playlist to match the playing track
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes the service's player state before being handed to the
				// service, so the list shows the same playing or paused state.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces the field
	 * while keeping the current shuffle and repeat modes, is synced with the service and shown. A
	 * load also saves the list back and refreshes the controls and blinking, while an expansion
	 * ends the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service using this playlist (or none)?
				boolean serviceUsesPlaylist = true;
				// serviceUsesPlaylist is computed against the old playlist before it is replaced:
				// false when unbound or when the service holds a different playlist, and true when
				// it holds none.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceUsesPlaylist = false;
				}
				// Save any updates made to the playlist settings
		        RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist loadedPlaylist = Audio264069_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// Restore the playlist settings
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Force the playlist in-memory and on-disk be updated
					savePlaylist();
					// Reset the audio service playlist, but do not auto-play anything
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// Make sure the time displays are updated
					updateSeekBar();
					
					// If the player is paused, make sure the blinking is
					// started in case it was just loaded
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlayerState() == PlayerState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service using this playlist (or none)?
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceUsesPlaylist = false;
				}
				// Save any updates made to the playlist settings
		        RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist loadedPlaylist = Audio264069_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Reset the audio service playlist, but do not auto-play anything
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefresh();
			} else if ("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Check the status
				String value = intent.getStringExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefresh();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts in the control bar. State changes update the buttons, seek bar and
	 * blinking and redraw the list; position changes move the bar and time label; now-playing text
	 * replaces the title, and error messages are shown in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is unbound or on another playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev353832.app746232.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.STATE");
				intent.getIntExtra("com.mivorio.dev353832.app746232.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlayerState name.
				switch (PlayerState.valueOf(state)) {
				case Stopped:
		        	if (seekBar == null) {
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);
		        	}
	        		if (seekBar != null) {
		        		seekBar.setProgress(0);
		        	}
	        		setCurrentTime("0:00");
					updatePlayControls(false);
					stopBlink();
					// When stopped, a real title is cleared to empty, while the no_track text is
					// left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
					
				case Paused:
					updatePlayControls(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
					
				case Playing:
					updateSeekBar();
					updatePlayControls(true);
					stopBlink();
					break;
					
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev353832.app746232.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev353832.app746232.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev353832.app746232.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentTrack = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; with the player stopped and a real title showing,
				// the new text is blanked instead.
				if (currentTrack == null || currentTrack.length() == 0) {
					currentTrack = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					currentTrack = "";
				}
				setTrackTitle(currentTrack);
			} else if ("com.mivorio.dev353832.app746232.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev353832.app746232.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev353832.app746232.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Moves the playlist's current index, then, if the adapter has an item at that index and the
     * service is bound, gives the service the playlist and sends a play intent for the index.
     */
    private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
        	audioService.setAutoStart(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null,
	        		this, audioService.getClass());
			intent.putExtra("com.mivorio.dev353832.app746232.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;
        	
        	// If the connection is not up yet, the same intent is used to bind and
        	// onServiceConnected finishes the update; otherwise the seek bar is refreshed now.
        	if (!serviceBound) {
	        	// Wait to bind
	        	serviceBinding = true;
        		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        	} else {
        		updateSeekBar();
        	}
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
    }
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
	    return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Publishes the playlist through setCurrentPlaylist before starting the SAVE service, so the
	 * manager has this object when it saves; the PLAYLIST_SAVED broadcast needs no action.
	 */
	private void savePlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.action.SAVE",
				null, this, Audio264069_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio264069_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(loadIntent);
	}
	
	/**
	 * Sets a playlist built by the expander, with the current modes and AUTOMATIC saving, as the
	 * manager's current playlist, then asks the manager to fill it from the four resource arrays
	 * and save the result. The progress action starts here and stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev353832.app746232.Audio264069.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio264069_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio264069/playlist_746232_353832_264069";
		expander.autoSaveMode = AutoSaveMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio264069_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264069_track_files);
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264069_track_titles);
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264069_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264069_track_types);
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev353832.app746232.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		startRefresh();
	}
	
	/**
	 * Creates the adapter on first use and swaps the playlist in on later calls, then scrolls to
	 * the saved position.
	 */
	void refreshAdapter() {	
    	if (recyclerView == null) {
    		return;
    	}
    	
    	PlaylistAdapter playlistAdapter = null;
    	if (recyclerView.getAdapter() == null) {
    		// Set up the Playlist Adapter
			playlistAdapter = new PlaylistAdapter(Audio264069.this, Audio264069.this, Audio264069.this, playlist,
					R.layout.audio_list_row_audio264069);
	    	recyclerView.setAdapter(playlistAdapter);
    	} else {
			playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
        		playlistAdapter.setPlaylist(playlist);
        	}
    	}
		
		// If there is new playlist, set the position.
    	restoreListPosition();

    	// With a playlist and a bound service, a pending autoPlayTrack plays only when the service
    	// is stopped, or paused on another playlist, and is cleared either way; autoPlayFirst
    	// plays track 0 under the same condition.
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts when the service is stopped, or when it is paused on another
				// playlist. A pause on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				
        		autoPlayTrack = -1;
        		autoPlayFirst = false;
        		return;
    		} else if (!autoPlayFirst) {
        		return;
    		}
    		
			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(0);
			}
    		
    		autoPlayFirst = false;
    	}
	}

	/**
	 * Activity-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev353832.app746232.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Tries the stored preference, then the playlist, then the service, then OFF. Since
	 * getSavedRepeatMode returns OFF by default whenever preferences exist, the later fallbacks
	 * are reached only if getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
	    	if (playlist != null) {
	    		shuffleMode = playlist.shuffleMode;
	    	} else if (audioService != null) {
	    		shuffleMode = audioService.getShuffleMode();
	    	} else {
	    		shuffleMode = ShuffleMode.SEQUENTIAL;
	    	}
		}
		
		return shuffleMode;
	}
	
	/**
	 * valueOf throws if the stored text is not a RepeatMode name; setRepeatMode writes it with
	 * name().
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * valueOf throws if the stored text is not a ShuffleMode name; setShuffleMode writes it with
	 * name().
	 */
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	/**
	 * Scrolls to the row index saved by saveListPosition, or to 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		int index = 0;
		
		// Restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Saves the first completely visible row, together with the player state and current index
	 * when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, returned when no row is completely visible, is stored as 0.
			if (index == -1) {
				index = 0;
			}
			// Save the current list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True whenever the service is bound and its playlist matches ours, whether it is playing,
	 * paused or stopped; most UI updates are gated on this.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Resolves the cache file name through the cache service and checks that the file exists on
	 * disk; false when unbound or when the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Before API 23 no runtime approval is needed, so this returns true; from API 23 on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resource = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resource);
	}

	/**
	 * Returns audio_event.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Looks the label up on first use and keeps it for later calls; nothing happens if the view is
	 * not found.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it survives recreation
	 * and the comparisons with no_track still work.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records that
	 * onCreateOptionsMenu must start it.
	 */
	private void startRefresh() {
		boolean needStartWhenRefreshReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needStartWhenRefreshReady = false;
		}
		startProgressWhenReady = needStartWhenRefreshReady;
	}
	
	/**
	 * Collapses the action view and cancels any deferred start.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call and brings the whole control bar in line with the
	 * service.
	 */
	private void updateSeekBar() {
    	// Try to find the seekbar
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	// Update the seekbar value if appropriate.
    	if (seekBar == null) {
    		return;
    	}

		// When the service is unbound or on another playlist, everything resets to 0:00 and
		// no_track, blinking stops and the list is redrawn.
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayControls(false);
    		setCurrentTime("0:00");
    		setTotalTime("0:00");
    		setTrackTitle(getString(R.string.no_track));
    		stopBlink();
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
        	return;
    	}

		seekBar.setEnabled(true);
    	if (audioService.hasTrack()) {
	    	seekBar.setMax(audioService.getDuration());
	    	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	    		setTrackTitle(audioService.getNowPlayingText());
	    	}
			
	    	// Update stuff on play
			updateSeekBar: {
		    	int position = audioService.getPosition();
		    	if (position != -1) {
			    	seekBar.setProgress(position);
			    	setCurrentTime(TimeFormat.format(position));
		    	} else {
		    		seekBar.setProgress(0);
		    		setCurrentTime("0:00");
		    		break updateSeekBar;
		    	}
			}
	    	
			updateTotalTime: {
		    	int duration = audioService.getDuration();
		    	if (duration != -1) {
		    		setTotalTime(TimeFormat.format(duration));
		    	} else {
		    		setTotalTime("0:00");
		    		break updateTotalTime;
		    	}
			}
	    	
	    	// progressRunnable then keeps the position current once a second until playback stops.
	    	if (audioService.isPlaying()) {
	        	// Keep the progress updated while playing
				seekBar.postDelayed(progressRunnable, 1000);
			}
    	} else {
	    	seekBar.setProgress(0);
    	}
        // Only user drags seek, and only while the service is on this playlist; the time label
        // follows the drag whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                	if (audioService != null) {
	                	if (isCurrentPlaylistPlaying()) {
		                    audioService.seekTo(progress);
	                	}
	                    setCurrentTime(TimeFormat.format(progress));
                	}
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }            
        });
        
        updatePlayControls(audioService.isPlaying());
    }
	
	/**
	 * Stops only when the time view is known, and forces it visible so a stop in the middle of a
	 * blink does not leave it hidden.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
