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
 * Serves as its own click listener for the control buttons, and as the track click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio163772 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog. SHOW_TRACK_INFO equals
     * STORAGE_PERMISSION_NOTIFICATION by value, which does not collide because dialog ids and
     * permission request codes arrive in separate callbacks.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;
    /**
     * Request types for the sound-setting flow. Each is stored in pendingRequestType, passed as
     * the request code to requestPermissions, and mapped back to a RingtoneManager type in
     * requestStorageAndSetSound and onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_ALARM = 3;
    /**
     * The pending sound request, kept across the trip to the system settings screen or the
     * permission prompt. -1 in either field means none. The cancel, denial and completion paths
     * reset both to -1, and onActivityResult only continues when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Shared across instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Set when showProgressIndicator runs before the options menu exists, so that
     * onCreateOptionsMenu can show the spinner once refreshActionItem is found; it is saved in the
     * instance state.
     */
    private boolean showProgressWhenActionItemReady;
    /**
     * The refresh item from the current options menu. It is null when the menu is not built yet or
     * the item was removed; showProgressIndicator and hideProgressIndicator swap its action view.
     */
    private MenuItem refreshActionItem;
    /**
     * Whether the refresh item stays in the menu. It becomes true only for expandable playlists
     * and is kept in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is expanded by the playlist manager rather than built straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean reloadPlaylist;

    /**
     * Last text put in the track title view. It is kept so it can be saved and restored with the
     * instance state and compared against the no_track placeholder.
     */
    private String statusText;
    private static boolean themeHelperValid = true;

    /**
     * Track info shown by the SHOW_TRACK_INFO dialog. The metadata callbacks and showTrackInfo
     * fill these fields before showing it, onPrepareDialog reads them, and they are saved and
     * restored with the instance state; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's ScrollView, onPrepareDialog reapplies it after layout, and each new lookup resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running track info lookup, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the SHOW_TRACK_INFO dialog is up. The OK button and the cancel listener clear it,
     * and a restored true value makes onCreate request a fresh playlist.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It must be set before showDialog(GET_TRACK_INFO)
     * because onPrepareDialog reads it to start the lookup. It is saved as a Parcelable so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URL of the last stream whose lookup failed with code -1 or -3; isNewHtml skips a second
     * lookup for it. It is declared volatile because a lookup callback writes it and
     * onPrepareDialog reads it.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;

    /**
     * One toast reused by showToast, so a new message replaces the old text instead of stacking
     * another toast.
     */
    private Toast toast = null;

    /**
     * serviceStarting is set once bindService has been called, and serviceBound once the
     * connection callback runs. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioService audioService;
    /**
     * The bound cache service, used directly when present. When it is null, the context-menu
     * download and delete actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, so it is true from the bind request on; onStop clears it
     * after unbinding.
     */
    private boolean cacheServiceBound;

    /**
     * These receivers live from onStart to onStop, and a non-null field means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views found lazily with findViewById and cached. onStop nulls trackTitleView and seekBar so
     * they are looked up again, and a null trackTitleView also tells bindSeekBar to refresh the
     * status text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Play and pause share one spot; updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starting tint for the control icons until applyToolbarColors replaces it in onCreate.
     */
    private static final int DEFAULT_COLOR = -536870913;

    /**
     * activeColor tints enabled controls and an active shuffle or repeat indicator; inactiveColor
     * tints the indicators when their mode is off.
     */
    private int activeColor = DEFAULT_COLOR;
    private int inactiveColor = DEFAULT_COLOR;
    /**
     * Vibrant swatch colour from onToolbarSwatchReady, painted on the music controls bar.
     */
    private int toolbarColor;

    /**
     * Cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheHandle;

    /**
     * Switches for the context-menu entries and for their handlers in onContextItemSelected; with
     * these defaults, share is the only flag-controlled entry offered. shareMenuEnabled separately
     * keeps the share action in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick applies to currentTimeView; it is flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread. Lookup callbacks post their dialog work here
     * so that removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Passed to AppStrings.get to get the fallback name used in the share text when no track text
     * is available.
     */
    int themeColorAttr = -1;

    /**
     * Connection for AudioService. On connect it shares the playlist with the service without
     * starting playback, restores the seek bar, the blink and the mode icons, and plays track 0
     * when a reload is pending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the AudioService; get the service instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the cast relies on this
            // connection being used only to bind AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // audioService is set now, so bindSeekBar can enable the bar and read the position and
            // duration.
            bindSeekBar();

            // Restarts the blinking elapsed time when the service is paused on this very playlist,
            // because the Paused broadcast was not received while the receiver was unregistered.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist takes ours, positioned at its start with autoplay
                // off, so binding never starts sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Take over the service's playlist if it matches ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Reusing the service's instance lets the list and the player share one
                        // current index and playback state; the adapter is pointed at that
                        // instance so the rows reflect it.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Covers a reload requested before the service was connected.
                if (reloadPlaylist) {
                    playTrack(0);
                    reloadPlaylist = false;
                }
            }

            // Restore shuffle/repeat modes from settings.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Unlike audioServiceConnection it keeps no starting flag,
     * since onStart sets cacheServiceBound from the return value of bindService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the AudioCacheService; get the service instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestPlay("Audio163772_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With cacheService null, the cancel-download action does nothing, while download and
            // delete go through startService intents.
            cacheService = null;
            cacheHandle = null;
        }
    };

    /**
     * The runnable flips currentTimeView once per BlinkTimer tick. The timer is started when
     * playback is Paused on this playlist and stopped on Stopped, Preparing and Playing and in
     * onDestroy; each stop in the receiver also forces the view visible so it does not stay
     * hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        // Ticks that arrive before the time view has been found do nothing, because
        // currentTimeView is only looked up by setCurrentTimeText.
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
     * Hooks read by MivorioActivity: this is a top-level list screen with a toolbar.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Class names of the parent screens, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Label this screen reports to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents built from the service's own action strings and class. Previous and next go to the
     * service only when it holds this playlist; otherwise they just move the local current index.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            Intent serviceIntent;
            int targetId = target.getId();
            // Play always hands our playlist to the service first, so pressing play after another
            // list was playing switches the player to this one.
            if (targetId == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = -1;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    // The current index goes along as TRACK_INDEX and is -1 when there is no
                    // playlist; PLAYER_TYPE is always sent as 0 here.
                    serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (targetId == R.id.prev) {
                // When the service is not on this playlist, previous and next only move the
                // highlighted track and redraw the rows; nothing plays until play is pressed.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (targetId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (targetId == R.id.indicator_shuffle) {
                // The toggle flips the persisted mode rather than the playlist's field, so it
                // still works before a playlist exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetId == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Negative positions are ignored; any other position is passed to playTrack, which starts that
     * row on the service.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track position, which onContextItemSelected reads back; the header uses the
     * item's title when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Cache actions are only offered for downloadable tracks that are not live
                    // streams, matching the checks repeated when they are chosen.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony, which is true unless the device
            // reports PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Inflates the options menu, then trims it. Share stays only when shareMenuEnabled is set.
     * Refresh stays only when needRefreshAction is set, and in that case its item is kept for the
     * progress spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Always show the share item in the action bar.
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

        // A spinner requested before the menu existed is shown now that refreshActionItem is
        // available.
        if (needRefreshAction) {
            refreshActionItem = menu.findItem(R.id.refresh);
            if (showProgressWhenActionItemReady) {
                showProgressIndicator();
            }
        } else {
            // Clearing refreshActionItem makes later showProgressIndicator calls only set the
            // pending flag.
            refreshActionItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the persisted modes each time the menu
     * opens; an unknown repeat value ticks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in their submenus.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleModeMenu = menuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem mi = shuffleModeMenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem mi = repeatModeMenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items; anything this switch does not mark as handled falls through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            // Repeat choices from the menu need a playlist, and they change the mode silently,
            // without the toast the indicator button shows.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }

                break;

            // Refresh saves the scroll position first, because expansion swaps the playlist in the
            // adapter and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:
                // Save the current list index before expanding.
                savePlaylistState();
                expandPlaylist();
                retVal = true;

                break;

            // Shuffle choices from the menu change the mode silently.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                retVal = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                retVal = true;

                break;

            // Builds the share text from the service when it has a prepared track, and otherwise
            // from the playlist's current item. Example: now-playing text "Song" for a remote item
            // with uri u gives the listening_to text for "Song", then a space and u.
            case R.id.share:
                // Get the string for the currently playing song, if possible.
                String shareText = "";
                // If the service is active, use its current track info, if available.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    // Otherwise use the playlist's current item, if available.
                    if (playlist != null) {
                        // buildNowPlayingText already wraps its result in listening_to, so the
                        // result is used as is.
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(currentItem);
                        }
                    }
                }

                // Fall back to a default text if there's no current track.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.get(this, themeColorAttr));
                }

                // Sent as a plain-text ACTION_SEND, leaving the choice of target app to the
                // system.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                retVal = true;
                break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Runs the action chosen in a track's context menu: the group id picks the action and the item
     * id is the track position set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        String toastMessage = null;

        int position = item.getItemId();
        boolean retval = true;
        // An item id of -1 did not come from the track menu, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound needs the system write-settings permission first. Without it, the
            // user is sent to the settings screen and the request resumes in onActivityResult;
            // with it, the storage permission step runs straight away.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(STORAGE_PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(STORAGE_PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(STORAGE_PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
                    }
                }

                break;

            // Shares one row's text, falling back to the default listening_to text when the row
            // has none; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppStrings.get(this, themeColorAttr));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            toastMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastMessage = getString(R.string.error_no_playlist);
                    }

                    if (intent == null) {
                        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        startActivity(intent);
                    }
                }

                break;

            // Only records the item and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case 6:
                // Show Track Info.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }

                break;

            // Download and play: a bound cache service gets the request directly; otherwise the
            // DOWNLOAD action with AUTOPLAY true starts AudioCacheService so the request still
            // goes out.
            case 11:
                // Download and play.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Same as download and play, but with autoplay off.
            case 12:
                // Download (only).
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent =
                                    new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Flush Cache.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
                playTrack(position);

                break;

            case 15:
                playTrack(position);

                break;

            // Pause applies only when the service holds this playlist and the chosen row is its
            // current track; autoplay is turned off before the pause action is sent.
            case 16:
                // Pause.
                if (audioService != null && playlist != null) {
                    boolean playerChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerChanged = true;
                        }
                    }

                    if (playerChanged) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;

            // Stop uses the same current-track check as pause.
            case 17:
                // Stop.
                if (audioService != null && playlist != null) {
                    boolean playerChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerChanged = true;
                        }
                    }

                    if (playerChanged) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;

            // Reset position seeks the player to 0 if the row is the current track. It also resets
            // the stored cache progress for the row's uri whenever the cache service is bound, and
            // the list is redrawn if either happened.
            case 18:
                // Seek To Start.
                if (audioService != null && playlist != null) {
                    boolean playerChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerChanged = true;
                        }
                    }

                    if (playerChanged) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }

                    boolean needNotify = playerChanged;
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete goes to the bound cache service or, when that is missing, through the DELETE
            // action intent.
            case 19:
                // Delete Cache.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent =
                                new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Creates the managed dialogs. The track info dialog keeps its inflated view in trackInfoView
     * so onPrepareDialog can fill it each time it is shown, and cancelling the progress dialog
     * stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies the container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case GET_TRACK_INFO:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling drops the task and the pending item and removes the managed dialog,
                // so the next showDialog builds a new one.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel the pending track info request.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });

                dialog = pDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it copies the stored fields
     * into the view. For the progress dialog it starts the lookup for gettingTrackInfoItem, so
     * showing that dialog is what triggers the request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO) {
            // Fill the dialog with the stored track info.
            if (showingTrackInfo && trackInfoView != null) {
                // The title falls back to the track_has_no_title text when it is null or empty.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v;
                tv = null;

                // Artist, album, year, stream info and description each have a heading, a
                // separator and a text view. All three are shown when the value is non-empty and
                // hidden with GONE otherwise, so an empty section takes no space.
                v = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = null;

                v = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = null;

                v = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = null;

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = null;

                v = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to the saved position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the text has its full
                        // height and the saved offset can be reached.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams use the stream info resolver, unless the URL is the last one that
                // failed; in that case the dialog is shown at once with the empty info, holding
                // only the title and description.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {
                            @Override
                            public void onResolved(ShoutcastInfo info) {
                                // The resolver's result goes through showTrackInfo, which clears
                                // the task and posts the switch of dialogs to the main thread.
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -1 and -3 mark the URL so it is not queried again.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks have their metadata read; the same listener serves the asset
                    // path and the HTTP path.
                    gettingTrackInfoItem = audioItem;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);

                                        trackInfoTitle = audioItem.title;
                                        if (metadata != null) {
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetMetadataTask;

                        // Assets are looked up relative to the playlist's folder.
                        try {
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            String assetPath = audioItem.uri;
                            String baseDir = playlist != null ? playlist.folder : null;
                            if (baseDir != null && !"".equals(baseDir)) {
                                assetPath = baseDir + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask metadataTask = new HttpMetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is just dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted, the pending request moves on to the storage step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    requestStorageAndSetSound(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the pending request type passed to requestPermissions, so each case maps
     * back to its RingtoneManager type. Whatever the result, denial included, the pending request
     * is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case STORAGE_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            case STORAGE_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons, sets up the list and
     * restores saved state. It then gets a playlist either straight from resources or by asking
     * the playlist manager, whose broadcast fills it in later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Audio163772_activity_title);

        // Inflate the music controls; hide the stub if nothing was inflated.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of overriding it.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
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

        // recyclerView is used without a null check here and in later methods, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState under the same keys; a saved
        // gettingTrackInfoItem marks a lookup that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                setStatusText(statusText);
            }

            showProgressWhenActionItemReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPlaylist = false;

        // A load is only started when the playlist manager is idle; if it is already loading or
        // expanding, its broadcast will deliver the playlist.
        if (!Audio163772_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio163772_track_types, R.array.Audio163772_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a fresh load while track info is being shown or fetched.
                long maxPlaylistAge = 86400000L;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted; 0 is
                // passed instead while track info was showing or being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAge = 0;
                }

                loadPlaylist(maxPlaylistAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio163772/playlist_635264_640835_163772";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                    R.array.Audio163772_track_files, R.array.Audio163772_track_titles,
                    R.array.Audio163772_track_descriptions, R.array.Audio163772_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start with the manager busy, the flags are computed here; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio163772_track_types,
                    R.array.Audio163772_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress indicator if a playlist request is pending.
            if (Audio163772_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no light text colour is known yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with colours picked for the toolbar. A vibrantColor of -1 leaves the controls
     * background alone, and lightTextColor is passed on, where -1 again means the theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(lightTextColor);
    }

    /**
     * Cancels any lookup and stops the blink timer; audioService is dropped here rather than in
     * onServiceDisconnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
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
     * Writes the dialog, lookup, progress and status state under the keys onCreate reads. The
     * scroll offset is only written while the info dialog is up; otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", showProgressWhenActionItemReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the activity is handing over an instance across recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible. Flags
     * guard each step so that a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
        // travel in the binding intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService reports whether the bind was requested, and that result is what onStop
            // checks before unbinding.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // These broadcasts carry the player state, position, now-playing text and errors to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the seek bar with whatever service reference is held; the bar is disabled when the
        // service is missing or on another playlist.
        bindSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters and drops cached views, then hides
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio163772_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden because the manager's EXPANDED broadcast can no longer reach the
        // unregistered receiver.
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout the base class uses when it sets up the screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the screen returns from being stopped, an expandable playlist is refreshed from the
     * manager's status: EXPANDED starts a new expansion and SAVED loads the file with the one-day
     * age limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on its status.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio163772_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service holds this playlist, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name, and valueOf turns it back into the
                    // PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        // Stopped resets the bar and the time to zero, shows play, stops the blink
                        // and clears the status text unless it is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                // Leave currentTimeView visible when not blinking.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }

                            break;

                        // Preparing shows the track text and the pause button at once, before
                        // audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                // Leave currentTimeView visible when not blinking.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing re-reads the duration and position through bindSeekBar, which
                        // also starts the once-a-second progress updates.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                // Leave currentTimeView visible when not blinking.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the current-track row can show
                    // the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar has not been found.
                    if (seekBar != null) {
                        int seekPosition =
                            intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text that
                    // arrives while the player is stopped is blanked when the current status is
                    // real text, matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setStatusText(nowPlayingText);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URL other than the last failed one. Example: after a failure on URL a, a
     * later lookup of a is skipped, while URL b still runs.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URL and a file present at the path the
     * service gives for that URL.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Clears the lookup state and posts the switch from the progress dialog to the info dialog.
     * When info is null or the shared empty instance, only the title and description are shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Radio" and song "Tune" give "Radio", then a blank line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream info has one line each for online or offline status, current
                        // and unique listeners, peak, maximum and bitrate; a status of 0 reads as
                        // offline.
                        trackInfoShoutcast = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Asks before sending the user to the system write-settings screen for this package. The
     * pending request is stored first so onActivityResult can resume it; cancel, the negative
     * button and back all clear it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRequestType = ringtoneType;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Second step of setting a sound. Without storage permission it asks for it, after a rationale
     * dialog when the system says one is needed, using the request type as the request code so
     * that onRequestPermissionsResult can finish. With the permission, the sound is set at once
     * and the pending request is cleared.
     */
    private void requestStorageAndSetSound(final int ringtoneType, int position) {
        pendingRequestType = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio163772.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case STORAGE_PERMISSION_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_NOTIFICATION:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_ALARM:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument;
     * cancelListener covers back presses.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty or null messages are ignored, and the single toast is created on first use.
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
     * Names a RingtoneManager type for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Before API 23 the permission is granted at install, so only newer releases need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // True unless the device reports no phone radio.
        boolean telephonyAvailable = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephonyAvailable;
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist, and shows play
     * otherwise; exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts, both of which are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Applies playlists delivered by Audio163772_PlaylistManager. LOADED and EXPANDED replace the
     * playlist and keep the saved modes. The new list goes to the service only when the service is
     * idle or already on the same list, and the track it is playing is kept current.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist serviceOldPlaylist;
            boolean samePlaylist;
            int playIndex;

            if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Decided before playlist is replaced: true when the service has no playlist or
                // holds one that is the same as ours.
                samePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                // The loaded playlist has default modes, so keep the saved ones.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio163772_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The do-while(false) lets break leave the block early, skipping setPlaylist,
                    // so a service playing another playlist keeps it.
                    do {
                        if (audioService != null) {
                            serviceOldPlaylist = audioService.getPlaylist();
                            if (serviceOldPlaylist != null) {
                                Playlist.prepare();
                                if (!serviceOldPlaylist.matches(playlist)) {
                                    if (!serviceOldPlaylist.isSameAs(newPlaylist)) {
                                        break;
                                    }
                                    // Find the service's current track in the new playlist.
                                    playIndex = serviceOldPlaylist.getCurrentIndex();
                                    // Example: the service's old list has index 3, but its current
                                    // item is now X. X is looked up in the new list with indexOf
                                    // and then with indexOfUri, and if it is found, say at 5, the
                                    // new list's current index becomes 5.
                                    if (playIndex == -1 || !AudioItem.areSame(serviceOldPlaylist.getItem(playIndex),
                                        audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            playIndex = newPlaylist.indexOf(currentItem);
                                            if (playIndex == -1) {
                                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            playIndex = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(playIndex)) {
                                        newPlaylist.setCurrentIndex(playIndex);
                                    }
                                }

                                // The new list takes the service's playback state so its rows show
                                // it.
                                newPlaylist.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    } while (false);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is saved back so the file matches the modes just applied.
                    savePlaylistToFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();

                    // Same blink restart as on service connect.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // With no usable saved file, the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                // The expanded playlist has default modes, so keep the saved ones.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio163772_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore the repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    do {
                        if (audioService != null) {
                            serviceOldPlaylist = audioService.getPlaylist();
                            if (serviceOldPlaylist != null) {
                                Playlist.prepare();
                                if (!serviceOldPlaylist.matches(playlist)) {
                                    if (!serviceOldPlaylist.isSameAs(newPlaylist)) {
                                        break;
                                    }
                                    // Find the service's current track in the new playlist.
                                    playIndex = serviceOldPlaylist.getCurrentIndex();
                                    if (playIndex == -1 || !AudioItem.areSame(serviceOldPlaylist.getItem(playIndex),
                                        audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            playIndex = newPlaylist.indexOf(currentItem);
                                            if (playIndex == -1) {
                                                playIndex = newPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            playIndex = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(playIndex)) {
                                        newPlaylist.setCurrentIndex(playIndex);
                                    }
                                }

                                newPlaylist.playbackState = audioService.getState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    } while (false);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Unlike LOADED, no save is started here; the expand request already asked the
                    // manager to save after expanding.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist.
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Nothing to do.
            } else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String errorStatus =
                    intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status arrives as an enum name, and only ERROR_EXPANDING needs handling,
                    // to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts the manager's EXPAND action. Before the service starts, a playlist with this screen's
     * id, modes and owner is placed as the manager's current playlist. The resource array ids, the
     * file name and the save flag travel in the intent, and the spinner runs until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio163772_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio163772/playlist_635264_640835_163772";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio163772_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio163772_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio163772_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio163772_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio163772_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163772_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressIndicator();
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE action is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.SAVE", null, this,
            Audio163772_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163772_playlist.json");
        Audio163772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long expireMillisecs) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.LOAD", null, this,
            Audio163772_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio163772_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillisecs);
        startService(intent);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the REPEAT_MODE preference. commit writes synchronously, and a null toastMessage keeps the
     * change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK uses its
     * own icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ivRepeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivRepeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ivRepeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivRepeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turns shuffle on or off in the playlist, the service's playlist, the icon and the
     * PLAYLIST_MODE preference; turning it on reshuffles at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceOldPlaylist = null;
        if (audioService != null) {
            serviceOldPlaylist = audioService.getPlaylist();
        }

        if (serviceOldPlaylist != null) {
            serviceOldPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder finds its order differs from ours, so a list already in our
                // shuffled order is left alone.
                if (playlist == null || !serviceOldPlaylist.hasSameOrder(playlist)) {
                    // Shuffle the service's copy too.
                    serviceOldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName =
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * SHUFFLE only changes the tint and keeps whatever shuffle drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playback state name and current index, in this activity's own preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Attaches the playlist to the list, creating the adapter on first use and reusing it
     * afterwards, then scrolls to the saved row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio163772));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list index.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Restart playback from the first track if a reload was requested.
            if (reloadPlaylist) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean updateService = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            updateService = true;
                        }

                        // Cases: a stopped service plays track 0; a service paused on a different
                        // playlist plays track 0; a service paused on this playlist, or playing,
                        // is left alone. The flag is cleared only once a service is available.
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused() && !updateService) {
                            playTrack(0);
                        }

                        reloadPlaylist = false;
                    }
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Reconciles the cache service's per-track flags with the player in the background. activity
     * must be assigned before execute, since every access goes through it, and the Boolean result
     * says whether any flag changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio163772 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean needCacheNotify = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Bring the cache states of the playlist items in line with the player.
                boolean cleanCache = CacheSettings.isCachingEnabled();
                // A downloaded flag is cleared when caching is disabled or its file is missing.
                boolean prefetchCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistIsCurrent) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist in the service, no item here counts as current, so
                        // every playing or streaming mark is reset.
                        currentTrack = AudioItem.empty();
                    }

                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        // Checked for each item so that a cancel from onStop ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean audioItemIsCurrent = audioItem.isSameTrack(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.downloaded) {
                                    if (!cleanCache ||
                                        !activity.cachedFileExists(url))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        needCacheNotify = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto download on, a QUEUED downloadable item is downloaded;
                                // a PLAYING or STREAMING mark on any item other than the service's
                                // current one becomes STOPPED.
                                if (prefetchCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !audioItemIsCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needCacheNotify = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's live state; a stopped player leaves its mark unchanged.
                            if (playlistIsCurrent && audioItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needCacheNotify = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needCacheNotify = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needCacheNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (!activity.cacheService.contains(url)) {
                                continue;
                            }

                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.downloaded) {
                                if (!cleanCache ||
                                    !activity.cachedFileExists(url))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    needCacheNotify = true;
                                }
                            }
                        }
                    }
                }
            }

            return needCacheNotify;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed and the task was not cancelled.
            boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Starts a row on the service. The index is set first so the service receives the playlist
     * already pointing at the track. trackTitleView is nulled so that the next bindSeekBar
     * refreshes the status text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = null;
        AudioItem audioItem = null;
        // The row must exist in the adapter; without an item or a service nothing is sent.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", position);

            startService(serviceIntent);
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback updates the controls; otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Finds the seek bar again and syncs it with the service. Example: a duration of 180000 and a
     * position of 45000 set max 180000 and progress 45000, with both time labels from
     * TimeFormatter; a position or duration of -1 shows 0:00.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service is playing this playlist. Its range is the
            // service's duration, and progress uses the same unit as getPosition.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }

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

                    // Keep the progress updated while playing.
                    if (audioService.isPlaying()) {
                        // Starts the updater loop, which reschedules itself every second while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks only when the service holds this playlist, but the
                // elapsed time label follows the thumb either way; progress changes made by code
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NO-OP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NO-OP
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while it plays; the loop stops when playback stops,
     * the service is gone or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is found on first use and cached.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The text is remembered even when the view is missing, so it can still be saved and restored.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Chooses the active tint from lightTextColor, or from the toolbar theme's foreground when it
     * is -1, and derives the inactive tint from the same theme. Playback buttons and time labels
     * get the active tint, while the shuffle and repeat indicators start inactive until their
     * update methods run.
     */
    private void applyToolbarColors(int lightTextColor) {
        if (lightTextColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                // With no toolbar theme, activeColor keeps its previous value, which is
                // DEFAULT_COLOR on the first run.
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, styleId));
            }
        } else {
            activeColor = lightTextColor;
        }

        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, styleId), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. It needs mounted external storage and a valid row; live
     * streams are refused, and a ringtone also needs telephony. Otherwise SetRingtoneService
     * receives the item, the folder and the type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted.
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Once the menu is built, the refresh item shows an indeterminate spinner; before that, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshActionItem != null) {
            MenuItemCompat.setActionView(refreshActionItem, R.layout.actionbar_indeterminate_progress);

            showProgressWhenActionItemReady = false;
        } else {
            showProgressWhenActionItemReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void hideProgressIndicator() {
        if (refreshActionItem != null) {
            MenuItemCompat.setActionView(refreshActionItem, (View) null);
        }
        showProgressWhenActionItemReady = false;
    }

    /**
     * For example, title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)", and with only an
     * artist it gives "T (R)". A shareable link adds a space and the uri. With no title, the uri
     * alone is used. A non-empty result is wrapped in the listening_to string; an empty one is
     * returned as is.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                nowPlayingText = audioItem.title;

                if (includeAlbum || includeArtist || includeYear) {
                    nowPlayingText += " (";
                    if (includeAlbum) {
                        nowPlayingText += album;

                        String separator = ", ";
                        if (includeArtist) {
                            nowPlayingText += separator + artist;
                        }
                        if (includeYear) {
                            nowPlayingText += separator + year;
                        }
                    } else if (includeArtist) {
                        nowPlayingText += artist;

                        if (includeYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (includeYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

}
