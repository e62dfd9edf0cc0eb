/*
 * Runs a screen that lists a set of audio tracks, plays them through a bound AudioService and
 * keeps their download state in step with a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio190957_PlaylistManager to load or expand it.
 * In the second case PlaylistManagerReceiver installs the result and pushes it into the audio
 * service. onStart binds both services and registers three broadcast receivers, and onStop undoes
 * the bindings and registrations. Buttons, context-menu entries and options-menu items act through
 * playTrack, setShuffleMode, setRepeatMode or intents started against the audio service, while
 * AudioServiceReceiver updates the title, seek bar and play/pause buttons from state broadcasts. A
 * track info request passes through a progress dialog that starts a metadata fetch, and its result
 * then opens the info dialog.
 */
package com.mivorio.dev640835.app635264;

import android.Manifest;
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

/**
 * Serves as its own click listener for the player buttons and as the PlaylistAdapter's track-click
 * and context-menu listener, so a tap on a row arrives at onTrackClick and a long press at
 * onCreateTrackContextMenu, each with the row position.
 */
public class Audio190957 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, the deferred refresh spinner and the title text survive recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Private preferences file holding the shuffle and repeat modes as enum names. It is separate
	 * from getPreferences(), which holds the list scroll position.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev640835.app635264.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	/**
	 * File name handed to Audio190957_PlaylistManager on every load, expand and save request, so
	 * all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio190957_playlist.json";
	/**
	 * Passed to cacheService.requestPlay as soon as the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio190957_cache.dat";

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog flow. Preparing the progress
	 * dialog starts the metadata fetch, and the fetch result opens the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each entry is added with the track position as its item id, so
	 * onContextItemSelected picks the action by group and the track by getItemId().
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_FROM_CACHE = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REWIND = 18;
	private static final int CONTEXT_GROUP_DELETE_FILE = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult resumes the pending
	 * ringtone request when the user comes back.
	 */
	private static final int RINGTONE_REWRITE_CODE = 50;

	/**
	 * Each value has three roles: it is stored in pendingType, used as the runtime permission
	 * request code, and switched on in requestSetRingtone and onRequestPermissionsResult to choose
	 * the RingtoneManager type.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSIONS_REQUEST_CODE = 3;

	// Refresh rate for the seek bar
	private static final int PROGRESS_UPDATE_INTERVAL = 1000; // Milliseconds

	private static boolean enabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Resource id passed to AppStrings.get to build the fallback share text when a track gives no
	 * text.
	 */
	int appTitleRes = -1;

	/**
	 * Local playlist behind the list. When the service already holds an equivalent playlist,
	 * onServiceConnected replaces this with the service's own instance, so both share one current
	 * index.
	 */
	private Playlist playlist;

	private PlaylistLoader playlistLoader;

	/**
	 * A ringtone request waiting on a permission prompt or the settings screen; -1 in both fields
	 * means none. Every outcome path sets them back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	private CacheRefreshTask cacheRefreshTask;

	private Toast toast = null;

	/**
	 * Inflated content of the track info dialog. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text for the sections of the info dialog; a null or empty value hides that section in
	 * onPrepareDialog. All of these are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is captured on save and applied again after layout in
	 * onPrepareDialog, and is 0 for a freshly opened dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open. The OK button and cancelling the dialog both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched; non-null marks a fetch in progress. It is saved as a
	 * Parcelable so onCreate can tell a fetch was under way, and it is cleared once the result is
	 * shown or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Tint for active controls and for indicators that are switched on. applyToolbarColors
	 * replaces this starting value.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Tint for indicators that are switched off. applyToolbarColors derives it from the toolbar
	 * theme when one is set; otherwise it equals accentColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * True when the playlist manager can expand the track list. It decides whether the playlist is
	 * loaded from file or built directly from resources, and whether onStop saves it and onRestart
	 * refreshes it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or updateList call starts track 0 and clears the
	 * flag.
	 */
	private boolean refreshPending;
	private boolean retaining;
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService is called, so onStart does not bind twice and
	 * onStop still unbinds when the connection has not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	/**
	 * Set from bindService's return value in onStart and again when the service connects. onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheBound;

	/**
	 * These flags gate both the matching context-menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareContextEnabled = true;

	/**
	 * Read by onCreateOptionsMenu to decide whether the share item is shown as an action or
	 * removed.
	 */
	private boolean showShareAction = true;

	/**
	 * Each of the three receivers is registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so every registration is paired with one unregistration.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Visibility the blinker applies on its next tick. It flips on every tick, which makes the
	 * elapsed time flash while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Refresh menu item that hosts the indeterminate progress view. It is null until the options
	 * menu exists, and stays null when the refresh action is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when startProgress runs before the menu is created, so onCreateOptionsMenu starts the
	 * spinner later. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu. It follows playlistExpandable when set in
	 * onCreate.
	 */
	private boolean needRefreshAction;

	/**
	 * Created together with the activity on the UI thread. Runnables posted to it from fetch
	 * callbacks therefore run on the main looper, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Stream uri whose metadata fetch last failed with error code -3 or -1. A later info request
	 * for that uri skips the fetch and shows empty metadata. The value is kept across recreation.
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;

	}

	/**
	 * On connect, takes the service from the binder's serviceReference and reconciles the
	 * playlists. An equivalent service playlist is adopted, an empty service gets ours, and a
	 * service holding some other non-empty playlist is left as it is.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder playBinder = (ServiceBinder) binder;

			audioService = (AudioService) playBinder.serviceReference.get();

			serviceBound = true;

			// Must come after the assignment of audioService, because updateSeekBar reads it to
			// enable the bar and set its range.
			updateSeekBar();

			// Shows a pause that happened while this activity was unbound: the elapsed time
			// blinks, as it does after a Paused broadcast.
			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

				startBlinking();

			}

			if (playlist != null && audioService != null) {

				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					// Adopting the service's instance makes the list, the shuffle order and the
					// current index match what the service is using, and the adapter is switched
					// to that instance as well.
					if (playlist.isSameAs(audioPlaylist)) {

						playlist = audioPlaylist;

						// Resets startIndex and turns autoplay off. The same pair is set wherever
						// this class hands a playlist to the service.
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (playlistAdapter != null) {

							playlistAdapter.setPlaylist(audioPlaylist);

						}

					}

				}
				else {

					// An empty or missing service playlist is replaced with ours.
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;

					audioService.setAutoPlay(false);

				}

				// A refresh requested before the service was bound plays the first track now that
				// the service is available.
				if (refreshPending) {

					playTrack(0);

					refreshPending = false;

				}

			}

			// The indicators read the saved preferences, so they are correct even when the service
			// playlist was not adopted.
			updateIndicators();

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;

		}

	};

	/**
	 * Cache service connection. It stores the service, marks it bound, then asks it to requestPlay
	 * the CACHE_FILENAME file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {

			ServiceBinder playBinder = (ServiceBinder) binder;

			cacheService = (AudioCacheService) playBinder.serviceReference.get();

			cacheBound = true;

			cacheService.requestPlay(CACHE_FILENAME);

		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;

			playlistLoader = null;

		}

	};

	/**
	 * Each tick switches the elapsed-time view between visible and invisible. startBlinking runs
	 * it while paused, and stopBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {

				if (blinkVisible) {

					currentTimeView.setVisibility(View.VISIBLE);

				}
				else {

					currentTimeView.setVisibility(View.INVISIBLE);

				}

				blinkVisible = !blinkVisible;

			}

		}

	});

	/**
	 * Polls the service position once a second and posts itself again only while the service
	 * reports playing, so the updates stop by themselves after a pause or stop. updateSeekBar
	 * starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int progress = audioService.getPosition();

					// A position of -1 is written to the bar unchanged, and the time text shows
					// 0:00.
					if (progress != -1) {

						seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.format(progress));

					}
					else {

						seekBar.setProgress(progress);

						setCurrentTime("0:00");

					}
					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);

					}

				}

			}

		}

	};

	/**
	 * Builds the share text. For example, title "Song", artist "Band", year "1999" and no album
	 * give "Song (Band, 1999)". The uri is appended after a space when the item asks for it.
	 * Without a title the uri alone is used, and with neither an empty string. A non-empty result
	 * is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem item) {

		String text;

		if (item != null) {

			text = item.title;

			if (text != null && text.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {

					String details = text + " (";

					if (hasArtist) {

						details += artist;

						if (hasAlbum) {

							details += ", " + album;

						}

						if (hasYear) {

							details += ", " + year;

						}

					}
					else if (hasAlbum) {

						// With no artist the album comes first: title Song, album Live and year
						// 2001 give Song (Live, 2001).
						details += album;

						if (hasYear) {

							details += ", " + year;

						}

					}
					else if (hasYear) {

						details += year;

					}

					text = details + ")";

				}

				if (item.isRemote()) {

					if (text.length() > 0) {

						text += " ";

					}

					text += item.uri;

				}

			}
			else if (item.uri != null && item.uri.length() > 0) {

				text = item.uri;

			}
			else {

				text = "";

			}

		}
		else {

			text = "";

		}

		// Only non-empty text is wrapped, so callers can test for an empty result and put in their
		// own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";

	}

	/**
	 * Records the request in pendingType and pendingIndex, then checks the storage write
	 * permission. Without it, a rationale dialog or the system prompt is shown and
	 * onRequestPermissionsResult continues with the pending values. With it, the matching
	 * RingtoneManager type is applied at once.
	 */
	private void requestSetRingtone(int type, int index) {

		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// shouldShowRequestPermissionRationale is true after an earlier denial, so the
			// explanation dialog comes before the second prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {

								switch (which) {

									case DialogInterface.BUTTON_NEGATIVE:

										pendingType = -1;
										pendingIndex = -1;

										break;

									case DialogInterface.BUTTON_POSITIVE:

										// pendingType equals the type passed in, so it also serves
										// as the request code that onRequestPermissionsResult
										// switches on.
										ActivityCompat.requestPermissions(Audio190957.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);

										break;

									default:

										pendingType = -1;
										pendingIndex = -1;

										break;

								}

							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {

								pendingType = -1;
								pendingIndex = -1;

							}

						});

			}
			else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

			}

		}
		else {

			switch (type) {

				case SET_RINGTONE_PERMISSIONS_REQUEST_CODE:

					setRingtone(index, RingtoneManager.TYPE_RINGTONE);

					break;

				case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE:

					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case SET_ALARM_PERMISSIONS_REQUEST_CODE:

					setRingtone(index, RingtoneManager.TYPE_ALARM);

					break;

				default:

					break;

			}

			// The pending values are cleared on the direct path too, since no callback will use
			// them.
			pendingType = -1;
			pendingIndex = -1;

		}

	}

	/**
	 * Asks the playlist manager service to load the stored playlist, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {

		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.LOAD", null,
				this, Audio190957_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);

	}

	/**
	 * Fills the info dialog fields from an item and optional stream metadata. Artist, album and
	 * year are always reset to empty here; for files the caller then fills them from the file's
	 * tags.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {

		// The comparison with ShoutcastInfo.empty() is by reference, so only the object it returns
		// counts as no metadata.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {

			String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {

				// For example, item title Radio and song title Tune give Radio, then a blank line,
				// then Tune.
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();

			}
			else {

				trackInfoTitle = item.title;

			}

			// Builds five lines. A non-zero status reads as online, followed by current and unique
			// listeners, peak listeners, maximum listeners and bitrate, each through its own
			// format string.
			trackInfoShoutcast =
					(metadata.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator +
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

		}
		else {

			trackInfoTitle = item.title;

			trackInfoShoutcast = "";

		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;

	}

	/**
	 * Used for stream results and for the error paths. The task and item are cleared first to mark
	 * the fetch as finished. The dialog work is posted to the main handler, where the progress
	 * dialog is removed before the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

		trackInfoTask = null;

		trackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, metadata);

					// A new result always opens at the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);

				}

			});

		}

	}

	/**
	 * SHUFFLE only changes the tint to accentColor. The other modes also reset the drawable and
	 * tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {

			switch (mode) {

				case SEQUENTIAL:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

				case SHUFFLE:

					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;

				default:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

			}

		}

	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, refreshes the
	 * indicator, saves the mode and shows an optional toast. A null or empty message shows
	 * nothing, which is how the options-menu items call it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = newMode;

			// Switching to SHUFFLE reshuffles the local order at once.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();

			}

		}

		Playlist audioPlaylist;

		if (audioService != null) {

			audioPlaylist = audioService.getPlaylist();

		}
		else {

			audioPlaylist = null;

		}

		if (audioPlaylist != null) {

			audioPlaylist.shuffleMode = newMode;

			// The service playlist is only reshuffled when it differs from the local one
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {

				audioPlaylist.shuffle();

			}

		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				// Stored as the enum name and committed synchronously, so getShuffleMode can read
				// it back at once with valueOf.
				editor.putString(PLAYLIST_MODE_PREFERENCE, newMode.name());

				editor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
	 * accentColor, and ALL_TRACKS the plain icon in accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null) {

			switch (mode) {
				case OFF:

					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:

					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;

				case ALL_TRACKS:

					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

					break;

				default:

					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					break;

			}

		}

	}

	/**
	 * Repeat counterpart of setShuffleMode. It updates the service, the local playlist and the
	 * indicator, then saves the mode name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {

			audioService.setRepeatMode(mode);

		}

		if (playlist != null) {

			playlist.repeatMode = mode;

		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(REPEAT_MODE_PREFERENCE, mode.name());

				editor.commit();

			}

		}

		if (message != null && message.length() > 0) {

			showToast(message);

		}

	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers the back key and touches outside the dialog, so every way of closing the
	 * dialog reaches the caller.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service holds this playlist;
	 * otherwise play is shown and pause hidden. Each button is looked up on first use and then
	 * kept.
	 */
	private void updateControls(boolean isPlaying) {

		boolean includeStop = false;

		if (isPlaying && isPlayingThisPlaylist()) {

			includeStop = true;

		}
		if (playButton == null) {

			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null) {

			if (includeStop) {

				playButton.setVisibility(View.GONE);

			}
			else {

				playButton.setVisibility(View.VISIBLE);

			}

		}

		if (pauseButton == null) {

			pauseButton = (ImageButton) findViewById(R.id.pause);

		}
		if (pauseButton != null) {

			if (includeStop) {

				pauseButton.setVisibility(View.VISIBLE);

			}
			else {

				pauseButton.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * True when the cache service is bound, the uri is non-empty and a file exists at the path the
	 * service gives for it. An unbound service or an empty uri gives false without touching the
	 * file system.
	 */
	boolean isCachedFileAvailable(String uri) {

		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();

	}

	/**
	 * A null url counts as not differing, so a stream with no uri skips the fetch.
	 */
	private boolean differsFromLastBad(String url) {

		return url != null && !url.equals(lastBadHtml);

	}

	/**
	 * Used when the app may not yet write system settings. The positive button opens the system
	 * write-settings screen for this package, and onActivityResult then calls requestSetRingtone
	 * again with the pending values if access was granted.
	 */
	private void requestWriteSettings(int type, int index) {

		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {

						switch (which) {

							case DialogInterface.BUTTON_NEGATIVE:

								pendingType = -1;
								pendingIndex = -1;

								break;

							case DialogInterface.BUTTON_POSITIVE:

								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));

								startActivityForResult(intent, RINGTONE_REWRITE_CODE);

								break;

							default:

								pendingType = -1;
								pendingIndex = -1;

								break;

						}

					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						pendingType = -1;
						pendingIndex = -1;

					}

				});

	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. When the service's
	 * playlist no longer matches the old local one, the new list must be isSameAs the service's,
	 * or nothing changes. The current index is then carried over and the playback state copied
	 * before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepare();

				if (!servicePlaylist.matches((Object) playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist)) {

						return;

					}

					// The service's own index is used only while it still points at the item the
					// service is playing. Otherwise the item is looked up in the new list, first
					// by equality and then by uri: index -1 with the current item's uri at
					// position 5 of the new list sets index 5.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {

								currentIndex = newPlaylist.indexOfUri(currentItem.uri);

							}

						}
						else {

							currentIndex = -1;

						}

					}

					// A result of -1, or an index past the end, leaves the new playlist's index as
					// it was.
					if (newPlaylist.isValidIndex(currentIndex)) {

						newPlaylist.setCurrentIndex(currentIndex);

					}

				}

				// Copied so the new instance carries the service's current playback state.
				newPlaylist.playbackState = audioService.getState();

			}

			audioService.setPlaylist(newPlaylist);

			audioService.startIndex = 0;

		}

	}

	/**
	 * A single Toast is reused and its text replaced, so quick taps on the indicators update one
	 * message instead of queueing several.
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
	 * Sets accentColor and inactiveColor and tints the player controls. -1 means the accent is
	 * taken from the foreground of the toolbar theme; opaque white is also -1 as an int, so that
	 * color cannot be passed explicitly. Without a toolbar theme the inactive color equals the
	 * accent.
	 */
	private void applyToolbarColors(int color) {

		if (color == -1) {

			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {

				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));

			}

		}
		else {

			this.accentColor = color;

		}

		this.inactiveColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {

			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.accentColor);

		}

		// The buttons, title and times take the accent. Only the shuffle and repeat indicators
		// take the inactive color, and their update methods tint them again when the modes change.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {

			textView.setTextColor(this.accentColor);

		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {

			textView.setTextColor(this.accentColor);

		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {

			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {

			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {

			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {

			textView.setTextColor(this.accentColor);

		}

	}

	/**
	 * A theme color of -1 leaves the background of the controls bar as it is; the foreground
	 * colors are recomputed either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int activityThemeColor, int color) {

		if (activityThemeColor != -1) {

			toolbarColor = activityThemeColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null) {

				linearLayout.setBackgroundColor(toolbarColor);

			}

		}

		applyToolbarColors(color);

	}

	/**
	 * Checks in order before handing off to SetRingtoneService: storage must be mounted, a
	 * playlist must exist, the index must be valid, the item must not be a live stream, and a
	 * ringtone needs a device with phone service. Each failed check shows its own long toast
	 * instead.
	 */
	private void setRingtone(int index, int type) {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {

				AudioItem item = null;

				if (playlist.isValidIndex(index)) {

					item = playlist.getItem(index);

				}

				if (item != null) {

					if (item.type.isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();

					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					}
					else {

						// The item, the playlist folder and the RingtoneManager type go as extras
						// to SetRingtoneService.
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);

					}

				}
				else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				}

			}
			else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}

		}
		else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();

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

	/**
	 * Moves the local cursor, then sends the service a play intent carrying the track index. The
	 * item comes from the adapter, so nothing plays before updateList has set one, or while
	 * audioService is null.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {

			playlist.setCurrentIndex(trackIndex);

		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;

		if (playlistAdapter != null) {

			item = (AudioItem) playlistAdapter.getItem(trackIndex);

		}

		if (item != null && audioService != null) {

			// The playlist is pushed on every play, so the service plays this list even if it held
			// another.
			audioService.setPlaylist(playlist);

			audioService.startIndex = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// updateSeekBar sets the title only while this view is null, so clearing it here makes
			// the next updateSeekBar load the new track's text.
			trackTitleView = null;

			// While unbound, the play intent also serves as the bind intent; otherwise the bar is
			// refreshed right away.
			if (!serviceBound) {

				serviceBinding = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

			}
			else {

				updateSeekBar();

			}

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

	/**
	 * Maps a RingtoneManager type to its label for toasts. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three handled types.
	 */
	private String getTypeLabel(int type) {

		String label;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:

				label = getString(R.string.ringtone);

				break;

			case RingtoneManager.TYPE_NOTIFICATION:

				label = getString(R.string.notification_sound);

				break;

			case RingtoneManager.TYPE_ALARM:

				label = getString(R.string.alarm_sound);

				break;

			default:

				throw new IllegalArgumentException("Invalid type: " + type);

		}

		return label;

	}

	/**
	 * Builds an empty playlist with the same id, modes and owner and publishes it as the manager's
	 * current playlist. It then asks the manager to expand that playlist from the four resource
	 * arrays and save the result. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio190957_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.playlistId = "Audio190957/playlist_635264_640835_190957";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio190957_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190957_track_files);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190957_track_titles);

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190957_track_descriptions);

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190957_track_types);

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startProgress();

	}

	/**
	 * Records the text in statusText, so it survives recreation and can be checked by the state
	 * broadcasts.
	 */
	private void setTrackTitle(String title) {

		this.statusText = title;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);

		}
		if (trackTitleView != null) {

			trackTitleView.setText(title);

		}

	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the position saved by savePreferences, or to the top when none is saved.
	 */
	private void updateList() {

		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {

				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190957));

			}
			else {

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {

					adapter.setPlaylist(playlist);

				}

			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {

				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {

					layoutManager.scrollToPosition(listIndex);

				}

			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist; a paused track of this list is left alone. The flag is cleared
			// whether or not playback starts.
			if (refreshPending && playlist != null && audioService != null) {

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {

					playTrack(0);

				}

				refreshPending = false;

			}

		}

	}

	/**
	 * Reads the saved repeat mode, OFF when none is stored. valueOf never returns null, so the
	 * fallback chain below runs only when getSharedPreferences returns null. An unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));

		}
		if (mode == null) {

			if (playlist != null) {

				mode = playlist.repeatMode;

			}
			else if (audioService != null) {

				mode = audioService.getRepeatMode();

			}
			else {

				mode = Playlist.RepeatMode.OFF;

			}

		}

		return mode;

	}

	/**
	 * Shuffle counterpart of getRepeatMode, with SEQUENTIAL as the default; the same fallback rule
	 * applies.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));

		}
		if (mode == null) {

			if (playlist != null) {

				mode = playlist.shuffleMode;

			}
			else if (audioService != null) {

				mode = audioService.getShuffleMode();

			}
			else {

				mode = Playlist.ShuffleMode.SEQUENTIAL;

			}

		}

		return mode;

	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state and current index, in the activity's own preferences. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePreferences() {

		if (layoutManager != null) {

			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {

				firstCompletelyVisibleItem = 0;

			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {

				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {

					editor.putInt("listIndex", firstCompletelyVisibleItem);

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());

						editor.putInt("currentTrack", playlist.getCurrentIndex());

					}

					editor.commit();

				}

			}

		}

	}

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whatever its playback state;
	 * callers check playing or paused separately.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

	}

	/**
	 * Below Android 6.0 (API level M) the check always passes.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);

		}

		return true;

	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * blocks the ringtone option.
	 */
	private boolean hasPhoneService() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

	}

	/**
	 * Shows the spinner in place of the refresh item. Before the menu exists, the request is
	 * remembered and onCreateOptionsMenu starts the spinner later.
	 */
	private void startProgress() {

		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;

		}
		else {

			startProgressWhenReady = true;

		}

	}

	private void startBlinking() {

		if (blinker != null) {

			blinker.start();

		}

	}

	/**
	 * Once the time view has been found, stops the blinker and forces the text visible, whatever
	 * phase the last tick left.
	 */
	private void stopBlinking() {

		if (blinker != null && currentTimeView != null) {

			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);

		}

	}

	private void stopProgress() {

		if (refreshItem != null) {

			MenuItemCompat.setActionView(refreshItem, (View) null);

		}

		startProgressWhenReady = false;

	}

	/**
	 * Looks the bar up again, because onStop drops the reference. The bar is enabled only while
	 * the service holds this playlist. Once the track is prepared, the range, position, both times
	 * and the title are set, and the once-a-second progressUpdater starts if the service is
	 * playing.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {

						setTrackTitle(audioService.getNowPlayingText());

					}

					int position = audioService.getPosition();

					if (position != -1) {

						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.format(position));

					}
					else {

						seekBar.setProgress(0);

						setCurrentTime("0:00");

					}

					int duration = audioService.getDuration();

					if (duration != -1) {

						setTotalTime(TimeFormatter.format(duration));

					}
					else {

						setTotalTime("0:00");

					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);

					}

				}
				else {

					seekBar.setProgress(0);

				}

				// Only user drags seek, and only while the service holds this playlist.
				// setProgress calls from code arrive with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {

							if (isPlayingThisPlaylist()) {

								audioService.seekTo(progress);

							}

							setCurrentTime(TimeFormatter.format(progress));

						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}

				});

				updateControls(audioService.isPlaying());

			}
			else {

				seekBar.setEnabled(false);

			}

		}

	}

	/**
	 * Sets the bar and the elapsed time to zero without touching the total time; the Stopped
	 * broadcast uses it.
	 */
	private void resetSeekBar() {

		if (seekBar == null) {

			seekBar = (SeekBar) findViewById(R.id.seekbar);

		}

		if (seekBar != null) {

			seekBar.setProgress(0);

		}

		setCurrentTime("0:00");

	}

	/**
	 * Publishes the local playlist as the manager's current one before sending the SAVE intent, so
	 * that instance is what the manager service is asked to save to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.SAVE", null,
				this, Audio190957_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio190957_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);

	}

	private void updateIndicators() {

		updateShuffleIndicator(getShuffleMode());

		updateRepeatIndicator(getRepeatMode());

	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {

		if (position >= 0) {

			playTrack(position);

		}

	}

	/**
	 * Builds the long-press menu for a valid position, with the position as every entry's item id.
	 * A null item gets a generic header and no info or cache entries, but still gets the enabled
	 * ringtone, sound and share entries. The ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				// The cache entries: download and play, download, cancel, reset position, delete.
				if (item.isDownloadable() && !item.type.isLiveStream()) {
					menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
					menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_reset_position);
					menu.add(CONTEXT_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";

	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);

	}

	@Override
	protected boolean isDetailActivity() {

		return false;

	}

	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");

	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;

	}

	/**
	 * Handles the return from the write-settings screen. If writing is now allowed, the pending
	 * request goes on through the storage permission check; otherwise it is dropped. The
	 * superclass is called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RINGTONE_REWRITE_CODE) {

			if (canWriteSettings()) {

				if (pendingType != -1 && pendingIndex != -1) {

					requestSetRingtone(pendingType, pendingIndex);

				}

			}
			else {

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
	 * Routes the player buttons. Play pushes the local playlist to the service and starts it at
	 * the current index. Previous and next go to the service only when it holds this playlist;
	 * otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();

			if (id == R.id.play) {

				if (audioService != null) {

					if (playlist != null) {
						audioService.setPlaylist(playlist);
					}
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// -1 is sent when there is no local playlist.
					intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);

					intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

					startService(intent);

				}

			}
			else if (id == R.id.pause) {

				if (audioService != null) {

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				}

			}
			else if (id == R.id.stop) {

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

			}
			else if (id == R.id.prev) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				}
				else if (playlist != null) {

					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();

					}

				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}

			}
			else if (id == R.id.next) {

				if (isPlayingThisPlaylist()) {

					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				}
				else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();

					}

				}
				else {

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				}

			}
			else if (id == R.id.indicator_shuffle) {

				// Switches between SEQUENTIAL and SHUFFLE based on the saved mode, not the
				// playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				}
				else {

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				}

			}
			else if (id == R.id.indicator_repeat) {

				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {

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

	/**
	 * Dispatches a context-menu choice by group id, taking the track position from the item id.
	 * Every known group returns true, even when its guard skips the action. Unknown groups and an
	 * item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean isHandled;

		int position = item.getItemId();

		if (position != -1) {

			switch (item.getGroupId()) {

				case CONTEXT_GROUP_RINGTONE:

					if (ringtoneEnabled) {

						// Permission to write system settings is checked first. When it is
						// missing, requestWriteSettings sends the user to the settings screen, and
						// the storage check follows on return.
						if (canWriteSettings()) {

							requestSetRingtone(SET_RINGTONE_PERMISSIONS_REQUEST_CODE, position);

						}
						else {

							requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST_CODE, position);

						}

					}

					break;

				case CONTEXT_GROUP_NOTIFICATION_SOUND:

					if (notificationEnabled) {

						if (canWriteSettings()) {

							requestSetRingtone(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE, position);

						}
						else {

							requestWriteSettings(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE, position);

						}

					}

					break;

				case CONTEXT_GROUP_ALARM:

					if (alarmEnabled) {

						if (canWriteSettings()) {

							requestSetRingtone(SET_ALARM_PERMISSIONS_REQUEST_CODE, position);

						}
						else {

							requestWriteSettings(SET_ALARM_PERMISSIONS_REQUEST_CODE, position);

						}

					}

					break;

				case CONTEXT_GROUP_SHARE:

					if (shareContextEnabled) {

						Intent sendIntent = null;

						if (this.playlist != null) {

							AudioItem playlistItem = this.playlist.getItem(position);

							if (playlistItem != null) {

								String text = getNowPlayingText(playlistItem);

								// When the item gives no text, falls back to the listening_to text
								// around the app title.
								String defaultText =
										text.length() == 0 ? getString(R.string.listening_to,
												AppStrings.get(this, appTitleRes)) : text;

								sendIntent = new Intent(Intent.ACTION_SEND);

								sendIntent.setType("text/plain");

								sendIntent.putExtra(Intent.EXTRA_TEXT, defaultText);

							}
							else {

								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

							}

						}
						else {

							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						}

						if (sendIntent != null) {

							startActivity(sendIntent);

						}

					}
					break;

				case CONTEXT_GROUP_TRACK_INFO:

					if (this.playlist != null) {

						AudioItem item1 = this.playlist.getItem(position);

						if (item1 != null) {

							item1.type.isLiveStream();

							// Stored for onPrepareDialog, which starts the fetch when the progress
							// dialog is shown.
							this.trackInfoItem = item1;

							showDialog(DIALOG_GETTING_TRACK_INFO);

						}

					}

					break;

				case CONTEXT_GROUP_DOWNLOAD:

					if (this.playlist != null) {

						AudioItem item1 = this.playlist.getItem(position);

						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

							// While bound, the third argument true matches the AUTOPLAY extra used
							// on the unbound path. While unbound, a DOWNLOAD intent starts the
							// cache service instead.
							if (cacheService != null) {

								cacheService.download(item1.uri, false, true);

							}
							else {

								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", item1.uri);

								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);

								startService(intent);

							}

						}

					}

					break;

				case CONTEXT_GROUP_DOWNLOAD_ONLY:

					if (playlist != null) {

						AudioItem item1 = this.playlist.getItem(position);

						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

							if (cacheService != null) {

								// Same as download-and-play, but with autoplay false on both
								// paths.
								cacheService.download(item1.uri, false, false);

							}
							else {

								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", item1.uri);

								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);

								startService(intent);

							}

						}

					}
					break;

				case CONTEXT_GROUP_CANCEL_DOWNLOAD:

					if (playlist != null && cacheService != null) {

						AudioItem item1 = this.playlist.getItem(position);

						if (item1 != null) {

							cacheService.cancelDownload(item1.uri);

						}
					}

					break;

				case CONTEXT_GROUP_PLAY:

					playTrack(position);

					break;

				case CONTEXT_GROUP_PLAY_FROM_CACHE:

					playTrack(position);

					break;

				case CONTEXT_GROUP_PAUSE:

					// Pause and stop act only on the track the service is currently on in this
					// playlist.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

					}

					break;

				case CONTEXT_GROUP_STOP:

					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

					}

					break;

				// Resets the stored position to 0. For the service's current track it also seeks
				// to the start. For other tracks only the cache progress is reset, and nothing
				// changes while the cache service is unbound. The list is redrawn only after a
				// change.
				case CONTEXT_GROUP_REWIND:

					if (audioService != null && playlist != null) {

						boolean changed;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

							audioService.startIndex = 0;

							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null) {

								cacheService.setProgress(playlist.getUri(position), 0);

							}

							changed = true;

						}
						else if (cacheService != null) {

							cacheService.setProgress(playlist.getUri(position), 0);

							changed = true;

						}
						else {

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

				case CONTEXT_GROUP_DELETE_FILE:

					if (playlist != null) {

						AudioItem item1 = this.playlist.getItem(position);

						if (item1 != null) {

							// Deletion goes through the bound service when possible, otherwise
							// through a DELETE intent that starts the cache service.
							if (cacheService != null) {

								cacheService.deleteFile(item1.uri);

							}
							else {

								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", item1.uri);

								startService(intent);

							}

						}

					}

					break;

				default:

					return super.onContextItemSelected(item);

			}

			isHandled = true;

		}
		else {

			isHandled = super.onContextItemSelected(item);

		}

		return isHandled;

	}

	/**
	 * Builds the screen: inflates the player controls, wires the buttons, restores the saved
	 * dialog and menu state, then decides where the playlist comes from before applying colors.
	 */
	@Override
	public void onCreate(Bundle savedBundle) {

		super.onCreate(savedBundle);

		setToolbarTitle(R.string.Audio190957_activity_title);

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

		if (vs != null) {

			vs.setLayoutResource(R.layout.music_controls);

			vs.setInflatedId(-1);

			if (vs.inflate() == null) {

				vs.setVisibility(View.GONE);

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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {

			button.setOnClickListener(this);

		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {

			button.setOnClickListener(this);

		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {

			button.setOnClickListener(this);

		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {

			button.setOnClickListener(this);

		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoInProgress;

		if (savedBundle != null) {

			showingTrackInfo = savedBundle.getBoolean(SHOWING_TRACK_INFO);

			lastBadHtml = savedBundle.getString(LAST_BAD_7_HTML);

			trackInfoItem = (AudioItem) savedBundle.getParcelable(GETTING_TRACK_INFO);

			// A restored fetch and an open dialog both count as track info in progress, which
			// selects a maxAge of zero for the load below.
			trackInfoInProgress = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedBundle.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedBundle.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedBundle.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedBundle.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedBundle.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedBundle.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedBundle.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedBundle.getString(STATUS_TEXT);
			// Restores the title text at once instead of waiting for a service broadcast.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedBundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedBundle.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedBundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else {

			trackInfoInProgress = false;

		}

		// Cleared on every creation, so neither updateList nor the service connection starts track
		// 0 unless the flag is set again.
		this.refreshPending = false;

		// If the manager is idle, an expandable list is loaded from its saved file, with expansion
		// as the fallback, while a fixed list is built here from the four resource arrays and
		// shown at once. If the manager is busy, the activity waits for its broadcast and shows
		// the spinner while it expands.
		if (!Audio190957_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio190957_track_types, R.array.Audio190957_track_files);

			if (this.playlistExpandable) {

				this.needRefreshAction = true;

				// A saved playlist is reused for a day unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoInProgress ? 86400000L : 0L);

			}
			else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.playlistId = "Audio190957/playlist_635264_640835_190957";

				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio190957_track_files,
						R.array.Audio190957_track_titles,
						R.array.Audio190957_track_descriptions,
						R.array.Audio190957_track_types);

				tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

				tracksExpander.shuffleMode = getShuffleMode();

				tracksExpander.repeatMode = getRepeatMode();

				tracksExpander.ownerClass = getClass().getName();

				this.playlist = tracksExpander.build();

				updateList();

			}

		}
		else {

			// Without saved state the expandable flag is worked out again; with saved state the
			// restored values are kept.
			if (savedBundle == null) {

				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio190957_track_types, R.array.Audio190957_track_files);

				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio190957_PlaylistManager.isExpanding(this)) {

				startProgress();

			}
		}

		// While this screen is in front, the hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

			this.lastRotation = display.getRotation();

		}

		applyToolbarColors(-1); // Used until onToolbarSwatchReady() supplies a color

	}

	/**
	 * Creates the two dialogs. The info dialog keeps its inflated view in trackInfoView, and both
	 * ways of closing it clear showingTrackInfo so it is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {

		Dialog dialog;

		switch (type) {

			case DIALOG_TRACK_INFO:

				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton) {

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

			case DIALOG_GETTING_TRACK_INFO:

				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running fetch and forgets the item,
				// so no info dialog follows and no fetch is marked in progress when state is
				// saved.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);

							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);

						}

					}

				});

				break;

			default:

				dialog = super.onCreateDialog(type);

				break;

		}

		return dialog;

	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * their flags. Keeping the refresh item also starts a spinner that was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {

			MenuItem shareAction = menu.findItem(R.id.share);

			if (shareAction != null) {

				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareAction != null) {

					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareAction.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
		}
		else {

			menu.removeItem(R.id.share);

		}
		if (needRefreshAction) {

			this.refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {

				startProgress();

			}

		}
		else {

			this.refreshItem = null;

			menu.removeItem(R.id.refresh);

		}

		return super.onCreateOptionsMenu(inflater, menu, false);

	}

	/**
	 * Cancels any metadata fetch and stops the blinker. audioService is set to null only here;
	 * onStop keeps the reference.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoTask != null) {

			trackInfoTask.cancel(true);

			trackInfoTask = null;

		}

		trackInfoItem = null;

		audioService = null;

		blinker.stop();

	}

	/**
	 * Handles the options menu. The shuffle items run but report unhandled, so the superclass also
	 * sees them. The repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean handled;

		switch (menuItem.getItemId()) {

			case R.id.share: {

				String status = "";

				// The share text prefers the prepared service's now-playing text, drops the
				// no_track placeholder and appends the uri of a remote item. Otherwise it uses the
				// local current item, and as a last resort the app-title fallback.
				if (audioService != null && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

						status = getString(R.string.listening_to, title);

					}

					AudioItem item = audioService.getCurrentItem();

					if (item != null && item.isRemote()) {

						if (status.length() > 0) {

							status += " ";

						}

						status += item.uri;

					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					status = getNowPlayingText(playlist.getCurrentItem());

				}

				String defaultText =
						status.length() == 0 ? getString(R.string.listening_to,
								AppStrings.get(this, appTitleRes)) : status;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");

				sendIntent.putExtra(Intent.EXTRA_TEXT, defaultText);

				startActivity(sendIntent);

				handled = true;

			}

			break;

			case R.id.stop:

				if (audioService != null) {

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				}

				handled = true;

				break;

			case R.id.refresh:

				// The scroll position is saved before expanding, so updateList can restore it when
				// the expanded list arrives.
				savePreferences();

				expandPlaylist();

				handled = true;

				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				handled = false;

				break;

			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				handled = false;

				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;

					break;

				}

				handled = false;

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;

					break;

				}

				handled = false;

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;

					break;

				}

				handled = false;

				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;

			default:

				handled = false;

				break;

		}

		return handled || super.onOptionsItemSelected(menuItem);

	}

	/**
	 * Saving here keeps the list position for the next updateList, even if the activity is
	 * destroyed afterwards.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePreferences();

		this.retaining = false;

	}

	/**
	 * Refreshes a dialog on each showDialog. For the info dialog, every section with an empty
	 * value has its heading, divider and text hidden.
	 */
	@Override
	protected void onPrepareDialog(int type, Dialog dialog) {

		super.onPrepareDialog(type, dialog);

		switch (type) {

			case DIALOG_TRACK_INFO:

				if (showingTrackInfo && trackInfoView != null) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

							textView.setText(trackInfoTitle);

						}
						else {

							textView.setText(getString(R.string.track_has_no_title));

						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);

						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);

						}

						if (textView != null) {

							textView.setText(trackInfoArtist);

							textView.setVisibility(View.VISIBLE);

						}

					}
					else {

						if (heading != null) {

							heading.setVisibility(View.GONE);

						}

						if (divider != null) {

							divider.setVisibility(View.GONE);

						}

						if (textView != null) {

							textView.setVisibility(View.GONE);

						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);

						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);

						}

						if (textView != null) {

							textView.setText(trackInfoAlbum);

							textView.setVisibility(View.VISIBLE);

						}

					}
					else {

						if (heading != null) {

							heading.setVisibility(View.GONE);

						}

						if (divider != null) {

							divider.setVisibility(View.GONE);

						}

						if (textView != null) {

							textView.setVisibility(View.GONE);

						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);

						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);

						}

						if (textView != null) {

							textView.setText(trackInfoYear);

							textView.setVisibility(View.VISIBLE);

						}

					}
					else {

						if (heading != null) {

							heading.setVisibility(View.GONE);

						}

						if (divider != null) {

							divider.setVisibility(View.GONE);

						}

						if (textView != null) {

							textView.setVisibility(View.GONE);

						}

					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);

						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);

						}

						if (textView != null) {

							textView.setText(trackInfoShoutcast);

							textView.setVisibility(View.VISIBLE);

						}

					}
					else {

						if (heading != null) {

							heading.setVisibility(View.GONE);

						}

						if (divider != null) {

							divider.setVisibility(View.GONE);

						}

						if (textView != null) {

							textView.setVisibility(View.GONE);

						}

					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);

						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);

						}

						if (textView != null) {

							textView.setText(trackInfoDescription);

							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has laid out the
							// new text; an earlier scroll would be limited by the old content
							// height.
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

					}
					else {

						if (heading != null) {

							heading.setVisibility(View.GONE);

						}

						if (divider != null) {

							divider.setVisibility(View.GONE);

						}

						if (textView != null) {

							textView.setVisibility(View.GONE);

						}

					}

				}

				break;

			// Starts the fetch for trackInfoItem. Streams are queried with ShoutcastInfoTask
			// unless their uri equals lastBadHtml or is null. Files use AssetMetadataTask for
			// bundled assets and HttpMetadataTask otherwise. Every error path still shows the info
			// dialog, with empty metadata.
			case DIALOG_GETTING_TRACK_INFO:

				// Kept in a final local, so the callbacks report on this item even after the field
				// is cleared.
				final AudioItem item = trackInfoItem;

				if (item != null) {

					if (item.type.isLiveStream()) { // Stream

						if (differsFromLastBad(item.uri)) {

							trackInfoItem = item;

							ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {

								@Override
								public void onResolved(ShoutcastInfo metadata) {

									showTrackInfo(item, metadata);

								}

								@Override
								public void onError(String url, int code) {

									// Only codes -3 and -1 store the url in lastBadHtml; other codes
									// are ignored.
									switch (code) {

										case -3:
										case -1:

											lastBadHtml = url;

											break;

									}

								}

							};

							ShoutcastInfoTask metadataFetchTask = new ShoutcastInfoTask(listener);

							trackInfoTask = metadataFetchTask;

							metadataFetchTask.execute(new String[] { item.uri });

						}
						else {

							showTrackInfo(item, ShoutcastInfo.empty());

						}

					}
					else { // File

						this.trackInfoItem = item;

						// Runs when the file fetch completes: it removes the progress dialog,
						// marks the fetch as finished and opens the info dialog at the top.
						TrackInfoListener listener = new TrackInfoListener() {

							@Override
							public void onTrackInfo(TrackInfo trackInfo) {

								// The file's tags fill artist, album and year, blank when it has none.
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoTask = null;

								trackInfoItem = null;

								setTrackInfo(item, null);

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

						if (item.isAsset()) {

							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);

							this.trackInfoTask = assetMetadataTask;

							try {

								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								// A bundled asset is opened under the playlist folder when one is
								// set; for example folder audio and uri a.mp3 open audio/a.mp3.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

								assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

							}
							catch (IOException e) {

								e.printStackTrace();

								trackInfoTask = null;

								this.trackInfoItem = null;

								// showTrackInfo posts its own dialog changes; posting the call as
								// well delays even the call until onPrepareDialog has returned.
								if (handler != null) {

									handler.post(new Runnable() {

										@Override
										public void run() {

											showTrackInfo(item, ShoutcastInfo.empty());

										}

									});
								}

							}

						}
						else {

							HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);

							trackInfoTask = httpMetadataTask;

							httpMetadataTask.execute(new String[] { item.uri });

						}

					}
				}
				else if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {

							removeDialog(DIALOG_GETTING_TRACK_INFO);

							Toast.makeText(Audio190957.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

						}

					});

				}

				break;

			default:

				break;

		}

	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
	 * modes. An unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {

			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {

				MenuItem option = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (option != null) {

					option.setChecked(true);

				}

			}

		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {

			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeId;

				switch (repeatMode) {
					case OFF:

						repeatModeId = R.id.repeat_mode_off;

						break;

					case ONE_TRACK:

						repeatModeId = R.id.repeat_mode_single;

						break;

					case ALL_TRACKS:

						repeatModeId = R.id.repeat_mode_all;

						break;

					default:

						repeatModeId = R.id.repeat_mode_off;

						break;

				}

				MenuItem option = submenu.findItem(repeatModeId);

				if (option != null) {

					option.setChecked(true);

				}

			}

		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Continues a ringtone request after the storage prompt. The request code is the pending type
	 * and the track comes from pendingIndex; a denial or an empty result does nothing. Pending
	 * state is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case SET_RINGTONE_PERMISSIONS_REQUEST_CODE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);

				}

				break;

			case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

				}

				break;

			case SET_ALARM_PERMISSIONS_REQUEST_CODE:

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
	 * On return from the background, an expandable list is refreshed from the status the manager
	 * recorded. EXPANDED expands again and SAVED reloads the file with a one-day maxAge of
	 * 86400000 ms; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (this.playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Audio190957_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			}
			else if (status == PlaylistStatus.SAVED) {

				loadPlaylist(86400000L);

			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	/**
	 * Marks a configuration change in progress; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		this.retaining = true;

		return super.onRetainCustomNonConfigurationInstance();

	}

	/**
	 * Saves dialog and menu state. The scroll offset is read from the live dialog only while it is
	 * showing; otherwise the key is left out and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {

			outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);

		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {

			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);

			}
		}

		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);

	}

	/**
	 * Binds both services, registers the three receivers and refreshes the seek bar. Binding and
	 * registration are each guarded so they are not repeated.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {

			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

		}
		if (!cacheBound) {

			// bindService's result is stored directly, so a failed bind leaves the flag false and
			// onStop does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		}
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {

				// The audio receiver is registered through registerAppReceiver and the other two
				// through registerReceiver; onStop removes all three with unregisterReceiver.
				registerAppReceiver(this.audioServiceReceiver, intentFilter);

			}

		}

		if (ringtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				registerReceiver(ringtoneReceiver, intentFilter);

			}

		}

		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			intentFilter.addAction("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_SAVED");

			intentFilter.addAction("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {

				registerReceiver(playlistManagerReceiver, intentFilter);

			}

		}

		// onStop does not clear audioService, so after a restart this runs with the reference from
		// the earlier binding until the new connection replaces it.
		updateSeekBar();

	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache pass, unbinds, unregisters, drops cached views so they are
	 * looked up again, and hides the spinner.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (this.playlistExpandable && !Audio190957_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();

		}
		if (cacheRefreshTask != null) {

			cacheRefreshTask.cancel(true);

			cacheRefreshTask = null;

		}
		if (serviceBound || serviceBinding) {

			unbindService(audioConnection);

			serviceBound = false;

			serviceBinding = false;

		}
		if (cacheBound) {

			unbindService(cacheConnection);

			cacheBound = false;

		}

		if (audioServiceReceiver != null) {

			unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;

		}

		if (ringtoneReceiver != null) {

			unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;

		}
		if (playlistManagerReceiver != null) {

			unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;

		}

		this.trackTitleView = null;

		this.seekBar = null;

		stopProgress();

	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}

	/**
	 * Receives messages from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {

				"com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);

			}

		}

	}

	/**
	 * Receives messages from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED install the manager's current playlist with the saved modes, sync it
		 * into the service and refresh the screen. NOT_LOADED falls back to expansion, and an
		 * ERROR whose status is ERROR_EXPANDING stops the spinner. SAVED gets no handling.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced. It is true when audioService is
				// set and holds either no playlist or one that isSameAs the old local list; a
				// service holding an unrelated list gives false and keeps it.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();

				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio190957_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					// The saved modes override whatever the loaded playlist carries, so the
					// indicators and the playlist agree.
					playlist.repeatMode = savedRepeatMode;

					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					updateIndicators();

					// Saved right away, so the stored playlist takes on the applied modes.
					savePlaylist();

					if (updateService) {

						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;

					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {

						startBlinking();

					}

				}

			}

			else if ("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			}

			else if ("com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();

				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio190957_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					playlist.repeatMode = savedRepeatMode;

					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					updateIndicators();

					// No save here, because expandPlaylist already asked the manager to save after
					// expanding.
					if (updateService) {

						audioService.setPlaylist(playlist);

						audioService.startIndex = 0;

					}

				}

				stopProgress();

			}
			else if (!"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusExtra =
						intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");

				if (statusExtra != null) {

					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}

				}

			}

		}

	}

	/**
	 * Receives messages from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives messages from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
		 * the title, buttons, blinking and list; POSITION_CHANGED moves the bar;
		 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {

					String stateExtra = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");

					intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws on
					// anything else, null included.
					switch (AudioService.PlaybackState.valueOf(stateExtra)) {

						// Preparing shows pause and resets the time to zero.
						case Preparing:

							if (audioService != null) {

								setTrackTitle(audioService.getNowPlayingText());

							}
							updateControls(true);

							stopBlinking();

							if (seekBar != null) {

								seekBar.setProgress(0);

							}

							setCurrentTime("0:00");

							break;

						case Stopped:

							resetSeekBar();

							updateControls(false);

							stopBlinking();

							// Clears the title unless it already shows the no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

								setTrackTitle("");

							}

							break;

						// updateSeekBar sets the range and starts the once-a-second progress
						// polling again.
						case Playing:

							updateSeekBar();

							updateControls(true);

							stopBlinking();

							break;

						case Paused:

							updateControls(false);

							startBlinking();

							break;

						default:

							break;

					}

					// The list is redrawn after every state change so its rows can reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {

						adapter.notifyDataSetChanged();

					}
				}
				else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.format(position));

					}

				}
				else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no_track string. While stopped, non-empty text is
					// blanked unless the title currently shows no_track, which matches the Stopped
					// branch above.
					if (text == null || text.length() == 0) {

						text = getString(R.string.no_track);

					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

						text = "";

					}
					setTrackTitle(text);

				}
				else if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");

					if (errorMessage != null) {

						setTrackTitle(errorMessage);

					}

				}

			}

		}
	}

	/**
	 * Updates the cache state of the playlist's tracks.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Activity whose playlist and services the task reads. doInBackground dereferences it
		 * directly, so it must be set before execute.
		 */
		Audio190957 activity;

		/**
		 * Walks the playlist off the UI thread, matches each cache entry against the file system
		 * and the player, and returns whether any entry changed. The loop checks isCancelled on
		 * every step, so cancel(true) from onStop ends it partway through.
		 */
		@Override
		protected final Object doInBackground(Object... params) {

			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {

				// downloaded stays true only while caching is enabled and the file exists; with
				// caching disabled, for example, every downloaded entry is marked not downloaded.
				boolean deleteUnused = CacheSettings.isCachingEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist, tracks are compared with AudioItem.empty() instead of
					// the service's current item.
					AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;
							boolean isActiveItem = item.isSameTrack(activeItem);

							if (activity.cacheService.contains(uri)) {

								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded && !(deleteUnused && activity.isCachedFileAvailable(uri))) {

									activity.cacheService.setDownloaded(uri, false);
									changed = true;

								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, QUEUED entries of downloadable non-stream
								// items are downloaded without autoplay. Entries still marked
								// PLAYING or STREAMING that are not the active track are set to
								// STOPPED.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {

									if (item.isDownloadable() && !item.type.isLiveStream()) {

										activity.cacheService.download(item.uri, false, false);

									}

								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isActiveItem)) {

									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;

								}

							}

							// The active track gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; in any other state its status is left
							// as it was.
							if (samePlaylist && isActiveItem) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;

									}
									else {

										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;

									}

								}
								else if (activity.audioService.isPaused()) {

									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;

								}

							}

						}

					}

				}
				else {

					// Without the audio service only the downloaded flag is checked.
					int size = activity.playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(deleteUnused && activity.isCachedFileAvailable(uri))) {

								activity.cacheService.setDownloaded(uri, false);
								changed = true;

							}

						}

					}

				}

			}
			else {

				changed = false;

			}

			return new Boolean(changed);

		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when a pass completed without cancellation and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {

					adapter.notifyDataSetChanged();

				}

			}

		}

	}

}
