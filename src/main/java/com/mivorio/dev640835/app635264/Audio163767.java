/*
 * Runs a music-player screen that shows a playlist in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. Loading,
 * expanding and saving the playlist go out as intents to Audio163767_PlaylistManager, and its
 * results come back as broadcasts that PlaylistManagerReceiver applies to the shared playlist
 * field. AudioServiceReceiver turns playback broadcasts into seek bar, time, title and play/pause
 * updates. onStart binds both services and registers the receivers, and onStop undoes all of it,
 * so handlers null-check audioService and cacheService.
 */
package com.mivorio.dev640835.app635264;

import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio163767 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate.
	 * KEY_LIST_INDEX, KEY_PLAYLIST_STATE and KEY_CURRENT_TRACK are written to the activity's
	 * private preferences by savePlaylistState instead, and refreshList reads KEY_LIST_INDEX back
	 * to restore the scroll position.
	 */
	private static final String KEY_PLAYLIST_STATE = "playerState";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_STARTED = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_TITLE = "StatusText";

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Name of the shared preferences file that keeps the shuffle and repeat mode names under the
	 * two keys below, read by getShuffleMode and getRepeatMode and written by setShuffleMode and
	 * setRepeatMode.
	 */
	private static final String PREFERENCES_KEY = "com.mivorio.dev640835.app635264.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Managed-dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean isFirstLaunch = true;

		// tracks
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row in savePlaylistState and to scroll back to it in
	 * refreshList.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The list this screen shows. PlaylistManagerReceiver replaces it with the manager's result,
	 * and onServiceConnected swaps in the service's instance when the two are the same list, so it
	 * can be the very object the service plays from.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistRefresher;
	/**
	 * When true, the next refreshList or onServiceConnected with a service present starts track 0
	 * and then clears it; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
		// whether activity instance is being retained between configuration changes
	private boolean retainingInstance;

		// toolbar
	private boolean progressStarted;
	/**
	 * needRefresh keeps the refresh menu item; playlistExpandable marks a list that comes through
	 * the playlist manager and is saved on stop.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * The refresh menu item. It is null before the menu exists or when refresh was removed, in
	 * which case startRefreshAnimation only records progressStarted and onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private MenuItem refreshItem;

		// track info dialog
	boolean showingTrackInfo;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, saved across recreation and reset to 0 each time new
	 * info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings below are set by applyTrackInfo and the metadata listener and
	 * rendered by onPrepareDialog, where a null or empty value hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared once a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the value the shoutcast resolver passed to onError for error codes -3 and -1.
	 * isNewHtml compares a stream URI against it, and an equal URI shows empty info instead of
	 * fetching again.
	 */
	volatile String lastBadHtml;
		// track waiting for result from TrackInfoTask
	AudioItem pendingTrack;

		// pending save
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds one of the REQUEST_SAVE_PERMISSION_* kinds and
	 * pendingPermissionResult holds the track position, carried across the settings and permission
	 * prompts; -1 in either means nothing is pending.
	 */
	private int pendingPermissionResult = -1;

		// download cache
	private AudioCacheService cacheService;
	/**
	 * Set from the bindService result in onStart and by the connection callbacks; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop; its result only triggers a list redraw.
	 */
	private CacheSyncTask cacheSyncTask;

		// player options
	private PlayerType playerType = PlayerType.STREAM;

		// notify toast
	private Toast toast = null;

		// theme
	private int accentColor = 0xdfffffff;
	/**
	 * Both colors are overwritten by applyThemeColors in onCreate. Play controls and text use
	 * accentColor, and the shuffle and repeat icons use iconColor when inactive.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;

		// audio service
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
	 * then clears both.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Switches for the context-menu entries; the ringtone, notification and alarm entries start
	 * off and sharing starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private PlaylistManagerReceiver playlistReceiver;

		// ui controls
	private SeekBar seekBar;
	/**
	 * The views here are looked up lazily and cached. onStop clears seekBar and trackTitleView,
	 * and playTrack clears trackTitleView, so the next update finds them in the current layout
	 * again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Passed to AppStrings.get to build the fallback share text when no track text is available.
	 */
	int sourceId = -1;
	/**
	 * Last text given to setTrackTitle, kept even without a view so onSaveInstanceState can store
	 * it and the receivers can compare it with the no_track text.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Phase of the blink; each blinker tick applies it and then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; dialog work
	 * from the metadata callbacks goes through it.
	 */
	private final Handler uiHandler = new Handler();
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Display rotation recorded in onCreate; -1 until read.
	 */
	private int displayRotation = -1;

	/**
	 * File name handed to cacheService.requestPlay when the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio163767_cache.dat";

	// hooks kept for their call sites; they do no work
	private static boolean onPlaybackStarted() {
		return true;
	}

	private static boolean onSeekBarUpdated() {
		return false;
	}

	private static boolean onNowPlayingChanged() {
		return true;
	}

	private static boolean syncCacheState() {
		return false;
	}

	/**
	 * Delegates to TimeFormatter, the same formatter updateSeekBar calls directly.
	 */
	private static String formatTime(int seconds) {
		return TimeFormatter.format(seconds);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static checker whether the parent screen can be reached for the key
	 * "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			syncCacheState();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Gets the state, position, now-playing text and error broadcasts registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless this activity's playlist is the one loaded in the
			// service, so playback of another list does not move this seek bar or title.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
					// valueOf needs the extra to name a PlaybackState constant exactly; a null or
					// other string throws.
					String state = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();
							// Stopped clears the title unless it shows the no_track text, so the
							// placeholder stays visible after a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the pause button and a zero position before audio
						// begins, so the controls react at once.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							onPlaybackStarted();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						// Paused keeps the play button and blinks the current time until the next
						// state change stops it.
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						default:
							break;
					}
					// notify track changes in track list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The extra uses the same unit as the bar's max, which updateSeekBar sets
						// from the service duration, so the raw value goes straight to the bar and
						// the label.
						int totalSeconds = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
						seekBar.setProgress(totalSeconds);
						setCurrentTime(formatTime(totalSeconds));
					} else {
						onSeekBarUpdated();
					}
				} else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					onNowPlayingChanged();
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped, a title other
					// than the placeholder is blanked: a stopped service with "Song A" shown sets
					// "", and one showing no_track shows the incoming text.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// initial value is "No track" for this app
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without one leaves the
					// title as it was.
					String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// "playing" is worked out against the old list before it is replaced: true when the
			// service has no list or holds the same one. The repeat and shuffle modes from
			// preferences then override whatever the loaded copy carried.
			if ("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio163767_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Writes the loaded list back through the manager so the saved copy carries
					// the current modes.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					onPlaybackStarted();
					updateSeekBar();
					onSeekBarUpdated();
					// Restarts the blinking time when this list is paused in the service, since
					// the new list object does not carry the view state.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					syncCacheState();
				}
			} else if ("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list the screen rebuilds it from the resource arrays;
				// expandPlaylist also starts the spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without a save here, because expandPlaylist
				// already asked the manager to save after expanding. The spinner stops even when
				// the manager has no list.
				boolean reload = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expanded = Audio163767_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (reload) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCacheState();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// matters here, and it ends the spinner started by expandPlaylist.
				String statusString = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service from the binder's reference; from here on, handlers that check
			// audioService can reach it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			onSeekBarUpdated();
			if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// A service with no list or an empty one gets this list. When it already plays the
			// same list, this activity adopts the service's instance so both share the current
			// index and state, and the adapter is pointed at it. A different non-empty list in the
			// service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// syncCacheState returns false, so auto-play is switched off here.
					audioService.setAutoPlay(syncCacheState());
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(syncCacheState());
						syncCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				syncCacheState();
				// A refresh that was waiting for the service starts the first track now and runs
				// only once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Hands the cache service this screen's cache file name as soon as it connects.
			cacheService.requestPlay(CACHE_FILENAME);
			syncCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the refresher along with the cache service, since the refresher only makes
			// sense while the service is bound.
			playlistRefresher = null;
			syncCacheState();
		}
	};

	// toggles the current time view on every tick while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Alternates visibility on each tick; stopBlink forces the view back to visible so a
			// stop never leaves the time hidden.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Reads the position every second and reposts itself only while the service reports
			// playing, so pausing ends the loop until updateSeekBar or a state broadcast starts it
			// again.
			if (audioService != null) {
				if (seekBar != null) {
					int totalSeconds = audioService.getPosition();
					// A position of -1 goes to the bar as is, which clamps it to its minimum, and
					// the label shows "0:00".
					if (totalSeconds != -1) {
						seekBar.setProgress(totalSeconds);
						setCurrentTime(formatTime(totalSeconds));
					} else {
						seekBar.setProgress(totalSeconds);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					onSeekBarUpdated();
				}
			}
		}
	};

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the path the
	 * service gives for that URI.
	 */
	private boolean isCached(String fromUri) {
		return cacheService != null && fromUri != null && fromUri.length() > 0 && new File(cacheService.getFilePath(fromUri)).exists();
	}

	/**
	 * Background pass that brings the cache service's record for each playlist track in line with
	 * the files on disk and the service's playback state. The activity field must be set before
	 * execute, since doInBackground reads it without checks. It returns whether any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio163767 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// A downloaded flag is kept only when caching is enabled and the file exists;
				// otherwise it is cleared and the pass counts as modified.
				boolean autoDelete = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// the current track only counts when this playlist is the one in the service
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Loops stop early on cancellation, which onStop requests.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							boolean current = track.isSameTrack(currentTrack);
								// sync downloaded and queued
							if (activity.cacheService.contains(fromUri)) {
								CacheItem item = activity.cacheService.getItem(fromUri);
								if (item.downloaded) {
									if (autoDelete && activity.isCached(fromUri)) {
										// downloaded
									} else {
										activity.cacheService.setDownloaded(fromUri, false);
										modified = true;
									}
								}
								CacheItem.CacheState state = item.state;
								// A queued track starts downloading when auto-download is on, but
								// only for downloadable tracks that are not live streams; this
								// does not count as a change.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!active || !current) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
								// sync currentTrack
							if (active && current) {
								// The current track gets STREAMING or PLAYING while playing,
								// depending on whether the service streams, and PAUSED while
								// paused; in any other state its record is left as is. This runs
								// whether or not the cache service already knew the URI.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					// Without an audio service only the downloaded flags are checked, since there
					// is no current track to reconcile.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (activity.cacheService.contains(fromUri)) {
								CacheItem item = activity.cacheService.getItem(fromUri);
								if (item.downloaded) {
									if (autoDelete && activity.isCached(fromUri)) {
										// downloaded
									} else {
										activity.cacheService.setDownloaded(fromUri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean modified = (Boolean) o;
			// Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list
			// alone.
			if (!isCancelled()) {
				if (modified) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one track. Example: title "Song", artist "Ann", year "1999" and no
	 * album give "Song (Ann, 1999)", then the URI after a space when it is shareable. A non-empty
	 * result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String title = "";
		if (track != null) {
			title = track.title;
			// With no title the URI stands in alone, without artist, album, year or a second copy
			// of the URI; a null track gives an empty string.
			if (title == null || title.length() <= 0) {
				title = track.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			} else {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean trackArtist = artist != null && artist.length() > 0;
				boolean trackAlbum = album != null && album.length() > 0;
				boolean trackYear = year != null && year.length() > 0;
				// Commas go only between parts that are present: title "Song" with album "Best"
				// and nothing else gives "Song (Best)", and with artist "Ann" and year "1999"
				// gives "Song (Ann, 1999)".
				if (trackArtist || trackAlbum || trackYear) {
					title = title + " (";
					if (trackArtist) {
						title = title + artist;
						if (trackAlbum) {
							title = title + ", " + album;
						}
						if (trackYear) {
							title = title + ", " + year;
						}
					} else if (trackAlbum) {
						title = title + album;
						if (trackYear) {
							title = title + ", " + year;
						}
					} else if (trackYear) {
						title = title + year;
					}
					title = title + ")";
				}
				// Remote tracks also carry their URI, so a shared link can be opened.
				if (track.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + track.uri;
				}
			}
		}
		title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return title;
	}

	/**
	 * Stores the pending pair first so onActivityResult can resume once the user returns from the
	 * system screen. OK opens the write-settings page for this package with request code 50;
	 * Cancel, back or any other button clears the pair.
	 */
	private void requestWriteSettingsPermission(final int request, final int result) {
		pendingPermissionRequest = request;
		pendingPermissionResult = result;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
										startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionResult = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionResult = -1;
							}
						});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this returns true; from 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		int major = android.os.Build.VERSION.SDK_INT;
		boolean ok = major < 23;
		if (!ok) {
			ok = Settings.System.canWrite(Audio163767.this);
		}
		return ok;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, so callers switch on the button id they receive.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean hasCellularService() {
		// A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, a device
		// without a phone radio, returns false, and the ringtone entry is hidden then.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A null name is never new. Otherwise any name differs from a null lastBadHtml, so every
	 * stream counts as new until a failing value has been stored.
	 */
	private boolean isNewHtml(String name) {
		if (name != null) {
			return !name.equals(lastBadHtml);
		}
		return false;
	}

	/**
	 * Fills the dialog strings from the playlist item and optional stream info. The no-info marker
	 * is recognised by reference with ShoutcastInfo.empty(). Artist, album and year are always
	 * cleared here, and the file-tag listener sets them afterwards.
	 */
	private void applyTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
		String str;
		if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			final String ln = System.getProperty("line.separator");
			// With a stream song title, the title is the item title, two line breaks, then the
			// song: "Radio X" and "Track Y" give "Radio X", a blank line, "Track Y".
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = "" + item.title + ln + ln + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = "";
			// Any non-zero status reads as online. The block then lists current and unique
			// listeners, peak, maximum and bitrate, one per line with no trailing break.
			str = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = trackInfoShoutcast + str + ln;
			trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + ln;
			trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + ln;
			trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + ln;
			trackInfoShoutcast = trackInfoShoutcast + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
		// Clears the task and pending track at once so a later save or cancel does not act on the
		// finished fetch; the dialog work is posted to the activity's handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when there is none (NO_POSITION), together
			// with the playlist's state and current index; commit writes synchronously.
			int newindex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newindex == RecyclerView.NO_POSITION) {
				newindex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, newindex);
					if (playlist != null) {
						editor.putString(KEY_PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name wins, with SEQUENTIAL when the key is missing; the name must match a
			// ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only tints the existing icon with the accent color. SEQUENTIAL and any other
			// mode reset the shuffle drawable and use the inactive color.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is reshuffled every time SHUFFLE is chosen, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// applies to audio service and current playlist only
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// The service's list is shuffled only when hasSameOrder says it differs from the local
			// list, or when there is no local list, so a list that is already in the same order
			// keeps its order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persists the mode name so getShuffleMode returns it on the next call and in
				// later sessions; the menu paths pass a null message and show no toast.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name wins, with OFF when the key is missing; the name must match a
			// RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and
			// both get the accent color; OFF and other modes get the inactive color.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service gets the mode through its setter, while the local list's field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Hands a new or reloaded list to the service while keeping the track it is playing. When the
	 * service's list does not match the current field, the handover goes ahead only if the
	 * service's list is the same list as from; otherwise it returns and the service keeps its
	 * list. The playing item is found in from by object first and by URI second.
	 */
	private void syncPlaylist(Playlist from) {
		if (audioService != null && from != null) {
			Playlist active = audioService.getPlaylist();
			if (active != null) {
				Playlist.prepare();
				if (!active.matches(playlist)) {
					if (!active.isSameAs(from)) {
						return;
					}
					int listeningIndex = active.getCurrentIndex();
					// Example: the service plays the item at URI u, its list says index 3, and u
					// sits at 5 in the new list; the index becomes 5. An item that cannot be found
					// leaves from's index as it was.
					if (listeningIndex == -1 || !AudioItem.areSame(active.getItem(listeningIndex), audioService.getCurrentItem())) {
						// find currently playing item in new list or -1 if not found
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							listeningIndex = from.indexOf(current);
							if (listeningIndex == -1) {
								listeningIndex = from.indexOfUri(current.uri);
							}
						} else {
							listeningIndex = -1;
						}
					}
					if (from.isValidIndex(listeningIndex)) {
						from.setCurrentIndex(listeningIndex);
					}
				}
				// Copies the service's playback state so the adapter draws the current row
				// correctly.
				from.playbackState = audioService.getState();
			}
			audioService.setPlaylist(from);
			audioService.startIndex = 0;
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept even when the view is missing, so it is still saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void loadPlaylist(long maxAgeMilliSeconds) {
		// The manager loads the named JSON file and reports back with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. onCreate passes a zero age while a track-info dialog is showing or
		// pending, and the one-day limit otherwise.
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.LOAD", null, Audio163767.this, Audio163767_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163767_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the shown one rather than queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void playTrack(int index) {
		// The local index moves even without a service. The item is read from the adapter, so the
		// list must already be shown, and playback starts only when both the item and the service
		// exist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem first = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (first != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the chosen index. If the service is not bound yet it is
			// bound, and onServiceConnected updates the seek bar; otherwise the seek bar is
			// updated now.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio163767.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item, the flag records the request and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	private void stopBlink() {
		// Stopping also forces the time visible, whichever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressStarted = false;
	}

	private void updateSeekBar() {
		// The bar is looked up again each call and is enabled only while this list is the one in
		// the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// When prepared, max is the duration and progress the position, each -1 shown as
				// "0:00". The once-a-second updater starts while playing; before the service is
				// prepared the bar sits at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int totalSeconds = audioService.getPosition();
					if (totalSeconds != -1) {
						seekBar.setProgress(totalSeconds);
						setCurrentTime(TimeFormatter.format(totalSeconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					totalSeconds = audioService.getDuration();
					if (totalSeconds != -1) {
						setTotalTime(TimeFormatter.format(totalSeconds));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is active in the service;
						// the time label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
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
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playback of another list counts as not playing, so the play button shows; exactly one of
		// play and pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when a service is bound, a list exists and it is the same list the service holds;
		// the receivers, the seek bar and the prev and next buttons all depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		// Installs a newly built playlist as the manager's current one before starting the
		// service, then passes the four resource arrays and asks for a save after expanding. The
		// spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio163767_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio163767/playlist_635264_640835_163767";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio163767_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163767_track_files);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163767_track_titles);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163767_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163767_track_types);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163767_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The manager takes the playlist from its static current slot, so the slot is set before
		// startService.
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.SAVE", null, Audio163767.this, Audio163767_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163767_playlist.json");
		Audio163767_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = null;
			// The adapter is created once and then only given the new list. The scroll position
			// comes from the stored KEY_LIST_INDEX, with 0 as default.
			if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio163767);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listindex = preferences.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listindex);
				}
			}
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another list; otherwise it is simply cleared and playback is left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !playing) {
					// a different playlist is paused in the service
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void setRingtone(int trackPosition, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and phone service for the ringtone type. Each failure shows its own long toast; success
		// starts SetRingtoneService with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(trackPosition)) {
					track = playlist.getItem(trackPosition);
				}
				if (track != null) {
					String message = "";
					boolean error = false;
					if (!error && track.type.isLiveStream()) {
						error = true;
						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					}
					if (!error && !hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						error = true;
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					if (!error) {
						Intent intent = new Intent(Audio163767.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163767_activity_title);
		// The music controls are inflated from a stub into this layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The recycler and its layout manager must exist before any refreshList call, including
		// the one below for lists built from resources.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		// Restores the track-info dialog data, the title and the menu flags. A pending fetch or an
		// open dialog counts as track info pending, which sets the zero age on the load below.
		if (savedInstanceState != null) {
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			trackInfoPending = pendingTrack != null ? true : showing;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_TRACK_TITLE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS_STARTED);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		pendingRefresh = false;
		// If the manager is idle, an expandable list is loaded from its saved copy, and any other
		// list is built straight from the resource arrays and shown. If the manager is busy, its
		// broadcast will deliver the list.
		if (!Audio163767_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio163767_track_types, R.array.Audio163767_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu for lists the manager handles.
				needRefresh = true;
				// maximum age of the saved playlist: one day
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio163767/playlist_635264_640835_163767";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio163767_track_files,
						R.array.Audio163767_track_titles,
						R.array.Audio163767_track_descriptions,
						R.array.Audio163767_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flags; a restored bundle already carries them.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio163767_track_types, R.array.Audio163767_track_files);
			}
			// Resumes the spinner for an expansion still running from before recreation.
			if (Audio163767_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch yet, so colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with the grant and a pending pair it moves on to
		// the storage-permission step; without the grant the pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
					requestSavePermission(pendingPermissionRequest, pendingPermissionResult);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playlist state on every pause, so refreshList can restore
		// the position later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending track goes into the bundle only when a fetch is in progress, so onCreate can
		// resume it.
		if (pendingTrack != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_PROGRESS_STARTED, progressStarted);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_TRACK_TITLE, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks this instance as retained across a configuration change; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the play mode each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayMode(this);
		// Binds with the START action; the receivers registered below then keep the controls in
		// step.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The bindService result is kept so onStop unbinds only a connection that was made.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if onStop has cleared it, so one start never registers
		// it twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Usually runs before the service connects, leaving the bar disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio163767_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds and unregisters everything set up in onStart, then drops cached views so the
		// next start looks them up afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any metadata fetch so its listener does not open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, the manager's recorded status decides: EXPANDED expands
		// again, and SAVED reloads with the one-day age limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio163767_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the toolbar with its icon when enabled and removed otherwise.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists the manager handles, and a spinner requested
		// before the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlaying = "";
				// With a prepared service, the text is listening_to around the now-playing text
				// unless that text is the no_track placeholder, plus the URI of a remote track.
				// Otherwise the playlist's current item is used, and the source name is the last
				// fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String nowPlayingWithoutDescription = getString(R.string.listening_to, title);
						String noTrack = getString(R.string.no_track);
						if (!title.equals(noTrack)) {
							nowPlaying = nowPlayingWithoutDescription;
						}
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + track.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppStrings.get(this, sourceId));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				retval = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio163767.this, audioService.getClass());
					startService(intent);
				}
				retval = true;
				break;
			case R.id.refresh:
				// Saves the scroll position first so the rebuilt list reopens at the same row.
				savePlaylistState();
				expandPlaylist();
				retval = true;
				break;
			// The shuffle items leave retval false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			default:
				break;
		}
		return retval || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode and then the one for the
		// repeat mode, so the menu reflects preferences rather than the service.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int toCheck = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(toCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int toCheck;
				switch (repeat) {
					case OFF:
						toCheck = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						toCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						toCheck = R.id.repeat_mode_all;
						break;
					default:
						toCheck = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(toCheck);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = true;
		AudioItem track = null;
		// The item id carries the track position and the group id carries the action, as added in
		// onCreateTrackContextMenu.
		int trackPosition = item.getItemId();
		if (trackPosition != -1) {
			int typeId = item.getGroupId();
			switch (typeId) {
				case 1:
					// Ringtone, notification and alarm all pass the write-settings step when
					// needed, then the storage-permission step, and finally reach setRingtone.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(REQUEST_SAVE_PERMISSION_RINGTONE, trackPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SAVE_PERMISSION_RINGTONE, trackPosition);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(REQUEST_SAVE_PERMISSION_NOTIFICATION, trackPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SAVE_PERMISSION_NOTIFICATION, trackPosition);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestSavePermission(REQUEST_SAVE_PERMISSION_ALARM, trackPosition);
						} else {
							requestWriteSettingsPermission(REQUEST_SAVE_PERMISSION_ALARM, trackPosition);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent share = null;
						if (playlist != null) {
							track = playlist.getItem(trackPosition);
							if (track != null) {
								String nowPlaying = buildNowPlayingText(track);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppStrings.get(this, sourceId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case 6:
					// track info
					if (playlist != null) {
						track = playlist.getItem(trackPosition);
						if (track != null) {
							// The fetch itself starts in onPrepareDialog, which reads
							// pendingTrack.
							track.type.isLiveStream();
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// download and play
					if (playlist != null) {
						track = playlist.getItem(trackPosition);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Calls the bound cache service directly; without it an intent asks
							// the service to download, with the auto-play extra set for this
							// entry.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					// download only
					if (playlist != null) {
						track = playlist.getItem(trackPosition);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// remove from queue
					if (playlist != null && cacheService != null) {
						track = playlist.getItem(trackPosition);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackPosition);
					break;
				case 16:
					// pause the current track
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio163767.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// stop the current track
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio163767.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// rewind to the start
					if (audioService != null && playlist != null) {
						boolean changed;
						// The current track seeks to 0 and its saved progress resets. Any other
						// track only resets its saved progress, which needs the cache service;
						// with nothing changed the list is not redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackPosition), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackPosition), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete the downloaded file
					if (playlist != null) {
						track = playlist.getItem(trackPosition);
						if (track != null) {
							// Without a bound cache service, the delete is sent as an intent to
							// the service.
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					retval = super.onContextItemSelected(item);
					break;
			}
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the controls' background; the text color is applied in either case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void applyThemeColors(int textColor) {
		// The accent comes from the text color, or from the toolbar theme's foreground when none
		// is given. The icon color is the theme's inactive variant of it, used for shuffle and
		// repeat until updateModeIcons recolors an active mode.
		if (textColor == -1) {
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, styleId));
			}
		} else {
			accentColor = textColor;
		}
		iconColor = accentColor;
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, styleId), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatEnabled = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatEnabled != null) {
			repeatEnabled.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * These kinds are stored in pendingPermissionRequest and double as the request codes for the
	 * storage-permission prompt, so onRequestPermissionsResult maps them back to a ringtone type.
	 */
	private static final int REQUEST_SAVE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_SAVE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_SAVE_PERMISSION_ALARM = 3;

	private void requestSavePermission(int request, final int result) {
		pendingPermissionRequest = request;
		pendingPermissionResult = result;
		// Without the storage grant, this shows a rationale dialog or requests directly, then
		// returns; onRequestPermissionsResult carries on from there. With the grant, the ringtone
		// is set at once and the pair is cleared.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										switch (id) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio163767.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingPermissionRequest = -1;
												pendingPermissionResult = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingPermissionRequest = -1;
										pendingPermissionResult = -1;
									}
								}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
			return;
		}
		switch (request) {
			case REQUEST_SAVE_PERMISSION_RINGTONE:
				setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SAVE_PERMISSION_NOTIFICATION:
				setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SAVE_PERMISSION_ALARM:
				setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SAVE_PERMISSION_RINGTONE:
				// Only the first result counts. An empty array, as from an interrupted request, or
				// a denial does nothing, and the pair is cleared either way.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SAVE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SAVE_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Hands this list to the service first, so pressing play switches the service to
				// this playlist.
				if (audioService != null) {
					// assigns playlist to service when user clicks playlist play button without playing a specific track
					if (playlist != null) {
						audioService.setPlaylist(playlist);
					}
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio163767.this, audioService.getClass());
					// With no list the index is -1, so the service plays its own current track.
					int index = playlist != null ? playlist.getCurrentIndex() : -1;
					intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio163767.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio163767.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this list is active the service moves to the previous track; otherwise only
				// the local index moves and the list redraws, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio163767.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio163767.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// set active index
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						// notify track changes in track list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// rotate repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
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
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog. Each optional section, with its heading, line and text, is shown
		// only for a non-empty value, and the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View drawline = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				divider = trackInfoView.findViewById(R.id.album_heading);
				drawline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				divider = trackInfoView.findViewById(R.id.year_heading);
				drawline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View header = trackInfoView.findViewById(R.id.shoutcast_heading);
				drawline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				drawline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// restore the saved scroll position once laid out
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
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (drawline != null) {
						drawline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem track = pendingTrack;
			if (track != null) {
				// A live stream is looked up through the shoutcast task unless isNewHtml rejects
				// its URI, in which case empty info is shown at once.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrack = track;
						ShoutcastResolver.ResolveListener trackInfoListener = new ShoutcastResolver.ResolveListener() {

							@Override
							public final void onResolved(ShoutcastInfo trackInfo) {
								showTrackInfo(track, trackInfo);
							}

							@Override
							public final void onError(String html, int error) {
								switch (error) {
									case -3:
									case -1:
										lastBadHtml = html;
										break;
								}
							}
						};
						ShoutcastInfoTask fetcher = new ShoutcastInfoTask(trackInfoListener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = track;
					// Files get their tags through a listener that rebuilds the basic fields with
					// applyTrackInfo and then adds artist, album and year.
					TrackInfoListener trackInfoListener = new TrackInfoListener() {

						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							// The file's tags fill artist, album and year, blank when it has none.
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							applyTrackInfo(track, null);
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (track.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
						trackInfoTask = assetMetadataTask;
						try {
							String uri = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets open under the playlist folder when one is set: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(track, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						HttpMetadataTask httpMetadataTask = new HttpMetadataTask(trackInfoListener);
						trackInfoTask = httpMetadataTask;
						httpMetadataTask.execute(new String[]{track.uri});
					}
				}
			} else {
				// With no pending track, as after a recreation without a fetch, the progress
				// dialog is dismissed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the progress dialog stops the fetch and clears the pending track, so
				// no info dialog follows.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// OK or cancel clears showingTrackInfo, so a later recreation does not reopen the
				// dialog.
				trackInfoView = LayoutInflater.from(Audio163767.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio163767.this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public final void onClick(DialogInterface dialog, int which) {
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id the action that
		// onContextItemSelected switches on. Cache entries appear only for downloadable tracks
		// that are not live streams, and the ringtone entry also needs phone service.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// The cache entries: download and play, download, cancel, reset position, delete.
				if (track.isDownloadable() && !track.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored; any other click starts that track through playTrack.
		if (position >= 0) {
			playTrack(position);
		}
	}
}
