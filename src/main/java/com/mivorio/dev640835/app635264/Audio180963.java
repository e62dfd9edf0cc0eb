/*
 * Shows one fixed playlist of audio tracks in a RecyclerView above a bar of play, pause, previous,
 * next, shuffle and repeat controls, and drives playback through a bound AudioService. Downloads
 * go through a bound AudioCacheService. The playlist is either built on the spot from resource
 * arrays or loaded and expanded by the Audio180963_PlaylistManager service, whose results come
 * back as broadcasts to PlaylistManagerReceiver. Playback changes come back as broadcasts to
 * AudioServiceReceiver, which updates the seek bar, the play/pause buttons, the status text and
 * the blinking paused time, but only while the service holds this activity's playlist. Shuffle and
 * repeat modes live in shared preferences, so the activity playlist, the service playlist and the
 * indicators are all set from there. onStart binds the services and registers the receivers, and
 * onStop undoes both, so every service reference must be null-checked between those calls.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio180963 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the parent
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the swatch colour that onToolbarSwatchReady last applied to the controls bar; it is
     * only written when the swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setStatusText. It is saved in the instance bundle and compared with the
     * no_track string by the receiver, to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected only clears
     * audioServiceBound, so this reference stays set until onDestroy; callers therefore null-check
     * it and use isPlaylistActive before acting on the playback state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the boolean result of bindService in onStart and again in onServiceConnected. Only
     * this flag decides whether onStop unbinds cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a refresh never outlives the visible activity.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is showing and
     * reapplied after layout when the description section is filled; each new lookup resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 shows; an empty or null field hides its heading,
     * line and text. They are filled either by fillShoutcastTrackInfo or by the metadata listener
     * in onPrepareDialog, and they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog(3), and
     * onPrepareDialog(3) starts the lookup from it. It is cleared when a result arrives or the
     * lookup is cancelled, and saved as a parcelable so a recreated activity resumes the wait.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the Shoutcast error callback for codes -3 and -1 and read through isNotLastBadHtml. A
     * live stream whose uri equals it gets empty Shoutcast info at once instead of a new network
     * lookup; it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service has to load or
     * expand. This decides whether the refresh action exists, whether onStop saves the playlist
     * and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first service connection or playlist view update starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null until onCreateOptionsMenu runs or when the playlist is not
     * expandable; the spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * start it once the refresh item is found.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both dismiss paths of that dialog clear it, and
     * it is saved so that onCreate can choose a zero max age when reloading.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be the very object the service holds, after
     * onServiceConnected adopts the service's copy or syncServicePlaylist hands this one over.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppStrings.get to build the fallback share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * Pending ringtone request: request code 1, 2 or 3 and the track index, or -1 for none. They
     * are kept across the permission dialogs and the settings screen and reset to -1 on every way
     * the request can end.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * showing.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyControlColor, which runs at the end of onCreate and on
     * every toolbar swatch. The inactive colour tints shuffle and repeat while they are off.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * audioServiceBinding is raised before each bindService, so onStart does not bind twice while
     * a connection is pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The three sound options start disabled, so the context menu adds no ringtone, notification
     * or alarm entries and onContextItemSelected ignores those groups unless these flags change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler is tied to the looper of the thread that builds the activity. Lookup
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Once connected, the service and activity playlists are reconciled. If the service already
     * has a non-empty playlist that isSameAs this one, the service's object is adopted, so its
     * current track and state carry over. If the service has none or an empty one, this activity's
     * playlist is pushed to it. A different non-empty service playlist is left alone, and
     * isPlaylistActive then stays false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio180963.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio180963.this.audioServiceBound = true;
            // Runs before the playlist reconciliation, so on a first connection the seek bar may
            // stay disabled until a later broadcast or onStart calls updateSeekBar again.
            Audio180963.this.updateSeekBar();
            // A paused track on reconnect gets the blinking time label, the same signal
            // AudioServiceReceiver gives on a Paused state.
            if (Audio180963.this.isPlaylistActive() && Audio180963.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio180963.this.startBlinking();
            }
            if (Audio180963.this.playlist != null && Audio180963.this.audioService != null) {
                Playlist servicePlaylist = Audio180963.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio180963.this.playlist.isSameAs(servicePlaylist)) {
                        Audio180963.this.playlist = servicePlaylist;
                        // Every place that hands a playlist to the service resets startIndex to 0,
                        // and most also switch auto-play off, so the service waits for an explicit
                        // play intent.
                        Audio180963.this.audioService.startIndex = 0;
                        Audio180963.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio180963.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio180963.this.audioService.setPlaylist(Audio180963.this.playlist);
                    Audio180963.this.audioService.startIndex = 0;
                    Audio180963.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play is honoured only after the service has a playlist;
                // playTrack(0) then sends the play intent for the first track.
                if (Audio180963.this.autoPlayPending) {
                    Audio180963.this.playTrack(0);
                    Audio180963.this.autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            Audio180963.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio180963.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio180963.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio180963.this.cacheServiceBound = true;
            // Sends requestPlay to the cache service with the activity's cache file name as soon
            // as it connects.
            Audio180963.this.audioCacheService.requestPlay("Audio180963_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio180963.this.cacheServiceBound = false;
            // cacheListener is dropped with the connection so nothing keeps a listener tied to the
            // lost service.
            Audio180963.this.cacheListener = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio180963.this.currentTimeView != null) {
                // The flag is applied first and then flipped, so the label alternates between
                // VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the label's layout space, so the
                // other controls do not shift while it blinks.
                if (Audio180963.this.blinkVisible) {
                    Audio180963.this.currentTimeView.setVisibility(0);
                } else {
                    Audio180963.this.currentTimeView.setVisibility(4);
                }
                Audio180963.this.blinkVisible = !Audio180963.this.blinkVisible;
            }
        }
    });
    /**
     * Repeats every 1000 ms while the service reports isPlaying, by posting itself on the seek
     * bar. The chain stops at the first tick where playback is not running, and updateSeekBar or a
     * Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio180963.this.audioService != null) {
                if (Audio180963.this.seekBar != null) {
                    int position = Audio180963.this.audioService.getPosition();
                    // -1 means the service has no position yet. The label then reads "0:00", while
                    // the -1 itself is still handed to setProgress.
                    if (position != -1) {
                        Audio180963.this.seekBar.setProgress(position);
                        Audio180963.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio180963.this.seekBar.setProgress(position);
                        Audio180963.this.setCurrentTime("0:00");
                    }
                    if (Audio180963.this.audioService.isPlaying()) {
                        Audio180963.this.seekBar.postDelayed(Audio180963.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only; for example, title
     * "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A web uri is appended after a
     * space. With no title the uri alone is used, and with neither the text is empty. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String getShareText(AudioItem item) {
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
     * Records the request first, so the permission callbacks can finish it later. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog when the system advises one and
     * otherwise asks at once; the answer arrives in onRequestPermissionsResult under the same
     * request code. With the permission already granted, the ringtone is set immediately and the
     * pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative (Cancel) button and -1 the positive (OK) one. Only OK
                        // goes on to the system permission prompt, and it uses the stored
                        // pendingRequestCode.
                        switch (which) {
                            case -2:
                                Audio180963.this.pendingRequestCode = -1;
                                Audio180963.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio180963.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio180963.this.pendingRequestCode);
                                break;
                            default:
                                Audio180963.this.pendingRequestCode = -1;
                                Audio180963.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio180963.this.pendingRequestCode = -1;
                        Audio180963.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes are mapped to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification
            // sound) and 3 to 4 (alarm). For example, an alarm request with code 3 calls
            // setRingtone(index, 4), which getRingtoneTypeName accepts.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given max
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; onCreate and
     * onRestart pass 86,400,000 ms (one day), and onCreate passes 0 when the info dialog is
     * showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.LOAD", null,
                this, Audio180963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio180963_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The empty marker is compared by reference, so only the exact instance returned by
        // ShoutcastInfo.empty() counts as "no info". An error-free lookup with no data would still
        // fill the listener lines.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The station title comes first, then a blank line, then the current song. For
                // example, "Radio" with song "Tune" shows as "Radio", an empty line and "Tune".
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines, one per line separator: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for streams;
        // only the title, Shoutcast and description sections can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, so a recreation after this point does not
     * restart the lookup. The dialog swap is posted to the handler: it removes progress dialog 3,
     * fills the fields, resets the scroll and shows info dialog 2.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio180963.this.removeDialog(3);
                    Audio180963.this.fillShoutcastTrackInfo(item, info);
                    Audio180963.this.trackInfoScrollY = 0;
                    Audio180963.this.showingTrackInfo = true;
                    Audio180963.this.showDialog(2);
                    Audio180963.this.isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other mode, resets the icon and uses the inactive tint. SHUFFLE only
     * changes the tint to the active colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the activity playlist first, which is reshuffled when turned on. It then
     * goes to the service's playlist, which is reshuffled only when there is no activity playlist
     * or servicePlaylist.hasSameOrder(playlist) is false. The mode is persisted under
     * PLAYLIST_MODE, which getShuffleMode and updateModeIndicators read back; a non-empty message
     * is shown as a toast.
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
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getShuffleMode call, as in the
                // shuffle button toggle, already sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS shows the plain icon; both of the last two use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first, then to the activity playlist and the indicator. It is
     * persisted under REPEAT_MODE, the key that getRepeatMode reads, so the repeat button's OFF,
     * ONE_TRACK, ALL_TRACKS cycle continues from the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * One listener serves both buttons and tells them apart by the "which" value. The cancel
     * listener covers the back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // this activity's playlist; for example, playback of another playlist leaves the play
        // button visible here. 8 is GONE and 0 is VISIBLE.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the path the cache
        // service gives for it exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isNotLastBadHtml(String uri) {
        // A null uri gives false, so such a stream skips the network lookup and gets empty info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending ringtone request, then asks the user to allow system-settings writes. OK
     * opens the system screen for this package with request code 50, and onActivityResult then
     * resumes through setRingtoneWithPermission if canWriteSettings now holds. Cancel, the
     * negative button and back all drop the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio180963.this.pendingRequestCode = -1;
                        Audio180963.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                            Audio180963.this.startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        Audio180963.this.pendingRequestCode = -1;
                        Audio180963.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio180963.this.pendingRequestCode = -1;
                Audio180963.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist no longer matches the activity's old one but
                // isSameAs the new one, the service's position is carried over. Its own current
                // index is used if it points at the item it is playing; otherwise that item is
                // looked up in the new playlist by identity, then by uri. For example, a track at
                // index 4 in the old list and index 6 in the new one makes 6 current. A service
                // playlist unrelated to the new one causes a return, and the service keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist, including the matching case that skips the index transfer.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "no colour given": the foreground of the theme named by the toolbar_theme attribute
     * is used, and if that attribute does not resolve, the previous controlColor stays. The
     * inactive colour equals the active one unless a toolbar theme supplies its own. Playback
     * buttons and time labels get the active colour; shuffle and repeat get the inactive colour
     * until updateModeIndicators tints them for their mode.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.controlColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        } else {
            this.controlColor = color;
        }
        inactiveControlColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks run in order: storage must be mounted, a playlist must exist, the index must be
     * valid, the track must not be a live stream, and type 1 (ringtone) needs a phone radio. Each
     * failure shows a long toast (length 1). Success hands the item, the playlist folder and the
     * type to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1)
                    .show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The activity playlist's current index changes even if nothing is played. Playback starts
     * only when the adapter has an item at that index and the service exists. The play intent goes
     * through startService, so playback does not depend on the binding. trackTitleView is cleared
     * so the next updateSeekBar re-finds the view and refreshes the status text from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // While unbound, the intent is also used to bind, and onServiceConnected then
            // refreshes the UI. When already bound, the seek bar is refreshed directly.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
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
     * Accepts only the ringtone types 1, 2 and 4 and throws for anything else. Callers pass values
     * already mapped from the request codes 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String string;
        switch (ringtoneType) {
            case 1:
                string = getString(R.string.ringtone);
                break;
            case 2:
                string = getString(R.string.notification_sound);
                break;
            case 4:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return string;
    }

    /**
     * Stores an empty playlist descriptor, with the current modes and this class as owner, in the
     * manager's static slot. It then sends EXPAND with the four resource arrays and
     * SAVE_AFTER_EXPANDING set, so the manager also writes the file. The spinner started here
     * stops when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio180963_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio180963/playlist_635264_640835_180963";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio180963_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio180963_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio180963_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio180963_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio180963_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio180963_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Also records the text, so that it survives recreation even while the title view is not yet
     * found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The adapter is created once with the row layout; later calls only swap its playlist. The
     * scroll position saved by saveListState under "listIndex" in the activity's private
     * preferences is restored, with 0 as the default.
     */
    private void updatePlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio180963));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending auto-play starts track 0 only when the service is stopped, or paused on a
            // different playlist. Either way the flag is cleared, so at most one attempt is made
            // per request.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preference always wins when the preferences object exists, defaulting to OFF. The
     * playlist, then the service, then OFF are used only without preferences. valueOf throws on a
     * stored name that is not a RepeatMode constant; for example, a stored "ONE_TRACK" returns
     * ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup order as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1), in the
     * activity's private preferences. It also stores the playlist's playback state and current
     * track. It does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // The single test for "this activity's playlist is the one the service plays"; it gates
        // buttons, seeking, blinking and every AudioServiceReceiver broadcast.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed, so writing settings is assumed to be allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE (0) means
        // no phone radio, which hides the ringtone menu entry and blocks type 1 in setRingtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Without the menu item yet, only the wish is recorded; onCreateOptionsMenu calls this again
     * once refreshMenuItem is set.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void stopBlinking() {
        // Visibility is forced back to VISIBLE because the timer may have stopped during an
        // invisible phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item, so a later menu creation does
     * not restart a finished spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is always looked up again, because onStop nulls it. It is enabled only while
     * this activity's playlist is active. When the service is prepared, the maximum is the
     * duration, position and total time come from the service (-1 shows as "0:00"), and the
     * progress updater is posted while playing. Otherwise progress is 0 until preparation ends.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrack or onStop, so this is where the
                    // status text is refreshed after a track change or a return to the screen.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is active.
                        // Programmatic setProgress calls from the updater and receivers arrive
                        // with fromUser false and are ignored.
                        if (fromUser && Audio180963.this.audioService != null) {
                            if (Audio180963.this.isPlaylistActive()) {
                                Audio180963.this.audioService.seekTo(progress);
                            }
                            Audio180963.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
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
     * The playlist travels through the manager's static slot because the intent carries only the
     * file name; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.SAVE", null,
                this, Audio180963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio180963_playlist.json");
        Audio180963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both indicators are read from preferences, so they show the persisted modes even before any
     * playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions, such as the -1 RecyclerView reports for a row not bound to an item,
        // are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If the user granted the setting,
        // the pending ringtone request continues into the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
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
                if (audioService != null) {
                    // Play hands the activity playlist to the service and sends the play intent
                    // with the current index, or -1 without a playlist, and player type 0. It does
                    // not wait for isPlaylistActive.
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next control the service only while it plays this playlist.
                // Otherwise they move this playlist's current index, without playing, and redraw
                // the list so the highlighted row follows.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
        int itemId = item.getItemId();
        boolean handled;
        // -1 marks an item not built by onCreateTrackContextMenu, which always sets the track
        // index as id; those go to the base class unchanged.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With settings writes allowed, the request goes on to the
                        // storage-permission step; otherwise requestWriteSettings asks first and
                        // onActivityResult resumes it.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (shareTrackEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String text = getShareText(track);
                                // An empty track text falls back to "listening to" plus the
                                // AppStrings text for activityIndex, so the share intent never
                                // carries an empty text.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppStrings.get(this, activityIndex)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, 1)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the lookup.
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the uri and AUTOPLAY true. Group 12 differs
                            // only in AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the chosen row is the current track
                    // of the playlist the service is playing.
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
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing track, the service seeks to 0 and the cache's stored
                        // progress is zeroed. For any other track, only the cache progress is
                        // zeroed, which needs the cache service. The list is redrawn only when
                        // something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                    // Deletion goes to the bound cache service, or else as a DELETE intent that
                    // starts it.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio180963_activity_title);
        // The controls layout is inflated into the stub. NO_ID (-1) as the inflated id lets the
        // inflated view keep its own id. A stub that yields no view is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // The info dialog counts as pending when a lookup was in progress or the dialog was
        // showing. Then onCreate below loads the playlist with max age 0 instead of one day.
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, "LastBad7Html", spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfoItem != null ? true : showing;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it and arrives by
        // broadcast. A fixed playlist is built at once from the four resource arrays with the
        // persisted modes and shown. When the manager is busy, its coming broadcast supplies the
        // playlist; only the expandable flags are recomputed on a fresh start, and the spinner
        // resumes if it is expanding.
        if (!Audio180963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio180963_track_types,
                    R.array.Audio180963_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio180963/playlist_635264_640835_180963";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio180963_track_files,
                        R.array.Audio180963_track_titles,
                        R.array.Audio180963_track_descriptions,
                        R.array.Audio180963_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio180963_track_types,
                        R.array.Audio180963_track_files);
            }
            if (Audio180963_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.attachBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies real ones.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info view. Both OK and cancel clear showingTrackInfo, so a
            // later save does not mark it to reopen.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio180963.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio180963.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    // Dialog 3 is the indeterminate wait shown while info is fetched. Cancelling
                    // it cancels the running task, forgets the item and removes the dialog;
                    // nothing happens if no task was started.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio180963.this.trackInfoTask != null) {
                                Audio180963.this.trackInfoTask.cancel(true);
                                Audio180963.this.trackInfoTask = null;
                                Audio180963.this.gettingTrackInfoItem = null;
                                Audio180963.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action (2). With sharing off it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending lookup so its callback does not show a dialog on a destroyed activity,
        // then drops the service reference and stops the blinking.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";
                    // The text comes from the prepared service's now-playing text, unless that
                    // equals the no_track string, plus the track uri for remote items. Without a
                    // prepared service, the activity playlist's current track is used; when both
                    // give nothing, the AppStrings fallback is used.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppStrings.get(this, activityIndex)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report unhandled, so the base class also sees them after the
                // mode has changed.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the base class
                // unchanged.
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
                Toast.makeText(this, R.string.no_current_track, 1).show();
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
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section of the info view is shown only when its text is non-empty, and otherwise
        // GONE (8) together with its heading and divider. The title alone falls back to
        // track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied after layout through post, because
                            // scrolling a view that has not been measured yet has no effect. It is
                            // applied only when the description section is filled.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio180963.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams use the Shoutcast lookup, unless the uri is the last one that
                // failed with code -3 or -1; that uri gets empty info at once. Other tracks read
                // tags either from the bundled asset or over HTTP. Each path stores its task in
                // trackInfoTask so cancelling the dialog can stop it.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        ShoutcastResolver.ResolveListener shoutcastListener = new ShoutcastResolver.ResolveListener() {
                            @Override
                            public void onResolved(ShoutcastInfo info) {
                                Audio180963.this.showShoutcastInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the url in lastBadHtml.
                                if (code == -3 || code == -1) {
                                    Audio180963.this.lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The listener clears the task state immediately and posts the UI
                            // work. The metadata title is used if non-empty, otherwise the
                            // playlist title. Artist, album and year come from the metadata, and
                            // the description from the playlist item.
                            final String title = trackInfo != null ? trackInfo.title : "";
                            Audio180963.this.trackInfoTask = null;
                            Audio180963.this.gettingTrackInfoItem = null;
                            if (Audio180963.this.handler != null) {
                                Audio180963.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio180963.this.removeDialog(3);
                                        Audio180963.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        Audio180963.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        Audio180963.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        Audio180963.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        Audio180963.this.trackInfoShoutcast = "";
                                        Audio180963.this.trackInfoDescription = item.description;
                                        Audio180963.this.trackInfoScrollY = 0;
                                        Audio180963.this.showingTrackInfo = true;
                                        Audio180963.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when it is set and
                            // non-empty; for example, folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio180963.this.removeDialog(3);
                                        Toast.makeText(Audio180963.this,
                                                Audio180963.this.getString(R.string.error_can_not_open_local_file, item.uri), 1)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask remoteTask = new HttpMetadataTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item, for example after the lookup finished or was cancelled before
                // recreation, the restored wait dialog is simply removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio180963.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Each submenu checks the entry for the persisted mode; any repeat mode other than
                // ONE_TRACK or ALL_TRACKS checks "off".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The permission counts as granted only with a non-empty result whose first value
                // is PERMISSION_GRANTED (0). An empty array, from an interrupted request, does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, including request codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an EXPANDED status expands again and a SAVED status reloads the
        // file with a one-day max age; other statuses leave the current playlist.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio180963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is written only while a lookup is in progress. onCreate reads its presence to
        // reopen the wait on recreation.
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // bundle holds no TrackInfoScrollY and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayMode(this);
        // Binding starts the service with the START action and player type 0 (bind flag 1 creates
        // the service when needed). The binding flag stops a second bind while the first is
        // pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so a start and stop cycle registers each once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs on every start because onStop cleared the cached seek bar and the service may have
        // moved on while the activity was hidden.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which avoids two writes to the same file.
        if (playlistIsExpandable && !Audio180963_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // The cached views are dropped so that setStatusText and updateSeekBar look them up again,
        // and the next updateSeekBar refreshes the status text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the background is left alone, while the text colour, even -1, still
        // goes to applyControlColor, which treats -1 as "use the theme".
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a loaded or expanded playlist, the service is told about it only when it was
            // bound and held nothing, or held a playlist isSameAs the activity's previous one. The
            // test runs before the activity playlist is replaced, and updateService can be true
            // only with a non-null audioService.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio180963.this.audioService == null
                        || Audio180963.this.audioService.getPlaylist() != null && !Audio180963.this.audioService.getPlaylist().isSameAs(Audio180963.this.playlist)) {
                    updateService = false;
                }
                // The persisted modes override whatever modes the file carried, so the preferences
                // stay the single source for shuffle and repeat.
                Playlist.RepeatMode repeatMode = Audio180963.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio180963.this.getShuffleMode();
                Playlist loaded = Audio180963_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio180963.this.playlist = loaded;
                    Audio180963.this.playlist.repeatMode = repeatMode;
                    Audio180963.this.playlist.shuffleMode = shuffleMode;
                    Audio180963.this.syncServicePlaylist(Audio180963.this.playlist);
                    Audio180963.this.updatePlaylistView();
                    Audio180963.this.updateModeIndicators();
                    // A freshly loaded playlist is written back at once, through the same static
                    // slot savePlaylist uses.
                    Audio180963.this.savePlaylist();
                    if (updateService) {
                        Audio180963.this.audioService.setPlaylist(Audio180963.this.playlist);
                        Audio180963.this.audioService.startIndex = 0;
                    }
                    Audio180963.this.updateSeekBar();
                    // A paused service on this playlist gets the blinking time, as after
                    // onServiceConnected.
                    if (Audio180963.this.audioService != null && Audio180963.this.isPlaylistActive()
                            && Audio180963.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio180963.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that cannot be loaded falls back to a full expansion from the
                // resource arrays, which also shows the spinner.
                Audio180963.this.expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio180963.this.audioService == null
                        || Audio180963.this.audioService.getPlaylist() != null && !Audio180963.this.audioService.getPlaylist().isSameAs(Audio180963.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio180963.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio180963.this.getShuffleMode();
                Playlist expanded = Audio180963_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio180963.this.playlist = expanded;
                    Audio180963.this.playlist.repeatMode = repeatMode;
                    Audio180963.this.playlist.shuffleMode = shuffleMode;
                    // The expanded branch mirrors the loaded one but does not save, since the
                    // EXPAND intent already asked the manager to save after expanding. The spinner
                    // is stopped whether or not a playlist arrived.
                    Audio180963.this.syncServicePlaylist(Audio180963.this.playlist);
                    Audio180963.this.updatePlaylistView();
                    Audio180963.this.updateModeIndicators();
                    if (updateService) {
                        Audio180963.this.audioService.setPlaylist(Audio180963.this.playlist);
                        Audio180963.this.audioService.startIndex = 0;
                    }
                }
                Audio180963.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with status ERROR_EXPANDING stops the spinner. valueOf
                // throws for a status string that is not a PlaylistStatus name.
                String statusExtra = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio180963.this.stopRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's are ignored, so another
            // screen's playback never changes these controls.
            if (Audio180963.this.isPlaylistActive()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new now-playing text, the pause button and a zeroed
                        // time. Stopped resets progress, shows play and blanks the title unless it
                        // reads no_track. Playing re-runs updateSeekBar, which restarts the
                        // one-second updater. Paused shows play and starts the blinking.
                        case Preparing:
                            if (Audio180963.this.audioService != null) {
                                Audio180963.this.setStatusText(Audio180963.this.audioService.getNowPlayingText());
                            }
                            Audio180963.this.updatePlayPauseButtons(true);
                            Audio180963.this.stopBlinking();
                            if (Audio180963.this.seekBar != null) {
                                Audio180963.this.seekBar.setProgress(0);
                            }
                            Audio180963.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio180963.this.resetProgress();
                            Audio180963.this.updatePlayPauseButtons(false);
                            Audio180963.this.stopBlinking();
                            if (Audio180963.this.statusText != null
                                    && !Audio180963.this.statusText.equals(Audio180963.this.getString(R.string.no_track))) {
                                Audio180963.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            Audio180963.this.updateSeekBar();
                            Audio180963.this.updatePlayPauseButtons(true);
                            Audio180963.this.stopBlinking();
                            break;
                        case Paused:
                            Audio180963.this.updatePlayPauseButtons(false);
                            Audio180963.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after each state change so the rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = Audio180963.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio180963.this.seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        Audio180963.this.seekBar.setProgress(position);
                        Audio180963.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. While the service is stopped, a new
                    // text is replaced by "" unless the title already reads no_track; for example,
                    // a stopped player with title "Song" shows an empty title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (Audio180963.this.audioService != null && Audio180963.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio180963.this.statusText != null
                                && !Audio180963.this.statusText.equals(Audio180963.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio180963.this.getString(R.string.no_track);
                    }
                    Audio180963.this.setStatusText(nowPlaying);
                } else if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // Error messages replace the status text; a missing message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio180963.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache service's per-track states in line with the playlist and the player.
    final class CacheRefreshTask extends AsyncTask {
        Audio180963 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Both the playlist and the cache service are needed; otherwise nothing changes.
            // Caching settings are read once per run. Without a playback service, only downloaded
            // flags are checked; with one, live play states are also synchronised.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as
                    // "current", so no row here counts as the playing track.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early on cancellation, so a cancel from onStop ends the
                    // walk at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cache entry marked downloaded is unmarked when caching is off
                                // or the file is gone from disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks are started. Otherwise an entry still marked PLAYING or
                                // STREAMING becomes STOPPED unless it is the service's current
                                // track in the active playlist.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache entry follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. These writes count as a
                            // change on every run, even when the state was already the same.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The boxed result tells onPostExecute whether any cache entry was rewritten.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
