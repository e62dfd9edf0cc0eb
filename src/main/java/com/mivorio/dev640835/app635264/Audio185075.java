/*
 * Shows a list of audio tracks with play, pause, previous and next buttons, a seek bar, shuffle
 * and repeat indicators, and a per-track context menu. The playlist is built in one of two ways.
 * It is built on the spot from resource arrays, or a separate playlist manager service loads or
 * expands it, saves it as a JSON file and reports back by broadcast. onStart binds an audio
 * playback service and an audio cache service and registers three receivers, and onStop undoes all
 * of this. Playback broadcasts drive the controls, and only when the service is playing this
 * activity's playlist. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local playlist and the service's playlist. Setting a ringtone goes through a write-settings
 * step and then a storage-permission step before a service is started, and track info is fetched
 * in the background behind dialog 3 and shown in dialog 2.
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
 * The adapter reports row taps to onTrackClick and row long-presses to onCreateTrackContextMenu.
 * Context items carry the action in their group id and the track position in their item id, and
 * onContextItemSelected decodes both.
 */
public class Audio185075 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds one row per playlist item; its adapter is created lazily by the first refreshList
     * call.
     */
    protected RecyclerView trackList;
    /**
     * Used by refreshList to scroll to the saved "listIndex" and by savePlaylistState to record
     * it.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio185075_activity_title);

		// Find and initialize controls from the layout controls
		//
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Specify the layout to inflate
			viewStub.setLayoutResource(R.layout.music_controls);
			
			// With NO_ID the inflated root keeps the id from its own layout, so lookups such as
			// R.id.music_controls in onToolbarSwatchReady reach the inflated view rather than the
			// stub's id.
			viewStub.setInflatedId(View.NO_ID);
			
			// Inflate the stub; hide it if nothing was inflated
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons are only wired once, and every click goes to onClick, which dispatches
		// on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
        // Set up the RecyclerView
		//
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes can skip a full
		// relayout of the RecyclerView.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore saved instance state
        //
		boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
	        // These keys must match the ones written in onSaveInstanceState exactly, otherwise the
	        // values silently come back as defaults.
	        showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resolveError = savedInstanceState.getString("LastBad7Html");
			// Restore the item whose track info was being fetched
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null pending item means the progress dialog was up, so onPrepareDialog for
			// dialog 3 will start the fetch again.
			gettingTrackInfo = pendingTrackItem != null;
			itemTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackTitle = savedInstanceState.getString("TagTitle");
			trackDetails = savedInstanceState.getString("TrackInfoShoutcast");
			itemDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // The restored status line is pushed into the title view at once, because no broadcast
	        // will resend it until playback changes.
	        if (statusText != null)
	        	this.setTrackTitle(statusText);
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Load and assign the initial playlist
        //
		refreshPending = false;
		// While the manager is busy loading or expanding, nothing is built here; the result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio185075_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio185075_track_types,
					R.array.Audio185075_track_files);

			if (playlistExpandable) {
                // Ask the PlaylistManager to load the playlist
				needRefresh = true;	// for the menu
				// The value is the maximum age in milliseconds: 0 when track info is showing or
				// being fetched, otherwise 86,400,000, which is one day. The answer comes back as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
				loadPlaylist(showTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else {
                // We can expand this playlist here, no extra service required
                //
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio185075/playlist_635264_640835_185075";	// cache name
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio185075_track_files,
						R.array.Audio185075_track_titles,
						R.array.Audio185075_track_descriptions,
						R.array.Audio185075_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				// Modes come from shared preferences, not from the resources, so the user's last
				// choice survives a rebuild.
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClass = getClass().getName();
				playlist = loaded.build();
				
				refreshList();
			}
		}
		else {
			// On a fresh start the expandable flag and the refresh menu item are worked out here;
			// after recreation both were already restored from the bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio185075_track_types,
						R.array.Audio185075_track_files);
			}
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
			// hideProgress.
			if (Audio185075_PlaylistManager.isExpanding(this)) {
				this.showProgress();
			}
		}
		
		// Enable volume control for this specific window
		//
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and display an ad
		//
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the current window rotation so we can see if it has changed
		//
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the rotation at creation time in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();

		// Set base toolbar color
        //
		this.applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Ticks the submenu entry matching the stored shuffle mode: SEQUENTIAL ticks "off" and any
		// other mode ticks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu sm;
		if (item != null) {
			sm = item.getSubMenu();
			if (sm != null) {
				MenuItem mi = sm.findItem(
						loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sm = item.getSubMenu();
			if (sm != null) {
				// Maps the stored repeat mode to its radio item; an unmatched mode ticks "off".
				Playlist.RepeatMode mode = loadRepeatMode();
				int nav;
				switch (mode) {
					case OFF:
						nav = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						nav = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						nav = R.id.repeat_mode_all;
						break;
					default:
						nav = R.id.repeat_mode_off;
						break;
				}
				MenuItem mi = sm.findItem(nav);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mi = getMenuInflater();
		
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the toolbar with an icon; otherwise it is
		// removed from the inflated menu.
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is only kept for expandable playlists. If showProgress ran before the
		// menu existed, progressVisible is still true and the spinner is attached now;
		// showProgress then clears the flag.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as handled; cases that set it false are passed on to the superclass afterwards.
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.share: {
			String text = null;
			// Uses the service's now-playing text wrapped in listening_to unless it is empty or
			// equals no_track. For a remote item a space and the item's URI are appended, so
			// now-playing "X" for a remote item gives listening_to("X") followed by " " and the
			// URI.
			if (audioService != null && audioService.isPrepared()) {
				text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 &&
					!text.equals(this.getString(R.string.no_track)))
				{
					text = this.getString(R.string.listening_to, text);
				}
				else {
					text = "";
				}
				
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					String url = item2.uri;
					if (text.length() > 0)
						text += " ";
					text += url;
				}
			}
			else {
				// Without a prepared service the playlist's current item is described instead;
				// describeTrack already wraps its result in listening_to.
				text = "";
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						text = describeTrack(item2);
					}
				}
			}
			// An empty text at this point falls back to listening_to with the string looked up
			// through fallbackTitleId.
			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, AppStrings.get(this, fallbackTitleId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				// Stop is sent as a started-service command carrying the service's stop action,
				// not as a direct method call.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case R.id.refresh: {
			// The scroll position and playback state are saved first, then the playlist is rebuilt
			// through the manager, which shows the spinner.
			this.savePlaylistState();
			this.expandPlaylist();
			break;
		}
		case R.id.shuffle_mode_on:
			// The mode is applied here, but handled is set false so the superclass still sees the
			// item.
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		
		case R.id.repeat_mode_off: {
			// Repeat items only apply when a playlist exists; otherwise they go to the superclass.
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		}
		
		case R.id.repeat_mode_single: {
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		}
		
		case R.id.repeat_mode_all: {
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		}
		
		case R.id.goto_current_track: {
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		
		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Get audio player type
		//
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to player service
		//
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
			// The bind intent always carries player type 0, whatever was read into playerType
			// above.
			intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound holds bindService's own result, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register broadcast receiver for state changes
		//
		if (audioReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
			filter1.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
			filter1.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
			filter1.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter1);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter1);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter1.addAction("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter1.addAction("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter1.addAction("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter1.addAction("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter1);
			}
		}

		// Initialize view
		//
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists depend on the manager's status file. EXPANDED starts a new
		// expansion, SAVED loads the saved file with a one-day maximum age, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio185075_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The first fully visible row and the playback state are written to preferences each time
		// the screen loses focus.
		savePlaylistState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retaining = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // The playlist is written through the manager on each stop, but not while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio185075_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the cache scan, which checks isCancelled on every
        // row.
        if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is also unbound while a bind is still pending, because bindService was
		// already called. Both flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Cached views are dropped so the next lookups find them again; updateSeekBar and
		// setTrackTitle re-fetch them.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressVisible, so a stopped screen does not show the spinner when the menu
		// is rebuilt.
		hideProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Any running metadata fetch is cancelled and the item waiting for info is forgotten.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		
		audioService = null;
		// Stops the blink timer so it no longer toggles the time view.
		if (blinker != null)
			blinker.stop();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchForegroundColor) {

		// Apply the background color to the music controls
		//
		if (swatchBackgroundColor != -1) {
			this.toolbarColor = swatchBackgroundColor;
			LinearLayout wrapper = (LinearLayout)findViewById(R.id.music_controls);
			if (wrapper != null) {
				wrapper.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the foreground color
		//
		this.applyToolbarTheme(swatchForegroundColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is decided by the shared checker under the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is only saved when a fetch is running; onCreate treats its presence as
		// "fetch again".
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", resolveError);
		outState.putBoolean("ShowingTrackInfo", showTrackInfo);
		// The scroll offset is only captured while the track-info dialog is up; otherwise the key
		// is absent and onCreate defaults it to 0.
		if (showTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
        outState.putString("TrackInfoTitle", itemTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TagTitle", trackTitle);
        outState.putString("TrackInfoShoutcast", trackDetails);
        outState.putString("TrackInfoDescription", itemDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the write settings screen; the result code is not checked,
		// the permission itself is checked again instead.
		//
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both values are -1 when nothing is pending. Otherwise the flow continues with
				// the storage-permission step for the remembered track.
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermission(permissionRequestCode, pendingRingtoneType);
				}
			}
			else {
				// Not granted, drop the pending operation
				//
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the ringtone, notification and alarm groups of the context menu.
        // pendingRingtoneType holds the track position stored by ensureStoragePermission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		// Cleared after every result, granted or not, and also for codes handled by the
		// superclass.
		permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both actions are matched
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Not currently used
			}
			else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
				// Not currently used
			}
		}
	}

    /**
     * Takes the playlist manager's results and installs the loaded or expanded playlist in the
     * list and in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or holds the same playlist as the old local one, meaning the
				// service should receive the new one.
				boolean audioServiceConnected = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Stored preferences override whatever modes the loaded file carried.
				Playlist.RepeatMode rmode = loadRepeatMode();
				Playlist.ShuffleMode smode = loadShuffleMode();
				Playlist pl = Audio185075_PlaylistManager.getCurrentPlaylist();
		        if (pl != null) {
					playlist = pl;
        			playlist.repeatMode = rmode;
        			playlist.shuffleMode = smode;
        			syncServicePlaylist(playlist);
        			refreshList();
        			updateShuffleButton(loadShuffleMode());
        			updateRepeatButton(loadRepeatMode());
        			// Writes the freshly loaded playlist back through the manager.
        			savePlaylist();
        			if (audioServiceConnected) {
            			// Next audio command will re-load the playlist, starting
            			// at the selected track index
						//
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
        			}
        			updateSeekBar();
					// A service paused on this playlist makes the current time blink, as in the
					// Paused state broadcast.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
		        }
			}
			else if ("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
			}
			else if ("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as PLAYLIST_LOADED, but with no save, because the expand
				// intent already asked the manager to save, and the spinner is hidden at the end.
				boolean audioServiceConnected = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rmode = loadRepeatMode();
				Playlist.ShuffleMode smode = loadShuffleMode();
				Playlist pl = Audio185075_PlaylistManager.getCurrentPlaylist();
		        if (pl != null) {
					playlist = pl;
		        	playlist.repeatMode = rmode;
		        	playlist.shuffleMode = smode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleButton(loadShuffleMode());
        			updateRepeatButton(loadRepeatMode());
					if (audioServiceConnected) {
	        			// Next audio command will re-load the playlist, starting
	        			// at the selected track index
						//
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
		        }
				hideProgress();
			}
			else if ("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Not currently used
			}
			else if ("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus constant. Only ERROR_EXPANDING causes an action.
				String statusString = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING: {
						hideProgress();
						break;
					}
                    default:
                        break;
					}
				}
			}
		}
	}

    /**
     * Turns the playback service's broadcasts into control updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are dropped, so they never change these
			// controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for null or
				// for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// A new track is starting: title from the service, pause button shown, blinking
				// stopped, progress and time reset.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {	// can be missing on tablet
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}

				case Stopped: {
					// onStop clears seekBar, so it is looked up again here before being reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {	// can be missing on tablet
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// When stopped, clear the track title unless it already says "no track"
					//
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				
				case Playing: {
					// updateSeekBar also sets the maximum from the duration and starts the
					// one-second position polling.
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				
				case Paused: {
					// Paused shows the play button and makes the current time blink until the next
					// state change.
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}

				default:
					break;
				}
				
				// Refresh the list so the playing indicators update
				//
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time label to the position the service reported.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			
			else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. If the service is stopped and the title
				// is not already no_track, the title is cleared instead: stopped, statusText
				// "Song", new text "Song" gives "".
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}
				else if (audioService != null &&
				        audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					newText = "";
				}
				setTrackTitle(newText);
			}
			
			else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used
			}
			
			else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
				// The error text replaces the title line; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Marks a configuration-change retain; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True for a non-null string that differs from resolveError. With resolveError null, "x" gives
	 * true; with resolveError "x", "x" gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(resolveError);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Forced false unless the service holds this playlist, so playing another screen's list
		// never shows the pause button here. Exactly one of play and pause ends up visible.
		playing = playing && isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field. The bar is only enabled while
		// the service plays this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					// The maximum is the service's duration, so the progress values from the
					// service and from user drags share its units.
					seekBar.setMax(audioService.getDuration());
					// The title view is null after onStop or playTrack, and only then is the title
					// refreshed from the service here.
					if (trackTitleView == null) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, and the bar and label show
					// the start.
					if (position != -1) {
						seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Starts positionUpdater, which reschedules itself every 1000 ms while the
						// service keeps playing.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the share text: title "Song", album "A", no artist, year "1999" gives "Song (A,
	 * 1999)". Remote items add " " plus the URI, and a missing title falls back to the URI or "". A
	 * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String describeTrack(AudioItem pi) {
		String track = "";
		String album = "";
		String artist = "";
		String year = "";

		if (pi != null) {
			track = pi.title;
			if (track != null && track.length() > 0) {
				album = pi.album;
				artist = pi.artist;
				year = pi.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					track = track + " (";
					// Album comes first, then artist, then year, joined by ", "; without an album
					// the artist leads, and a year alone stands by itself.
					if (haveAlbum) {
						track = track + album;
						if (haveArtist)
							track = track + ", " + artist;
						if (haveYear)
							track = track + ", " + year;
					}
					else if (haveArtist) {
						track = track + artist;
						if (haveYear)
							track = track + ", " + year;
					}
					else if (haveYear) {
						track = track + year;
					}
					track = track + ")";
				}

				if (pi.isRemote())
					track = track + " " + pi.uri;
			}
			else {
				// Without a title the URI is used; a null or empty URI leaves "", which the last
				// line returns unwrapped.
				track = pi.uri;
				if (track == null || track.length() <= 0) {
					track = "";
				}
			}
		}

		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}
	
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so onSaveInstanceState and the
		// broadcast checks still see it.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setTotalTime(String time) {
		// The view is found once and cached until onStop or playTrack clears the cache.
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
	
	private void refreshList() {
		if (trackList != null) {
			// The first call creates the adapter; later calls only hand it the new playlist,
			// keeping the same adapter instance.
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio185075));
			}
			else {
				PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();
				if (pa != null)
					pa.setPlaylist(playlist);
			}
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row saved by savePlaylistState, or to the top when none was
				// saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				// With refreshPending set, track 0 starts when the service is stopped, or paused
				// on another playlist; the flag is then cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
					this.playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as an
                        // int; commit writes synchronously before the activity goes to the
                        // background.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
	}

	private void loadPlaylist(long maxAge) {

		// Asks the manager to read the JSON file; the result comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.LOAD",
				null, this, Audio185075_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185075_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio185075_PlaylistManager.class);

		// The manager's current playlist is replaced with one built from an expander that only has
		// the cache name, the modes and the owner class. The cache name must match onCreate's.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio185075/playlist_635264_640835_185075";	// cache name
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio185075_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Only resource ids travel in the intent; the manager reads the arrays itself.
		// SAVE_AFTER_EXPANDING makes it write the JSON file afterwards.
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio185075_track_files);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio185075_track_titles);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio185075_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio185075_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185075_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		this.startService(intent);
		
		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showProgress();
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.SAVE",
				null, this, Audio185075_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185075_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE command,
		// which carries only the file name.
		Audio185075_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	private void showProgress() {
		// Without a refresh item yet, the request is remembered in progressVisible and
		// onCreateOptionsMenu attaches the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		}
		else {
			progressVisible = true;
		}
	}
	
	private void hideProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressVisible = false;
	}
	
	private boolean isCurrentPlaylistPlaying() {
		// Playlists are compared with isSameAs, not by reference.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needed no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means no voice radio; a missing TelephonyManager counts as telephony
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			// When the service already holds a playlist, the new one is aligned with it. It is
			// handed over only if the service's list matches the local one or is the same as the
			// new one.
			if (sp != null) {
				Playlist.prepare();
				if (!sp.matches((Object) playlist)) {
					if (!sp.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted when it points at the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by URI, and a missing current item gives -1.
					int index = sp.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so rows and buttons show
				// what is actually playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even without a service, so the row selection follows the tap.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter at the same position; without an item or a service
		// nothing is sent.
		AudioItem pi = pa != null ? (AudioItem) pa.getItem(position) : null;

		if (pi != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// The playlist is handed over without autoplay; the play command below, with
			// TRACK_INDEX, starts the chosen track.
			audioService.setAutoPlay(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so updateSeekBar refreshes the title from the service.
			trackTitleView = null;

			// A service that is not yet bound is bound with the same intent, and
			// onServiceConnected then updates the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF and any other mode use the plain icon with the inactive tint; ONE_TRACK switches
			// to the repeat-one icon.
			switch (mode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

    private Playlist.RepeatMode loadRepeatMode() {
        // Stored as an enum name under "REPEAT_MODE" in a shared file, with OFF as the default; an
        // unknown stored name makes valueOf throw.
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

        Playlist.RepeatMode mode = null;
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// SHUFFLE only changes the tint and keeps the icon already shown.
			switch (mode) {
				case SEQUENTIAL: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

    private Playlist.ShuffleMode loadShuffleMode() {
        // Stored under "PLAYLIST_MODE" with SEQUENTIAL as the default; an unknown stored name
        // makes valueOf throw.
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        updateRepeatButton(mode);

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local playlist at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when no local list exists or their orders
                // differ. A list already in the local order, such as the same object adopted in
                // onServiceConnected, is not shuffled a second time.
                if (playlist == null || !sp.hasSameOrder(playlist)) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleButton(mode);

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
                toast.show();
			}
		}
	}
	
	private void applyToolbarTheme(int pendingTintColor) {
		
		// If the default was selected, take the tint color from the toolbar theme
		//
		if (pendingTintColor == -1) {
			// When the theme attribute does not resolve (0), activeColor keeps its previous value.
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		}
		else {
			activeColor = pendingTintColor;
		}
		
		// Second tint color for inactive indicators
		//
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
		}
		
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		// The indicators start with the inactive tint; updateShuffleButton and updateRepeatButton
		// apply the active tint for their modes.
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids the row, so the group numbers here must match
		// the cases in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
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
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony; the ringtone, notification and alarm flags
			// all start false.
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
	}

	@Override
	public void onTrackClick(int position) {
    	// Negative positions, such as a row that is no longer bound, are ignored.
    	if (position >= 0) {
    		playTrack(position);
    	}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					if (playlist != null) {
						// Play hands the local playlist to the service first, so the TRACK_INDEX
						// below refers to this list.
						audioService.setPlaylist(playlist);
					}
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or at the service's own current track
					// without a playlist.
					intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : -1);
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
				// When the service plays this playlist, previous and next are sent to it.
				// Otherwise only the local selection moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; ALL_TRACKS, for example,
				// becomes OFF with the repeat_is_off toast.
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track position set by onCreateTrackContextMenu; -1 is not a track and
		// goes to the superclass.
		int position = item.getItemId(); 
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {	// ringtone
					if (ringtoneMenuEnabled) {
						// Ringtone-type actions first need permission to write system settings,
						// then storage permission; the track position rides along in both steps.
						if (!this.canWriteSettings()) {
							requestWriteSettingsPermission(1, position);
						}
						else {
							ensureStoragePermission(1, position);
						}
					}
					break;
				}
				case 2: {	// notification sound
					if (notificationMenuEnabled) {
						if (!this.canWriteSettings()) {
							requestWriteSettingsPermission(2, position);
						}
						else {
							ensureStoragePermission(2, position);
						}
					}
					break;
				}
				case 3: {	// alarm sound
					if (alarmMenuEnabled) {
						if (!this.canWriteSettings()) {
							requestWriteSettingsPermission(3, position);
						}
						else {
							ensureStoragePermission(3, position);
						}
					}
					break;
				}
				case 4: {	// share
					if (shareMenuEnabled) {
	                    Intent intent = null;
						if (playlist != null) {
							AudioItem pi = playlist.getItem(position);
							if (pi != null) {
								// An empty description, as for an item with no title or URI, falls
								// back to the fallbackTitleId text.
								String text = this.describeTrack(pi);

								if (text.length() == 0) {
									text = this.getString(R.string.listening_to, AppStrings.get(this, fallbackTitleId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
 							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
                        if (intent != null) {
                            startActivity(intent);
                        }
					}
					break;
				}
				case 6: {	// track info
					if (playlist != null) {
						AudioItem pi = playlist.getItem(position);
						if (pi != null) {
							pi.type.isLiveStream();
							// The item is remembered before dialog 3 opens, because
							// onPrepareDialog reads it to start the fetch.
							this.pendingTrackItem = pi;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {	// download and play
					if (playlist != null) {
						AudioItem pi = playlist.getItem(position);
						if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the cache service. For this group AUTOPLAY is true in
							// both paths.
							if (cacheService != null) {
								cacheService.download(pi.uri, false, true);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
										pi.uri);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
										true);

								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 12: {	// download
					if (playlist != null) {
						AudioItem pi = playlist.getItem(position);
						if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(pi.uri, false, false);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
										pi.uri);
								downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
										false);

								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {	// cancel download
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem pi = playlist.getItem(position);
						if (pi != null) {
							cacheService.cancelDownload(pi.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {	// play
					playTrack(position);
					break;
				}
				case 16: {	// pause
					// Pause and stop only act when this row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: {	// stop
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 18: {	// rewind
					if (audioService != null && playlist != null) {
						boolean changed;
						// The current track is rewound in the player and its cached progress
						// reset. Any other track only has its cached progress reset, which needs
						// the cache service. The rows are redrawn when something changed.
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
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {	// delete downloaded file
					if (playlist != null) {
						AudioItem pi = playlist.getItem(position);
						if (pi != null) {
							// Deletion goes to the bound cache service, or through a DELETE intent
							// when it is not bound.
							if (cacheService != null) {
								cacheService.deleteFile(pi.uri);
							}
							else {
								final Intent deleteIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
										pi.uri);
								
								startService(deleteIntent);
							}
						}
					}
					break;
    			}
    			default:
    				handled = super.onContextItemSelected(item);
    				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private void ensureStoragePermission(int requestCode, int trackPosition) {
		
		// Remembered so onRequestPermissionsResult, or the dialog listeners, can finish or cancel
		// the operation.
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackPosition;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale is due, a confirm dialog comes first. OK requests
			// the permission with the stored code, and any other answer or a cancel drops the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show the rationale UI
				//
				this.showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio185075.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else {
				// External storage permission has not been granted yet. Request it directly.
				//
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Already granted: the ringtone is set now and the pending pair cleared.
			switch (requestCode) {
				case 1: {
					this.setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {

		// Stored first so onActivityResult can continue with the storage step after the user
		// returns.
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackPosition;

		this.showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// Opens the system screen where the user can allow this package to
								// write settings; code 50 is matched in onActivityResult.
								intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which branches on the button constant; dismissing the
		// dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used in this file are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

    private void setRingtone(int trackPosition, int ringtoneType) {
		boolean callService = true;

		// External storage must be mounted, otherwise only a toast names the failed type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// If we can't write to the external storage medium, we can't save the ringtone!
			callService = false;
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		
		if (callService) {
			if (playlist != null) {
				// An out-of-range position gives a null item and the could-not-get-item toast.
				AudioItem pi = !playlist.isValidIndex(trackPosition) ? null : playlist.getItem(trackPosition);
				if (pi != null) {
					if (pi.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								this.ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						// The service receives the item, the playlist folder and the type; it
						// reports back through the broadcasts SetRingtoneReceiver listens for.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", pi);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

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
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch (id) {

		case 2: {	// track info
			// Inflate the dialog's view
			//
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog either way clears showTrackInfo, so a recreated
							// activity does not reopen it.
							showTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showTrackInfo = false;
						}
					})
					.create();
			break;
		}
		
		case 3: {	// please wait while getting track info
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only acts while a fetch is running. removeDialog discards the
					// dialog so the next showDialog(3) builds it again and goes through
					// onPrepareDialog.
					if (Audio185075.this.metadataTask != null) {
						Audio185075.this.metadataTask.cancel(true);
						Audio185075.this.metadataTask = null;
						Audio185075.this.pendingTrackItem = null;
						Audio185075.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fills dialog 2 from the saved fields, which showTrackInfo or the restored state set
			// beforehand.
			if (showTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// The tag title wins when an item title exists: item "A" with tag "" shows
					// "A", and an empty item title shows track_has_no_title even when a tag title
					// is set.
					if (itemTitle != null && itemTitle.length() > 0) {
						titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : itemTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text are shown only when their value is
				// non-empty.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// This screen's track info has no year: its section stays hidden.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				View yearText = trackInfoView.findViewById(R.id.year_text);
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackDetails != null && trackDetails.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackDetails);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (itemDescription != null && itemDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(itemDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out and
							// the view has its full height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio185075.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch matching the item type: stream status for live streams,
			// asset metadata for bundled files, and HTTP metadata for the rest.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// isNewHtml is true when the URI is non-null and differs from resolveError.
					// Otherwise the stream is shown without fetched info.
					if (isNewHtml(item.uri)) {
						this.pendingTrackItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio185075_ResolveListener(this, item));
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					TrackInfoListener listener = new Audio185075_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							// When the asset cannot be opened the fetch is dropped and the handler
							// posts the fallback runnable for this item.
							e.printStackTrace();
							metadataTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio185075_TrackInfoRunnable(this, item));
							}
						}
					}
					else {
						HttpMetadataTask task = new HttpMetadataTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				// No pending item, for instance after the fetch was cancelled, posts an error
				// toast instead.
				handler.post(new Audio185075_ErrorToastRunnable(this));
			}
		}
	}
	
	/**
	 * The resolve helper hands the stream's status page here.
	 */
	static void access$3000(Audio185075 owner, AudioItem item, ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * The track-info helpers call this when a result arrives: the task has finished.
	 */
	static void access$5000(Audio185075 owner) {
		owner.metadataTask = null;
	}

	/**
	 * The track-info helpers call this once the fields are filled: the dialog opens at its top.
	 */
	static void access$4800(Audio185075 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * The track-info helpers call this before the dialog opens: no track waits for info any more,
	 * so a restart does not ask again.
	 */
	static void access$5200(Audio185075 owner) {
		owner.pendingTrackItem = null;
	}

	/**
	 * Clears the fetch state at once, then does the dialog work on the handler, which was created
	 * with the activity and so runs on its thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		metadataTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
		    handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before the info dialog opens.
					Audio185075.this.removeDialog(3);
					String nl = System.getProperty("line.separator");
					
					// The empty info object is recognised by identity. For real info, a song title
					// is added under the item title after two line separators: "Station", two
					// separators, "Song".
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						if (shoutcast.getSongTitle().length() > 0) {
						    Audio185075.this.itemTitle = item.title + nl + nl + shoutcast.getSongTitle();
						}
						else {
							Audio185075.this.itemTitle = item.title;
						}
						// The details text has five lines: online when status is non-zero and
						// offline otherwise, current and unique listeners, peak, maximum, and
						// bitrate.
						Audio185075.this.trackDetails =
								(
										shoutcast.status != 0 ?
												Audio185075.this.getString(R.string.metadata_status_online) :
												Audio185075.this.getString(R.string.metadata_status_offline)
								) + nl
									+ getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + nl
									+ getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + nl
									+ getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + nl
									+ getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else {
						Audio185075.this.itemTitle = item.title;
						Audio185075.this.trackDetails = "";
					}
					
					// Stream info has no artist, album or tag title, so those sections stay
					// hidden, and the description comes from the playlist item.
					Audio185075.this.trackArtist = "";
					Audio185075.this.trackAlbum = "";
					Audio185075.this.trackTitle = "";
					Audio185075.this.itemDescription = item.description;
					Audio185075.this.trackInfoScrollY = 0;

					showTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
		    });
		}
	}

	/**
	 * The track-info dialog's contents; they are saved in the instance state so the dialog can be
	 * rebuilt after recreation.
	 */
	String itemTitle;
	String trackAlbum;
	String trackArtist;
	String trackTitle;
	String trackDetails;
	String itemDescription;
    
	/**
	 * The item whose info is being fetched; non-null from the context menu until the result or a
	 * cancel.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared against URIs in isNewHtml and saved under "LastBad7Html".
	 */
	volatile String resolveError;
    int fallbackTitleId = -1;
	private int toolbarColor;
	
	/**
	 * The last text passed to setTrackTitle, kept even while no title view exists.
	 */
	private String statusText;
	/**
	 * When true, the next refreshList or service connection starts track 0 and clears the flag.
	 */
	private boolean refreshPending;
 	
	// Saved with the instance state so the dialog can be shown again when the Activity is recreated
	//
	boolean showTrackInfo;
	int trackInfoScrollY;
	private boolean retaining = false;
	/**
	 * True when the playlist must go through the manager service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private View trackInfoView = null;
	/**
	 * May be swapped for the service's own playlist object in onServiceConnected, after which both
	 * share index and state.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheHandle;
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * -1 means nothing pending. Otherwise the first holds the request code (1 to 3) and the second
	 * the track position.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding covers the time between bindService and
     * that callback.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheUpdateTask cacheTask;
	
	// Context menu flags
	//
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

 	/**
 	 * blinkOn alternates on each tick, so the current time hides and shows in turn while playback
 	 * is paused.
 	 */
 	private boolean blinkOn = false;
 	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
		        if (blinkOn) {
		        	currentTimeView.setVisibility(View.VISIBLE);
		        }
		        else {
		        	currentTimeView.setVisibility(View.INVISIBLE);
		        }
		        blinkOn = !blinkOn;
			}
		}
 	});
    /**
     * Created during activity construction, so posted runnables run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
 	
 	private int lastRotation = -1;

	/**
	 * Scans the playlist against the cache in the background and reports through its Boolean
	 * result whether any row needs redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask {

        Audio185075 owner;

        @Override
        protected final Object doInBackground(Object... params) {
			boolean needRefresh = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // A downloaded flag is cleared when deleteEvicted is false or the cached file is
                // gone. With caching enabled and the file present, the flag stays.
                boolean deleteEvicted = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean synched = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentTrack = synched ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every row, so cancel(true) in onStop ends the scan
                    // early.
                    for (int i = 0, limit = owner.playlist.size(); i < limit && !isCancelled(); i++) {
                        AudioItem pi = owner.playlist.getItem(i);
                        if (pi != null) {
                            String uri = pi.uri;
                            boolean isCurrent = pi.isSameTrack(currentTrack);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);

                                if (ci.downloaded && (!deleteEvicted || owner.cacheService == null || uri == null || uri.length() <= 0 || !(new File(owner.cacheService.getFilePath(uri))).exists())) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued items are downloaded when auto-download is on. Entries
                                // marked playing or streaming that are not the service's current
                                // track are set back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (pi.isDownloadable() && !pi.type.isLiveStream()) {
                                        owner.cacheService.download(pi.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!synched || !isCurrent) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (synched && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked.
                    for (int i = 0, limit = owner.playlist.size(); i < limit && !isCancelled(); i++) {
                        AudioItem pi = owner.playlist.getItem(i);
                        if (pi != null) {
                            String uri = pi.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem ci = owner.cacheService.getItem(uri);
                                if (ci.downloaded && (!deleteEvicted || owner.cacheService == null || uri == null || uri.length() <= 0 || !(new File(owner.cacheService.getFilePath(uri))).exists())) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
			return new Boolean(needRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
			final Boolean needRefresh = (Boolean)result;
        	// A cancelled task does not touch the list, even if it found changes.
        	if (!isCancelled()) {
        		if (needRefresh && owner.trackList != null) {
        			RecyclerView.Adapter adapter = owner.trackList.getAdapter();
        			if (adapter != null)
        	    		adapter.notifyDataSetChanged();
        		}
        	}
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is taken from the binder's reference; the seek bar and blinking
			// are synced right away.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets the local playlist without
				// autoplay.
				if (sp == null || sp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When both hold the same playlist, the service's object is adopted so the
					// list shows its live index and state.
					if (playlist.isSameAs(sp)) {
                        // Title and position are updated by the state change broadcasts
						playlist = sp;
						audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(sp);
                        }
					}
				}
				// A pending refresh starts track 0 now that the service exists.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleButton(loadShuffleMode());
			updateRepeatButton(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

            // Once connected, the cache service is pointed at this screen's cache file.
            cacheService.requestPlay("Audio185075_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Only the flag and cacheHandle are cleared; cacheService keeps its last reference.
			cacheHandle = null;
		}
	};
    
    private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
	    	if (audioService != null) {
				if (seekBar != null) {	// can be missing on tablet
					// Polls the service's position, treating -1 as unknown and showing "0:00". It
					// reschedules itself every 1000 ms only while the service is playing and the
					// seek bar exists.
					int pos = audioService.getPosition();
		    		if (pos != -1) {
		        		seekBar.setProgress(pos);
		        		setCurrentTime(TimeFormatter.format(pos));
		    		}
		    		else {
		        		seekBar.setProgress(pos);
		        		setCurrentTime("0:00");
		    		}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(positionUpdater, 1000L);
		    		}
				}
	    	}
		}
	};
}
