/*
 * Runs a playlist screen. It lists tracks in a RecyclerView, sends play, pause, stop, skip and
 * seek requests to a bound AudioService, and mirrors the service's state in the control bar
 * through broadcasts. The playlist is either built in place from parallel resource arrays or, when
 * those arrays are expandable, loaded, expanded and saved by Audio185062_PlaylistManager, which
 * hands the result back through its static current playlist plus a broadcast. Services are bound
 * and receivers registered in onStart and released in onStop; most controls check audioService,
 * which is set only once that binding connects. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local and the service playlist. Long-press menus route
 * track info, cache downloads and set-as-sound requests, the last through permission and
 * system-settings round trips.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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

public class Audio185062 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	private View trackInfoView;
	/**
	 * appStringIndex stays -1 here and is passed to AppStrings.get for the fallback share text;
	 * trackInfoScrollY is the info dialog's scroll offset, saved across recreation and reapplied
	 * in onPrepareDialog.
	 */
	int appStringIndex = -1, trackInfoScrollY;
	/**
	 * Text shown by dialog 2. Either showTrackInfo or the metadata listener in onPrepareDialog
	 * fills it; onSaveInstanceState and onCreate carry it across recreation so a reopened dialog
	 * keeps its content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is non-null from the context-menu choice until a
	 * result or cancellation, and onPrepareDialog(3) reads it to start the fetch.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of the last live stream whose status info resolved to null. isNewHtml compares
	 * against it so that stream is not fetched again. It is volatile because the resolve listener
	 * may write it off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * retainingInstance is set while a configuration change is retaining state and cleared again
	 * in onPause.
	 */
	private boolean playlistExpandable, playPending, retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * sees it and starts the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the menu. It is set only for expandable playlists, and
	 * onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog (id 2) is meant to be up. The dialog's OK and cancel handlers
	 * clear it, and it is saved so a rotation restores the open state.
	 */
	boolean showingTrackInfo;
	/**
	 * Feature switches for the context menu and share action. With these values the ringtone,
	 * notification and alarm entries are hidden and ignored, while sharing is offered.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false,
			alarmEnabled = false, shareEnabled = true, showShareMenu = true, blinkOn = false;
	/**
	 * Last text put in the track title, kept even when the view is missing. It is saved across
	 * recreation and compared against the no_track string when playback stops.
	 */
	private String statusText;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private final Handler handler = new Handler();
	/**
	 * A set-as request waiting on a permission or settings screen, as menu type and list position;
	 * -1 in both means none is pending.
	 */
	private int pendingType = -1, pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * 0xDFFFFFFF only seeds the colors until applyTheme runs at the end of onCreate;
	 * displayRotation stays -1 if no display is returned.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF, toolbarColor, displayRotation = -1;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStop still
	 * unbinds a connection that has not arrived yet.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private CacheStateTask cacheStateTask;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the AudioService binding and reconciles the service's playlist with this screen's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cast holds because this connection is only used with intents aimed at
			// AudioService.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			bindSeekBar();
			// A service already paused on this screen's playlist makes the time text blink, the
			// same cue the Paused broadcast gives.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackActive()) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// An empty service gets this playlist without autoplay. A service already holding the
			// same playlist keeps its own instance, and the adapter switches to it so the rows
			// show the service's current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A play that was requested before the service connected runs now, from the first
				// track.
				if (playPending) {
					playTrack(0);
					playPending = false;
				}
			}
			// Icons are refreshed from the stored preferences, which now also reach the service's
			// playlist through later calls.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean cacheBound, cacheBinding;
	/**
	 * Binds AudioCacheService and hands it a fixed cache file name on each connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestPlay("Audio185062_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Any playlist loader reference is dropped together with the cache service it depended
			// on.
			playlistLoader = null;
		}
	};
	/**
	 * Each tick flips blinkOn, so the current-time text alternates between visible and invisible
	 * while the timer runs; Playing, Preparing and Stopped stop it and force the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position once per second while it plays; it stops re-posting itself when
	 * playback stops, so bindSeekBar has to start it again.
	 */
	private Runnable seekRunnable = new Runnable() {
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, and the time text reads 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio185062_activity_title);
		boolean isPlaying = false;
		// Inflates the music controls into their stub; an inflated id of -1 leaves the inflated
		// root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayButtons toggles their visibility
		// later; every control routes its clicks through onClick.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored info fetch counts as activity, which, like an open info dialog, forces a
			// fresh load below.
			if (pendingInfoItem != null) {
				isPlaying = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Each creation starts without a deferred play request.
		playPending = false;
		// When the manager is idle, expandable arrays are loaded asynchronously. maxAge is 0 while
		// info is on screen or being fetched, otherwise 86400000 ms, a day, so a cached file
		// younger than that can be used.
		if (!Audio185062_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio185062_track_types,
					R.array.Audio185062_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(showingTrackInfo || isPlaying ? 0 : 86400000L);
			} else {
				// Fixed arrays are turned into a playlist at once, with the stored shuffle and
				// repeat modes and this class as owner, and shown.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio185062/playlist_635264_640835_185062";
				builder = builder.fromResources(this, R.array.Audio185062_track_files,
						R.array.Audio185062_track_titles, R.array.Audio185062_track_descriptions,
						R.array.Audio185062_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				updateList();
			}
		} else {
			// While the manager is already busy, a fresh start recomputes whether the list is
			// expandable; a restored one keeps its saved flag. The result arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio185062_track_types,
						R.array.Audio185062_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio185062_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// 0xFFFFFFFF is the int -1, so applyTheme takes the foreground color from the toolbar
		// theme instead of using it as a color.
		applyTheme(0xFFFFFFFF);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the radio entry for the stored shuffle mode; any mode other than SEQUENTIAL checks
		// the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Marks the stored repeat mode, with an unknown value falling back to the "off" entry.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				// Service commands go through startService with the service's own action string
				// and class, the same pattern used by the other controls.
				startService(
						new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.share:
			String msg = "";
			// Share text comes, in order, from the service's now-playing text (ignoring the
			// no_track placeholder) plus the URI for a remote item, then from the local current
			// item, then from the app string. For example, now-playing "Song" on a remote item
			// gives the listening_to text for "Song" followed by a space and the URI.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					msg = getListeningText(item1);
				}
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						AppStrings.get(this, appStringIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so updateList can return to it when
			// the expanded list arrives.
			saveListState();
			expandPlaylist();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			// This entry shows a notice and does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = true;
		AudioItem audioItem;
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 6: // Track info requested
				// Stores the item and shows progress dialog 3; the fetch itself starts in
				// onPrepareDialog.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1: // Set as ringtone
				// Set-as requests first need permission to write system settings on Android 6.0
				// and later, then storage permission in setAsWithPermission. The type passed on is
				// the menu group: 1, 2 or 3.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2: // Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3: // Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4: // Share track name
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = getListeningText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppStrings.get(this, appStringIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 12: // Download track
				// Downloads only non-live downloadable items. It uses the bound cache service
				// directly when connected, and otherwise an explicit DOWNLOAD intent that starts
				// the service; autoplay is off here.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 11: // Download and play track
				// Same as the download entry, but with autoplay set so the track plays once
				// fetched.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 19: // Delete cached track
				// Deletes the cached copy, through a DELETE intent when the cache service is not
				// bound.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel Download
				// Cancelling only works while the cache service is bound; there is no intent
				// fallback.
				if (playlist != null) {
					if (audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				// Play the track
				playTrack(position);
				break;
			case 16: // Pause
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing; other rows do nothing.
				if (audioService != null && playlist != null) {
					boolean isActive =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean isActive =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18: // Reset position
				// The active track is rewound in the service. The cache's stored progress is
				// zeroed whenever the cache is bound, and the list is redrawn only if something
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean isActive =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isActive) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						// Update the list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View container = trackInfoView.findViewById(R.id.scrollview);
			if (container != null) {
				trackInfoScrollY = container.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio185062_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the seek bar in line with a service that is already bound; otherwise the
		// connection callback does it.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio185062_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next title update and bindSeekBar look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 is skipped, which includes opaque white, since 0xFFFFFFFF equals -1.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio185062.this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the fetch, and removeDialog makes the next showDialog(3)
					// build a new dialog and run onPrepareDialog again, which restarts the fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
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
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// A null or empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					View title =
							trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					title =
							trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					title = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (title != null) {
							title.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView container =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (container != null) {
								// Posted so the scroll runs after the dialog has laid out the
								// description, returning the reader to the offset saved before a
								// rotation.
								container.post(new Runnable() {
									@Override
									public void run() {
										container.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (title != null) {
							title.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams get Shoutcast status unless this URI already failed, in which case the
			// dialog opens with the empty info object. File tracks get tag metadata either from
			// the bundled asset or over HTTP.
			final AudioItem audioItem = pendingInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingInfoItem = audioItem;
						ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {
							@Override
							public void onResolved(ShoutcastInfo info) {
								// Remember the stream whose status page could not be read
								if (info == null) {
									// The stream is marked as failed before the dialog shows, so
									// the next request skips the network.
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String url, int code) {
								// The null info that follows records the stream.
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// The file's tags fill artist, album and year, left blank without a
							// result. The title and description still come from the item.
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							trackInfoTitle = audioItem.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							AssetFileDescriptor descriptor = null;
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the asset path; for example folder
							// "music" and URI "a.mp3" open "music/a.mp3", and a null or empty
							// folder opens the URI as is.
							if (folder == null || ("".equals(folder))) {
								descriptor = getAssets().openFd(filename);
							} else {
								descriptor = getAssets().openFd(
										folder + "/" + filename);
							}
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens with the
							// item's own title and description; posting it lets onPrepareDialog
							// return first.
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to fetch, for example after restoring without one, the progress
				// dialog is removed on the next message loop turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the manager to read the cached JSON file if it is younger than maxAge milliseconds. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.LOAD", null,
				this, Audio185062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185062_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is passed through the manager's static setter, not the intent, so it is set
	 * before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.SAVE", null,
				this, Audio185062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185062_playlist.json");
		Audio185062_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a bare playlist with the current modes for the manager and sends the resource array
	 * ids for it to expand, saving the result afterwards. The local variable shadows the field;
	 * the field changes only when PLAYLIST_EXPANDED arrives. The spinner starts at once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio185062_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio185062/playlist_635264_640835_185062";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Playlist playlist = builder.build();
		Audio185062_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio185062_track_files);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio185062_track_titles);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio185062_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio185062_track_types);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185062_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The index is moved first, so the playlist handed to the service already points at the chosen
	 * row. Nothing is played without a service or when the adapter has no item at that position.
	 */
	private void playTrack(int position) {
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next bindSeekBar fetch the new
				// now-playing text.
				trackTitleView = null;
				// Binding with the play intent covers a service that is not connected yet;
				// otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					bindSeekBar();
				}
			}
		}
	}

	// Brings a newly loaded playlist in line with the one the service is playing
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist that differs from the local one is adopted only if it is the
				// same list as the new one, and its current track is carried over. The service's
				// own index is used when it still points at the service's current item; otherwise
				// that item is looked up in the new list by identity, then by URI, giving -1 if
				// absent. An invalid index leaves the new list's index unchanged.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// Here the service keeps its playlist untouched; the new list is not
						// handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state so its rows show the right
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
					// The cache entries: download and play, download, cancel, reset position, delete.
					if (item.isDownloadable() && !item.type.isLiveStream()) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneDevice()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Before Android 6.0 no runtime check exists, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager counts as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * False without a bound cache service or a URI; otherwise it checks the cache service's path
	 * for that URI on disk.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Stores the request so the permission result can finish it, using the menu type as the
	 * request code. Once granted, menu type 3 (alarm) becomes setAs type 4, while 1 and 2 pass
	 * through unchanged.
	 */
	private void setAsWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal, a confirm dialog explains the request first; declining
				// or cancelling clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio185062.this,
											new String[]{
													Manifest.permission
															.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio185062.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case 1:
				setAs(position, 1);
				break;
			case 2:
				setAs(position, 2);
				break;
			case 3:
				setAs(position, 4);
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item. Type 1 (ringtone) also
	 * needs a phone device. The item, the playlist folder and the type go to SetRingtoneService;
	 * every failure shows a toast naming the sound type.
	 */
	private void setAs(int position, int type) {
		AudioItem item = null;
		boolean haveStorage;
		String state = Environment.getExternalStorageState();
		haveStorage = Environment.MEDIA_MOUNTED.equals(state);
		if (haveStorage) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						boolean isPhoneDevice =
								isPhoneDevice();
						if (isPhoneDevice ||
								type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream,
								getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the setAs types 1, 2 and 4 and throws IllegalArgumentException for any other
	 * value.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(Audio185062.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A null URL returns false, so onPrepareDialog treats it like a failed stream and opens the
	 * dialog with empty info.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					if (playlist != null) {
						audioService.setPlaylist(playlist);
					}
					audioService.startIndex = 0;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// -1 is sent when there is no playlist, so the service plays its own current track.
					int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
					intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlaybackActive()) {
					startService(
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				break;
			case R.id.next:
				if (isPlaybackActive()) {
					startService(
							new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast for each step.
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
				break;
			}
		}
	}

	/**
	 * Updates the local list, then the service's list, then the icon and the stored preference,
	 * which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only if its order differs from the freshly shuffled
				// local list, so a shared or identical order is not shuffled twice; with no local
				// list it is always shuffled.
				boolean shuffleServicePlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences sp =
				getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and only tints it active; any other mode resets
			// the drawable and tints it inactive.
			switch (mode) {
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
	}

	/**
	 * The mode goes to the service first, then the local list, icon and preference; a null message
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences sp =
				getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable. In ALL_TRACKS the second setColorFilter replaces
	 * the first, so the active color is what shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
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
				int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				view.setColorFilter(color);
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single Toast is reused, so quick taps replace its text instead of queuing several toasts.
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

	// A color of -1 takes the text color from the toolbar theme
	private void applyTheme(int color) {
		// The inactive color is derived from the active one through the toolbar theme; without
		// that theme both colors are equal. Shuffle and repeat start inactive until their update
		// methods recolor them.
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from setAsWithPermission, and 3 maps to setAs type 4. The
		// pending request is cleared afterwards in every case, granted or not.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, 1);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, 2);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAs(pendingPosition, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package with request code 50; onActivityResult picks it up there.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// If the user granted the setting, the stored request continues to the
			// storage-permission step; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setAsWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The bar is enabled only while the service plays this playlist; otherwise it is disabled.
	 * Max, position and time labels come from the service once prepared, and a duration of -1
	 * shows 0:00. Polling starts only while playing.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTime(TimeFormatter.format(length));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek, and only on this screen's active playlist; the
						// time label follows the thumb either way.
						if (fromTouch) {
							if (audioService != null) {
								if (isPlaybackActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so a later save still holds the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Play and pause are shown alternately; pause appears only when playing and the service's
	 * playlist is this one.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean playbackActive = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playbackActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playbackActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its playing state.
	 */
	private boolean isPlaybackActive() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * The adapter is created once and later only receives the new playlist. The list then scrolls
	 * back to the index saved by saveListState.
	 */
	private void updateList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio185062);
				recyclerView.setAdapter(adapter);
			} else {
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
			if (playPending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Evaluated as stopped, or paused on a different playlist; a pause on this same
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				playPending = false;
			}
		}
	}

	/**
	 * The stored name defaults to OFF, so any preferences object yields a mode; the fallbacks run
	 * only without preferences. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Mirrors getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Uses the activity's own preferences, separate from the shared mode preferences. NO_POSITION
	 * is stored as 0, and the playback state and current index are added only when a playlist
	 * exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The work is posted to the main thread because listeners may call in from elsewhere. For
	 * example, a song title "Live" on item "Radio" gives "Radio", two line breaks, then "Live".
	 * The status block lists online or offline (status non-zero means online), listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty info object is compared by reference, and counts as no status,
					// like null.
					if (si != null && si != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (si.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + si.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((si.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners,
										si.currentListeners, si.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, si.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, si.maxListeners) + newline +
								getString(R.string.metadata_bitrate, si.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Handles the manager's results: loaded, not loaded, expanded, and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaylistSaved;
			if ("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old local playlist.
				isPlaylistSaved =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist()
												.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio185062.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio185062.this.getShuffleMode();
				Playlist inPlaylist = Audio185062_PlaylistManager.getCurrentPlaylist();
				if (inPlaylist != null) {
					playlist = inPlaylist;
					// Modes come from preferences, overriding whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved back through the manager.
					savePlaylist();
					if (isPlaylistSaved) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindSeekBar();
					// A service paused on this playlist restarts the blink, as on connect.
					if (audioService != null && isPlaybackActive()) {
						AudioService.PlaybackState state =
								audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable cached file, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like the loaded case, but without saving, since the expansion was sent with
				// SAVE_AFTER_EXPANDING; the spinner then stops.
				isPlaylistSaved =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist()
												.isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Audio185062.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio185062.this.getShuffleMode();
				Playlist inPlaylist = Audio185062_PlaylistManager.getCurrentPlaylist();
				if (inPlaylist != null) {
					playlist = inPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaylistSaved) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					// Only an expansion error clears the spinner; other statuses leave the screen
					// unchanged.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Removing the action view stops the spinner; the pending flag is cleared so
	 * onCreateOptionsMenu does not restart it.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Without the menu item yet, the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Reacts to the service's broadcasts only while it is playing this screen's playlist;
	 * broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive()) {
				if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
					String stateString =
							intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					// Preparing resets the time to zero and shows pause while the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Pausing starts the blinking time; Playing and Stopped stop it and leave the
					// text visible.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						bindSeekBar();
						updatePlayButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// The seek bar may have been cleared in onStop, so it is looked up again. A
					// real title is blanked, but an existing no_track text is kept.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn on every state change so they show the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekTo =
								intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.format(seekTo));
					}
				} else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text =
							intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. When the service is stopped and the title
					// already shows something other than no_track, the new text is replaced by an
					// empty string.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService
							.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
					String text =
							intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; with only an album
	 * "Alb", it gives "Song (Alb)". Web links append the URI, and without a title the URI alone is
	 * used. A non-empty result is wrapped in the listening_to string; an empty one is returned as
	 * is.
	 */
	private String getListeningText(AudioItem item) {
		String results = "";
		if (item != null) {
			String songTitle = item.title, songArtist = item.artist,
					songAlbum = item.album, songYear = item.year;
			if (songTitle != null && songTitle.length() > 0) {
				boolean hasArtist = songArtist != null && songArtist.length() > 0;
				boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
				boolean hasYear = songYear != null && songYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					results = songTitle + " (";
					if (hasArtist) {
						results += songArtist;
						if (hasAlbum) {
							results += ", " + songAlbum;
						}
						if (hasYear) {
							results += ", " + songYear;
						}
					} else if (hasAlbum) {
						results += songAlbum;
						if (hasYear) {
							results += ", " + songYear;
						}
					} else if (hasYear) {
						results += songYear;
					}
					results += ")";
				} else {
					results = songTitle;
				}
				if (item.isRemote()) {
					if (results.length() > 0) {
						results += " ";
					}
					results += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					results = item.uri;
				} else {
					results = "";
				}
			}
		}
		return results.length() > 0 ? getString(R.string.listening_to, results) : "";
	}

	/**
	 * Registered in onStart and removed in onStop for the ringtone service's success and error
	 * broadcasts; both branches leave the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A background sweep that reconciles cache entries with the playlist and the service, then
	 * redraws the list if any entry changed. It reads the activity's fields from the worker
	 * thread.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio185062 activity;

		CacheStateTask(Audio185062 container) {
			activity = container;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean didWork;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// trackItem is the service's current item only when the service plays this
					// playlist; otherwise the empty item never matches.
					boolean trackIsPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem trackItem = trackIsPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					didWork = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(trackItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off or the file is
								// gone from disk.
								if (cacheItem.downloaded && !(cachingEnabled && activity.hasCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									didWork = true;
								}
								CacheItem.CacheState cacheState =
										cacheItem.state;
								// With auto-download on, a QUEUED entry starts downloading if the
								// item is downloadable and not live. Otherwise a PLAYING or
								// STREAMING status on a track that is not current becomes STOPPED.
								if (autoDownload &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!trackIsPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									didWork = true;
								}
							}
							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, depending on the source, or PAUSED.
							if (trackIsPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										didWork = true;
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										didWork = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									didWork = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only stale downloaded flags are cleared.
					int itemCount = activity.playlist.size();
					didWork = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.hasCachedFile(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								didWork = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				didWork = false;
			}
			// The flag is boxed for the untyped AsyncTask; onPostExecute unboxes it and redraws
			// the list only when it is true and the task was not cancelled.
			return new Boolean(didWork);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didWork = (Boolean) result;
			if (!isCancelled()) {
				if (didWork) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private static boolean firstRunUnused() {
		return firstRun;
	}
}
