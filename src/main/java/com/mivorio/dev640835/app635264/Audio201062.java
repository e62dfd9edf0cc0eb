/*
 * Shows one fixed audio playlist as a scrollable list with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService that does the actual playing. The playlist
 * is either built at once from resource arrays or loaded and expanded by the
 * Audio201062_PlaylistManager service, whose results return as broadcasts to
 * PlaylistManagerReceiver and are handed to the player through syncServicePlaylist. Playback,
 * position and title broadcasts from the player reach AudioServiceReceiver, which updates the seek
 * bar, title, buttons and the blinking time text. The fields playlist, audioService and
 * audioCacheService are shared by these handlers; onStart binds both services and registers the
 * receivers, onStop undoes them, so handlers must cope with either service reference being null.
 * Context-menu actions set ringtones, share text, show track details or manage cached downloads,
 * going through permission prompts first where needed.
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
 * Listens for clicks on its own control buttons and for row clicks and row context menus from
 * PlaylistAdapter, which is constructed with this activity in refreshTrackList.
 */
public class Audio201062 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the player service's broadcasts registered in onStart and mirrors them on
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The whole body is gated on the service holding a playlist that matches ours, so
            // broadcasts about some other playlist the service is on, including its errors, leave
            // this screen untouched.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws IllegalArgumentException for any other string and
                    // NullPointerException when the extra is missing.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing passes true so the pause button shows while the track loads,
                        // and the bar and time go back to zero before a duration is known;
                        // updateSeekBar sets the real maximum once Playing arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // Stopped blanks the title unless it currently reads the no_track text, so
                        // the "no track" message survives but the finished track's name is
                        // removed.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        // Playing rereads duration and position through updateSeekBar, which also
                        // starts the one-second progressUpdater loop that keeps going while the
                        // service reports playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            break;
                        // Paused brings back the play button and makes the current-time text blink
                        // until a later state calls stopBlinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();

                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after any state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra uses the same units as the duration updateSeekBar set
                        // as the bar's maximum; a missing extra moves the bar to 0 and shows the
                        // formatted zero time.
                        int pos = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A null or empty text shows the no_track string. A non-empty text is blanked
                    // while the service is stopped and the title shows anything other than
                    // no_track; for example, after Stopped has cleared the title to "", a late
                    // text "Song" stays hidden because "" differs from no_track.
                    String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // This branch runs only for ERROR, since the TRACK_CHANGED test is implied by
                    // the ERROR test; a null message leaves the current title in place.
                    String error = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }
    //endregion

    //region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the results of the load, expand and save requests that loadPlaylist,
         * expandPlaylist and savePlaylist send to the playlist manager service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, so it compares the service's list
                // with the old activity list. A bound service with no playlist counts as matching;
                // an unbound service (audioService null) does not.
                boolean haveMatchingPlaylists =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // The saved preference modes overwrite whatever modes the loaded playlist carried,
                // so the user's last choice wins over the file.
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static current playlist rather than
                // in the broadcast; a null here skips every UI update for this broadcast.
                final Playlist p = Audio201062_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn so the new playlist already carries the
                    // index of the track the service is on when rows are bound.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist back with the preference modes
                    // applied.
                    savePlaylist();
                    // When the service was on the old activity list, or had none, it is given the
                    // new instance and its startIndex reset to 0, as elsewhere in this class when
                    // a playlist is handed over.
                    if (haveMatchingPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A paused player on this playlist gets its blinking time text back, which
                        // a freshly created screen would otherwise not show.
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state =
                                    audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is expanded from resources; the outcome
                // arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch except that nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding, and the refresh
                // progress is hidden even when no playlist came back.
                boolean haveMatchingPlaylists =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audio201062_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (haveMatchingPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR; PLAYLIST_SAVED gets no handling. The status extra must
                // name a PlaylistStatus constant or valueOf throws, and only ERROR_EXPANDING ends
                // the refresh progress so a failed expansion does not leave the spinner running.
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    //endregion

    int shareTemplateId = -1;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The ringtone request carried through permission prompts: type 1 ringtone, 2 notification, 3
     * alarm (the context-menu group ids), with -1 meaning nothing pending. Both fields go back to
     * -1 once the request ends by a grant, a refusal or a cancelled dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Root view of track-details dialog 2; created in onCreateDialog, filled in onPrepareDialog,
     * and read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-details state: whether dialog 2 is up, its scroll offset and the texts it shows. All
     * of it is saved in onSaveInstanceState and restored in onCreate so the dialog can be refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched while progress dialog 3 is up; set before
     * showDialog(3), read in onPrepareDialog, and cleared by showTrackInfo, by cancelling dialog 3
     * or by a failed asset open.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI, or error HTML, that a live-stream lookup last failed on; hasChangedHtml compares a
     * URI against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Background task reconciling cache entries with the list; onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * When true, the next refreshTrackList with a connected service, or the next player
     * connection, starts track 0 and clears the flag; onCreate sets it false.
     */
    private boolean reloadOnResume;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, after which index and mode changes made here act on the object the
     * player also holds.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Colour reported by onToolbarSwatchReady, applied as the controls background.
     */
    private int toolbarColor;

    /**
     * True when the track types need expansion by the manager; decides whether the refresh action
     * appears and whether onStop and onRestart save or reload through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private PlaylistLoader playlistLoader;

    /**
     * One Toast reused by showToast so messages replace one another instead of stacking.
     */
    private Toast toast = null;

    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
     * compared against the no_track text.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, or null before the menu exists or after it was removed;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Starting tints, kept until applyToolbarTheme replaces them from onCreate; accentColor is
     * used for active controls and iconTint for inactive shuffle and repeat icons.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it; also saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so it does not bind twice, and onStop unbinds when either is
     * set, even if the connection never arrived.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private AudioService audioService;
    /**
     * Holds the return value of bindService, so true means a binding was accepted;
     * audioCacheService itself is set only when cacheConnection fires.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Static, so its state is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstLaunch = true;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkOn = false;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * The manager takes the playlist from its static current-playlist slot, not from the intent,
     * so setCurrentPlaylist must run before startService. The file name must match the one
     * loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.SAVE",
                null,
                this,
                Audio201062_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201062_playlist.json");
        Audio201062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls swap the adapter's playlist so rows are
     * rebound. The scroll position comes from "listIndex", written by savePlaylistState, and
     * defaults to row 0.
     */
    private void refreshTrackList() {
        RecyclerView rv = recyclerView;
        if (rv != null) {
            PlaylistAdapter adapter;

            if (rv.getAdapter() == null) {
                rv.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio201062));
            } else {
                adapter = (PlaylistAdapter)rv.getAdapter();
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

            // Acts only once the player service is connected; otherwise the flag stays set and
            // onServiceConnected handles it. A stopped player starts track 0, a paused player
            // starts track 0 only when it is on a different playlist, and a playing player is left
            // alone, but the flag is cleared in all three cases.
            if (reloadOnResume) {
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist asp = audioService.getPlaylist();
                        boolean isAlreadyPlaying = playlist.matches(asp);

                        if (audioService.isStopped()) {
                            playTrackAt(0);
                        } else if (audioService.isPaused()) {
                            // Only reload if we're not already playing.
                            if (!isAlreadyPlaying) {
                                playTrackAt(0);
                            }
                        }

                        reloadOnResume = false;
                    }
                }
            }
        }
    }

    /**
     * Looks the title view up once and caches it; playTrackAt and onStop clear the cache so a
     * later call or updateSeekBar finds it afresh.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        TextView tv = titleView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.track_title);
            titleView = tv;
        }

        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * The item is taken from the adapter, so nothing is sent when the list has no adapter or the
     * index has no item. Otherwise the service gets our playlist with autoplay off, then a play
     * intent carrying the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar refetch the now-playing text
                // from the service on its next run.
                titleView = null;
                // The play intent doubles as the binding intent when no connection exists yet; the
                // connection callback then calls updateSeekBar, while a bound service gets it
                // called here directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The saved preference wins; the fallbacks below run only when getSharedPreferences returns
     * null, since valueOf returns a constant or throws. A missing key gives OFF, and a stored
     * string that names no RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service, to our playlist and to the indicator, then persists it with
     * commit, which writes synchronously so getRepeatMode sees it at once. A null or empty
     * message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the default
     * when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Choosing shuffle reorders our list and, where needed, the service's list; choosing
     * sequential only changes the mode fields, and nothing here reorders either list back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist asp = audioService != null ? audioService.getPlaylist() : null;
        if (asp != null) {
            asp.shuffleMode = shuffleMode;
            // If we changed to shuffle mode then shuffle the service's playlist,
            // unless it already has the same order as ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist the service's list is shuffled without comparing
                // orders.
                boolean needsShuffle = playlist != null ? !asp.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    asp.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is created on first use and its text replaced on later calls, so quick successive
     * messages update one toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A playlist built from an expander given only the id, expansion mode, shuffle and repeat
     * modes and owner class is set as the manager's current playlist; the intent then carries the
     * four resource array ids, the file name and the save-after-expanding flag. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and the refresh spinner started here is hidden by
     * either handler.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio201062_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio201062/playlist_635264_640835_201062";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist p = expander.build();
        Audio201062_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio201062_track_files);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio201062_track_titles);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio201062_track_descriptions);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio201062_track_types);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio201062_playlist.json");

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * maxAgeMillis tells the manager how old a saved file may be. onCreate passes 0 when a dialog
     * is being reopened and otherwise one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, the same value
     * onRestart uses. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.LOAD",
                null,
                this,
                Audio201062_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201062_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track it is on.
     * If the service's playlist differs from ours and is not the same list as the new one, the
     * method returns and the service keeps its own list. Otherwise the current track is found by
     * the service's index when that still points at the item being played, then by item, then by
     * URI. An index that is not valid leaves the new playlist's current index unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist asp = audioService.getPlaylist();
            if (asp != null) {
                Playlist.prepare();
                // When the service is already on our playlist the index search is skipped and only
                // the playback state is copied before the handover.
                if (!asp.matches((Object) playlist)) {
                    if (!asp.isSameAs(newPlaylist)) {
                        return;
                    }
                    int tIndex = asp.getCurrentIndex();
                    // Example: the service's list says index 3 but the item there is not the one
                    // being played, so the played item is looked up in the new list first by item
                    // and then by URI; found neither way, tIndex stays -1.
                    if (tIndex == -1 || !AudioItem.areSame(asp.getItem(tIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            tIndex = newPlaylist.indexOf(currentItem);
                            if (tIndex == -1) {
                                tIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item means there is no index to carry over.
                            tIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(tIndex)) {
                        newPlaylist.setCurrentIndex(tIndex);
                    }
                }

                // Copies the service's state so the new list reports the same playback state as
                // the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Like setTrackTitle, the view is looked up once and cached; a missing view turns the call
     * into a no-op. setTotalTimeText below follows the same pattern.
     */
    private void setCurrentTimeText(String text)
    {
        TextView tv = currentTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_current);
            currentTimeView = tv;
        }

        if (tv != null) {
            tv.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        TextView tv = totalTimeView;
        if (tv == null) {
            tv = (TextView) findViewById(R.id.time_total);
            totalTimeView = tv;
        }

        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Only the progress and current-time text are reset; the bar's maximum and listener stay as
     * updateSeekBar left them.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the current-time view has been looked up. When it runs, the text is
     * forced visible, because the timer may have stopped right after an invisible tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * b is only a request: the pause button shows only when b is true and the service holds our
     * playlist, otherwise the play button shows. Example: b true while the service plays another
     * playlist shows the play button. When both views exist exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean b) {
        boolean nowPlaying = b && isCurrentPlaylistPlaying();
        ImageButton btn = playButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.play);
            playButton = btn;
        }

        if (btn != null) {
            if (nowPlaying) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }

        btn = pauseButton;
        if (btn == null) {
            btn = (ImageButton) findViewById(R.id.pause);
            pauseButton = btn;
        }

        if (btn != null) {
            if (nowPlaying) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the accent; sequential and any other
     * mode restore the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon, both in the
     * accent tint; OFF and any other mode use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whatever the playback state, so a
     * paused or stopped player on this list also counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False while the cache service is not connected or for a null or empty URI; otherwise checks
     * that the cache's file path for the URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. It is enabled only
     * while the service holds our playlist; duration and position are read only once the player is
     * prepared, and -1 from either shows "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null cached title view, cleared by playTrackAt or onStop, makes this
                    // refresh the title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing; progressUpdater then
                    // reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call. Drags by the user seek the service
                // only while it holds our playlist, but the time text follows the thumb whenever
                // the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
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
     * Reposts itself every 1000 ms for as long as the service reports playing. onStop sets seekBar
     * to null, which ends the loop at its next tick; a -1 position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        sb.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        sb.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection the service instance comes from the binder's reference, the seek bar and
     * blinking are refreshed, and the playlists are reconciled: an empty service gets ours with
     * autoplay off, a matching one replaces ours so both share one object, and a different
     * non-empty list stays in place until the user plays from this screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            updateSeekBar();

            AudioService.PlaybackState state =
                    audioService.getState();
            if (isCurrentPlaylistPlaying() && state == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView rv = recyclerView;
                        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending reload that refreshTrackList could not act on, because the service was
                // not yet connected, is carried out here by playing track 0.
                if (reloadOnResume) {
                    playTrackAt(0);
                    reloadOnResume = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection callbacks run on the main thread, so the UI handlers see this reference
            // without extra synchronisation.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio201062_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache binding is marked gone and the playlist loader dropped; audioCacheService
            // keeps its old reference.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; others go to playTrackAt, which itself does nothing for
        // an index without an item.
        if (position >= 0) {
            playTrackAt(position);
        }
    }
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back as the track index. Example: "Share" on row 5 is added
        // as group 4, id 5. An invalid row or missing playlist adds nothing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);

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

        // The ringtone entry needs both the flag and a phone radio, or an undetermined radio
        // state, as reported by hasTelephony.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 goes straight to the superclass; otherwise the group id picks the action and the
     * item id is the row index set by onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        String text = null;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Permission to write system settings is checked first: if already allowed,
                    // the storage step runs now; if not, the system settings screen opens and
                    // onActivityResult with code 50 resumes with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {

                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // buildNowPlayingText gives "" for an item with neither title nor URI,
                            // and in that case the generic listening_to text built from
                            // shareTemplateId is shared instead.
                            text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppStrings.get(this,
                                                shareTemplateId));
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, text);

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

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Records the item and opens progress dialog 3; onPrepareDialog starts the
                        // fetch, and showTrackInfo later swaps it for dialog 2.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // With the cache service connected the download is started
                                // directly; otherwise a DOWNLOAD intent starts the service, with
                                // AUTOPLAY true here and false for group 12, matching the third
                                // argument passed to download in each case.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                            audioItem.uri);

                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 12: // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                            audioItem.uri);

                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13: // remove from cache
                if (playlist != null) {
                    AudioCacheService acs = audioCacheService;
                    if (acs != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Needs a connected cache service; without one this case does nothing.
                            acs.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14: // play now
                playTrackAt(id);
                break;
            case 15: // play next
                playTrackAt(id);
                break;
            case 16: // pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Acts only when the service holds our playlist and the row is its current
                        // index; a request on any other row is ignored.
                        boolean isPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;
            case 18: // reset position
                if (audioService != null) {
                    if (playlist != null) {
                        // The current row is rewound in the player and has its cache progress
                        // reset; another row only has its cache progress reset, which needs the
                        // cache service. The list is redrawn only when something changed, and the
                        // whole case needs the player service connected, even for a row that is
                        // not playing.
                        boolean updateList = false;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isPlaying) {
                            updateList = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String fileToReset = playlist.getUri(id);
                                audioCacheService.setProgress(fileToReset, 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                String fileToReset = playlist.getUri(id);
                                audioCacheService.setProgress(fileToReset, 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19: // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleted directly when the cache service is connected, otherwise
                            // through a DELETE intent that starts it.
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Returning true marks the selection as handled so the framework stops looking for another
        // handler.
        return true;
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, then obtains the
     * playlist either from resources at once or through the manager service. Service binding and
     * receiver registration wait for onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio201062_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, keeps the id that the inflated layout declares on
            // its root instead of assigning a new one.
            musicControls.setInflatedId(-1);
            View music = musicControls.inflate();
            if (music == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // A button already cached is reused; otherwise it is looked up, and a missing button
        // simply gets no listener.
        playButton = playButton != null ? playButton
                : (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = pauseButton != null ? pauseButton
                : (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since this line and several later methods use
        // recyclerView directly.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable(
                    "GettingTrackInfo");
            // A dialog counts as showing when track details were open or a fetch was pending at
            // save time; this shortens the playlist's allowed file age below.
            showingDialog = showingTrackInfo || pendingTrackItem != null;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        reloadOnResume = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist; otherwise this decides how to get it.
        if (!Audio201062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio201062_track_types,
                    R.array.Audio201062_track_files));

            // Expandable lists are loaded from the saved file; the max age is 0 when a dialog is
            // being reopened and one day otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean reloading = showingTrackInfo || showingDialog;
                long cacheMillis = reloading ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(cacheMillis);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio201062/playlist_635264_640835_201062";
                Playlist.PlaylistExpander expanded = expander.fromResources(this,
                        R.array.Audio201062_track_files,
                        R.array.Audio201062_track_titles,
                        R.array.Audio201062_track_descriptions,
                        R.array.Audio201062_track_types);

                expanded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClass = getClass().getName();

                playlist = expanded.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start expandability is recomputed; after recreation the bundle already
            // restored it and the refresh flag.
            if (bundle == null) {
                playlistExpandable = (Playlist.isExpandable(this, R.array.Audio201062_track_types,
                        R.array.Audio201062_track_files));
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio201062_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the theme; onToolbarSwatchReady may
        // reapply it later with a concrete colour.
        applyToolbarTheme(-1);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". The URI is appended
     * after a space when the item allows sharing it. Without a title the URI alone is used, and
     * with neither the text is empty. A non-empty result is wrapped in the listening_to string; an
     * empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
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

                // Other combinations: album without artist, "Song (Alb, 1999)"; year alone, "Song
                // (1999)"; no artist, album or year leaves just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = text + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    text = s + ")";
                }

                // Only a remote item gets its URI appended; an untitled item already uses its URI
                // alone through the branch below.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live track and,
     * for a ringtone, a phone radio; each failure shows its own toast. type is a RingtoneManager
     * constant, so type == 1 matches TYPE_RINGTONE, whose value is 1.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        // A ringtone can only be set on a device with a phone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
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
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // True when the device has a phone radio, or when that can't be determined.
    private boolean hasTelephony()
    {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type here is the menu group (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager
     * constant; it becomes the permission request code so onRequestPermissionsResult can tell
     * which sound to set.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user sees a confirmation first; OK then
            // requests the permission with the stored type as request code, and any other choice
            // clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio201062.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the group number is mapped to its RingtoneManager type and applied
            // at once, then the pending request is cleared.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, asks the user, and on OK opens the system screen that lets this package
     * change system settings, with request code 50 for onActivityResult. Negative or cancel clears
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageWrite = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageWrite.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));

                                startActivityForResult(
                                        manageWrite,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime grant for this, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * Any type other than ringtone, notification or alarm throws, so callers must pass one of
     * those three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type)
    {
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
     * The refresh item is kept only while needRefreshAction is set; a spinner requested before the
     * menu existed is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress while they load;
     * both clear their own state flags when closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:

                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling dialog 3 stops the running fetch, drops the pending item and discards
                // the dialog; when no task is running nothing happens here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Dialog 2 is refilled from the saved track-info fields each time it is shown; dialog 3 starts
     * the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        Context ctx = this;
        if (id == 2) {
            TextView tv;

            // The title has no hide branch and falls back to the track_has_no_title text. Each
            // other section hides its heading, divider line and text together when its value is
            // null or empty, so only filled sections show.
            if (showingTrackInfo && trackInfoView != null) {

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(ctx.getString(R.string.track_has_no_title));
                    }
                }

                View hv = trackInfoView.findViewById(R.id.artist_heading);
                View lv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hv != null) hv.setVisibility(View.VISIBLE);
                    if (lv != null) lv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) hv.setVisibility(View.GONE);
                    if (lv != null) lv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                hv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hv != null) hv.setVisibility(View.VISIBLE);
                    if (lv != null) lv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) hv.setVisibility(View.GONE);
                    if (lv != null) lv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                hv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hv != null) hv.setVisibility(View.VISIBLE);
                    if (lv != null) lv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) hv.setVisibility(View.GONE);
                    if (lv != null) lv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hv != null) hv.setVisibility(View.VISIBLE);
                    if (lv != null) lv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) hv.setVisibility(View.GONE);
                    if (lv != null) lv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                hv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hv != null) hv.setVisibility(View.VISIBLE);
                    if (lv != null) lv.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout has
                            // measured the text; trackInfoScrollY is the offset saved in
                            // onSaveInstanceState, or 0 for a fresh dialog.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hv != null) hv.setVisibility(View.GONE);
                    if (lv != null) lv.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams go through the Shoutcast lookup; other items are read either from a
                // bundled asset or over HTTP.
                if (item.type.isLiveStream()) {
                    boolean newHtml = hasChangedHtml(item.uri);
                    if (newHtml) {
                        pendingTrackItem = item;

                        ShoutcastResolver.ResolveListener finishedListener =
                                new ShoutcastResolver.ResolveListener() {
                                    @Override
                                    public void onResolved(ShoutcastInfo info) {
                                        if (info == null || info == ShoutcastInfo.empty()) {
                                            // Remember the address so the lookup isn't retried.
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }

                                    /**
                                     * Only reason codes -3 and -1 keep the returned HTML. Other
                                     * codes are ignored.
                                     */
                                    @Override
                                    public void onError(String html, int reason) {
                                        switch (reason) {
                                        case -3:
                                        case -1:
                                            lastBadHtml = html;
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                };

                        // Stored so cancelling dialog 3 or onDestroy can cancel the lookup.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(finishedListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // The address already failed once, so give up immediately.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The listener passes no Shoutcast info, so the dialog shows the item's own
                    // title and description with the artist, album and year sections hidden.
                    TrackInfoListener finishedListener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, null);
                            }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask fileTask = new AssetMetadataTask(finishedListener);
                        trackInfoTask = fileTask;

                        try {
                            String path = item.uri;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null
                            // or empty folder, or no playlist yet, uses the URI as it is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null) {
                                if (!"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                            }

                            // The asset is opened here on the main thread and only the descriptor
                            // goes to the task. Example: folder "music" and URI "a.mp3" open
                            // "music/a.mp3".
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            fileTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the dialog still opens with the item's own fields;
                            // posting lets the current showDialog(3) finish before showTrackInfo
                            // calls removeDialog(3).
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(finishedListener);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item, for example after recreation with nothing saved, closes dialog
                // 3 once this prepare call has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * A null URL gives false. Example: if the last failed lookup was on URI A, asking about A
     * gives false and any other URI gives true.
     */
    private boolean hasChangedHtml(String url) {
        boolean hasChanged = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                hasChanged = true;
            }
        }

        return hasChanged;
    }

    /**
     * Clears the fetch state at once and posts the dialog swap to the main thread, so it can be
     * called from any task callback.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem i = item;
            final ShoutcastInfo info = scInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Shoutcast details fill the title and the status block. Example: item title
                    // "Station" and song title "Live Set" give "Station", two line breaks, then
                    // "Live Set". The status reads online for any non-zero status code.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String shoutcastTitle = info.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = i.title
                                    + nl + nl
                                    + shoutcastTitle;
                        } else {
                            trackInfoTitle = i.title;
                        }

                        String status = info.status != 0 ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status + nl
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = i.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(i.uri);
                }
            });
        }
    }

    /**
     * The same listener serves OK and Cancel, telling them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Unmatched items, and the shuffle choices, which leave result false, are also handed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share: {
                    Intent share = null;
                    String text = "";

                    // With a prepared player the text is its now-playing text (skipped when it
                    // reads no_track) plus the URI of a remote current item; otherwise the current
                    // item of our list is formatted by buildNowPlayingText. Empty text falls back
                    // to the generic message.
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {

                            text = getString(R.string.listening_to,
                                    title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (text.length() > 0) {
                                    text += " ";
                                }

                                text += currentItem.uri;
                            }
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem itemToShare = playlist.getCurrentItem();
                            text = buildNowPlayingText(itemToShare);
                        }
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                AppStrings.get(this,
                                        shareTemplateId));
                    }

                    share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    result = true;

                    startActivity(share);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved before expanding so refreshTrackList can restore it
                // when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
        }

        return result ? result :
                super.onOptionsItemSelected(item);
    }

    /**
     * The pending item is saved only when present, and onCreate treats its presence as a dialog to
     * reopen. The scroll offset is read from the live view and written only while details are
     * showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and the cache service, registers the three receivers,
     * then refreshes the seek bar. Each step is skipped when already done; onStop resets the flags
     * and fields these checks read, so the next onStart repeats them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev640835.app635264.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Records whether the binding was accepted; audioCacheService appears only when
            // cacheConnection fires.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The audio receiver is registered through the base class's registerAppReceiver;
                // the other two use registerReceiver directly.
                registerAppReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter from_AudioService = null;
            from_AudioService = new IntentFilter("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            from_AudioService.addAction("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            from_AudioService.addAction("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            from_AudioService.addAction("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            from_AudioService.addAction("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.ERROR");
            from_AudioService.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, from_AudioService);
            }
        }

        // If the player is not yet connected the bar is disabled here, and onServiceConnected
        // enables it again through updateSeekBar.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is kept across a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After returning from the background an expandable list is refreshed by the manager's saved
     * status: EXPANDED expands again, SAVED reloads the file if it is at most one day old, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status =
                    Audio201062_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the list through the manager when it is not busy, cancels the cache task, unbinds
     * both services, unregisters the receivers and drops cached views. Dropping seekBar also ends
     * the progressUpdater loop, and the null receiver fields let onStart register them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio201062_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running details fetch, drops the pending item and the player reference, and stops
     * the blink timer so it no longer touches the time view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * puce -1 means no toolbar colour was found, so the controls keep their layout background;
     * puce2 goes to applyToolbarTheme, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int puce, final int puce2) {
        if (puce != -1) {
            toolbarColor = puce;
            LinearLayout rll = (LinearLayout) findViewById(R.id.music_controls);
            if (rll != null) {
                rll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(puce2);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is checked with canWriteSettings rather than from resultCode; if granted and a request
     * is pending, the storage step continues, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by requestStoragePermission, each mapped to
     * its RingtoneManager type; a refusal sets nothing. The pending request is cleared afterwards
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands our playlist to the service and plays its current index, or -1 when there is no
     * playlist; pause and stop are sent to the service only when it is connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : -1;

                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds our list; otherwise they only
                // move our list's index and redraw the rows, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView rv = recyclerView;
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView rv = recyclerView;
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Sequential becomes shuffle and any other mode becomes sequential, with a toast
                // naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the files on disk and with what the player
     * is doing, on a background thread that reads the activity's fields directly. activity must be
     * assigned before execute; the returned Boolean says whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio201062 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // For another playlist the current item is AudioItem.empty() and
                    // playingThisPlaylist is false, so the final current-item block is skipped.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nSubItems = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < nSubItems && !isCancelled(); i++) {
                        AudioItem playlistItem =
                                activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String fromPath = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(fromPath)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(fromPath);

                                // A download marked as done needs its file to still be there.
                                if (cacheItem.downloaded && !(keepDownloads && activity.hasCachedFile(fromPath))) {
                                    // Also runs when caching is switched off, since a false
                                    // keepDownloads makes the test true even for a file that
                                    // exists.
                                    activity.audioCacheService.setDownloaded(fromPath, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading when the
                                // track is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // Change the status of downloads that
                                    // aren't playing to stopped.
                                    activity.audioCacheService.setStatus(
                                            fromPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it as set
                            // above.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromPath,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromPath,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromPath,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection only the downloaded flags are reconciled.
                    int nSubItems = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < nSubItems && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromPath = playlistItem.uri;
                            if (activity.audioCacheService.contains(fromPath)
                                    && activity.audioCacheService.getItem(fromPath).downloaded
                                    && !(keepDownloads && activity.hasCachedFile(fromPath))) {
                                activity.audioCacheService.setDownloaded(fromPath, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped when the task was cancelled or nothing changed, so the list is not redrawn
         * needlessly after onStop.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 takes the accent from the toolbar theme's foreground colour, keeping the previous accent
     * when the attribute resolves to 0; any other value is the accent itself. iconTint starts
     * equal to the accent and becomes the theme's inactive colour when available; play, pause,
     * previous, next and the texts take the accent, while shuffle and repeat take iconTint.
     */
    private void applyToolbarTheme(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int adaptiveTheme = ThemeUtils
                    .resolveThemeAttr(this, R.attr.toolbar_theme);

            if (adaptiveTheme != 0) {
                accentColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, adaptiveTheme));
            }
        } else {
            accentColor = toolbarTheme;
        }

        iconTint = accentColor;
        int tabTheme = ThemeUtils
                .resolveThemeAttr(this, R.attr.toolbar_theme);

        if (tabTheme != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, tabTheme), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * The first fully visible row is saved, or 0 when none is fully visible. playlist.playbackState
     * must be non-null here.
     */
    private void savePlaylistState() {
        LinearLayoutManager llm = layoutManager;
        if (llm != null) {
            // -1 from the layout manager means no row is fully visible.
            int firstVisiblePosition = llm.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The playlist's state and current index are stored next to the scroll
                        // position under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Submenu checks follow the saved preferences; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int sId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                mi = sm.findItem(sId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();

                int sId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        sId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        sId = R.id.repeat_mode_all;
                        break;
                }

                mi = sm.findItem(sId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removing the action view brings back the item's normal icon; progressVisible is cleared so a
     * later menu rebuild does not restart the spinner.
     */
    private void hideRefreshProgress() {
        MenuItem rMenu = refreshMenuItem;
        if (rMenu != null) {
            MenuItemCompat.setActionView(rMenu, (View) null);
        }
        progressVisible = false;
    }

    /**
     * Without a menu item yet the request is only remembered; onCreateOptionsMenu calls back here
     * once the item exists.
     */
    private void showRefreshProgress() {
        MenuItem rMenu = refreshMenuItem;
        if (rMenu != null) {
            MenuItemCompat.setActionView(rMenu,
                    R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }
}
