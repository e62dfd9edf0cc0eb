/*
 * A playlist screen that shows tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending play, pause, stop, previous and next as start-service intents and reading
 * state back from the service's broadcasts. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio163771_PlaylistManager, whose results
 * arrive as broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of it, so every service reference and cached
 * view must be treated as possibly null between the two. Shuffle and repeat modes are stored in
 * shared preferences and copied onto whichever playlist is current. Setting a track as a system
 * sound runs a chain through the write-settings screen and then the storage permission, with
 * pendingRequestCode and pendingItemId carrying the request across the callbacks.
 */
package com.mivorio.dev640835.app635264;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import com.mivorio.dev640835.app635264.Playlist.RepeatMode;
import com.mivorio.dev640835.app635264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own click listener for the player buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so one instance handles every tap on the screen and
 * routes it by view id or menu group.
 */
public class Audio163771 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * The name is "Audio163771_playlist.json". Load, save and expand all use it, so renaming it
	 * orphans playlists that are already saved.
	 */
	private static final String PLAYLIST_FILENAME = "Audio" + "163771" + "_playlist.json";
	/**
	 * Preference file shared by the shuffle and repeat keys; it is separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position, player state and current track
	 * written by savePlaylistState.
	 */
	private static final String AUDIO_SHARED_PREFERENCES = "com.mivorio.dev640835.app635264" + ".AudioActivity";
	/**
	 * Read back in updateAdapter to scroll the list to where it was; savePlaylistState writes it
	 * on pause and before a refresh.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Holds the enum name of the playlist's playback state, written together with the current
	 * track index whenever a playlist exists.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Stores the RepeatMode name; getRepeatMode parses it with valueOf, so renaming an enum
	 * constant makes a value stored earlier throw when read.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; the two must stay
	 * distinct because both methods switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_STREAM_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from the runtime-permission codes 1 to 3, which arrive in onRequestPermissionsResult
	 * instead.
	 */
	private static final int REQUEST_SET_WRITE_SETTINGS_PERMISSION = 50;

	/** Request codes for the storage permission, one per sound type */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/** Context menu groups */
	private static final int TRACK_CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each context-menu entry uses its group for the action and its item id for the track
	 * position, so onContextItemSelected switches on the group and reads the position from the
	 * item id; the group values must therefore stay distinct.
	 */
	private static final int TRACK_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int TRACK_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int TRACK_CONTEXT_MENU_SHARE = 4;
	private static final int TRACK_CONTEXT_MENU_INFO = 6;
	private static final int TRACK_CONTEXT_MENU_CACHE = 11;
	private static final int TRACK_CONTEXT_MENU_CACHE_NO_AUTOPLAY = 12;
	private static final int TRACK_CONTEXT_MENU_CANCEL = 13;
	private static final int TRACK_CONTEXT_MENU_PLAY = 14;
	private static final int TRACK_CONTEXT_MENU_RESUME = 15;
	private static final int TRACK_CONTEXT_MENU_PAUSE = 16;
	private static final int TRACK_CONTEXT_MENU_STOP = 17;
	private static final int TRACK_CONTEXT_MENU_STOP_RESET = 18;
	private static final int TRACK_CONTEXT_MENU_DELETE = 19;

	/**
	 * Passed as the index to AppStrings.get when a share text has to fall back to naming the app;
	 * -1 asks for no particular source.
	 */
	int sourceId = -1;

	/**
	 * Remembers which sound type and which track a permission request is for, since the answer
	 * arrives later in another callback; -1 in both means nothing is pending, and every denial,
	 * cancel or finished result resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * One checker shared by every instance of this screen, because the field is static.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts in setSystemSound; only the
	 * three types used in this file are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Second step of setting a sound: stores the pending request, then checks the storage
	 * permission. When granted it sets the sound at once and clears the pending pair; otherwise
	 * the request goes out, either directly or after a rationale dialog, and
	 * onRequestPermissionsResult finishes the work with pendingItemId.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestStorageThenSetSound(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog asks first; only its OK button sends the real permission
				// request, using the stored pendingRequestCode so the result arrives under the
				// same sound type.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio163771.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, any other button and dismissal all clear the pending
									// pair, so a later permission result cannot apply a stale
									// track to a sound type.
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;

								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No rationale needed: the system dialog opens directly and its answer arrives in
				// onRequestPermissionsResult under this request code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The request code picks the sound type: 1 ringtone, 2 notification, 3 alarm; an
			// unknown code sets nothing but the pending pair is still cleared below.
			switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum age
	 * as an extra. onCreate passes 0 when a track-info dialog is open or pending and one day
	 * otherwise, and onRestart passes one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev640835.app635264" + ".Audio163771" + ".PlaylistManager.action.LOAD",
				null,this, Audio163771_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Decides in onCreate whether the playlist comes through the manager service (true) or is
	 * built directly from resources (false); it also gates the reload in onRestart and the save in
	 * onStop, and survives recreation through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the system asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next service connection or adapter update plays track 0 and clears it;
	 * onCreate starts it at false.
	 */
	private boolean refreshPending;
	/**
	 * The refresh menu item, or null while the menu is not built or the refresh action was
	 * removed; showRefreshProgress defers its spinner when this is null.
	 */
	private MenuItem refreshItem;

	/**
	 * The list this screen shows. It can be replaced by the service's own Playlist object when
	 * both describe the same list, after which the screen and the service share one instance and
	 * its current index.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Runs each time onStart or playTrack binds the audio service: keeps the service instance,
	 * refreshes the seek bar and then reconciles the screen's playlist with the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A connection made while this playlist is paused resumes the blinking time display right away.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service has no playlist or an empty one, this screen's playlist is handed
			// over; if it holds the same list, the screen adopts the service's object and gives it
			// to the adapter. A different playlist in the service is left untouched so another
			// screen's playback is not replaced.
			if (playlist != null && audioService != null) {
				Playlist filesPlaylist = audioService.getPlaylist();
				if (filesPlaylist == null || filesPlaylist.size() == 0) {
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(filesPlaylist)) {
					// use the service's loaded playlist
					playlist = filesPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(filesPlaylist);
					}
				}
				// A refresh that finished before the service connected starts playback from the
				// first track here.
				if (refreshPending) {
					playTrack(0);
					// refresh finished
					refreshPending = false;
				}
			}
			// Mode icons are drawn from the stored preferences, so they are correct even when the
			// service holds another playlist.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy, so
			// code checking it for null can still reach a disconnected service.
			serviceBound = false;
		}
	};

	/**
	 * Below API 23 writing system settings needs no runtime grant, so true is returned there; from
	 * API 23 the user must allow it on the system settings screen.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false, which
	 * hides the ringtone entry in the context menu and blocks setting a ringtone.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone radio; each
	 * failure shows its own toast. Only when all pass is SetRingtoneService started with the item,
	 * the playlist folder and the sound type.
	 */
	private void setSystemSound(int itemId, int soundType) {
		AudioItem Audio163771AudioItem;
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
            	int index = itemId;
            	if (playlist.isValidIndex(index)) {
            		Audio163771AudioItem = playlist.getItem(index);
            	} else {
            		Audio163771AudioItem = null;
            	}
            	if (Audio163771AudioItem != null) {
            		if (Audio163771AudioItem.type.isLiveStream()) {
            			Toast.makeText(this,
            					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
            					Toast.LENGTH_LONG).show();
            		} else {
        	     		if (! hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
        	     	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
        	     	        		Toast.LENGTH_LONG).show();
        	     		} else {
        	     			Intent intent = new Intent(this, SetRingtoneService.class);
        	     			intent.putExtra(
        	     					"com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", Audio163771AudioItem);
        	     			intent.putExtra(
        	     					"com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        	     			intent.putExtra(
        	     					"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", soundType);
        	                startService(intent);
        	     		}
            		}
            	} else {
        	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
            } else {
    	        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
	            Toast.makeText(this,
	            		getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
	            		Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored so a tap on a row that is
	 * being removed plays nothing.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Reuses a single Toast, created on first use, so quick mode changes replace the message shown
	 * instead of adding one toast per tap; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Whether the refresh action belongs in the options menu; saved in the instance state so
	 * recreation keeps or removes it the same way.
	 */
	private boolean needRefreshAction;

	/** Show the refresh progress once the refresh action is available */
	private boolean progressPending;

	/**
	 * Feature switches for the menus: sharing is on and the three sound entries are off. Each
	 * switch gates both the creation of its context-menu entry and the handling of its selection,
	 * so turning one off also ignores a stale selection.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	/**
	 * Builds "title (artist, album, year) url", leaving out empty parts. For example, title "Song",
	 * artist "Ann", album "Live" and no url give "Song (Ann, Live)". Without a title, only the url
	 * is used. A non-empty result is wrapped in the listening_to string; an empty one is returned
	 * as is.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				String spacer = " ";
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Remote items also get their uri after a space, so a remote track titled "Song"
				// with no tags gives "Song", a space and then its uri.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += spacer;
					}
					description += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// An empty description stays empty instead of becoming the listening_to text, which lets
		// callers test for length 0 and fall back to naming the app.
		String bloop = description.length() > 0 ? getString(R.string.listening_to, description) : "";
		return bloop;
	}

	private Toast toast = null;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Registered in onStart and unregistered in onStop; both ringtone results are received and
	 * neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do once the ringtone is set
			} else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
				// errors are not shown
			}
		}
	}

	/**
	 * Takes the results of the playlist manager service: a loaded or expanded playlist replaces
	 * the screen's playlist, a failed load starts an expansion and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService turns false when there is no service or the service plays a
				// different playlist, so another screen's playback is not taken over; since it is
				// false whenever audioService is null, the setPlaylist call below only runs with a
				// service present.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The stored modes are read before the swap and written onto the loaded playlist,
				// so the user's shuffle and repeat choices override whatever the saved file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163771_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first copies the service's current track and playback state onto the
					// new playlist before the adapter and indicators are redrawn from it.
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					// Only the loaded path saves here; the expanded path relies on the save flag
					// that expandPlaylist puts in its intent.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A playlist reloaded while the service is paused on it gets its blinking time
					// display back at once.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing saved or the saved file was refused, so the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio163771_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so a failed
				// expansion does not leave it turning.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus
					// name; of the statuses, only ERROR_EXPANDING changes the screen, by hiding
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Updates the player controls from the audio service's broadcasts, but only while the service
	 * holds this screen's playlist; broadcasts about another playlist are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusName;
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must be a PlaybackState name, as valueOf throws on anything
					// else; the player type is read but not used.
					statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
					/* playerType = */ intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
					switch (state) {
					// Preparing shows the new track's title and resets the position to 0:00 before
					// the duration is known.
					case Preparing:
						if (audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// On stop the title is cleared unless it already shows the no-track text or
					// was never set, so that placeholder stays visible.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so their playing or paused markers
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra goes straight into the seek bar, whose maximum
					// updateSeekBar sets from getDuration, so both must use the same unit.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no-track placeholder; a non-empty text
					// arriving while the service is stopped is blanked unless the title currently
					// shows that placeholder or nothing.
					if (statusName == null || statusName.length() == 0) {
						statusName = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText == null
									|| statusText.equals(getString(R.string.no_track))) {
							} else
								statusName = "";
						}
					}
					setTrackTitle(statusName);
				} else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
					// track changes need no handling here
				} else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
					statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
					if (statusName != null) {
						setTrackTitle(statusName);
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
	 * Taken from the binder in onServiceConnected; it is nulled only in onDestroy, not on unbind.
	 */
	private AudioService audioService = null;
	/** Whether the audio service is bound. */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, so onStart does not bind a second time while a
	 * connection is still being made; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheStarting;
	/**
	 * Binds the cache service in onStart; on connection it calls requestPlay with a fixed file
	 * name, and on disconnection the pending loader task is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to service, cast the IBinder and get instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.requestPlay("Audio163771_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};
	
	/**
	 * Toggles the current-time text between visible and invisible on each tick, with blinkVisible
	 * flipping every time; it runs while playback of this playlist is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable(){
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			});
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from metadata
	 * callbacks run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The text last given to setTrackTitle, saved in the instance state and compared with the
	 * no-track string to decide whether a stop or a late now-playing text should blank the title.
	 */
	private String statusText;

	private View trackInfoView;
	/**
	 * Compared with an item's uri by isNewHtml: a live stream whose uri equals it gets empty track
	 * info instead of a new metadata request.
	 */
	volatile String lastBadHtml;
	/**
	 * The track-info fields survive recreation through the instance state, so a dialog that was
	 * open reopens with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched; set before showDialog(DIALOG_GET_STREAM_INFO) and
	 * read in onPrepareDialog, where the metadata task starts.
	 */
	AudioItem pendingItem;

	/**
	 * The view is looked up lazily because onStop and playTrack drop the cached reference;
	 * updateSeekBar treats a null reference as a sign that the title should be read from the
	 * service again.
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

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/** Updates the seek bar every second while playing */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True only when the service holds a playlist that isSameAs this screen's; seek, previous,
	 * next, the pause button and all broadcast handling depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands over this activity's playlist first, so the service plays these
					// tracks even if another screen loaded it. The track index comes from the
					// playlist's current selection, or is -1 when there is no playlist, so the
					// service plays its own current track.
					if (playlist != null) {
						audioService.setPlaylist(playlist);
					}
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : -1);
					playIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				// Pause and stop go to the service even when it plays another playlist, so these
				// buttons control whatever is playing.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// With this playlist in the service, previous and next are sent as service
				// actions; otherwise only the local selection moves and the list is redrawn,
				// without starting playback.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each step with its own toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * True for any non-null string that differs from lastBadHtml, false for null; onPrepareDialog
	 * uses it to decide whether a live stream's metadata is fetched, while showTrackInfo discards
	 * the result.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && ! html.equals(lastBadHtml));
	}
	/**
	 * Cancelled and dropped in onStop so the task does not outlive the bound cache service.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * False without a bound cache service or with an empty url; otherwise checks whether a file
	 * exists at the path the cache service reports for the url.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with live playback, returning whether anything changed so onPostExecute can redraw the list.
	 * Its activity field must be set before execute, since doInBackground dereferences it.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio163771 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled checkFiles is false, so every entry marked downloaded is
				// reset: downloaded true and checkFiles false make the test true and
				// setDownloaded(key, false) runs.
				boolean checkFiles = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current one so comparisons run against a non-null value.
					AudioItem currentItem = isSamePlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					for (int i = 0, last = activity.playlist.size(); i < last && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						boolean sameItem = item.isSameTrack(currentItem);
						if (activity.cacheService.contains(key)) {
							CacheItem cached = activity.cacheService.getItem(key);
							if (cached.downloaded && ! (checkFiles && activity.cachedFileExists(key))) {
								activity.cacheService.setDownloaded(key, false);
								changed = true;
							}
							CacheItem.CacheState status = cached.state;
							// Queued entries are downloaded only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									activity.cacheService.download(item.uri, false, false);
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								// if item is no longer being played,
								// and shows as playing, change it to stopped
								if (! isSamePlaylist || ! sameItem) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's state is taken from the service: playing and
						// streaming gives STREAMING, playing alone gives PLAYING, paused gives
						// PAUSED; any other state leaves the entry as it is.
						if (isSamePlaylist) {
							// current status of current item from live service connection
							if (sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked; play states
					// are left as stored.
					for (int i = 0, last = activity.playlist.size(); i < last && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						if (activity.cacheService.contains(key)) {
							CacheItem cached = activity.cacheService.getItem(key);
							if (cached.downloaded && ! (checkFiles && activity.cachedFileExists(key))) {
								activity.cacheService.setDownloaded(key, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task skips
			// the redraw.
			boolean changed = (Boolean)result;
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The running metadata task, if any; the progress dialog's cancel and onDestroy cancel it, and
	 * the track-info callbacks clear it when a result arrives.
	 */
	TrackInfoTask infoTask;
	private PlaylistLoader pendingTask;

	@SuppressLint("InlinedApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen, the result code is ignored and
		// canWriteSettings is asked again; if allowed and a request is pending the storage step
		// follows, otherwise the pending pair is cleared.
		if (requestCode == REQUEST_SET_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStorageThenSetSound(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position; -1 means no position, and the item goes to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Only stores the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case TRACK_CONTEXT_MENU_INFO:
				if (playlist != null) {
					AudioItem Audio163771AudioItem = playlist.getItem(index);
					if (Audio163771AudioItem != null) {
						pendingItem = Audio163771AudioItem;
						showDialog(DIALOG_GET_STREAM_INFO);
					}
				}
				break;
			// Each sound type needs write-settings access first and storage permission second;
			// without the first, the settings screen is requested and onActivityResult resumes the
			// chain.
			case TRACK_CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_RINGTONE_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
					}
				}
				break;
			case TRACK_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_NOTIFICATION_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
					}
				}
				break;
			case TRACK_CONTEXT_MENU_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(REQUEST_ALARM_PERMISSION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
					}
				}
				break;
			case TRACK_CONTEXT_MENU_SHARE:
				Intent intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem Audio163771AudioItem = playlist.getItem(index);
						if (Audio163771AudioItem != null) {
							String message = describeTrack(Audio163771AudioItem);
							// A track with neither title nor uri yields an empty description, and
							// the share text then names the app instead.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppStrings.get(this, sourceId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) startActivity(intent);
				break;
			case TRACK_CONTEXT_MENU_PLAY:
				playTrack(index);
				break;
			case TRACK_CONTEXT_MENU_RESUME:
				playTrack(index);
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; any other row does nothing.
			case TRACK_CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case TRACK_CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// For the playing track the service seeks to 0 and the cached progress is reset; for
			// any other row only the cached progress is reset, which needs a bound cache service.
			// The list is redrawn only when something was reset.
			case TRACK_CONTEXT_MENU_STOP_RESET:
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// With the cache service bound the download is requested directly; otherwise a
			// DOWNLOAD intent starts the service with the uri and AUTOPLAY true. The next entry
			// does the same with false, and its direct call differs only in the last argument.
			case TRACK_CONTEXT_MENU_CACHE:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						if (cachedItem.isDownloadable() && ! cachedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cachedItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", cachedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case TRACK_CONTEXT_MENU_CACHE_NO_AUTOPLAY:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						if (cachedItem.isDownloadable() && ! cachedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(cachedItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", cachedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Deletion works the same way, direct when bound and through a DELETE intent
			// otherwise; cancelling a download needs the bound service and does nothing without
			// it.
			case TRACK_CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cachedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", cachedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case TRACK_CONTEXT_MENU_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						cacheService.cancelDownload(cachedItem.uri);
					}
				}
				break;
			// Every listed group returns true even when nothing was done, so unknown groups alone
			// reach the superclass.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * First step for a sound when write-settings access is missing: stores the pending request and
	 * asks in a dialog; OK opens the system write-settings screen for this package, whose return
	 * is handled in onActivityResult, and any other answer clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@SuppressLint("InlinedApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
							startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;

						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;

						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163771_activity_title);

		// initialize fields for status display
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView =(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;
		// A track-info fetch or an open info dialog from before recreation counts as pending,
		// which stops onCreate from refreshing the saved playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingItem != null) || showingTrackInfo;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// While the manager is already loading or expanding, no new request is sent; the result
		// reaches the receiver registered in onStart. The expandable flag is only computed here on
		// a fresh start, as recreation restored it.
		boolean playlistIsExpanding = Audio163771_PlaylistManager.isLoadingOrExpanding(this);
		if (playlistIsExpanding) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio163771_track_types, R.array.Audio163771_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio163771_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else  {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio163771_track_types, R.array.Audio163771_track_files);
			// A non-expandable playlist is built synchronously from the four resource arrays with
			// the stored modes and shown at once, with no service round trip.
			if (! playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio163771/playlist" + "_" + "635264" + "_" + "640835" + "_" + "163771";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio163771_track_files,
						R.array.Audio163771_track_titles,
						R.array.Audio163771_track_descriptions,
						R.array.Audio163771_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClass = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			} else {
				// For an expandable playlist a saved copy at most one day old is loaded; an open
				// or pending info dialog passes 0 instead.
				needRefreshAction = true;
				boolean skipRefresh = (showingTrackInfo || trackInfoPending);
				// saved playlists older than one day are refreshed
				long refreshAge = skipRefresh ? 0 : 86400000L;
				loadPlaylist(refreshAge);
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display of the window manager, if one is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		switch(id) {
		case DIALOG_GET_STREAM_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the metadata task and removes the dialog
			// so its next showing is created fresh; with no task running the cancel does nothing
			// more.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GET_STREAM_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
			// shown; OK and cancel both clear showingTrackInfo so recreation does not reopen it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when enabled and removed
		// otherwise.
		if (shareOptionEnabled) {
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

		// Keeping the refresh item lets a spinner requested before the menu existed be shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The metadata task is cancelled and the service reference dropped, so late callbacks find
		// no task or service.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		case R.id.share:
			String message = "";
			// With a prepared service the share text uses the now-playing title, skipped when
			// empty or the no-track text, and appends the uri of a remote current item; otherwise
			// the playlist's current track is described, and an empty result falls back to naming
			// the app.
			if (audioService != null && audioService.isPrepared()) {
				String title = (audioService.getNowPlayingText());
				if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
					// nothing to do
				} else {
					message = getString(R.string.listening_to, title);
				}
				AudioItem item0 = audioService.getCurrentItem();
				if (item0 != null && item0.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item0.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppStrings.get(this, sourceId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The list position and playlist state are saved first, so they survive the playlist being
		// replaced by the expansion.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		// The shuffle entries leave handled false, so the superclass also sees them; the repeat
		// entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE intent starts, since
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev640835.app635264" + ".Audio163771" + ".PlaylistManager.action.SAVE",
				null, this, Audio163771_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio163771_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause means the list position and playlist state are stored before the screen
		// can be killed.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * The track-info helpers call this when a result arrives: the task has finished.
	 */
	void resetTrackInfoState() {
		infoTask = null;
	}

	/**
	 * The track-info helpers call this once the fields are filled: the dialog opens at its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track-info helpers call this before the dialog opens: no track waits for info any more,
	 * so a restart does not ask again.
	 */
	void refreshTrackInfoDisplay() {
		pendingItem = null;
	}

	/** Fills the track info fields and shows the track info dialog. */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Callable from a metadata callback: the task and pending item are cleared at once, and
		// the dialog work is posted to the main-thread handler, which removes the progress dialog
		// before showing the info dialog.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_STREAM_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Stream info counts only when it is not the empty instance, compared by reference. For
		// example, an item titled "News" with a stream song "Live" gets "News", two line
		// separators, then "Live".
		boolean containsInfo = info != null && info != ShoutcastInfo.empty();
		if (containsInfo) {
			String ls = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + ls + ls + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The status line reads online for any non-zero status, then listeners, peak, maximum
			// and bitrate follow on their own lines.
			trackInfoShoutcast = (
					(info.status != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)
					) + ls +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
					getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Loads dynamic content in dialogs before they are shown. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section of the info dialog is shown only when its text is non-empty; otherwise its
		// heading, divider line and text are all set to GONE so no empty heading remains.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the filled text has been laid
							// out, restoring the offset saved across recreation.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_GET_STREAM_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose uri differs from lastBadHtml gets a Shoutcast metadata
				// request; an equal uri shows empty info at once without a request.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						ShoutcastResolver.ResolveListener streamInfoListener =
								new Audio163771_ResolveListener(this, item);
						ShoutcastInfoTask metaTask =
								new ShoutcastInfoTask(streamInfoListener);
						infoTask = metaTask;
						metaTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener trackInfoListener =
							new Audio163771_TrackInfoListener(this, item);
					// Asset tracks are opened relative to the playlist folder when it is set, so
					// folder "audio" and uri "a.mp3" open "audio/a.mp3"; remote tracks are read
					// over HTTP instead.
					if (item.isAsset()) {
						AssetMetadataTask metaTask = new AssetMetadataTask(trackInfoListener);
						infoTask = metaTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							metaTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio163771_TrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask metaTask = new HttpMetadataTask(trackInfoListener);
						infoTask = metaTask;
						metaTask.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after recreation lost it, posts an error toast
				// instead of fetching.
				if (handler != null) {
					handler.post(new Audio163771_ErrorToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem item = shuffleModeMenu.findItem(
						(getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				MenuItem item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
		// SAVED reloads a copy at most one day old; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio163771_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

 	/**
 	 * With -1 the active colour is the toolbar theme's foreground, otherwise the passed colour;
 	 * the inactive colour is derived from the theme and the active one. Playback buttons and time
 	 * texts get the active colour and both mode indicators the inactive one, which
 	 * updateShuffleIndicator and updateRepeatIndicator then adjust per mode.
 	 */
 	private void applyToolbarTheme(int passedColor) {
		int toolbarTheme;
		if (passedColor == -1) {
			toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			activeColor = passedColor;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(activeColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(activeColor);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Creates the list adapter or hands it the current playlist, restores
	 * the list position and starts playback if a refresh asked for it.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio163771));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The saved list position is restored after each adapter change, defaulting to the
			// top.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(LIST_INDEX_KEY, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh plays the first track only when the service is stopped, or paused
			// on a different playlist; it is cleared either way once a service exists.
			if (refreshPending && playlist != null && audioService != null) {
				Playlist filesPlaylist = audioService.getPlaylist();
				boolean autoPlay = playlist.isSameAs(filesPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			// The stored name wins whenever the preference file exists, with OFF as default; the
			// fallback to the playlist, the service or OFF is reached only if no preferences are
			// returned, and an unknown stored name makes valueOf throw.
			String repeatModeName = preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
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
	 * Holds the ShuffleMode name; getShuffleMode reads it with SEQUENTIAL as the default.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			String playlistModeName = preferences.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(playlistModeName);
		}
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

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sampleView = trackInfoView.findViewById(R.id.scrollview);
				if (sampleView != null) {
					trackInfoScrollY = sampleView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayMode(this);
		// Binds the audio service with its START action unless already bound or binding, and binds
		// the cache service unless bound; onServiceConnected then reconciles playlists.
		if (! serviceBound && ! serviceStarting) {
			serviceStarting = true;
			Intent audioIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START",
					null,this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			cacheStarting = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter audioFilter;
		// Receivers are created and registered only when their field is null, and onStop
		// unregisters and nulls them, so each onStart registers each one once; the audio receiver
		// goes through registerAppReceiver, the other two through registerReceiver.
		if (audioServiceReceiver == null) {
			audioFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			audioFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, audioFilter);
			}
		}
		if (playlistReceiver == null) {
			audioFilter = new IntentFilter("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, audioFilter);
			}
		}
		// The seek bar is refreshed here as well as on connection, since the service may already
		// be bound from before.
		updateSeekBar();
 	}

	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference; the bar is enabled only
		// while the service plays this playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when no title view is cached, which
					// is the case after onStop or playTrack.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while playing; progressUpdater stops
					// rescheduling itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time text follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Finds the seek bar if needed, then sets the bar and the current time back to zero.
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

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops only when the time view has been found, then makes it visible so a pause does not
		// leave it hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this screen's
		// playlist, play in every other case.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// Shuffle keeps the current icon and takes the active tint; sequential and any other
			// mode restore the plain icon with the inactive tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			// OFF uses the plain icon with the inactive tint, ONE_TRACK its own icon and
			// ALL_TRACKS the plain icon, both with the active tint.
			switch (repeatMode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the screen's playlist, shuffling it when switching on, then to the
	 * service's playlist, which is reshuffled only when hasSameOrder returns false for the local
	 * one. The name is stored with commit so getShuffleMode returns it at once, and the toast
	 * shows when a message is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist filesPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (filesPlaylist != null) {
			filesPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					if (filesPlaylist.hasSameOrder(playlist)) {
						sameOrder = true;
					}
				}
				if (! sameOrder) {
					filesPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, redraws the icon and stores the
	 * name with commit; the menu paths pass no message, so no toast is shown for them.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showRefreshProgress() {
		// Without a refresh item yet, the spinner is recorded in progressPending and shown by
		// onCreateOptionsMenu once the menu exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the action view, if there is a refresh item, and drops any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and Cancel, so callers tell them apart by the button code
		// they receive.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Selects the track, takes the item from the adapter and, when both the item and a service
	 * exist, hands the playlist over and sends play with the track index. The cached title view is
	 * dropped so the next update reads the new title; if not bound, the same intent is used to
	 * bind, otherwise the seek bar is refreshed.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				if (! serviceBound) {
					serviceStarting = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/** Hands the given playlist to the service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that does not match this screen's and is not the same
		// as the new one, the method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist filesPlaylist = audioService.getPlaylist();
			if (filesPlaylist != null) {
				Playlist.prepare();
				if (! filesPlaylist.matches((Object) playlist)) {
					if (! filesPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept unless it is -1 or points at a different
					// item than the one playing; then the playing item is searched in the new
					// playlist, first as an item and then by uri. For example, a playing item
					// found at position 4 selects index 4; one not found leaves the selection
					// unchanged.
					int index = filesPlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(filesPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever the service has a playlist, so
				// rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Publishes an expander-built playlist with the stored modes and owner through
	 * setCurrentPlaylist, then starts the EXPAND intent with the four resource array ids, the file
	 * name and a save-after flag. The application context keeps the service start from depending
	 * on this activity; the result returns as PLAYLIST_EXPANDED and the spinner stays until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev640835.app635264" + ".Audio163771" + ".PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio163771_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio163771/playlist" + "_" + "635264" + "_" + "640835" + "_" + "163771";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio163771_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio163771_track_files);
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio163771_track_titles);
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio163771_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio163771_track_types);
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only for expandable lists and only when the manager is not already
		// saving or expanding.
		if (playlistExpandable && ! Audio163771_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a connection still in progress, since bindService was called
		// either way.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound || cacheStarting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The next connection in onStart starts blinking again if playback is still paused.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so the next start looks them up again, and the refresh spinner
		// is hidden.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background colour was found, leaving the controls' background unchanged; the
		// text colour is applied either way, and -1 there falls back to the theme colours.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position; each entry's group names the action and its
		// item id carries the position for onContextItemSelected. Download entries appear only for
		// downloadable tracks that are not live streams, and the ringtone entry also needs a phone
		// radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem Audio163771AudioItem = playlist.getItem(position);
			if (Audio163771AudioItem != null) {
				menu.setHeaderTitle(Audio163771AudioItem.title);
				menu.add(TRACK_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
				// The cache entries: download and play, download, cancel, reset position, delete.
				if (Audio163771AudioItem.isDownloadable() && !Audio163771AudioItem.type.isLiveStream()) {
					menu.add(TRACK_CONTEXT_MENU_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(TRACK_CONTEXT_MENU_CACHE_NO_AUTOPLAY, position, 0, R.string.audio_context_menu_download);
					menu.add(TRACK_CONTEXT_MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(TRACK_CONTEXT_MENU_STOP_RESET, position, 0, R.string.audio_context_menu_reset_position);
					menu.add(TRACK_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(TRACK_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(TRACK_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(TRACK_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

}
