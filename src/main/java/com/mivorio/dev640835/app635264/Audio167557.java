/*
 * An Android screen that lists this screen's tracks, controls a bound playback service, and
 * mirrors the service's state in a control bar with play/pause buttons, a seek bar, time labels
 * and shuffle and repeat indicators. At creation the track list is either built at once from
 * resource arrays or requested from a playlist manager service, whose broadcasts later install the
 * loaded or expanded list. Broadcasts from the playback service drive the control bar, and a
 * self-reposting runnable polls the play position once a second while playback runs. onStart binds
 * the playback and cache services and registers three receivers; onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes are kept in a shared preferences file and pushed to
 * both the local and the service's playlist. A per-track context menu opens a track info dialog,
 * manages cached downloads, shares text and sets sounds through a permission flow.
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

public class Audio167557 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Turns playback service broadcasts into control bar updates. Every action is dropped unless
     * the service is playing this screen's playlist, so a service busy with another list leaves
     * these controls untouched; broadcasts that arrive before the service connects are also
     * dropped, and onServiceConnected catches up by calling updateSeekBar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist is false when audioService or playlist is null, so this gate also
            // covers the time before the service binding completes.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent, so the sender must always
                // include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Stopped resets position and time to zero, shows the play button, and stops the
                // pause blink while forcing the time label visible so it cannot be left hidden
                // halfway through a blink.
                case Stopped:
                    // onStop clears seekBar, so the view is looked up again here before it is
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already shows the no_track placeholder;
                    // statusText holds whatever setTrackTitle last wrote, even when the view was
                    // missing.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing goes through updateSeekBar, which sets the maximum from the duration and
                // restarts the one-second position poll.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused keeps the current time on screen but starts blinking it through
                // blinkController.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                // Preparing shows the service's new title at once and switches to the pause button
                // before audio starts, then resets position and time for the incoming track.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkController != null && currentTimeView != null) {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }

                // Every state change redraws the whole list so row indicators follow the service;
                // recyclerView is assigned in onCreate and is dereferenced here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra and defaults to 0; the label
                // text comes from TimeFormatter with the same value.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text becomes the no_track placeholder; a real text received
                // while the service reports Stopped is blanked instead, unless the title already
                // shows the placeholder, which matches how the Stopped branch clears the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            }
            else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for this playlist with the files
     * on disk and with the playback service's current track, returning a Boolean that tells
     * onPostExecute whether the list needs redrawing. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio167557 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh;
            // Both a playlist and a bound cache service are needed; without either the task
            // returns false and changes nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a playback service the pass also resets or sets per-track play states; the
                // else branch below only checks downloaded files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in as
                    // the current item, and playingThisPlaylist then keeps the current-track
                    // branch below from running.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    refresh = false;
                    // isCancelled is checked on every iteration, so the cancel(true) issued in
                    // onStop ends the loop early instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // a cached entry whose file is gone (or caching is off) is no longer cached
                                if (cacheitem.downloaded && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Auto-download starts queued entries, but only those that are
                                // downloadable and not live streams.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioitem.uri, false, false);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; this runs even when the
                            // cache service has no record for the uri.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only stale downloaded flags are cleared, using
                    // the same missing-file test as the branch above.
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded && !(cachingEnabled && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audiocacheservice = activity.audioCacheService;
                }
                refresh = false;
            }
            // The result is boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // Nothing is redrawn after cancellation or when the pass made no change.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed the track info dialog in onPrepareDialog; they are filled by
     * showTrackInfo or the metadata callback and saved in the instance state so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog is up; it is saved as
     * GettingTrackInfo, and its presence after recreation lowers the playlist load's maximum age
     * to zero in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup returned no info; a later info request for the same uri
     * shows basic details without starting another lookup.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that hosts the progress spinner; null while the options menu has not been
     * built or refresh is hidden.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays the request.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be shown; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's track list; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so later changes reach both.
     */
    private Playlist playlist;
    private PlaylistLoader cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private static boolean defaultEnabled = true;
    private static ParentChecker themeHelper = new ParentChecker();
    private int toolbarColor;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color for active controls; applyTheme replaces it with the toolbar theme's foreground or a
     * supplied swatch color.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Color for inactive indicators, such as shuffle off or repeat off; applyTheme derives it from
     * iconColor.
     */
    private int tintColor = 0xdfffffff;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private String statusText;
    /**
     * serviceBound is true between the connection callbacks; bindRequested is set as soon as
     * bindService is called, so onStart does not bind again before the connection arrives, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which sound and share entries the track context menu offers and which of
     * its selections are acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink; each tick of blinkController flips it and the time label's
     * visibility.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Receives the playback service, takes the instance out of the binder's serviceReference, then
     * brings the seek bar, blink state, playlist and indicators up to date.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this playlist when the screen connects resumes
            // the time label blink.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                blinkController.start();
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs this one, its
                // instance is adopted so both share one current index and state; if it holds none
                // or an empty list, this screen's list is handed over with autoplay off.
                if (playlist1 != null && playlist1.size() != 0) {
                    if (playlist.isSameAs(playlist1)) {
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter1 = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter1 != null)
                            adapter1.setPlaylist(playlist1);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // playOnConnect starts the first track once and is then cleared so a later
                // reconnect does not restart playback.
                if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Indicators are refreshed from the saved modes rather than from the service.
            updateShuffleIndicator(Audio167557.this.getShuffleMode());
            updateRepeatIndicator(Audio167557.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Receives the cache service and passes it this screen's cache file name; disconnecting clears
     * the bound flag and cacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestPlay("Audio167557_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    int colorIndex = -1;
    private boolean retainingInstance;
    private boolean playOnConnect;
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Blink tick: the runnable shows or hides the current time label depending on blinkOn and then
     * flips it; the timing lives in BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Position poll that writes the service's position into the seek bar and time label and
     * reposts itself after 1000 ms only while the service reports playing, so polling stops by
     * itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getPosition();
                // A position of -1 is shown as 0:00 rather than formatted.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };


    /**
     * Installs the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager; a
     * NOT_LOADED result starts a fresh expansion, and errors clear the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                RepeatMode repeatmode;
                ShuffleMode shufflemode;
                Playlist loadedPlaylist;
                // Decided before playlist is replaced: the service should receive the new list
                // when it exists and either has no list or holds one that isSameAs the current
                // list. For example, a null service gives false, and a service with a null
                // playlist gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                else
                    updateService = true;
                // Modes are read from preferences first so the incoming list takes the user's
                // current shuffle and repeat choices, not those stored with the list.
                repeatmode = Audio167557.this.getRepeatMode();
                shufflemode = Audio167557.this.getShuffleMode();
                // The list is handed over through the manager's static current-playlist slot, not
                // through the broadcast intent.
                loadedPlaylist = Audio167557_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before the adapter is refreshed.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list, with the current modes, is written back to the playlist
                    // file.
                    savePlaylist();
                    if (updateService) {
                        // updateService can only be true with a non-null audioService, so this call
                        // needs no separate check.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles the EXPANDED broadcast the same way as LOADED but without saving, since
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden even when no list came back.
                boolean updateService;
                RepeatMode repeatmode;
                ShuffleMode shufflemode;
                Playlist expandedPlaylist;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                else
                    updateService = true;
                repeatmode = Audio167557.this.getRepeatMode();
                shufflemode = Audio167557.this.getShuffleMode();
                expandedPlaylist = Audio167557_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                return;
            else if ("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws for an unknown name, and
                // only ERROR_EXPANDING has an effect here, clearing the spinner.
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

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
        }
    }

    /**
     * Builds the share text for one track: the title, then details in parentheses, then the uri for
     * web items. For example, title "Song", artist "Band", empty album, year "1999" and web uri "u"
     * give "Song (Band, 1999) u". Without a title the uri (or "") is used alone, and neither
     * details nor uri are added. A null item also yields an empty string. A non-empty result is
     * wrapped in the listening_to string; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text;
        boolean hasAlbum;
        boolean hasYear;

        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    text = audioItem.uri;
                else
                    text = "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Separators go only between present parts; for example, artist "Band" and year
                // "1999" with no album give "Song (Band, 1999)", and year alone gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else
                    if (hasYear)
                        text = text + year;
                    text = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioItem.uri;
                }
            }
        } else {
            text = "";
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Chooses the control colors and paints the control bar. An argument of -1 means the icon
     * color comes from the toolbar theme's foreground color; any other value is used as is. The
     * inactive tint starts equal to the icon color and is replaced by the theme's inactive variant
     * when the theme attribute resolves.
     */
    private void applyTheme(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (j != 0)
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, j));
        } else {
            iconColor = i;
        }
        tintColor = iconColor;
        // The parameter is reused to hold the resolved toolbar theme attribute; 0 means it did not
        // resolve and the tint keeps the icon color.
        i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (i != 0)
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, i), iconColor);
        // Every control is looked up and null-checked because the control bar comes from a
        // ViewStub that may not have been inflated.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null){
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null){
            textview.setTextColor(iconColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(iconColor);
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor when a mode is active.
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(iconColor);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the playlist file. An empty shell carrying the playlist id, modes and owner class is
     * placed in the manager's static slot first, the EXPANDED handler reads the result back from
     * that slot, and the spinner stays up until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167557_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.playlistId = "Audio167557/playlist_635264_640835_167557";
        playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClass = getClass().getName();
        Audio167557_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        // The four resource arrays (files, titles, descriptions, types) are passed by id so the
        // manager can read them itself.
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167557_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167557_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167557_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167557_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio167557_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound and 4 alarm sound;
     * the char literals are the ints 2 and 4. Any other value throws IllegalArgumentException,
     * including 3, which is a permission code that requestRingtonePermission converts to type 4.
     */
    private String getRingtoneTypeName(int typeRingtone) {
        String typeName=null;
        switch (typeRingtone) {
            default:
                throw new IllegalArgumentException("Invalid type: " + typeRingtone);

            case '\004':
                typeName = getString(R.string.alarm_sound);
                break;
            case '\002':
                typeName = getString(R.string.notification_sound);
                break;
            case 1:
                typeName = getString(R.string.ringtone);
                break;
        };

        return typeName;
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping the
     * playlist into it later, then scrolls to the row index saved by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio167557));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the activity's private preferences, the same store
            // savePlaylistState writes listIndex to.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int firstVisible = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }
            // A pending playOnConnect starts track 0 when the service is stopped, or when it is
            // paused on a list that isSameAs does not match; it is cleared afterwards whether or
            // not playback started.
            if (playOnConnect && playlist != null && audioService != null) {
                boolean doPlay=false;
                boolean isChanged = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    doPlay = true;
                } else {
                    if (audioService.isPaused() && !isChanged) {
                        doPlay = true;
                    }
                }

                if (doPlay) {
                    playTrack(0);
                }

                playOnConnect = false;
            }

        }
        return;

    }


    /**
     * Repeat mode comes from REPEAT_MODE in the shared preferences file, defaulting to OFF.
     * Because getString returns the default when the key is absent and valueOf returns a value or
     * throws, the fallbacks below apply only when prefs is null; a stored unknown name throws
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode=null;

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()) );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();

                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Shuffle mode follows the same scheme with the PLAYLIST_MODE key and SEQUENTIAL as default;
     * the playlist and service fallbacks likewise apply only when prefs is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode=null;

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()) );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's preferences; nothing is stored while layoutManager is null.
     */
    private void savePlaylistState() {
        int pos = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as row 0.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                    pos = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings!=null) {

                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {

                    editor.putInt("listIndex", pos);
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
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one; the receivers and the prev, next and seek handling use it as their gate.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlayList= false;
        if (audioService != null && playlist != null) {
            playingPlayList = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingPlayList;
    }

    /**
     * A null uri gives false, so a live stream item without a uri skips the lookup just like the
     * last failed uri.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks the file on disk at the cache service's path for the uri; an unbound cache service or
     * an empty uri gives false without touching the file system.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as cellular; only a device reporting PHONE_TYPE_NONE gives
     * false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isOnCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean onCellular = tm == null || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
        return onCellular;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; before the menu exists the
     * request is remembered in progressPending so onCreateOptionsMenu can replay it.
     */
    private void showProgressIndicator() {
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
                progressPending = false;
            } else {
                progressPending = true;
            }
        }


    /**
     * Restores the refresh item and drops any remembered spinner request.
     */
    private void hideProgressIndicator() {

        if (refreshMenuItem!= null){
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending=false;

    }

    /**
     * The playlist to save is handed to the manager through its static slot, then the SAVE request
     * names the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.SAVE", null, this, Audio167557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio167557_playlist.json");
        Audio167557_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds no list, the new list is handed over as is without any index
            // or state carried across.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so this compares the service list
                // with the new list; if they do not match but isSameAs says they are the same
                // playlist, the service's current track is carried over, and if isSameAs also
                // fails the method returns without giving the service the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 3 but the item at 3 is not the
                    // service's current item, so the item is searched for in the new list by
                    // indexOf and then by uri; the result is applied only if isValidIndex accepts
                    // it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied into the new list so rows reflect whether
                // it is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new list is handed over with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }



    /**
     * Refreshes the seek bar, time labels and play/pause buttons from the service. The bar is
     * enabled only while the service plays this playlist; a new listener is installed on each
     * call, and the once-a-second poll is started while playing.
     */
    private void updateSeekBar() {
    // The view is looked up on every call because onStop clears seekBar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {

        if (audioService!= null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            // Until the service is prepared, max and duration are not read and the bar just sits
            // at 0.
            if (audioService.isPrepared()) {

                seekBar.setMax(audioService.getDuration());

                // A null trackTitleView means playTrack or onStop dropped the view, so the title
                // is taken from the service and setTrackTitle finds the view again.
                if (trackTitleView==null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the poll in progressUpdater, which keeps reposting itself while the
                // service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater , 1000L);
                }
            } else {

                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                        // Only user drags act: programmatic progress updates from the poll or the
                        // broadcasts return here, and the service is sought only while it plays
                        // this playlist.
                        if (!fromUser || audioService==null)
                        {
                            return;
                        }
                        if (Audio167557.this.isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

            // audioService is non-null here because isPlayingPlaylist returned true.
            updatePlayPauseButtons(audioService.isPlaying());

        } else
            seekBar.setEnabled(false);
    }
}



    /**
     * Shows the pause button only when playing is true and the service plays this playlist;
     * otherwise the play button shows. For example, playing true while the service plays another
     * list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playTrackIsCurrent=false;

        if (playing) {
            if (isPlayingPlaylist()) {
                playTrackIsCurrent=true;

            }
        }
        if (playButton==null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton!=null) {
            if (playTrackIsCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton==null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton!=null) {
            if (playTrackIsCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * Starts a track of this playlist through the service: the index is set on the list, the item
     * is read through the adapter, and the play request carries the index. Nothing is sent when
     * the adapter yields no item or the service is not connected; recyclerView must already be set
     * up.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The index is set before the item lookup so the list's selection changes even if the
            // service is missing.
            playlist.setCurrentIndex(track);
        }
        AudioItem audioitem=null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter!=null) {
            audioitem = (AudioItem) adapter.getItem(track);
        }

        if (audioitem != null && audioService != null)
        {
        audioService.setPlaylist(playlist);
        audioService.startIndex=0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", track);
        startService(intent);
        // Dropping the cached title view makes the next updateSeekBar take the title from the
        // service.
        trackTitleView=null;

        // An unbound screen binds with the same play intent, and onServiceConnected then refreshes
        // the controls; a bound one refreshes now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
        }
    }

    /**
     * Asks the manager to load the playlist file if it is younger than the given age in
     * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0
     * when the track info dialog was open or pending.
     */
    private void loadPlaylist(long MaxAgeMilliecs) {
        Intent loadIntent = new Intent("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.LOAD", null, this, Audio167557_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio167557_playlist.json");
        loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMilliecs);
        startService(loadIntent);
    }

    /**
     * Second step of setting a sound: external storage write permission. The pending type and
     * track are stored first so the permission result can finish the job; with the permission
     * held, the permission code is mapped to a sound type (3 to 4, 2 to 2, 1 to 1) and
     * setAsRingtone runs at once.
     */
    private void requestRingtonePermission(int perm, int track) {
        pendingPermissionType = perm;
        pendingPermissionTrack = track;
        // A result other than 0, which is PackageManager.PERMISSION_GRANTED, means the permission
        // still has to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // When the system suggests a rationale, the request is made only after the user
            // confirms the dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    // -2 and -1 are the negative and positive dialog buttons;
                                    // showConfirmDialog routes both to this one listener, so
                                    // cancel clears the pending request and OK asks for the
                                    // permission.
                                    switch (i) {
                                        case -2:
                                            pendingPermissionType = -1;
                                            pendingPermissionTrack = -1;
                                            break;

                                        case -1:

                                            // The request code is the pending permission code,
                                            // which onRequestPermissionsResult maps back to a
                                            // sound type.
                                            ActivityCompat.requestPermissions(Audio167557.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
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
                                public final void onCancel(DialogInterface dialoginterface) {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                }
                            });
                }

            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, perm);
            }
        }
        else {
            // Example: the alarm entry sends code 3, which becomes setAsRingtone(track, 4); an
            // unknown code sets nothing but still clears the pending values.
            switch (perm) {
                default:
                    break;

                case 3:
                    setAsRingtone(track, 4);
                    break;

                case 2:
                    setAsRingtone(track, 2);
                    break;

                case 1:
                    setAsRingtone(track, 1);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }

    }

    /**
     * First step when system settings are not writable: after confirmation it opens the system
     * screen for granting that right with request code 50, and onActivityResult continues with the
     * stored type and track.
     */
    private void requestWriteSettingsPermission(final int perm, final int track) {
        pendingPermissionType = perm;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case -1:
                                // The data uri names this app's package in the package: scheme so
                                // the settings screen opens on this app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse((new StringBuilder("package:")).append("com.mivorio.dev640835.app635264").toString()));
                                startActivityForResult(intent, 50);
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
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the per-track menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected reads back; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog; groups 11, 12, 13, 18 and 19 are the cache
                // actions.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // A row without an item gets the generic title but can still show the sound and
                // share entries.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, matching the cellular
            // check setAsRingtone repeats.
            if (ringtoneEnabled && isOnCellular()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One click listener serves OK and Cancel, so listeners tell them apart by button code;
     * dismissing with back or outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the settings-write screen; if the right is now held and a sound
     * request is pending, the storage permission step follows, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, shuffling each when
     * SHUFFLE is chosen, then updates the indicator, stores PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(ShuffleMode shufflemode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
                if (shufflemode == ShuffleMode.SHUFFLE) {
                    boolean shuffle=true;
                    // The service list is not reshuffled when hasSameOrder reports it already
                    // matches the local list's order.
                    if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
                            shuffle = false;
                    }
                    if (shuffle) {
                        servicePlaylist.shuffle();
                    }
                }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }




    /**
     * statusText mirrors the last title even if the view is missing, and is saved in the instance
     * state so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView!=null)
            trackTitleView.setText(title);
    }


    /**
     * Last step of setting a sound: it requires mounted external storage, a valid track and a
     * non-live item, and refuses ringtone type 1 on a device without a phone radio, then hands the
     * item, its folder and the type to SetRingtoneService. The type must be 1, 2 or 4, because the
     * failure toasts call getRingtoneTypeName.
     */
    private void setAsRingtone(int track, int type) {
        String title;
        title = Environment.getExternalStorageState();
        // "mounted" is the value Environment.MEDIA_MOUNTED stands for.
        if (!"mounted".equals(title)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            if (playlist != null) {
                AudioItem audioitem=null;
                // An invalid index leaves the item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(track)) {
                    audioitem =  playlist.getItem(track);
                }

                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                                getRingtoneTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    }

                    else if ( !Audio167557.this.isOnCellular() && type == 1) {
                        // This branch is reached only for type 1 on a device whose isOnCellular is
                        // false.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", audioitem);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);

                    }
                } else  {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else  {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
    }






    /**
     * Unlike shuffle, repeat goes through the service's setter, then onto the local list, the
     * indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode repeatmode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; each branch returns, and an unknown id does
     * nothing.
     */
    @Override
    public void onClick(View view) {
    if (view != null) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                    // Play hands the local list, when there is one, to the service and starts at
                    // the list's current index, so the service plays whatever this screen has
                    // selected.
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex=0;
                    // TRACK_INDEX is the list's current index, or -1 when there is no local list.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track=-1;
                if (playlist!=null)
                    track = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", track);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            return;
        }
        // Pause and stop just send the service's matching action; with no service connected the
        // tap does nothing.
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        // While the service plays this playlist it moves to the previous track; otherwise only the
        // local selection moves and the list redraws, and without a list an error toast shows.
        if (id == R.id.prev) {
            if (isPlayingPlaylist() == true) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Next mirrors prev, moving the local selection with a MANUAL advance when the service is
        // elsewhere.
        if (id == R.id.next) {
            if (isPlayingPlaylist() == true) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
        if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else  {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case ONE_TRACK:
                {
                   setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                   return;
                }
            case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                }
            case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            default:
                break;

            }

            return;
        }
    }
    }


    /**
     * Runs the action chosen in the track menu. The group id picks the action and the item id is
     * the row position set in onCreateTrackContextMenu; recognized groups report handled, and an
     * item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Sound groups check the enabling flag, then go straight to the storage step if
                // settings are writable or ask for the settings right first. Example: group 3
                // leads through requestRingtonePermission(3, row) to setAsRingtone(row, 4).
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(itemId);
                            if (audioitem != null) {
                                String text = getNowPlayingText(audioitem);
                                // An item that yields no text is shared as listening_to built with
                                // AppStrings.get(this, colorIndex).
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppStrings.get(this, colorIndex)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog for that id starts
                // the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            audioitem.type.isLiveStream();
                            pendingTrackItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;
                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent starts the service with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true);
                                break;
                            }
                            Intent temp = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            temp.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem.uri);
                            temp.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(temp);
                        }
                    }
                    break;
                // Same as download-and-play but with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, false);
                                break;
                            }
                            Intent temp = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            temp.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem.uri);
                            temp.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(temp);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the selection does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resetting the position of the track being played also seeks the service to 0;
                // for any other row only the cached progress is cleared, and the list redraws when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            isChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            isChanged = true;
                        } else {
                            isChanged = false;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service when there is one, otherwise a DELETE
                // intent starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioitem.uri);
                                break;
                            }
                            Intent temp = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            temp.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem.uri);
                            startService(temp);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the control bar and list, restores saved state, then obtains the playlist in one of
     * three ways: if the manager is busy, wait for its broadcast; if the list is expandable, load
     * it from the file; otherwise build it at once from resources. Volume, banner, rotation and
     * colors follow.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio167557_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub!=null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton==null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton==null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if (imagebutton!=null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton)findViewById(R.id.next);
        if (imagebutton!=null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton!=null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton!=null)
            imagebutton.setOnClickListener(this);
        // The list view must exist in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackWasShowing = false;
    if (bundle!=null) {
        // trackWasShowing becomes true when the info dialog was open or a lookup was in flight,
        // which makes the load below ignore the saved file's age.
        trackWasShowing  = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        // The bundle keys here must match those written in onSaveInstanceState.
        lastBadHtml = bundle.getString("LastBad7Html");
        pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
        if (pendingTrackItem != null)
            trackWasShowing = true;
        trackInfoTitle = bundle.getString("TrackInfoTitle");
        trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        trackInfoArtist = bundle.getString("TrackInfoArtist");
        trackInfoYear = bundle.getString("TrackInfoYear");
        trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        trackInfoDescription = bundle.getString("TrackInfoDescription");
        trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        statusText = bundle.getString("StatusText");
        if (statusText != null)
            setTrackTitle(statusText);
        progressPending = bundle.getBoolean("StartProgressWhenActionReady");
        refreshNeeded = bundle.getBoolean("NeedRefreshAction");
        playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
        // playOnConnect starts false on every creation, so opening the screen does not start
        // playback by itself.
        playOnConnect = false;
        if (Audio167557_PlaylistManager.isLoadingOrExpanding(this) == true) {
            if (bundle == null)
            {
                // The expandable flag is computed only on a fresh start; after recreation the
                // restored values stand.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio167557_track_types, R.array.Audio167557_track_files);
            }
            // The spinner is shown only while the manager is expanding, not while it is just
            // loading.
            if (Audio167557_PlaylistManager.isExpanding(this) == true) {
                showProgressIndicator();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167557_track_types, R.array.Audio167557_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age 0 after an open info dialog; otherwise a file up to 86400000 ms old is
                // accepted.
                loadPlaylist(!showingTrackInfo && !trackWasShowing ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                Playlist tempPlaylist;
                expander.playlistId = "Audio167557/playlist_635264_640835_167557";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio167557_track_files, R.array.Audio167557_track_titles, R.array.Audio167557_track_descriptions, R.array.Audio167557_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                tempPlaylist = trackExpander.build();
                playlist=tempPlaylist;
                refreshList();
            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, linearlayout);

        WindowManager windowmanager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyTheme derive the icon color from the toolbar theme; onToolbarSwatchReady
        // may later pass a real color.
        applyTheme(-1);
    }

        /**
         * Cancels the info lookup and drops the service reference and pending item; unbinding and
         * receiver removal already happened in onStop.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            pendingTrackItem = null;
            audioService = null;
            if (blinkController != null)
                blinkController.stop();
        }


    /**
     * Creates dialog 3, an indeterminate progress dialog shown during a lookup, and dialog 2, the
     * track info view; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        switch (i) {
            default:
                dialog = super.onCreateDialog(i);
                break;

                case 3:
                    {
                        ProgressDialog progressdialog = new ProgressDialog(this);
                        dialog = progressdialog;
                        progressdialog.setMessage(getString(R.string.getting_track_info));
                        progressdialog.setIndeterminate(true);
                        // Cancelling the progress dialog cancels the task and removes the dialog
                        // so the next showDialog(3) builds it again.
                        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {


                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    Audio167557.this.removeDialog(3);
                                }
                            }
                        });

                        break;
                }

                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields; OK and cancel both clear
                // showingTrackInfo.
                case 2:
                    {
                        LayoutInflater layoutinflater = LayoutInflater.from(this);trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
                        dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                    }
                    break;
                }


        return dialog;

    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            default:
                break;

            case 2:
                // Each section is a heading, a line and a text; the values 0 and 8 are
                // View.VISIBLE and View.GONE, so an empty field hides its whole section.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        if (textview != null)
                            textview.setText(trackInfoTitle);
                    } else
                    {
                        if (textview != null)
                            textview.setText(getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(0);
                        if (lineView != null)
                            lineView.setVisibility(0);
                        if (textview != null)
                        {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(8);
                        if (lineView != null)
                            lineView.setVisibility(8);
                        if (textview != null)
                            textview.setVisibility(8);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {

                        if (headingView != null)
                            headingView.setVisibility(0);
                        if (lineView != null)
                            lineView.setVisibility(0);
                        if (textview != null)
                        {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(8);
                        if (lineView != null)
                            lineView.setVisibility(8);
                        if (textview != null)
                            textview.setVisibility(8);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {

                        if (headingView != null)
                            headingView.setVisibility(0);
                        if (lineView != null)
                            lineView.setVisibility(0);
                        if (textview != null)
                        {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(8);
                        if (lineView != null)
                            lineView.setVisibility(8);
                        if (textview != null)
                            textview.setVisibility(8);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {

                        if (headingView != null)
                            headingView.setVisibility(0);
                        if (lineView != null)
                            lineView.setVisibility(0);
                        if (textview != null)
                        {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(8);
                        if (lineView != null)
                            lineView.setVisibility(8);
                        if (textview != null)
                            textview.setVisibility(8);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(0);
                        if (lineView != null)
                            lineView.setVisibility(0);
                        if (textview != null)
                        {

                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                // The saved scroll is applied in a posted runnable so it runs
                                // after the dialog has laid out the text.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);

                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(8);
                        if (lineView != null)
                            lineView.setVisibility(8);
                        if (textview != null)
                            textview.setVisibility(8);
                    }
                }
                break;

            // Starts the lookup for the stored item; both the live stream and the file paths end
            // by closing the progress dialog and opening dialog 2.
            case 3:
                final AudioItem audioitem = pendingTrackItem;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        // Example: a lookup for stream uri U returned no info, so lastBadHtml
                        // holds U, and the next request for U goes straight to showTrackInfo with
                        // empty info.
                        if (!isDifferentFromLastBad(audioitem.uri)) {
                            showTrackInfo(audioitem, ShoutcastInfo.empty());
                        } else {

                                pendingTrackItem=audioitem;
                                // A null result records the uri in lastBadHtml before the basic
                                // details are shown.
                                ShoutcastResolver.ResolveListener trackresolvelistener = new ShoutcastResolver.ResolveListener() {
                                    @Override
                                    public void onResolved(ShoutcastInfo info) {
                                        if (info == null) {
                                            lastBadHtml = audioitem.uri;
                                        }
                                        showTrackInfo(audioitem, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // The null result that follows records the uri.
                                    }
                                };
                                ShoutcastInfoTask metadatafetchtask = new ShoutcastInfoTask(trackresolvelistener);
                                trackInfoTask = metadatafetchtask;
                                metadatafetchtask.execute(new String[] {audioitem.uri});
                            }

                    } else {
                        // Non-stream items read embedded metadata, from the packaged asset or over
                        // HTTP.
                        pendingTrackItem = audioitem;
                        TrackInfoListener trackinfocallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null result turns every field into ""; individual fields of a
                                // non-null result may still be null, and only the title is checked
                                // below.
                                final String title = trackInfo != null ? trackInfo.title : "";
                                final String album = trackInfo != null ? trackInfo.album : "";
                                final String artist = trackInfo != null ? trackInfo.artist : "";
                                final String year = trackInfo != null ? trackInfo.year : "";
                                // The task and pending item are cleared before the UI is updated,
                                // so onSaveInstanceState no longer saves a pending lookup.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty metadata title falls back to the item's own
                                            // title; no stream info is shown for files.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioitem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio167557.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioitem.isAsset()) {
                            AssetMetadataTask assetmetadatatask = new AssetMetadataTask(trackinfocallback);
                            trackInfoTask = assetmetadatatask;
                            try {
                                String uri = audioitem.uri;
                                String assetName = playlist != null ? playlist.folder : null;
                                // The asset path is folder/uri, or the uri alone when the folder
                                // is null or empty; for example folder "tracks" and uri "a.mp3"
                                // give "tracks/a.mp3".
                                String assetPath = assetName != null && !"".equals(assetName) ? assetName + "/" + uri : uri;
                                assetmetadatatask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException ioexception) {
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own title and description.
                                ioexception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioitem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            HttpMetadataTask httpmetadatatask = new HttpMetadataTask(trackinfocallback);
                            trackInfoTask = httpmetadatatask;
                            httpmetadatatask.execute(new String[] {audioitem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // just removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });

                    }
                }
            }


    }


    /**
     * Shows the info dialog for a stream. It clears the in-flight state, then on the UI thread
     * closes the progress dialog, fills the title and stream block from the info, blanks artist,
     * album and year, and opens dialog 2.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            final AudioItem audioitem = audioItem;
            final ShoutcastInfo info=shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Lines are joined with the platform line separator; two of them put the
                    // current song under the item title.
                    String separator = System.getProperty("line.separator");
                    // The empty info is compared by reference, so ShoutcastInfo.empty() and null
                    // both give the plain title and an empty stream block.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioitem.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioitem.title;
                        }
                        Object listenerCounts[] = {
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        };
                        // The stream block lists, one per line: online if status is nonzero, else
                        // offline; current and unique listeners; peak listeners; maximum
                        // listeners; bitrate.
                        trackInfoShoutcast = (new StringBuilder()).append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator).append(getString(R.string.metadata_current_listeners, listenerCounts)).append(separator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                                Integer.valueOf(info.peakListeners)
                        })).append(separator).append(getString(R.string.metadata_max_listeners, new Object[] {
                                Integer.valueOf(info.maxListeners)
                        })).append(separator).append(getString(R.string.metadata_bitrate, new Object[] {
                                Integer.valueOf(info.bitrate)
                        })).toString();
                    }
                    else {
                        trackInfoTitle = audioitem.title;

                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";


                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = audioitem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio167557.this.showDialog(2);
                    isDifferentFromLastBad(audioitem.uri);
                    return;
                }

            });

        }
    }

    /**
     * Pins share to the action bar or removes it, keeps refresh only when refreshNeeded, and
     * replays a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem!=null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before showProgressIndicator, which otherwise only records
        // the request again.
        if (refreshNeeded)

        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgressIndicator();
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument onCreateOptionsMenu of the base class is used to finish the menu.
        boolean created = super.onCreateOptionsMenu(inflater, menu, false);
        return created;
    }


    /**
     * Handles the options menu. Shuffle items deliberately report unhandled so the superclass also
     * sees them; repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        int id = menuitem.getItemId();
        handled=true;
        // Refresh first saves the scroll position so refreshList can restore it after the
        // expansion arrives.
        if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            String text = "";
            // Example: a prepared service whose now-playing text is "Song" and whose remote item
            // has uri "u" shares listening_to("Song") followed by " u"; the no_track placeholder
            // is not shared as a title.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && (!nowPlaying.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, new Object[] {
                            nowPlaying
                    });
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the local current item's text from getNowPlayingText
                // is used.
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text;
            // Empty text falls back to listening_to built with AppStrings.get(this, colorIndex),
            // as in the context menu share.
            if (text.length() == 0) {
                shareText = getString(R.string.listening_to, new Object[] {
                        AppStrings.get(this,  colorIndex)
                });
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
        } else if (id == R.id.shuffle_mode_on) {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
        } else if (id == R.id.shuffle_mode_off) {

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist!= null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist!= null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist!= null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
            if (!handled)
                handled = super.onOptionsItemSelected(menuitem);
        return handled;
    }

    /**
     * Saves the list's scroll position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }




    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes; an unknown shuffle
     * mode leaves shuffle_mode_on checked, and an unknown repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem stopMenuItem;

        stopMenuItem = menu.findItem(R.id.shuffle_mode);
        if (stopMenuItem != null)
        {
            SubMenu shuffleSubMenu = stopMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                int checkedMenu = R.id.shuffle_mode_on;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    checkedMenu = R.id.shuffle_mode_off;
                } else  if (shuffleMode == ShuffleMode.SHUFFLE){
                    checkedMenu = R.id.shuffle_mode_on;
                }

                if (stopMenuItem != null) {
                    stopMenuItem=shuffleSubMenu.findItem(checkedMenu);
                    if (stopMenuItem != null)
                        stopMenuItem.setChecked(true);
                }
            }
        }

        stopMenuItem = menu.findItem(R.id.repeat_mode);
        if (stopMenuItem != null)
        {
            SubMenu shuffleSubMenu = stopMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int checkedMenu = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        checkedMenu = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedMenu = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedMenu = R.id.repeat_mode_single;
                        break;
                    default:
                        checkedMenu = R.id.repeat_mode_off;
                        break;
                }

                if (stopMenuItem != null) {
                    stopMenuItem=shuffleSubMenu.findItem(checkedMenu);
                    if (stopMenuItem != null)
                        stopMenuItem.setChecked(true);
                }
            }
        }

        boolean returnval = super.onPrepareOptionsMenu(menu);
        return returnval;
    }

    /**
     * The request code is the permission code from requestRingtonePermission; when granted, it is
     * mapped to the sound type (3 to 4, 2 to 2, 1 to 1), and the pending values are cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, 4);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, 2);
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, 1);
                }
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list, the manager's saved status decides: EXPANDED starts another
     * expansion, SAVED reloads the file with a one-day maximum age, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
            if (playlistExpandable) {
                AdManager.resume();

                PlaylistStatus status = Audio167557_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
}

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog, lookup, spinner, refresh and title state under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is shown; otherwise the last stored
        // trackInfoScrollY is not written at all.
        if (showingTrackInfo && trackInfoView!=null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }


    /**
     * Binds the playback service with its START action unless bound or already requested, binds
     * the cache service, registers the three receivers that are not yet registered, then refreshes
     * the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The result of bindService is stored in cacheBound, so a bind that fails is tried
            // again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so a start after a stop registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Brings the controls up to date in case the service is already connected.
        updateSeekBar();

    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache pass, unbinds both
     * services, unregisters the receivers and drops cached views so they are looked up again on
     * the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio167557_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested also triggers the unbind because bindService may have been called before
        // the connection arrived.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // These views are looked up again lazily; updateSeekBar and setTrackTitle handle the null.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();

    }

    /**
     * The first argument is the toolbar color, -1 meaning none, and it repaints the control bar;
     * the second goes to applyTheme, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String s) {
        if (totalTimeView==null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * One Toast instance is reused so rapid toggles replace the message instead of queueing new
     * toasts; 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blink and poll code share this cached view.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS draw the active color with their own icons; OFF and any other value
     * draw the plain repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatmode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
            switch (repeatmode)
            {
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * SHUFFLE only recolors the current icon to the active color; other modes reset the icon and
     * use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            switch (shufflemode)
            {
                case SHUFFLE:
                    imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Base class hook that supplies this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


}
