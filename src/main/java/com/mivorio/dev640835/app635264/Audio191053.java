/*
 * Runs a playlist screen for a fixed set of audio tracks taken from resource arrays. It offers
 * play, pause, previous, next, a seek bar, shuffle and repeat indicators, a track info dialog,
 * sharing, and setting a track as ringtone, notification or alarm sound. onStart binds
 * AudioService and AudioCacheService and registers the broadcast receivers; onStop saves, unbinds
 * and unregisters, so the service fields are only usable between those two calls and each use
 * checks for null. Loading, expanding and saving the playlist go through the
 * Audio191053_PlaylistManager service: requests are intents, results return as broadcasts, and the
 * playlist object itself passes through the manager's static current playlist. Shuffle and repeat
 * modes live in a private preferences file and are read again on each use.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.mivorio.dev640835.app635264.CacheItem.CacheState;
import com.mivorio.dev640835.app635264.Playlist.AdvanceReason;
import com.mivorio.dev640835.app635264.Playlist.ExpansionMode;
import com.mivorio.dev640835.app635264.Playlist.RepeatMode;
import com.mivorio.dev640835.app635264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons and as the adapter's row-tap
 * and context-menu listener, so onClick, onTrackClick and onCreateTrackContextMenu all work on the
 * shared currentPlaylist and audioService fields.
 */
public class Audio191053 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies playback broadcasts from AudioService into the controls and the list. An instance is
     * created and registered in onStart and unregistered in onStop, so updates arrive only while
     * the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service is shared, so its broadcasts may concern a playlist started elsewhere.
            // isPlayingThisPlaylist is also false while the service or the playlist is still null,
            // so broadcasts that arrive before binding completes are dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be an exact PlaybackState constant name; a missing or
                // unknown name throws instead of falling through the switch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // Stopped: the time goes back to 0:00, the play button shows and the blink
                    // ends. The title is blanked unless it already reads no_track, so a "no track"
                    // message survives a stop while a song title does not.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing counts as playing for the buttons, so pause shows before any audio
                    // starts; the seek bar and time are zeroed for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar rereads duration and position and, while the service plays,
                    // schedules progressUpdater to tick every second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused: the play button returns and the current time starts blinking until
                    // resetBlink or onStop stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }
                // Each state change redraws every row so the adapter can show the new state.
                // recyclerView has no null check here because onCreate always sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit as the seek bar maximum, which updateSeekBar
                // takes from getDuration, and TimeFormatter turns it into the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes no_track. While the service is stopped, other text is
                // replaced by an empty title unless the title already reads no_track; for example
                // stopped with title "Song A" and new text "Song B" gives "". A null statusText
                // leaves the text as sent.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        String noTrack = getString(R.string.no_track);
                        if (!statusText.equals(noTrack)) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently no need to do anything
            } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot; a broadcast with no message leaves
                // the current title.
                String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the results of LOAD, EXPAND and SAVE requests sent to Audio191053_PlaylistManager.
     * The new playlist is not in the intent: it is read from the manager's static
     * getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced below, because isSameAs must compare
                // the service's list with the old playlist. A service holding no playlist counts
                // as ours, so the new list is handed to it.
                boolean playMyLoadedPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(currentPlaylist));

                // The modes come from preferences and overwrite those in the loaded playlist, so
                // the user's latest choice wins over what the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio191053_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager changes nothing here, and the old list stays on
                // screen.
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so that a current index carried over
                    // from the service is already set when the adapter redraws.
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    // Writes the list back through the manager so the saved file carries the modes
                    // just applied.
                    savePlaylist();
                    // Only a service that held the old list, or no list, gets the new one; a
                    // service playing another activity's list keeps it. startIndex is reset to 0
                    // on each hand-over.
                    if (playMyLoadedPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the possible hand-over so isPlayingThisPlaylist sees the new
                    // object when it enables the seek bar.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved list, so a full expansion from the resource
                // arrays starts; it shows the spinner and ends with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Taken before currentPlaylist is replaced, for the same reason as in the
                // PLAYLIST_LOADED branch.
                boolean playMyExpandedPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio191053_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    // Unlike the load branch there is no savePlaylist call: expandPlaylist already
                    // asked the manager to save after expanding.
                    if (playMyExpandedPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner always ends
                // after an expansion result.
                hideProgress();
            } else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the track title is not touched by this
                // branch.
                String statusText = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING acts, by hiding the spinner that expandPlaylist showed;
                    // other statuses are ignored. valueOf throws on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries of every track in this playlist in line with
     * the files on disk and with what the service is playing. The activity field must be set
     * before execute, since doInBackground dereferences it on the first line.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio191053 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true as soon as any cache entry changes, which tells onPostExecute to redraw
            // the list.
            boolean refresh = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // With caching disabled, fileExists below is forced false, so every downloaded
                // flag is cleared; with it enabled, a flag is cleared only when its file is gone.
                boolean deleteUnused = CacheSettings.isCachingEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                // Two loops follow: with a bound audio service, the playing states are also
                // corrected; without one, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playThisPlaylist = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against an empty
                    // item rather than that list's track.
                    AudioItem currentItem = playThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    // isCancelled is checked on each pass, so the cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean thisIsCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A downloaded flag is kept only if the file is really there;
                                // isCachedFile checks the path the cache service reports.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = deleteUnused &&
                                            activity.isCachedFile(fromUri);

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // Queued entries are fetched ahead only when auto-download is on,
                                // and only for downloadable items that are not live streams; the
                                // flags match the plain download entry of the context menu.
                                if (prefetch && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current track of this list is stale, so the entry
                                    // is set STOPPED.
                                    if (!playThisPlaylist || !thisIsCurrent) {
                                        activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's state is written from the service whether or not
                            // the cache already held an entry for its URI: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the entry alone.
                            if (playThisPlaylist && thisIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: there is no current track to compare, so only the
                    // downloaded flags are checked.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = deleteUnused &&
                                            activity.isCachedFile(fromUri);

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The result returns to the UI thread through onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // A cancelled pass or one that changed nothing leaves the list as it is.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Passed to parentChecker.isReachable to decide whether the parent screen can be reached.
     */
    private static final String APP_PARENT_CLASSES = "material";
    private static final int DEFAULT_CONTENT_VIEW = R.layout.audio_main;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_PROGRESS shows while
     * track info loads, DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code of the write-settings screen; onActivityResult matches on it to continue a
     * pending ringtone request.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Private preferences file for the shuffle and repeat modes; the list scroll position goes to
     * the separate per-activity getPreferences store.
     */
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev640835.app635264.AudioActivity";
    /**
     * Keys of the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds the ShuffleMode name; the REPEAT_MODE key below holds the RepeatMode name. Both are
     * read back with valueOf.
     */
    private static final String KEY_PLAYLIST_SHUFFLE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    private static final String PLAYLIST_FILE_NAME = "Audio191053_playlist.json";
    private static final int PLAYLIST_CACHE_HOURS = 24;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int and is passed to loadPlaylist as the
     * maximum age of the saved playlist file.
     */
    private static final int PLAYLIST_CACHE_MILLISECS = PLAYLIST_CACHE_HOURS * 60 * 60 * 1000;

    /**
     * Handed to the cache service through requestPlay as soon as it connects.
     */
    private static final String CACHE_FILE_NAME = "Audio191053_cache.dat";

    /**
     * Identifies this playlist to Playlist.PlaylistExpander, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio191053/playlist_635264_640835_191053";

    /**
     * Passed to AppStrings.get to fill the share text when no track text can be built.
     */
    int fallbackNameId = -1;
    private int toolbarColor;
    /**
     * Remember a ringtone, notification or alarm request while permission dialogs or the
     * write-settings screen are open; -1 in both means no request. The sound type (1, 2 or 3)
     * doubles as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColor: active for the transport controls and times,
     * inactive for a mode indicator that is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and only cleared in onDestroy; onServiceDisconnected clears just
     * serviceBound.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound on connection; onStart
     * skips binding while either is set and onStop unbinds if either is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries and their handling in onContextItemSelected; ringtone,
     * notification and alarm start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Flipped on each blink tick to alternate the current time between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection, reconciles the service's playlist with ours: an empty service gets ours
     * without autoplay; a service holding the same list lends us its object so both share index
     * and state; a different list is left to keep playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder carries a reference to the service object, which is cast to AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index changes here and in the
                    // service act on one shared playlist; the adapter is switched to that object
                    // too.
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts track 0 now that a service exists to play it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Redraws the indicators from preferences, whichever branch ran above.
            applyModes();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // cacheBound is also set from the return value of bindService in onStart, so it is
            // already true before this callback runs.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestPlay(CACHE_FILE_NAME);
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick shows or hides the current time by the flag and then flips it; blinkVisible starts
     * false, so the first tick hides the time and the second shows it. The timer runs while paused
     * and stops in resetBlink and onStop.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                public final void run() {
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

    /**
     * Views found lazily by the setters; onStop clears trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by setTrackInfo and saved in onSaveInstanceState
     * so a recreated activity can show the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is under way; onSaveInstanceState saves it and onCreate
     * treats its presence as an unfinished fetch.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream's URI by isNewHtml; volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when the resource arrays need expansion by the manager; it selects load versus direct
     * build in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays track 0 and then clears it; onCreate
     * clears it on each create.
     */
    private boolean refreshPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that shows the spinner as its action view; null before the menu exists or
     * when refresh is removed, in which case progressPending keeps the request.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefresh;
    private SeekBar seekBar;

    /**
     * Moves the seek bar and time from the service position, then posts itself again 1000 ms later
     * while the service plays; once playback stops it is not rescheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title Song, artist A and year Y give "Song (A, Y)"; with
     * album B as well, "Song (A, B, Y)". Streams append the URI after a space, and with no title
     * the URI stands alone. A non-empty result is wrapped in the listening_to string; an empty one
     * is returned as is.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                text = name;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parts present are joined with ", " in artist, album, year order, so a track
                // with only a year gives "Song (Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * If write access to storage is already granted, the sound is set at once and the request
     * cleared; otherwise the system request uses the sound type as request code so
     * onRequestPermissionsResult can map the answer back to ringtone, notification or alarm.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an OK/Cancel dialog explains first; only OK
            // goes on to the system request, and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter because the
                                        // listener runs later; both hold the same type unless
                                        // another request replaced it.
                                        ActivityCompat.requestPermissions(Audio191053.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Need to request the permission...
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing, but the pending request is still cleared.
            switch (soundType) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than the given age; the
     * answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.LOAD", null,
                this, Audio191053_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and, for a stream, from its Shoutcast data; artist,
     * album and year are always blanked here and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // empty() is compared by reference, so another instance with no data takes the Shoutcast
        // branch. getSongTitle must not return null.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String description = shoutcastInfo.getSongTitle();

            // A stream titled "Radio" playing "Tune" gives "Radio", two line separators, then
            // "Tune"; with no song title just "Radio".
            if (description.length() > 0) {
                trackInfoTitle = item.title + newline + newline + description;
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads online, zero reads offline; the listener counts and bitrate
            // follow, each on its own line.
            String status = shoutcastInfo.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            status += newline + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            status += newline + getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            status += newline + getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            status += newline + getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);

            trackInfoShoutcast = status;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a track info fetch finishes; the work is posted to the handler created with the
     * activity, so the dialogs change on that thread. The task and item are cleared first, so a
     * later onSaveInstanceState no longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // a fresh one.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE only switches to the active
     * tint and keeps the current icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both our playlist and the service's, redraws the indicator, stores the
     * mode and shows the given message if any.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String containRationaleRes) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Our list was just shuffled above. If the service's list already has the same order
            // it is left as is, so both keep matching orders; otherwise it gets its own shuffle.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean same = currentPlaylist != null ?
                        servicePlaylist.hasSameOrder(currentPlaylist) : false;
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(
                AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call already returns the
                // new mode.
                editor.putString(KEY_PLAYLIST_SHUFFLE, shuffleMode.name());
                editor.commit();
            }
        }

        if (containRationaleRes != null && containRationaleRes.length() > 0) {
            showToast(containRationaleRes);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        Resources res = getResources();

        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorView.setImageDrawable(res.
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(res.
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(res.
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode whether or not it plays this list; our playlist gets it too, and
     * the preference is written so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String containRationaleRes) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                AUDIO_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (containRationaleRes != null && containRationaleRes.length() > 0) {
            showToast(containRationaleRes);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showMessageDialog(final String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playing and
     * the service holds this list; for example while another list plays, the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playThisService = isPlayingThisPlaylist();
        boolean playing = playThisService && isPlaying;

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

    /**
     * True only when a cache service is bound, the URI is non-empty and a file exists at the path
     * the cache service gives for it.
     */
    boolean isCachedFile(String uri) {
        boolean isCached;

        if (cacheService == null) {
            isCached = false;
        } else if (uri == null || uri.length() == 0) {
            isCached = false;
        } else {
            String fileName = cacheService.getFilePath(uri);
            File file = new File(fileName);
            isCached = file.exists();
        }

        return isCached;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to skip the
     * Shoutcast fetch for that one stream URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings: after OK the system write-settings screen
     * opens for this package, and onActivityResult continues the pending request; Cancel or
     * dismissal drops it.
     */
    private void setStatusAndBindSettings(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Hands the given playlist to the service, first carrying over the service's current track
     * when the service holds a different object of the same list. A service with no playlist
     * simply receives it.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                boolean sameServicePlaylist = servicePlaylist.matches((Object) currentPlaylist);

                // The service holds a different object. If isSameAs says it is the same playlist,
                // its current track is carried over. Otherwise the service is left alone, so a
                // list started elsewhere keeps playing.
                if (!sameServicePlaylist) {
                    boolean samePlaylists = servicePlaylist.isSameAs(playlist);
                    if (samePlaylists) {
                        // The service's index is trusted only if it points at the service's
                        // current item; otherwise the current item is looked up in the new list by
                        // item, then by URI. For example an index of 3 pointing at another track
                        // is replaced by the position of the playing track.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            currentIndex = -1;
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        // An index of -1 or beyond the list leaves the new list's own index
                        // unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        // Don't set the playlist on the service just yet...
                        return;
                    }
                }
                // The new list takes the service's playback state so the rows show the right state
                // after the swap.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing messages; null or
     * empty text shows nothing.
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

    @SuppressWarnings("deprecation")
    private void applyToolbarColor(int newColor) {
        // Color can be -1, meaning "not set". When this is the case,
        // and if a theme with the toolbar_theme attribute is active,
        // use the toolbar_theme text color as the default text color.
        if (newColor == -1) {
            // With no toolbar theme attribute, activeColor keeps its previous value.
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
            }
        } else {
            activeColor = newColor;
        }
        // The inactive colour equals the active one unless a toolbar theme supplies a dimmed
        // version of it.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeRes),
                    activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch
        // them to the active colour when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device can make calls; each failure
     * shows a long toast naming the sound type. When all pass, SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type)), Toast.LENGTH_LONG)
                    .show();
        } else {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets our current index, reads the row's item from the adapter and, when a service is bound,
     * gives it our playlist and starts playback at that index. Without a service only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached title view makes the next updateSeekBar take the title from
                // the service again.
                trackTitleView = null;
                // Binding here covers a service that was not yet bound, for example after a lost
                // connection; otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other type throws.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Starts a full expansion of the resource arrays by the manager and shows the spinner until
     * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio191053_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.playlistId = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // The manager reads this playlist, built from the expander settings above, from its static
        // field, so it must be stored before the intent starts the service.
        Audio191053_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio191053_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio191053_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio191053_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio191053_track_types);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        // Asks the manager to save the expanded list, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgress();
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when the view is missing, so onSaveInstanceState can
        // restore it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the adapter on first use, otherwise swaps in the current list, then scrolls to the
     * row stored by savePreferences.
     */
    private void refreshList() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }

        if (view.getAdapter() == null) {
            view.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio191053));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) view.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending refresh plays track 0 only when the service is stopped, or paused on another
        // list; without a playlist or a service the flag stays set for onServiceConnected.
        if (refreshPending) {
            if (currentPlaylist != null && audioService != null) {
                boolean currentPlaylistIsPlaying =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name wins and OFF is the default when none is stored. valueOf never returns null,
     * so the fallbacks below run only when getSharedPreferences returns null; a stored name that
     * is not a RepeatMode throws.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null) {
            String saved =
                    preferences.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(saved);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored name first, SEQUENTIAL when none is stored, and the
     * playlist and service fallbacks only when preferences are null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES,
                MODE_PRIVATE);
        if (preferences != null) {
            String saved =
                    preferences.getString(KEY_PLAYLIST_SHUFFLE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePreferences() {
        LinearLayoutManager layout = layoutManager;
        if (layout != null) {
            // -1 means no row is fully visible, which is stored as 0 so refreshList scrolls to the
            // top.
            int gridIndex = layout.findFirstCompletelyVisibleItemPosition();
            if (gridIndex == -1) {
                gridIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", gridIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both references exist and the service's list isSameAs ours; most UI updates use it
     * to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before Android M no runtime check exists for writing settings, so it counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while the service plays this
     * list; when the track is prepared it takes the maximum from the duration, sets position and
     * times, and schedules progressUpdater while playing.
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
                    // -1 from the service means no position yet, shown as 0 and 0:00; a duration
                    // of -1 likewise shows 0:00 as total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A drag seeks only if this list is still
                // playing at that moment, since the service may have switched lists since the
                // listener was set; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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
     * Stops the blink and forces the time visible, since a tick may have left it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the list in the manager's static field before starting it, because the save request
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.SAVE", null,
                this, Audio191053_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                Audio191053.PLAYLIST_FILE_NAME);

        Audio191053_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Redraws both indicators from the stored modes without changing any playlist.
     */
    private void applyModes() {
        ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu of a row. Each entry's group id selects the action and its item
     * id carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(
                        6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device, matching the check in
            // setSound.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(
                        1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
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
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks parentChecker whether a screen from APP_PARENT_CLASSES can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, APP_PARENT_CLASSES);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, a pending request moves on to the storage permission step
     * if writing is now allowed; otherwise it is dropped. super always runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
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
                // Play gives the service our playlist first, so the play action starts this list
                // even if the service held another.
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        audioService.setPlaylist(currentPlaylist);
                    }
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the list's current index, or without a playlist the service's own
                    // current track.
                    int trackIndex = currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() : -1;
                    serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);

                    Bundle extras = new Bundle();
                    // The player type extra is always 0 here, as in the start intent sent from
                    // onStart.
                    extras.putInt("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    serviceIntent.putExtras(extras);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With this list playing, previous and next go to the service; otherwise only our
                // list's index moves and the rows redraw, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
                // matching toast.
                ShuffleMode oldMode = getShuffleMode();
                if (oldMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode oldMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The item id is the row position set in onCreateTrackContextMenu; -1 goes straight to
        // super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: the write-settings screen if
                // needed, then the storage permission, then setSound.
                case 1:
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStoragePermission(1, position);
                        } else {
                            setStatusAndBindSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStoragePermission(2, position);
                        } else {
                            setStatusAndBindSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestStoragePermission(3, position);
                        } else {
                            setStatusAndBindSettings(3, position);
                        }
                    }
                    break;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With a bound cache service the download is called directly;
                                // otherwise the DOWNLOAD intent starts the cache service. The
                                // AUTOPLAY true extra here matches the third argument of download.
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        item2.uri);
                                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                        true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem item3 = currentPlaylist.getItem(position);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Plain download: the same two routes as above, with autoplay
                                // false.
                                cacheService.download(item3.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        item3.uri);
                                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item4 = currentPlaylist.getItem(position);
                        if (item4 != null) {
                            cacheService.cancelDownload(item4.uri);
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file, directly or through the DELETE intent when the
                    // cache service is not bound.
                    if (currentPlaylist != null) {
                        AudioItem item5 = currentPlaylist.getItem(position);
                        if (item5 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item5.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        item5.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 4:
                    // Shares the text built by getListeningText, or the fallback name when it is
                    // empty; a missing item or playlist shows an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppStrings.get
                                                    (this, fallbackNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Remembers the item and shows the progress dialog; onPrepareDialog then
                    // starts the fetch that fits the item.
                    if (currentPlaylist != null) {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Group 16 pauses and group 17 stops, but only when the row is the current
                    // track of this list in the service.
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());

                        if (playlistsMatch && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());

                        if (playlistsMatch && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets the saved position: for the current track the service seeks to 0 as
                    // well, and the cache progress is zeroed when the cache service is bound; the
                    // rows redraw if anything changed.
                    if (audioService != null && currentPlaylist != null) {
                        boolean updatePlaylist = false;
                        boolean playlistsMatch = currentPlaylist.isSameAs(audioService.getPlaylist());

                        if (playlistsMatch && currentPlaylist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            updatePlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, then decides
     * where the playlist comes from: a cached load or a direct build from the arrays when the
     * manager is idle, or waiting for the manager's broadcast when it is busy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio191053_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean retrieving = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // A saved track info item means a fetch was cut short by recreation.
                retrieving = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every create, so a refresh never carries over from an earlier instance.
        refreshPending = false;

        if (!Audio191053_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio191053_track_types,
                    R.array.Audio191053_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // With the info dialog showing or a fetch pending, 0 is passed instead of the
                // 24-hour limit.
                loadPlaylist(!showingTrackInfo && !retrieving ? PLAYLIST_CACHE_MILLISECS : 0);
            } else {
                // A list that needs no expansion is built directly from the arrays with the stored
                // modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio191053_track_files,
                        R.array.Audio191053_track_titles,
                        R.array.Audio191053_track_descriptions,
                        R.array.Audio191053_track_types);
                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // On recreation the saved playlistExpandable and needRefresh are kept; only a fresh
            // start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio191053_track_types,
                        R.array.Audio191053_track_files);

                needRefresh = playlistExpandable;
            }

            boolean expanding = Audio191053_PlaylistManager.isExpanding(this);
            if (expanding) {
                // The refresh menu shows the spinner once it exists, through progressPending.
                showProgress();
            }
        }

        // Makes the volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme colours until onToolbarSwatchReady supplies the real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        TrackInfoTask task = trackInfoTask;
                        if (task != null) {
                            task.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder trackInfoBuilder =
                        new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children; the dialog is built once and refilled on each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoBuilder = trackInfoBuilder.setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action or removes it, and keeps
     * refresh only when needRefresh is set, replaying any spinner request made before the menu
     * existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.
                            SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // A prepared service supplies the text, whichever list it plays; a remote current
                // item adds its URI. Without a prepared service, our list's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null && activeItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += activeItem.uri;
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) {
                    text = getListeningText(currentPlaylist.getCurrentItem());
                }
                // An empty result falls back to the app name from AppStrings.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppStrings.get(this, fallbackNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt by a fresh expansion.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they go to super.
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the first visible row, playback state and current index when the screen is left.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the stored fields. Each section with empty text hides
        // its heading, line and text; a missing title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.
                            findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.
                            findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.
                            findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.
                            findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.
                            findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.
                            findViewById(R.id.description_text);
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

                            final ScrollView scrollView = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the text has not been laid out yet;
                                // scrolling now would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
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
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the fetch that fits the item: Shoutcast data for a live stream, embedded
            // metadata for an asset, or HTTP metadata for anything else. Each task reports through
            // a listener that leads to showTrackInfo.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network and shows the item's own
                    // data straight away.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackLoadListener listener = new TrackLoadListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String assetPath = item.uri;
                            String folderPath = currentPlaylist != null ?
                                    currentPlaylist.folder : null;
                            // A playlist folder is put in front of the asset path: folder "music"
                            // and URI "a.mp3" give "music/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }

                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd = assetManager.openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item to fetch, an error toast is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks OFF.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int itemIndex;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    itemIndex = R.id.shuffle_mode_off;
                } else {
                    itemIndex = R.id.shuffle_mode_on;
                }

                item = shuffleMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int itemIndex;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;
                }

                item = repeatMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types used by requestStoragePermission; only a
        // granted first result sets the sound.
        switch (requestCode) {
            case 1: { // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared in every case, including codes handed to super.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's stored status decides: EXPANDED starts a new
        // expansion, SAVED loads the saved file; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio191053_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_MILLISECS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is saved.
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
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services, registers each receiver once, and refreshes the seek
     * bar; the bar stays disabled until onServiceConnected calls updateSeekBar again.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START",
                    null, this, AudioService.class);
            Bundle extras = new Bundle();
            extras.putInt("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            intent.putExtras(extras);

            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The playback receiver goes through registerAppReceiver, while the other two use
                // registerReceiver directly.
                registerAppReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter audioPlaylistIntentFilter =
                    new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            audioPlaylistIntentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            audioPlaylistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, audioPlaylistIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioPlaylistIntentFilter =
                    new IntentFilter("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioPlaylistIntentFilter.addAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioPlaylistIntentFilter.addAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioPlaylistIntentFilter.addAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioPlaylistIntentFilter.addAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.ERROR");
            audioPlaylistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioPlaylistIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the list unless the manager is already saving or expanding, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio191053_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested, even if onServiceConnected has not run yet.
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink restarts from onServiceConnected when the service is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing these makes the next updateSeekBar look the views up again and take the title
        // from the service.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * A swatch of -1 leaves the control background as it is; the text colour is passed on, where
     * -1 means the theme default.
     */
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(DEFAULT_CONTENT_VIEW);
    }
}
