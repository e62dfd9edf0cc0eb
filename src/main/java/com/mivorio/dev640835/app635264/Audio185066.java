/*
 * Shows one audio playlist with player controls, drives a bound AudioService through start intents
 * and follows its broadcasts. onCreate either builds the list straight from resource arrays or
 * asks Audio185066_PlaylistManager to load or expand it. The manager answers by broadcast and
 * hands the list over through its static current-playlist slot. onStart binds the audio and cache
 * services and registers the receivers, and onStop saves, unbinds and unregisters them. The
 * playlist field is shared with the service: while the service holds a list that isSameAs it, the
 * UI follows service state, and otherwise the buttons act on the local list only. Shuffle and
 * repeat modes live in shared preferences, and the track context menu leads to ringtone permission
 * flows, sharing, cache actions and the track info dialogs.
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
 * Audio player screen for one playlist. It drives AudioService through binding and intents,
 * follows its broadcasts, and gets its list from Audio185066_PlaylistManager.
 */
public class Audio185066 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean showPlaylistHint = true;

    /**
     * Utility class to check for parent classes.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Color to use in toolbar.
     */
    private int toolbarColor;

    /**
     * Receiver for broadcasts from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver for broadcasts from the SetRingtone service.
     */
    private Audio185066.SetRingtoneReceiver ringtoneReceiver;

    /**
     * Endpoint for broadcasts from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Status text, most recent value.
     */
    private String statusText;

    /**
     * Template for playing track info.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Bound AudioService, taken from the binder in playerConnection.onServiceConnected and cleared
     * only in onDestroy. onServiceDisconnected resets serviceBound but leaves this reference in
     * place, so every use checks the reference for null instead of relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Bound AudioCacheService from cacheConnection. When it is null, the download and delete
     * context actions fall back to starting AudioCacheService with an intent, while
     * cancel-download does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Background cache sync task; onStop cancels it with interruption and drops the reference.
     */
    private PlaylistExpandTask expandTask;

    /**
     * View of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Scroll position for track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Displaying the track info dialog.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info dialog is pending. Context menu group 6 sets it before showDialog(3), and
     * onPrepareDialog for id 3 reads it to start the fetch. It is saved under "GettingTrackInfo"
     * so a recreated activity knows a fetch was in progress, and it is cleared once info arrives,
     * on failure or on cancel.
     */
    AudioItem pendingItem;
    /**
     * Metadata task running for pendingItem. The progress dialog's cancel listener and onDestroy
     * cancel it, and clearTrackInfo or showTrackInfoForShoutcast drop it when a result comes back.
     */
    TrackInfoTask infoTask;

    /**
     * Source of the last failed track info fetch, to avoid repeating it.
     */
    volatile String lastFailedHtml;

    /**
     * Flag whether playlist is supposed to get expanded from array resources.
     */
    private boolean playlistExpandable;

    /**
     * Flag whether the first track should be played once the playlist is ready.
     */
    private boolean needsReload;

    /**
     * Flag whether onRetainCustomNonConfigurationInstance was called.
     */
    private boolean retainingInstance;

    /**
     * Flag whether the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * Item for button that allows refresh to be started from the Action Bar.
     */
    private MenuItem refreshItem;

    /**
     * Flag whether progress should be shown once the refresh item is ready.
     */
    private boolean refreshSpinning;

    /**
     * Flag whether the refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * RecyclerView reference.
     */
    protected RecyclerView recyclerView;

    /**
     * RecyclerView LayoutManager reference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The main data set backing the RecyclerView.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheLoader;

    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for active controls: play, pause, previous, next, the time and title texts, and the
     * shuffle or repeat indicator when its mode is on. applyTheme replaces this starting value
     * from the theme or from the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyTheme derives it
     * from accentColor through ThemeUtils.getInactiveColor, or copies accentColor when no toolbar
     * theme attribute resolves.
     */
    private int normalColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been requested, before the connection may have arrived, so onStart
     * does not bind twice. onStop treats it like serviceBound and unbinds.
     */
    private boolean serviceStarting = false;

    /**
     * These three flags gate the ringtone, notification and alarm entries of the track context
     * menu and are checked again in onContextItemSelected. The ringtone entry also needs
     * hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry in the track context menu.
     */
    private boolean shareAllowed = true;
    /**
     * True keeps the Share options item always shown as an action with its icon; false removes it
     * from the options menu.
     */
    private boolean shareShowAsAction = true;

    /**
     * Phase of the paused-time blink. Each blinker tick shows the time view when this is true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. The track info callbacks use it
     * to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is available.
     */
    private int lastRotation = -1;
    /**
     * Passed to AppStrings.get to build the fallback share text when no track text can be made.
     */
    int lastContextIndex = -1;

    /**
     * Pending ringtone request across the permission steps. pendingPermRequest holds the kind (1
     * ringtone, 2 notification, 3 alarm), which also serves as the permission request code, and
     * pendingPermRequestCode holds the playlist position. Both are -1 when no request is pending,
     * and both are reset when a step is declined or the flow finishes.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestCode = -1;

    /**
     * Interaction with the audio service in this Activity.
     * The service can be started and run without being bound to this Activity.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference leads to the
            // AudioService; any other binder type throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // updateSeekBar must come after the reference is set, because it enables and fills the
            // seek bar only when audioService is non-null and holds this playlist.
            updateSeekBar();

            // Correct the blinking
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // If the service is already paused when the binding connects, the time display is
                // made to blink, the same as the Paused branch of AudioServiceReceiver.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Check for resuming playing previous playlist
            if (playlist != null && audioService != null) {
                // There are three outcomes. If the service holds a non-empty list that isSameAs
                // this one, its instance is adopted so index and state are shared. If the service
                // holds no list or an empty one, this list is handed over with auto-play off. If
                // the service plays another list, that list is left untouched and this screen then
                // treats itself as not playing.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Merge state
                    if (playlist.isSameAs(serviceList)) {
                        // After this, both fields point to one object, so index changes made here,
                        // such as playTrack's setCurrentIndex or a shuffle, act on the list the
                        // service plays.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is given the adopted instance so the rows read the service's
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays track 0 once the binding is up and clears the flag, so this happens at
                // most once per request.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // The indicators are redrawn from the modes stored in preferences, which may differ
            // from those on an adopted service list.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Interaction with the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Uses the same binder convention as the player connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Hands the cache data file name to the service as soon as it connects.
            cacheService.requestPlay("Audio185066_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Receiver for broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Audio185066_PlaylistManager. The new list is taken from the
         * manager's static pending slot, not from the intent.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list,
                // or when its list isSameAs the list this screen showed until now. Only then is
                // the new list pushed to the service below, so a list that another screen is
                // playing is not overwritten.
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and are copied onto the new list, so the user's
                // latest shuffle and repeat settings win over those held in the saved file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // The manager passes its result through the static current-playlist slot. A null
                // slot means this broadcast is ignored.
                Playlist newList = Audio185066_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Called after playlist is reassigned, because syncPlaylist compares the
                    // service list with that field. It moves the new list's current index onto the
                    // track the service is playing and hands the list to the service, all before
                    // the adapter redraws.
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager; savePlaylist also puts it
                    // into the manager's static slot.
                    savePlaylist();

                    // startIndex is reset to 0, as at every hand-over in this class.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updateSeekBar now sees the new list. If the service is paused on that list,
                    // the time display is set blinking below, the same as in onServiceConnected.
                    updateSeekBar();

                    // Correct the blinking
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not load a saved list, so the list is rebuilt from the
                // resource arrays. expandPlaylist shows the spinner until PLAYLIST_EXPANDED or
                // ERROR arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Track the new playlist
                boolean alreadyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist expanded = Audio185066_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopProgress();
            }
            else if (!"com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be the name of a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
                // spinner.
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Receiver for broadcasts from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's list. Playback
            // started from another list therefore cannot change this seek bar, title or buttons.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on null or on an unknown name.
                String state = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // steady time view, and it resets the seek bar and time to 0:00. Stopping the
                    // blinker is paired with VISIBLE because a blink tick may have left the view
                    // INVISIBLE.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the current time, which
                    // continues until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so the seek bar is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop, a track title is cleared to empty text, while the no-track
                        // message is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn on every state change so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the seek bar's units, the same ones updateSeekBar uses when
                // it sets the max from getDuration, and TimeFormatter turns it into text. The
                // update is dropped while seekBar is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no-track message. While the service is stopped,
                // other text is blanked unless the title currently shows the no-track message.
                // Example: with the service stopped and the title "", the text "Track" gives "";
                // with the title equal to the no-track text, "Track" is shown.
                String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title as it is.
                String errorMsg = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        /**
         * Registered in onStart for RINGTONE_SET and ERROR, but takes no action on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
        // The parent class names are read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Setup stuff needed for this Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185066_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the id the inflated root
        // already has, instead of replacing it with the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to onClick, which tells the buttons apart by id; a button
        // missing from the layout is skipped.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout, because the receivers and playTrack use it
        // without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Restore saved instance state
        boolean restoreScrollToCurrent = false;
        // Restores what onSaveInstanceState wrote; the keys on both sides must match.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info fetch was pending or its dialog was showing. It makes the
            // playlist load below ask for a max age of 0.
            restoreScrollToCurrent = pendingItem != null ? true : showingTrackInfo;
            // Restore dialog template
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once and stored in statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshSpinning makes onCreateOptionsMenu start the spinner once the refresh item
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // With this false, the auto-play branches in onServiceConnected and updateAdapter stay
        // idle.
        needsReload = false;
        // When the manager is idle, the list is either loaded from its saved file, for expandable
        // lists, or built here from the arrays. When the manager is busy, its broadcast delivers
        // the list later.
        if (!Audio185066_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio185066_track_types, R.array.Audio185066_track_files);
            // Expandable lists show the refresh action and ask the manager for the saved file. The
            // file may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old, or the max age
            // is 0 when a track info dialog was pending or showing.
            if (playlistExpandable) {
                // Show the refresh action in the Actionbar
                needRefreshAction = true;
                // Load the saved playlist in the manager
                loadPlaylist(!showingTrackInfo && !restoreScrollToCurrent ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, then shown, with no round trip through the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Preload the playlist.
                expander.playlistId = "Audio185066/playlist_635264_640835_185066";
                // fromResources returns the expander that is used from here on.
                expander = expander.fromResources(this,
                    R.array.Audio185066_track_files,
                    R.array.Audio185066_track_titles,
                    R.array.Audio185066_track_descriptions,
                    R.array.Audio185066_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed again; after recreation the saved
            // flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio185066_track_types, R.array.Audio185066_track_files);
            }

            // Show Progress if manager is expanding
            if (Audio185066_PlaylistManager.isExpanding(this)) {
                // This may run before the options menu exists, in which case startProgress only
                // sets refreshSpinning.
                startProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display is checked because getDefaultDisplay may return null.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme the toolbar
        applyTheme(-1);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and to save it to the same
     * JSON file that loadPlaylist reads. Before that, a list built with only the id, the modes and
     * the owner class is placed in the manager's static slot, because the intent carries only
     * resource ids, the file name and the save flag.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio185066_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio185066/playlist_635264_640835_185066";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist dummy = expander.build();
        Audio185066_PlaylistManager.setCurrentPlaylist(dummy);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185066_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185066_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185066_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185066_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185066_playlist.json");

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with
        // status ERROR_EXPANDING. Both stop the spinner started below.
        startService(intent);

        // Show a progress mechanism
        startProgress();
    }

    /**
     * Asks the manager for the saved list. PLAYLIST_LOADED adopts it, and PLAYLIST_NOT_LOADED
     * falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.action.LOAD", null,
            this, Audio185066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185066_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * The list travels through the manager's static slot, so it is set before the service is
     * started; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.action.SAVE", null,
            this, Audio185066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185066_playlist.json");
        Audio185066_PlaylistManager.setCurrentPlaylist(playlist);
        // Manager will process on background thread
        startService(intent);
    }

    /**
     * Builds the share text from the title, then a parenthesis with whichever of artist, album and
     * year are present, then the URI for remote items. Example: title "Song", artist "Ann", no
     * album, year "1999" and a remote item give "Song (Ann, 1999)" followed by a space and the
     * URI. An item with no title yields only its URI, and a null item yields "". Non-empty text is
     * wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String trackStr = "";

        if (item != null) {
            trackStr = item.title;
            if (trackStr != null && trackStr.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackStr += " (";
                    if (hasArtist) {
                        trackStr += artist;
                        if (hasAlbum) {
                            trackStr += ", " + album;
                        }
                        if (hasYear) {
                            trackStr += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackStr += album;
                        if (hasYear) {
                            trackStr += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackStr += year;
                    }
                    trackStr += ")";
                }
                if (item.isRemote()) {
                    if (trackStr.length() > 0) {
                        trackStr += " ";
                    }
                    trackStr += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackStr = item.uri;
                }
                else {
                    trackStr = "";
                }
            }
        }

        return trackStr.length() > 0 ? getString(R.string.listening_to, trackStr) : "";
    }

    /**
     * Check whether the os allows ringtone settings with a permission (Android M and later).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23. Earlier versions have no such runtime
        // check, so true is returned.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Whether the device has telephony (true when it cannot be determined).
     */
    private boolean hasTelephony() {
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
        // manager counts as telephony.
        boolean deviceHasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            deviceHasTelephony = false;
        }
        return deviceHasTelephony;
    }

    /**
     * Respond to toolbar ready.
     */
    @Override
    protected void onToolbarSwatchReady(int osayaColor, int matchingColor) {
        // -1 means there is no swatch color. In that case the controls keep their background and
        // only the text and icon colors are applied again.
        if (osayaColor != -1) {
            toolbarColor = osayaColor;

            // Set the background for the UI
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(matchingColor);
    }

    /**
     * Code to update text color for custom theme.
     */
    private void applyTheme(int matchingColor) {
        // accentColor comes from the swatch's matching color, or, for -1, from the toolbar theme's
        // foreground color; if neither exists, it keeps its previous value. normalColor is then
        // the theme's inactive variant of it. Both are applied with SRC_IN, so each icon takes the
        // exact tint color.
        if (matchingColor == -1) {
            // See if a theme is defined
            int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, colorTheme));
            }
        }
        else {
            accentColor = matchingColor;
        }

        normalColor = accentColor;
        int colorTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, colorTheme), accentColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Respond to activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen started in
        // requestWriteSettingsPermission. Its result code is ignored and canWriteSettings is asked
        // directly. If the permission now holds, the flow moves on to the storage step with the
        // saved kind and position.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user granted the permission
                if (pendingPermRequest != -1 && pendingPermRequestCode != -1) {
                    requestStoragePermissionForRingtone(pendingPermRequest, pendingPermRequestCode);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request storage permission from the user.
     */
    private void requestStoragePermissionForRingtone(int typeOfRingtone, int position) {
        // Second step of setting a sound. The kind and position are stored first so the dialog and
        // permission callbacks can pick them up. Without storage permission it either explains
        // first, when the system says a rationale should be shown, or asks at once, passing kind
        // 1, 2 or 3 as the request code so onRequestPermissionsResult knows which sound to set.
        // With the permission, the sound is set right away.
        pendingPermRequest = typeOfRingtone;
        pendingPermRequestCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Do not have permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission; the negative button and any
                        // other button clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio185066.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermRequest);
                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestCode = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    typeOfRingtone);
            }
        }
        else {
            // Maps kinds 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types.
            // Any other kind only clears the pending state.
            switch (typeOfRingtone) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestCode = -1;
        }
    }

    /**
     * First step when the app may not write system settings. After the user confirms, it opens the
     * system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult resumes the flow.
     */
    private void requestWriteSettingsPermission(int typeOfRingtone, int position) {
        pendingPermRequest = typeOfRingtone;
        pendingPermRequestCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingPermRequest = -1;
                            pendingPermRequestCode = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermRequest = -1;
                            pendingPermRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermRequestCode = -1;
                }
            });
    }

    /**
     * Show dialog requesting permission from user.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // the dialog with back or an outside touch goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Handle permission results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds used by requestStoragePermissionForRingtone,
        // and any other code goes to the superclass. The pending position is read before it is
        // cleared at the end, which happens for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestCode = -1;
    }

    /**
     * Set the specified media item as the selected ringtone type.
     * Requires mounted external storage.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and, for the ringtone type, a device with telephony. Each
        // failed check shows a toast. Passing all of them starts SetRingtoneService with the item,
        // the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Pass along the type of ringtone that should be set
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Returns the display name of the given ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class are accepted; any other type
        // throws.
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
     * Plays the track the user selected in the list.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Creates the system context menu when a track is long clicked.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuPosition) {
        // Each entry's item id is the playlist position and its group id names the action: 6 track
        // info, 11 download and play, 12 download, 13 cancel, 18 reset position, 19 delete, and 1
        // to 4 ringtone, notification, alarm and share. onContextItemSelected switches on the
        // group and reads the position back from the id.
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem menuItem = playlist.getItem(menuPosition);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                    menu.add(11, menuPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
                    menu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, menuPosition, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, menuPosition, 0, R.string.audio_context_menu_delete_download);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Respond to option selection from a context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position, so such items go to the superclass, as do unknown
        // groups.
        boolean handled = true;

        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set Ringtone
                    if (ringtoneAllowed) {
                        // Setting a sound needs two permissions: writing system settings first,
                        // then storage. requestWriteSettingsPermission returns to
                        // requestStoragePermissionForRingtone through onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, menuPosition);
                        }
                        else {
                            requestWriteSettingsPermission(1, menuPosition);
                        }
                    }
                    break;
                case 2:
                    // Set Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, menuPosition);
                        }
                        else {
                            requestWriteSettingsPermission(2, menuPosition);
                        }
                    }
                    break;
                case 3:
                    // Set Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, menuPosition);
                        }
                        else {
                            requestWriteSettingsPermission(3, menuPosition);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // The shared text comes from getListeningText; when that is empty, the
                        // listening_to string is filled from AppStrings instead. A missing
                        // playlist or item shows a toast and starts nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuPosition);
                            if (selectedItem != null) {
                                String trackStr = getListeningText(selectedItem);
                                if (trackStr.length() == 0) {
                                    trackStr = getString(R.string.listening_to, AppStrings.get(this, lastContextIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackStr);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Stored before showDialog(3), because onPrepareDialog for id 3 reads
                            // pendingItem to start the info fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // When the cache service is bound it is called directly, with true as
                            // the third download argument. Otherwise a DOWNLOAD intent with
                            // AUTOPLAY true starts the service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // The same two paths as download-and-play, with false as the third
                            // argument and AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel Download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it, nothing happens.
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(menuPosition);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(menuPosition);
                    break;
                case 15:
                    playTrack(menuPosition);
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(menuPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(menuPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Reset Reading Progress
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        // If the row is the track the service is on, playback seeks to 0 and, when
                        // the cache service is bound, the cached position is reset. For any other
                        // row only the cached position is reset, which needs the cache service.
                        // The rows are redrawn only when something was reset.
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuPosition), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuPosition), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // Deletes through the bound cache service, or through a DELETE
                                // intent when the service is not bound.
                                cacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Respond to back key being pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Store options menu for later updating.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share button if not wanted
        if (shareShowAsAction) {
            // Share becomes an always-shown action with its icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for startProgress and stopProgress, and a spinner requested before
        // the menu existed starts now. Without the refresh action, the item is removed and
        // refreshItem is null, so later spinner requests are only remembered.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the shuffle and repeat items that match the
        // modes stored in preferences.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                // Example: ONE_TRACK checks repeat_mode_single; any unmatched mode falls back to
                // repeat_mode_off.
                switch (repeat) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Respond to selection of an options menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Prefers the service's now-playing text while the service is prepared, plus the
                // URI of a remote current item. Otherwise it describes this list's current item.
                // If both give nothing, AppStrings supplies the fallback text. The service branch
                // does not check which list the service is playing.
                String trackStr = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackStr = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackStr.length() > 0) {
                            trackStr += " ";
                        }
                        trackStr += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackStr = getListeningText(playlist.getCurrentItem());
                }
                if (trackStr.length() == 0) {
                    trackStr = getString(R.string.listening_to, AppStrings.get(this, lastContextIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackStr);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The visible position is saved before the list is rebuilt, so updateAdapter can
            // scroll back to it when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Respond to activity starting.
     * Bind to the service.
     * Update the information displayed on the UI elements.
     * Start listening for broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
        // serviceStarting blocks a second bind until onStop, and the connection callback sets
        // serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startAudioService = new Intent("com.mivorio.dev640835.app635264.audio.action.START",
                null,
                this,
                AudioService.class);
            startAudioService.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(startAudioService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when binding fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a Broadcast receiver
        if (audioReceiver == null) {
            // The audio receiver listens for the service's state, text, position, track and error
            // broadcasts. All three receivers registered here are unregistered in onStop.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the MessageReceiver and its intent filters
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioFilter);
            }
        }

        // Set up a Broadcast receiver for Ringtones
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the MessageReceiver and its intent filters
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Set up a Broadcast receiver for playlist actions
        if (playlistReceiver == null) {
            // Results from the playlist manager; PlaylistManagerReceiver handles each action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the MessageReceiver and its intent filters
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // UI stuff
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's stored status decides what happens when the user
        // comes back. EXPANDED rebuilds the list again, SAVED reloads the file with a one-day max
        // age of 86,400,000 ms, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio185066_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the state of the track info dialog and the playlist flags.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. The dialog scroll offset is read from
        // the live scroll view only while the info dialog is showing; otherwise no offset is saved
        // and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the current track whenever the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Respond to activity stopping.
     * Stop listening for broadcasts.
     * Stop receiving updates to the UI elements.
     * Unbind from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back unless the manager reports that it is saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio185066_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }

        // Disconnect from the service by breaking the binding
        if (serviceBound || serviceStarting) {
            // Both flags are checked because a bind may have been requested before its connection
            // arrived.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the Receivers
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

        // Avoid leaks
        titleView = null;
        seekBar = null;

        // If still showing refresh spinner, stop it
        stopProgress();
    }

    /**
     * Cancel any pending track info fetch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping audioService here means that receivers, runnables and dialog callbacks running
        // later see null and skip the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Show a spinning indicator on the refresh item in the Actionbar.
     * If the item has not been acquired yet, the request is remembered
     * until the options menu is created.
     */
    private void startProgress() {
        // refreshSpinning is reset once the spinner is actually shown, so onCreateOptionsMenu does
        // not start it a second time.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Remove the spinning indicator from the refresh item in the Actionbar.
     */
    private void stopProgress() {
        // Clears the remembered request even when no refresh item exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        refreshSpinning = false;
    }

    /***************************************************************************
     ************************** PLAYER STUFF  **********************************
     ***************************************************************************/

    private ImageButton playButton;
    /**
     * The controls are cached on first lookup. seekBar and titleView are nulled in onStop and
     * found again later.
     */
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * For controlling blinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible. BlinkTimer controls
        // the timing, and the state handling calls start and stop.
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
     * Updates the seek bar and current time while the audio service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service every 1000 ms and reschedules itself through the seek bar only while
        // the service reports playing, so the polling ends after a pause or stop. A position of -1
        // is written to the seek bar as it is and shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A single Toast that showToast reuses.
     */
    private Toast toast = null;

    /**
     * Respond to a click.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // Play hands over this list first, starting at its current index, or at the
                    // service's own current track when there is no list.
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : -1);
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.prev) {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only this list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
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
    }

    /**
     * Make sure the seekbar is in sync.
     */
    private void updateSeekBar() {
        // The seek bar is always looked up again, because onStop nulls it. It is enabled only
        // while the service holds this list. When the service is prepared, the max, position,
        // total time and title come from the service, and the 1000 ms ticker starts if it is
        // playing. A position or duration of -1 shows as 0:00.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, as
                    // after playTrack or onStop nulled it.
                    if (titleView == null) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek. The programmatic setProgress calls from the ticker
                        // and the broadcasts report fromUser false, so they never send seekTo back
                        // to the service. The time text follows the drag even when the service
                        // holds another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Shows the pause button while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Put seek bar at the start as audio is not playing yet.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Save the position of the list.
     */
    private void savePlaylistState() {
        // The first fully visible row, or 0 when no row is fully visible, is stored as listIndex
        // in this activity's private preferences, and updateAdapter scrolls back to it. The list's
        // playback state name and current index are stored beside it, and commit writes
        // synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences agentPrefs = getPreferences(MODE_PRIVATE);
            if (agentPrefs != null) {
                SharedPreferences.Editor editor = agentPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Sets the actual ImageButtons to the correct state for the specified action.
     */
    private void updatePlayPauseButtons(boolean enablePauseButton) {
        // The pause button shows only when requested and when the service holds this list, and
        // exactly one of the two buttons is visible. Example: passing true while the service holds
        // another list shows play.
        boolean showPause = enablePauseButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily; the text is dropped if the view is missing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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
     * statusText is stored even when the view is missing, so the saved state and the stopped-state
     * checks in AudioServiceReceiver see the latest text.
     */
    private void setTrackTitle(String title) {
        // Store copy
        statusText = title;
        // Update anyway
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * True whenever the service's list isSameAs this one, whether the service is playing, paused
     * or stopped. Many UI paths use it to choose between talking to the service and acting on the
     * local list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());

        return playing;
    }

    /**
     * Whether the given source differs from the last failed track info fetch.
     */
    private boolean isDifferentFromLast(String url) {
        // False for null. Used to skip a Shoutcast fetch for the URI that failed last.
        return url != null && !url.equals(lastFailedHtml);
    }

    /**
     * Moves the list's current index first, even when nothing can be played. The item is read
     * through the adapter, and with no adapter item or no service nothing is sent. Otherwise the
     * list is handed to the service with auto-play off and PLAY carries the index. If the service
     * is not yet bound, the same intent is used to bind and onServiceConnected refreshes the seek
     * bar; otherwise the seek bar is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /***************************************************************************
     ******************** ALBUM ART / PLAYLIST STUFF ***************************
     ***************************************************************************/

    /**
     * Set the layout of this activity.
     */
    @Override
    protected void setContentView() {
        // The screen's layout resource.
        setContentView(R.layout.audio_main);
    }

    /**
     * Ensure settings are correct before updating the adapter.
     */
    private void updateAdapter() {
        // The adapter is created once, with this activity as context, click listener and context
        // menu listener; later calls swap in the current list. Each call restores the scroll
        // position saved by savePlaylistState. needsReload starts track 0 only if the service is
        // stopped, or paused on another list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio185066));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences agentPrefs = getPreferences(MODE_PRIVATE);
            if (agentPrefs != null) {
                int listIndex = agentPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsReload && playlist != null && audioService != null) {
                boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Return the repeat mode for the audio playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE name decides, with OFF as the default, and valueOf throws if the
        // stored text is not a RepeatMode name. The list, service and OFF fallbacks apply only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Return the shuffle mode for the audio playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Works like getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default; valueOf
        // throws for text that is not a ShuffleMode name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Change the shuffle mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Turning shuffle on reorders this list and the service's list. The service list is
        // skipped when hasSameOrder reports that it already matches this list, for example when
        // onServiceConnected made both fields point to one instance that was just shuffled.
        // Turning shuffle off changes only the mode, not the order. The mode is stored as
        // PLAYLIST_MODE for getPlaylistMode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off draws the plain shuffle icon in normalColor. On only switches the tint to accentColor
     * and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks use the plain repeat icon and one-track uses the repeat-one icon; only
     * off is drawn in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Change the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The mode goes to the service, this list, the indicator and the REPEAT_MODE preference. A
        // toast shows only for a non-empty message, so the menu paths pass null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a toast.
     */
    private void showToast(String message) {
        // One Toast instance is reused and its text replaced, instead of a new toast being created
        // for each message.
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
     * Task that syncs the cache item states with the playlist on a background thread.
     */
    final class PlaylistExpandTask extends AsyncTask {
        /**
         * Must be assigned before execute, since every step reads this activity's list and
         * services.
         */
        Audio185066 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Walks the list on a worker thread, stopping early if cancelled, and reconciles each
            // item's cache entry. A downloaded entry is unmarked unless caching is enabled and its
            // file exists. A queued entry is downloaded when auto-download is on. A PLAYING or
            // STREAMING entry that is not the service's current track becomes STOPPED. The
            // service's current track then gets STREAMING, PLAYING or PAUSED, and modified records
            // whether any entry changed.
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, isPlaying is false, so the status
                    // updates below are skipped whatever isSameTrack returns for
                    // AudioItem.empty().
                    AudioItem serviceItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSameAsService = item.isSameTrack(serviceItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // Example: with caching enabled and an existing file at
                                    // getFilePath, the entry stays downloaded; with caching
                                    // disabled or the file missing, it is unmarked.
                                    boolean isProtected = keepCached;
                                    if (isProtected) {
                                        if (activity.cacheService == null || key == null || key.length() == 0) {
                                            isProtected = false;
                                        }
                                        else {
                                            File downloadFile = new File(activity.cacheService.getFilePath(key));
                                            isProtected = downloadFile.exists();
                                        }
                                    }
                                    if (!isProtected) {
                                        activity.cacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean isLoaded = isPlaying ? isSameAsService : false;
                                    if (!isLoaded) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }

                            }
                            if (isPlaying && isSameAsService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isProtected = keepCached;
                                    if (isProtected) {
                                        if (activity.cacheService == null || key == null || key.length() == 0) {
                                            isProtected = false;
                                        }
                                        else {
                                            File downloadFile = new File(activity.cacheService.getFilePath(key));
                                            isProtected = downloadFile.exists();
                                        }
                                    }
                                    if (!isProtected) {
                                        activity.cacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result is read by onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The track-info helpers call this when a result arrives: the task has finished.
     */
    void clearTrackInfo() {
        infoTask = null;
    }

    /**
     * The track-info helpers call this once the fields are filled: the dialog opens at its top.
     */
    void fillTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers call this before the dialog opens: no track waits for info any more,
     * so a restart does not ask again.
     */
    void saveState() {
        pendingItem = null;
    }

    /**
     * Show a dialog with information about a track.
     */
    void showTrackInfoForShoutcast(final AudioItem item, final ShoutcastInfo info) {
        // Dont save playlist item for restore
        infoTask = null;
        // The dialog work is posted to handler so it runs on the main thread. It removes progress
        // dialog 3, fills the template fields and opens dialog 2, whose onPrepareDialog hides the
        // empty sections. Artist, album and year are set empty here.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");

                    // Example: item title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune". A status other than 0 reads online and 0 reads
                    // offline, and the listener counts and bitrate follow on separate lines. A
                    // null or empty info shows only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String clipStatus = "";
                        if (info.status != 0) {
                            clipStatus = getString(R.string.metadata_status_online);
                        }
                        else {
                            clipStatus = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = clipStatus
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Save if asked to retain by orientation change
                    showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog(2) so that onPrepareDialog fills
                    // the view.
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Prepare the template dialog view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2, the title is filled from the trackInfo fields, or the no-title text when it is
        // missing. The artist, album, year, Shoutcast and description sections are each hidden,
        // with their heading and line, when empty. For id 3, the fetch for pendingItem starts
        // here, so a fetch starts each time the progress dialog is prepared.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textLabel != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textLabel.setText(trackInfoTitle);
                    }
                    else {
                        textLabel.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoArtist);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
                headingLabel = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoAlbum);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
                headingLabel = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoYear);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
                headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoShoutcast);
                        textLabel.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
                headingLabel = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textLabel != null) {
                        textLabel.setText(trackInfoDescription);
                        textLabel.setVisibility(View.VISIBLE);
                        // Once dialog is reset, restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingLabel != null) {
                        headingLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textLabel != null) {
                        textLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use ShoutcastInfoTask, unless the URI equals the last failed one, in
            // which case an empty info dialog is shown at once. Assets open a descriptor for
            // AssetMetadataTask, and everything else goes to HttpMetadataTask. The results come
            // back through the Audio185066 listener classes.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;
                        ShoutcastResolver.ResolveListener listener = new Audio185066_ResolveListener(this, item);

                        // Execute the task
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        // Display an empty dialog
                        showTrackInfoForShoutcast(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio185066_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder opens the URI as it is.
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio185066_TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        HttpMetadataTask webTask = new HttpMetadataTask(listener);
                        infoTask = webTask;
                        webTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, an error toast runnable is posted.
                if (handler != null) {
                    handler.post(new Audio185066_ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Prepare the template dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog, and
        // onPrepareDialog runs before each show. For id 2 the inflated view is kept in
        // trackInfoView for onPrepareDialog and onSaveInstanceState. Closing it with OK or cancel
        // clears showingTrackInfo, so it is not restored.
        Dialog dialog = null;
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Don't display dialog again
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't display dialog again
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();
        }
        else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch, forgets the item and removes the dialog so the next
            // request builds a new one. With no running task, the dialog only closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Reconciles a newly loaded list with what the service plays. Callers assign pl to the
     * playlist field first, because the match test below uses the field. If the service holds a
     * different list, the method returns without handing anything over. Otherwise pl's current
     * index is moved to the service's track, its playback state is copied and pl is given to the
     * service. With no service list, pl is simply handed over.
     */
    private void syncPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            // Check and fix resuming playlist state
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // Merge changes from possible background server load
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(pl)) {
                        // The service plays another list, leave it as it is
                        return;
                    }

                    // The service list's own index is kept while it still points at the item the
                    // service is on. Otherwise the service's item is searched for in pl, first as
                    // an item and then by URI. Example: index -1 and the service item found only
                    // by URI at position 6 of pl gives 6. pl's index changes only if isValidIndex
                    // accepts the result.
                    int savedIndex = serviceList.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            savedIndex = pl.indexOf(serviceItem);
                            if (savedIndex == -1) {
                                savedIndex = pl.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            savedIndex = -1;
                        }
                    }

                    if (pl.isValidIndex(savedIndex)) {
                        pl.setCurrentIndex(savedIndex);
                    }
                }
                pl.playbackState = audioService.getState();
            }

            // Swap in new playlist
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }
}
