/*
 * Shows a list of audio tracks with a player bar and drives a separately bound AudioService by
 * sending it start-service intents, then updates the bar from the service's broadcasts. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * loaded or expanded by the Audio185056_PlaylistManager service, whose broadcasts swap the new
 * list in and pass it to the audio service. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the local and the service playlist. A long press on a row
 * offers track info, cache downloads through AudioCacheService, sharing, and setting the track as
 * a system sound after permission checks. onStart binds both services and registers the receivers,
 * and onStop undoes that, so service calls and broadcasts only arrive between those two callbacks.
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
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is the click listener for the player-bar buttons and both PlaylistAdapter
 * listeners. The fields playlist and audioService are read by most methods, and either can be
 * null: the service until its connection arrives, the playlist while the manager is still loading
 * it. Most methods therefore check both before acting.
 */
public class Audio185056 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to AppStrings.get to build the fallback share text used when no title or address can
     * be built from a track.
     */
    int stringIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, so checks on it do not prove that the service is connected.
     */
    private AudioService audioService;
    /**
     * True from the moment the connection is delivered until onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * True between a bindService call and onStop. It stops onStart and playTrack from binding
     * twice, and it lets onStop unbind a connection that has been requested but not yet delivered.
     */
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService in onStart. It is also set when the connection arrives
     * and cleared on disconnect or unbind, so onStart rebinds only when it is false.
     */
    private boolean cacheBound;
    /**
     * When true, the next bindAdapter or audio-service connection starts track 0 and then clears
     * the flag, so the automatic start happens once.
     */
    private boolean needsRefresh;
    private int toolbarColor;
    /**
     * These four flags control which context-menu entries are offered, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Starting tints for the player bar. applyColors replaces both from the toolbar theme or from
     * the swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    private static boolean isFirstRun = true;
    /**
     * Mirrors the last text shown in the title line, even when the view is missing. It is saved
     * across rotation and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;

    /**
     * Reads the repeat mode from the shared preference file named PREFERENCES_NAME and defaults to
     * OFF when the key is absent. The stored string must be a constant name, because Enum.valueOf
     * throws IllegalArgumentException for any other string. When no preference file comes back, it
     * falls back to the local playlist's mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREFERENCES_KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when prefs is null. The order is local playlist first, then the service,
        // then a fixed default.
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
     * Same lookup as getRepeatMode but for shuffle, with SEQUENTIAL as the default when nothing is
     * stored. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREFERENCES_KEY_SHUFFLE_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Attaches the current playlist to the list. The adapter is created once per RecyclerView, and
     * later calls only swap its playlist, so the scroll state and listeners stay in place. It then
     * restores the saved scroll row and may start playback when needsRefresh is set.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times because it serves as the context and
                // implements both PlaylistAdapter listener interfaces; rows are inflated from the
                // audio_list_row layout.
                adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio185056);
                recyclerView.setAdapter(adapter);
            } else {
                // The cast assumes nothing else has placed a different adapter type on this
                // RecyclerView.
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences uses the activity's own preference file, which is separate from the
            // PREFERENCES_NAME file that holds the modes. saveListState writes the index here in
            // onPause, and a missing value scrolls to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(
                        PREFERENCES_KEY_LIST_INDEX,
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Runs only once a playlist and the service both exist. For example, if the service is
            // stopped, track 0 starts; if it is paused on another list, track 0 starts; if it is
            // paused on this same list, nothing starts, so a later Play resumes where it paused.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Views found lazily and cached. onStop and playTrack reset some of them to null so that the
     * next access looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Finds the view on first use and ignores the call when the layout has no such view, so it is
     * harmless before the player bar has been inflated.
     */
    private void setCurrentTime(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved title survives even when the
     * title view cannot be found.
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

    /**
     * Shows exactly one of the play and pause buttons. The argument is combined with
     * isPlayingPlaylist, so while the service plays some other list this screen keeps showing
     * Play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts. onStart
     * registers it and onStop unregisters it. Every action is ignored unless the service is
     * playing this activity's playlist, so another list's playback does not overwrite this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    // If the state extra is missing, valueOf receives null and throws
                    // NullPointerException, so the service must always send a state name.
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // The title is refreshed, the pause button is shown early, and the
                        // progress is reset to zero. The blinker is stopped, and the time view is
                        // forced visible because the blinker may have left it hidden during a
                        // pause.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference. The title is blanked only when it is not already showing the
                        // no_track text, so that text stays in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar sets the new maximum and starts the one-second progress
                        // poll that runs while the service is playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Starts the blinker, which hides and shows the current time on each tick
                        // until playback resumes or stops.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show the playback state, so the whole list is redrawn after each state
                    // change. recyclerView is assumed non-null because onCreate sets it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until the seek bar has been looked up. The position is in the same
                    // unit as the maximum that updateSeekBar takes from getDuration.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text is shown as blank unless the title already reads no_track, which
                    // matches what the Stopped case does.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                    setTrackTitle(newText);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line. A null message leaves the current
                    // title in place.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * These two fields carry a sound request across dialogs, the permission callback and the
     * system settings screen: which of the three request codes, and which row. The value -1 means
     * nothing is pending, and each way out of a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Explains why write-settings access is needed. OK opens the system screen for this app, and
     * the answer comes back to onActivityResult under ACTIVITY_INTENT_REQUEST_WRITE_SETTINGS,
     * which checks access again and continues with the pending values. Cancel, the back key and
     * tapping outside the dialog all clear the pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String reason = getString(R.string.write_settings_permission_request);
        // One listener handles both buttons, because showConfirmDialog attaches it to OK and
        // Cancel, so it switches on which button was pressed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent showIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the write-settings screen at this app rather than
                        // the list of all apps.
                        showIntent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(showIntent, ACTIVITY_INTENT_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(reason, listener, cancelListener);
    }

    /**
     * Needs external storage write access before the sound is set. There are three paths: explain
     * first and then request when Android asks for a rationale; request directly; or, when access
     * is already granted, set the sound now and clear the pending state. The request code doubles
     * as the sound kind, so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, the reason is shown first. OK then
            // requests the permission, passing pendingRequestCode as the request code, so the
            // result reaches onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reason = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio185056.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(reason, listener, cancelListener);
            } else {
                // No rationale is needed, so the request goes out directly. The pending fields
                // stay set until onRequestPermissionsResult reads and clears them.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. For example, code 2 with row 4 sets
            // row 4 as the notification sound. Any other code does nothing, but the pending fields
            // are still cleared.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony. It then hands the item, the playlist folder and the type to SetRingtoneService.
     * Each failed check shows a long toast. The type must be one of the three RingtoneManager
     * constants, because getSoundTypeName throws for anything else.
     */
    private void setSoundFromItem(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex)
                        : null;
                if (item != null) {
                    // A live stream has no fixed file that could be set as a sound, so the user is
                    // told which kind of sound could not be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone radio. Notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the "listening to" text for a track. It uses the title followed by whatever artist,
     * album and year exist in parentheses, and for remote items the address is appended. For
     * example, title Song, artist A, no album and year 1999 gives "Song (A, 1999)". A track with
     * no title uses its address alone. When nothing is available it returns an empty string, and
     * callers then use their own fallback.
     */
    private String buildListeningText(AudioItem item) {
        String meta = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                meta = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist = (artist != null && artist.length() > 0);
                boolean have_album = (album != null && album.length() > 0);
                boolean have_year = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the fields are joined by ", " in that fixed order.
                if (have_artist || have_album || have_year) {
                    meta += " (";
                    if (have_artist) {
                        meta += artist;
                        if (have_album) {
                            meta += ", " + album;
                        }
                        if (have_year) {
                            meta += ", " + year;
                        }
                    } else if (have_album) {
                        meta += album;
                        if (have_year) {
                            meta += ", " + year;
                        }
                    } else if (have_year) {
                        meta += year;
                    }
                    meta += ")";
                }
                // Remote items get their address after a space, so shared text names the stream or
                // file. Local items share only the metadata.
                if (item.isRemote()) {
                    if (meta.length() > 0) {
                        meta += " ";
                    }
                    meta += item.uri;
                }
            } else {
                // Without a title the address is used whether or not the item is remote, and none
                // of the metadata is read.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    meta = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to format string only when there is something to show.
        return meta.length() > 0 ? getString(R.string.listening_to, meta) : "";
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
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
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused so that fast repeated taps on shuffle or repeat replace the visible
     * message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored. That is how the options-menu paths, which pass null,
     * avoid showing a toast.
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
     * Tints the shuffle button: the accent color for SHUFFLE, and the dimmed color with the
     * default icon for SEQUENTIAL or any other mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and, when it exists, to the service's playlist,
     * reshuffling on SHUFFLE. It then updates the icon, stores the mode and shows the optional
     * message. commit writes synchronously, so a getShuffleMode call right after this already sees
     * the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's copy is reshuffled only when hasSameOrder reports that its order differs
        // from the local playlist, or when there is no local playlist to compare with.
        Playlist aplaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (aplaylist != null) {
            aplaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !aplaylist.hasSameOrder(playlist) : true)) {
                aplaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for the repeat indicator: OFF dimmed, ONE_TRACK the repeat-one icon
     * in the accent color, ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist. It then updates the icon,
     * persists the choice under PREFERENCES_KEY_REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel that both call the same click listener, so each listener
     * switches on which button was pressed. The back key or a tap outside the dialog calls
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Handles the audio service connection. It takes the service from the binder, refreshes the
     * seek bar, restarts the blinker when this list is paused, and then reconciles playlists. If
     * the service has no tracks it gets this list without autoplay. If it holds the same list, the
     * activity adopts the service's instance so that rows show its current index and state. If it
     * holds a different list, that list is left playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder, and the service is read through its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSame = playlist.isSameAs(newPlaylist);
                    if (isSame) {
                        // Replacing the local playlist with the service's instance means later
                        // index changes made by the service show up in this list's rows.
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // A pending refresh starts track 0 here when the service connects after the
                // playlist was already bound.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The icons come from the stored preferences, which take precedence over the modes
            // carried by the playlists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. Right after binding it calls requestPlay with this
     * activity's cache file name. Disconnection clears cacheBound and the loader reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestPlay("Audio185056_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick of the BlinkTimer flips the current-time view between visible and invisible.
     * Because stopping the timer can leave the view hidden, every stop site also sets it back to
     * VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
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

    /**
     * Track-info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so the
     * dialog's text, its scroll position and any pending lookup survive a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last string recorded as giving no live-stream info; isNewHtml compares against it. It is
     * volatile because track-info callbacks may run off the main thread, and it is saved with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need expansion. It decides whether
     * the playlist is loaded or expanded through the manager, saved in onStop, and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Returns true for any non-null string that differs from lastBadHtml, so while lastBadHtml is
     * null every non-null URI counts as new. When it returns false, the track-info path skips the
     * network lookup for a live stream and shows empty info.
     */
    private boolean isNewHtml(String someHtml) {
        return (someHtml != null && !someHtml.equals(lastBadHtml));
    }

    // True if the cache service holds a local file for this key that still exists.
    private boolean hasCachedFile(String key) {
        // The checks short-circuit in this order, so getFilePath is called only when the service
        // is bound and the key is not empty.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Brings the cache service's per-track records in line with reality on a background thread. It
     * clears download flags whose files are gone or whose caching is off, queues automatic
     * downloads, and sets playing, streaming or paused status to match the audio service. The
     * audio field must be assigned before execute, because doInBackground reads it at once. onStop
     * cancels the task, and the loops check isCancelled on every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio185056 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (audio.playlist != null &&
                    audio.audioCacheService != null) {
                // Both cache settings are read once per run, so a change made during a long run
                // takes effect on the next run.
                boolean keepDownloaded = CacheSettings.isCachingEnabled();
                boolean autoRead = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean sameList = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another list, playingItem is AudioItem.empty(), and
                    // the sameList checks below keep any row from being marked as current.
                    AudioItem playingItem = sameList
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int nItems = audio.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (audio.audioCacheService.contains(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);
                                // A downloaded flag survives only when caching is enabled and the
                                // file still exists. For example, with caching on but the file
                                // deleted, the flag is cleared and the row is redrawn.
                                if (cacheItem.downloaded &&
                                        !(keepDownloaded && audio.hasCachedFile(key))) {
                                    audio.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With automatic download on, queued entries for remote, non-live
                                // items are started. Otherwise, PLAYING or STREAMING entries that
                                // are not the current track of the playing list are reset to
                                // STOPPED, so no stale row keeps a playing badge.
                                if (autoRead && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        if (!sameList || !isPlayingItem) {
                                            audio.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // Runs after the stale check, so the current track's status is set
                            // last: STREAMING or PLAYING while the service plays, PAUSED while it
                            // is paused. A stopped service leaves the status as it is.
                            if (sameList && isPlayingItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the download flags are reconciled,
                    // because there is no playing track to compare with.
                    int nItems = audio.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audio.audioCacheService.contains(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);
                                if (cacheItem.downloaded &&
                                        !(keepDownloaded && audio.hasCachedFile(key))) {
                                    audio.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (audio.playlist != null) {
                    AudioCacheService service = audio.audioCacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread. The list is redrawn only when the run was not cancelled and at
         * least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            if (!isCancelled() && dataChanged && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * The background sync run. onStop cancels it and sets it to null.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Asks the playlist manager to load the saved list from Audio185056_playlist.json, passing the
     * maximum age it may have. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to startExpand. onCreate passes one day normally, and 0
     * while a track-info dialog is showing or being restored.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent refreshIntent =
                new Intent("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio185056_PlaylistManager.class);
        refreshIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185056_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(refreshIntent);
    }

    /**
     * True only when the service exists and is playing a list that isSameAs this activity's
     * playlist. The receivers, the seek bar and the previous/next buttons use this test to tell
     * this list's playback apart from another list's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Marks the index as current and looks up the item through the adapter, so trackIndex is a row
     * position. It then hands this playlist to the service and sends a play intent carrying
     * TRACK_INDEX. Nothing happens when the row has no item or the service reference is null.
     * After onStop the reference is still set but unbound, so the same intent is used to bind
     * again; otherwise the seek bar is refreshed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assumed non-null here because onCreate sets it before any click can
        // arrive.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop, which prevents
     * double registration and double unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play, pause and stop are sent to the service as action intents. Previous and next go to the
     * service only while it plays this list; otherwise they move the local current row and redraw
     * it without starting playback. The shuffle button toggles between two modes, and the repeat
     * button cycles through three.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from the playlist's
                    // current index, or from the service's own current track when there is none.
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
                    startIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whatever list the service is playing, because the action
                // intents do not name a playlist.
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without playback on this list, only the highlighted row moves. A later Play
                    // starts from it, because Play sends the playlist's current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode at each step.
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
                }
            }
        }
    }

    /**
     * Set true when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Starts a full expansion through the playlist manager. It builds a new playlist with this
     * activity's id and the stored modes, publishes it through the manager's static setter, and
     * sends the resource array ids and file name with a request to save after expanding. A
     * progress spinner stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void startExpand() {
        Intent expandIntent =
                new Intent("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio185056_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used for the resource-built playlist in onCreate.
        expander.playlistId = "Audio185056/playlist_635264_640835_185056";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Playlist newPlaylist = expander.build();
        // The manager reads this playlist when it handles the intent, so it must be set before
        // startService.
        Audio185056_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Only resource ids are sent. The manager resolves the arrays itself.
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185056_track_files);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185056_track_titles);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185056_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185056_track_types);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185056_playlist.json");
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showProgress();
    }

    /**
     * Sets up the UI and then chooses where the playlist comes from. If the manager is idle, an
     * expandable list is loaded from storage and any other list is built from resources and bound
     * at once. If the manager is already busy, for example after a rotation during a load, the
     * activity only shows progress and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185056_activity_title);

        // The player bar is a ViewStub. Setting NO_ID keeps the inflated root's own id, which
        // onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub playerBar = (ViewStub)findViewById(R.id.music_controls);
        if (playerBar != null) {
            playerBar.setLayoutResource(R.layout.music_controls);
            playerBar.setInflatedId(View.NO_ID);
            View inflatedView = playerBar.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                playerBar.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, so a layout without some controls still
        // works.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist. A fixed size lets it skip re-measuring when rows
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the track-info state, title and progress flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_KEY_GETTING_TRACK_INFO);
            // Set when a lookup was pending or the info dialog was open, so the load below passes
            // a maximum age of 0 instead of one day.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_KEY_TRACK_INFO_SCROLLY, 0);
            // The restored title is shown before the service connects, so the bar is not blank
            // during the rebind.
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that a spinner shown before rotation is shown again once the options
            // menu exists.
            startProgressWhenActionReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Automatic playback of track 0 is off for a fresh start.
        needsRefresh = false;

        // Starting a load while the manager is still working on one would run two requests at
        // once, so a new one starts only when the manager is idle.
        if (!Audio185056_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio185056_track_types,
                    R.array.Audio185056_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start asks for a copy no older than
                // DateUtils.DAY_IN_MILLIS, and a restore while track info is open passes 0L.
                startLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, so it can be bound at once without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio185056/playlist_635264_640835_185056";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio185056_track_files,
                        R.array.Audio185056_track_titles,
                        R.array.Audio185056_track_descriptions,
                        R.array.Audio185056_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                bindAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed so that the
            // refresh action matches it. On a restore, the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio185056_track_types,
                        R.array.Audio185056_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner here; a plain load in progress does not.
            if (Audio185056_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The starting rotation is recorded for later comparison.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The value -1 tells applyColors to take the accent color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets accentColor from the toolbar theme's foreground when given -1, and otherwise uses the
     * given color. dimColor starts equal to the accent and becomes the theme's inactive variant
     * when the toolbar theme attribute resolves. Both are then applied to the bar's buttons and
     * texts. Opaque white has the int value -1, so passing that color also takes the theme branch.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.resolveTheme(this, toolbarTheme);
                this.accentColor = ThemeUtils.getForegroundColor(themedContext);
            }
        } else {
            this.accentColor = accentColor;
        }
        // dimColor keeps the accent value when no toolbar theme resolves, so the indicators are
        // then not visibly dimmed.
        dimColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.resolveTheme(this, toolbarTheme);
            dimColor = ThemeUtils.getInactiveColor(themedContext, this.accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView trackTime = (TextView)findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out dimmed. updateShuffleIcon and updateRepeatIcon switch them
        // to the accent color when the mode is on.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTime = (TextView)findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(this.accentColor);
        }
    }

    private View trackInfoView;

    /**
     * Permission request codes that also name the sound kind. setSoundWithPermission and
     * onRequestPermissionsResult both switch on them, and they must stay different from each
     * other.
     */
    private final static int SET_RINGTONE_PERMISSION = 1;
    private final static int SET_NOTIFICATION_PERMISSION = 2;
    private final static int SET_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int ACTIVITY_INTENT_REQUEST_WRITE_SETTINGS = 50;

    /**
     * A grant for one of the three sound codes sets the pending row as that kind of sound. A
     * denial or an empty result array does nothing. Unknown codes go to the base class. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * From Android 6.0 on, changing system settings needs a per-app grant that
     * Settings.System.canWrite reports. On older versions the manifest permission is enough, so it
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only the return from the write-settings screen is handled here. If access was granted and
     * both pending values are set, the flow continues to the storage permission step; otherwise
     * the pending request is dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_INTENT_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A negative position, such as a row no longer in the adapter, is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id names the action, which is how onContextItemSelected finds both. An invalid index
     * adds nothing. A null item gets the generic header, and the sound and share entries are still
     * added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry is added for every non-null item, including live
                    // streams.
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                    // The cache entries: download and play, download, cancel, reset position, delete.
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                        menu.add(GROUP_CACHEMENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(GROUP_CACHEMENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        menu.add(GROUP_CACHEMENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                        menu.add(GROUP_PLAYMENU_REWIND, position, 0, R.string.audio_context_menu_reset_position);
                        menu.add(GROUP_CACHEMENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                    }
                } else {
                    // A valid index with a null item still gets the generic menu title, and the
                    // sound and share entries below may be added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in
                // setSoundFromItem.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The row position comes back as the item id. Each handled group returns true, even when its
     * feature flag is off or its preconditions fail, so the selection is consumed here. Unknown
     * groups and position -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = false;
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is obtained first, and storage permission after
                        // it. Without write-settings access the settings screen is shown before
                        // anything else.
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(SET_ALARM_SOUND_PERMISSION, position);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareWhat = buildListeningText(audioItem);
                                // When the track gives no text, the share falls back to the
                                // listening_to string built from AppStrings.
                                if (shareWhat.length() == 0) {
                                    shareWhat = getString(R.string.listening_to, AppStrings.get(this, stringIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareWhat);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                // Downloading is only offered for remote, non-live items. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY starts
                // the service. Here autoplay is true.
                case GROUP_CACHEMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case GROUP_CACHEMENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs the bound cache service. Without it the selection does nothing.
                case GROUP_CACHEMENU_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case GROUP_CACHEMENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Play and resume both start the row through playTrack.
                case GROUP_PLAYMENU_PLAY:
                    playTrack(position);
                    result = true;
                    break;
                case GROUP_PLAYMENU_RESUME:
                    playTrack(position);
                    result = true;
                    break;
                // Pauses only when the row is the current track of the list the service is
                // playing, so pausing some other row has no effect.
                case GROUP_PLAYMENU_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    result = true;
                    break;
                case GROUP_PLAYMENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                // For the current track of the playing list, the service seeks to 0 and the stored
                // progress is reset. For any other row, only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when something changed.
                case GROUP_PLAYMENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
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
                    result = true;
                    break;
                // Records the item and opens the progress dialog. onPrepareDialog for
                // GETTING_TRACK_INFO_DIALOG reads trackInfoItem and starts the lookup.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isShoutCast = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;
            }
            if (!result) {
                result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Unbinding and unregistering already happened in onStop. Here the track-info task is
     * cancelled, and the item, the service reference and the blinker are released.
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
        if (blinker != null) {
            blinker.stop();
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
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending track-info item is stored only when
     * present, and the scroll offset is taken from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_STATE_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenActionReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Called when the toolbar colors are known. A text color of -1 leaves the bar background
     * unchanged. The action-bar color goes to applyColors, where -1 again means the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int swatchActionBarColor) {
        if (swatchTextColor != -1) {
            toolbarColor = swatchTextColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchActionBarColor);
    }

    /**
     * Supplies the layout that the base activity sets as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service with a START intent and the cache service, unless they are already
     * bound or being bound. It then registers the three receivers and refreshes the seek bar. The
     * null checks on the receivers keep a repeated onStart from registering them twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be found, and then onStart tries
            // again on its next run.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The audio receiver goes through registerAppReceiver, while the other two use
                // registerReceiver directly. All three are removed with unregisterReceiver in
                // onStop.
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, drops
     * the cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio185056_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToStorage();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included so that a bind still in flight is also released. Calling
        // unbindService on a connection that was never bound throws IllegalArgumentException,
        // which the flags prevent.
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
        // Cleared because the views may be recreated before the next onStart.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * Saves the scroll position and current track each time the activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs when the activity comes back from being stopped. For an expandable list it resumes ads
     * and asks the manager for its last status. EXPANDED triggers a fresh expansion, SAVED reloads
     * a copy at most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio185056_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preference file. A row of -1, when no row is fully visible, is stored as
     * 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCES_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Recorded only when a playlist exists. The scroll row is saved either
                        // way.
                        editor.putString(PREFERENCES_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCES_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setter and then asks the manager to
     * write it to Audio185056_playlist.json. The PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylistToStorage() {
        Intent savePlaylistIntent =
                new Intent("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.action.SAVE",
                        null,
                        Audio185056.this,
                        Audio185056_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio185056_playlist.json");
        Audio185056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the
    // service's current track selected when it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. When the service has
        // no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist livePlaylist = audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.prepare();
                // In both shown callers, playlist already refers to newPlaylist, so both tests
                // compare the service's list with the new one. A list that matches goes straight
                // to the hand-over; one that is not even the same list returns early and leaves
                // the service's list alone.
                if (!livePlaylist.matches(playlist)) {
                    if (!livePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the current track. If the service's current index still points at its
                    // current item, that index is kept. Otherwise the item is searched for in the
                    // new list, first by item and then by URI. For example, if it is found at 5,
                    // index 5 becomes current; if it is not found, -1 leaves the new list's index
                    // unchanged.
                    int currentIndex = livePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(livePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so that its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Returns true when no TelephonyManager is available. Only a reported phone type of
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so it ends on a pause or stop, and also when onStop has cleared the seek bar
     * reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 resets the time text to 0:00.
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
     * Looks up the seek bar again on each call. The bar is enabled only while the service plays
     * this list. Once the track is prepared, it sets the maximum to the duration, fills in the
     * time texts and the title, starts the poll while playing, attaches the seek listener and sets
     * the play buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only after playTrack or onStop has cleared
                    // the cached view, which avoids overwriting an error message on each refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while it plays this
                // list. Programmatic setProgress calls from the poll come with fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                // While the service plays another list or is not bound, the bar is disabled so
                // that dragging cannot seek that list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it to the service, rebind the list and refresh the
     * icons. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the old one. It is true when the service has no playlist and false when
                // there is no service.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist)
                                : true);

                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio185056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once, so the stored copy holds the modes
                    // and current index that were just applied.
                    savePlaylistToStorage();
                    // When the service was on the old version of this list, it is switched to the
                    // new instance even if syncServicePlaylist returned early.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources.
                startExpand();
            } else if ("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSameAs(playlist)
                                : true);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio185056_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden whether or not a playlist came back, so the spinner cannot stay on after
                // an expansion ends.
                hideProgress();
            } else if ("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideProgress();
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

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu shows
     * the spinner once refreshItem is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Captured in onCreateOptionsMenu while the refresh action exists. Its action view is swapped
     * for a progress layout.
     */
    private MenuItem refreshItem;

    /**
     * Shows the spinner in the refresh item, or defers it until the menu is created.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner request.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Context-menu group ids that onContextItemSelected switches on. Each value must stay unique
     * across all groups.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    private static final int GROUP_CACHEMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHEMENU_DOWNLOAD = 12;
    private static final int GROUP_CACHEMENU_CANCEL = 13;
    private static final int GROUP_CACHEMENU_DELETE = 19;

    private static final int GROUP_PLAYMENU_PLAY = 14;
    private static final int GROUP_PLAYMENU_RESUME = 15;
    private static final int GROUP_PLAYMENU_PAUSE = 16;
    private static final int GROUP_PLAYMENU_STOP = 17;
    private static final int GROUP_PLAYMENU_REWIND = 18;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Renaming one loses that value on the
     * next restore.
     */
    private final static String SAVED_STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SAVED_STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String SAVED_STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String SAVED_STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAVED_STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAVED_STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SAVED_STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SAVED_STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVED_STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SAVED_STATE_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SAVED_STATE_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * The shared file holding the shuffle and repeat modes. The list index, player state and
     * current track keys below go into the activity's own preference file instead.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.dev640835.app635264.AudioActivity";
    private final static String PREFERENCES_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREFERENCES_KEY_LIST_INDEX = "listIndex";
    private final static String PREFERENCES_KEY_PLAYER_STATE = "playerState";
    private final static String PREFERENCES_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * The track-info helpers call this when a result arrives: the task has finished.
     */
    void _internal_onSetCurrentIndex() {
        trackInfoTask = null;
    }

    /**
     * The track-info helpers call this once the fields are filled: the dialog opens at its top.
     */
    void _internal_onGetTrackInfoImageFinder() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers call this before the dialog opens: no track waits for info any more,
     * so a restart does not ask again.
     */
    void _internal_onSetTrackInfoData() {
        trackInfoItem = null;
    }

    /**
     * Called with the live-stream lookup result, possibly from a background thread, so the UI work
     * is posted to the main handler. The task and pending item are cleared first. It closes the
     * progress dialog, fills the info fields and opens the info dialog at its top.
     */
    void _internal_onFoundShoutcastInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Empty info leaves only the title and sets the stream-statistics text to "",
                    // which makes onPrepareDialog hide that section.
                    if (shoutcastInfo != null &&
                            shoutcastInfo != ShoutcastInfo.empty()) {
                        // The song title goes below the item title after a blank line, using the
                        // platform line separator.
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate. A non-zero status counts as
                        // online.
                        trackInfoShoutcast =
                                (shoutcastInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + lineSep
                                        + getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + lineSep
                                        + getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners)
                                        + lineSep
                                        + getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners)
                                        + lineSep
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so that values from an earlier track do
                    // not appear in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Returns the names of the parent classes for this activity
     * from the activity_000_classes string array
     *
     * @return the names of the parent classes for this activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shared by all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the managed dialogs once per id. onPrepareDialog then fills them each time they are
     * shown, and removeDialog forces a rebuild. The info dialog keeps its inflated view in
     * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // restored after the next rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            // An indeterminate progress dialog is shown while the lookup runs. Cancelling it
            // cancels the task and forgets the item, but only when a task has started.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Fills the info dialog from the trackInfo fields. Each section's heading, divider and text
     * are shown only when its text is non-empty. For the progress dialog, it starts the right
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, which runs
                            // after layout once the text height is known. It is applied only when
                            // there is a description to scroll.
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
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Picks the lookup. A live stream uses a network task unless its URI equals
            // lastBadHtml, in which case empty info is shown at once. An asset file is read from
            // the app's assets, and any other item is fetched over HTTP. A missing item posts the
            // error runnable.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastResolver.ResolveListener listener = new AudioLookupCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // Repeating a lookup already known to give nothing would only wait on the
                        // network again, so empty info is shown straight away.
                        _internal_onFoundShoutcastInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new AudioTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        trackInfoTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new AudioTrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Inflates the options menu. The share action is forced onto the toolbar with its icon, or
     * removed. The refresh item is kept and captured only for expandable playlists, and a deferred
     * spinner is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the shuffle and repeat radio items that match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the list again.
     * Share builds its text from the service's now-playing title when the track is prepared, or
     * else from the local current item. The mode items update the stored modes, and stop goes to
     * the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                startExpand();
                result = true;
                break;
            case R.id.share:
                String shareWhat = "";
                // The no_track text is never shared. A remote current item adds its address after
                // a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareWhat = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareWhat.length() > 0) {
                            shareWhat += " ";
                        }
                        shareWhat += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareWhat = buildListeningText(playlist.getCurrentItem());
                }
                // If neither source gave any text, the AppStrings-based listening_to text is used.
                if (shareWhat.length() == 0) {
                    shareWhat = getString(R.string.listening_to, AppStrings.get(this, stringIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareWhat);
                startActivity(shareIntent);
                result = true;
                break;
            // These shuffle items leave result false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only while a playlist exists. Otherwise they fall through
                // to the base class.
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
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The list this screen shows. It is built in onCreate or replaced by the manager's broadcasts,
     * and it can be swapped for the service's instance in onServiceConnected.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private boolean showShareAction = true;
}
