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
 * Acts as its own click handler for the transport buttons and as the row-tap and context-menu
 * listener that bindPlaylistToView passes to PlaylistAdapter, so user input arrives through
 * onClick, onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio201059 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    // Saved instance state keys
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    // Last HTML that we couldn't find any metadata in
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Instance-state keys: onSaveInstanceState writes each of these and onCreate reads them back,
     * so a key changed on only one side drops that value after rotation or process recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Persists progressPending, so a refresh spinner requested before the options menu existed is
     * still shown once the recreated activity builds its menu.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDALBE = "PlaylistIsExpandable";

    // Per activity preference keys
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Keys in the activity's own getPreferences file: savePosition writes all three on each
     * onPause, and bindPlaylistToView reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it or starts its work. Id 3 is the progress dialog whose preparation
     * launches the metadata fetch, and id 2 shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

    // Ringtones
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These codes serve both as permission request codes and as pendingRequestCode values;
     * requestSavePermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Activity result code for the system write-settings screen opened by setAsSoundDialog;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean verbose = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    // Colors
    private int toolbarColor;
    /**
     * Start values used until applyColors runs from onCreate and onToolbarSwatchReady; activeColor
     * then tints the transport controls and labels, and inactiveColor the shuffle and repeat
     * indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared against the no_track string by AudioServiceReceiver.
     */
    private String statusText;

    // Player
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A binding flag is set just before bindService and the bound flag in onServiceConnected;
     * onStop unbinds when either is set, so a connection still in progress is released too, and
     * onStart binds only when both are clear.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so every start and stop cycle registers each one once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background reconciliation of cache entries with the player; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info (once metadata is downloaded)
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, captured in onSaveInstanceState while the
     * dialog shows and re-applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections; a null or empty value hides that section's heading,
     * line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is pending, and
     * onSaveInstanceState persists it so onCreate can restore it. The completion, cancel and
     * failure paths set it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last page address that yielded no station metadata; isNewHtml refuses a new fetch for it. It
     * is volatile, so a write made on any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown; the dialog's OK and cancel handlers clear
     * it, and it is saved so recreation knows the dialog was open.
     */
    boolean showingTrackInfo;

    // Playlists
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both the playlist and the service are ready;
     * bindPlaylistToView and onServiceConnected consume it, whichever has both first, and then
     * reset it.
     */
    private boolean pendingPlay;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again on each
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null; onCreateOptionsMenu replays it,
     * and showRefreshSpinner or hideRefreshSpinner clear it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreate sets it when the playlist is expandable and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // App text replacement
    int fallbackTextId = -1;

    // Ringtones
    private int pendingRequestCode = -1;
    /**
     * Pending sound request: pendingRequestCode holds one of the three request codes, and
     * pendingRingtoneType holds the playlist row position that onContextItemSelected passed in,
     * later handed to setAsSound as its pos. Both are -1 when nothing is pending, and every
     * completion, denial or cancel path resets them.
     */
    private int pendingRingtoneType = -1;
    /**
     * These flags gate both adding the ringtone, notification and alarm entries in
     * onCreateTrackContextMenu and acting on them in onContextItemSelected; all three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Created on the first showToast call and reused for every later message.
     */
    private Toast toast = null;
    private boolean shareItemEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase for the blinker: true means the next tick shows the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; metadata
     * callbacks use it to run the dialog and field updates there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Computes the text and icon tints and applies them to whichever controls exist. A newColor of
     * -1 means take the foreground color of the toolbar theme, and if no theme resolves,
     * activeColor keeps its value. The inactive tint is derived from the theme and activeColor,
     * falling back to activeColor itself. Every lookup is null-checked because the controls come
     * from a view stub that onCreate may hide.
     */
    private void applyColors(int newColor) {
        // Normal text color
        if (newColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeColor = newColor;
        }

        // Color for inactive parts of drawables
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the oldest age in
     * milliseconds it may accept. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist. Callers pass 86400000
     * (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.LOAD",
                null, this, Audio201059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio201059_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist into the list: the first call creates the adapter with this
     * activity as its click and context-menu listener, and later calls only swap the playlist. It
     * then scrolls to the row saved by savePosition, defaulting to 0.
     */
    private void bindPlaylistToView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio201059));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences perActivityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (perActivityPrefs != null) {
            int listIndex = perActivityPrefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending play starts track 0 only when the service is stopped, or paused on a different
        // set of tracks, so a list the service is already playing or pausing is left alone.
        // pendingPlay is cleared only when playlist and service are both present; otherwise
        // onServiceConnected handles it.
        if (pendingPlay && playlist != null && audioService != null) {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                playTrackAt(0);
            }
            pendingPlay = false;
        }
    }

    /**
     * Marks pos as current, hands the whole playlist to the service and sends a play intent
     * carrying pos as TRACK_INDEX. Nothing is sent when the adapter has no item at pos or no
     * service reference is held. recyclerView must already be set by onCreate, since it is read
     * without a null check.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent play =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", pos);
            startService(play);
            // Clearing the cached title view makes the next updateSeekBar with a prepared service
            // write the now-playing text, because that method only sets the title while this field
            // is null.
            trackTitleView = null;

            // startService keeps the player running on its own; binding is also needed so this
            // activity gets the service reference through onServiceConnected. When already bound,
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when the mode is SHUFFLE, then to
     * the service's copy. The service copy is reshuffled only when its order differs; when
     * onServiceConnected has made both fields the same object, the first shuffle already makes the
     * orders equal, so the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentOrder =
                        playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentOrder)
                    servicePlaylist.shuffle();
            }
        }

        // The stored PLAYLIST_MODE value is what readShuffleMode, the toggle in onClick and the
        // options menu check marks read, so it is written every time the mode changes. A null or
        // empty text, as the options menu passes, shows no toast.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) showToast(text);
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
     * and stores the name under REPEAT_MODE for readRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) showToast(text);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, which tells them apart
     * by the which argument; the separate cancel listener covers back-press or outside-tap
     * dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
     * Before API 23 write-settings access is granted at install time, so only newer releases need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as a device
     * without telephony, which hides the ringtone entry and blocks the ringtone type in
     * setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage-permission step of the sound flow, reached once system settings are writable. The
     * pending fields are stored first because the rationale dialog and onRequestPermissionsResult
     * finish the request later. With the permission already granted it calls setAsSound at once
     * and clears the pending state; otherwise it shows a rationale dialog or requests the
     * permission directly.
     */
    private void requestSavePermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is read from the field rather than the parameter,
                            // so onRequestPermissionsResult receives whatever is pending when the
                            // user taps OK.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes Button clicked
                                ActivityCompat.requestPermissions(Audio201059.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Negative and any other button fall through to clearing the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No Button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; ringtoneType here is the row
            // position and becomes setAsSound's pos. An unknown code does nothing but still clears
            // the pending state.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Final step of the sound flow. The checks run in order: external storage mounted, playlist
     * present, pos a valid index, item not a live stream, and for ringtones a device with
     * telephony, each failure showing its own long toast. On success SetRingtoneService receives
     * the item, the playlist folder and the type; its RINGTONE_SET or ERROR broadcast goes to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type but the three RingtoneManager
                        // types, and only those reach this method.
                        String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra(
                                "com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtone.putExtra(
                                "com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra(
                                "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First step when system settings are not writable: OK opens the system write-settings screen
     * for this package, and onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST continues to
     * requestSavePermission if access was granted. The pending fields must survive until then; No
     * or cancel clears them.
     */
    private void setAsSoundDialog(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes Button clicked
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects this application's own entry on the settings
                        // screen.
                        intent.setData(Uri.parse(
                                "package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No Button clicked
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Reads the mode name stored under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name and never returns null,
     * so the fallbacks to the playlist, the service or OFF apply only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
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
     * Same pattern as readRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; the stored
     * value wins over the mode held by the playlist or the service.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
     * Starts toggling the current-time label; called when playback of this playlist is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the toggling and makes the label visible again, since the blinker may have left it
     * invisible mid-cycle.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh playlist descriptor with this screen's id, the stored shuffle and repeat
     * modes and this class as owner, and parks it in the manager's static slot before starting the
     * EXPAND service, so the service can pick it up. The intent names the four resource arrays
     * describing the tracks and asks the manager to save after expanding. The reply is
     * PLAYLIST_EXPANDED or an ERROR broadcast with status ERROR_EXPANDING, both of which hide the
     * spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio201059_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio201059/playlist_635264_640835_201059";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = readShuffleMode();
        builder.repeatMode = readRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio201059_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio201059_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio201059_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio201059_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio201059_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio201059_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager's static slot and asks it to write the same JSON
     * file that loadPlaylist reads; called after each load and from onStop. The reply is a
     * PLAYLIST_SAVED broadcast, which needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.SAVE",
                null, this, Audio201059_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio201059_playlist.json");
        Audio201059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * per-activity preferences. With no fully visible row the position is -1 and is stored as 0;
     * for example, a list scrolled so that row 7 is the first complete one stores 7, which
     * bindPlaylistToView scrolls back to.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            SharedPreferences perActivityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (perActivityPrefs != null) {
                SharedPreferences.Editor editor = perActivityPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * These setters look the view up on first use and keep it; a null result leaves the field
     * null, so the lookup is retried next time.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when the service is bound and holds a playlist equal by isSameAs to the one shown
     * here; the receiver, the seek bar, the controls and prev/next use it to ignore a service
     * playing some other list.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * plays this playlist. For example, with the service playing another screen's list, playing is
     * true but isPlayingCurrent is false, so play stays visible here.
     */
    private void updateControls(boolean playing) {
        boolean togglePlay = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (togglePlay) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (togglePlay) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already set; the other cases reset the
     * shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon inactive, ONE_TRACK the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Shuffle mode and repeat mode may have changed
    private void updateIndicators() {
        // Both indicators follow the stored preferences rather than the playlist fields; called
        // after a playlist arrives and after the service connects.
        updateShuffleIndicator(readShuffleMode());
        updateRepeatIndicator(readRepeatMode());
    }

    /**
     * Returns the localized name used in toast messages; any value other than the ringtone,
     * notification or alarm type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    // Fixed switches that the rest of the activity consults
    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service gives for that URL; CacheSyncTask uses it to keep or clear downloaded
     * flags.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. With a prepared player it sets the maximum to the duration, the progress and both
     * time labels, showing "0:00" when position or duration is -1, and while playing schedules
     * seekUpdater one second later. Without a prepared player the progress is 0; with another
     * playlist playing the bar is disabled and the controls are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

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
                    // seekUpdater reposts itself every second while playing, so this one post
                    // starts a loop that ends when playback stops or seekBar is cleared.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. A user drag seeks the player only
                // while this playlist is current, and the label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns the progress and the current-time label to zero when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Set the progress bar to position 0 so it doesn't show
        // a stale progress marker
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows an indeterminate progress view in place of the refresh action. When the options menu
     * has not yet set refreshItem, the request is remembered in progressPending and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress view if the item exists and always clears the pending request, so the
     * spinner is not replayed when the menu is next built.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Reconciles a newly arrived playlist with the one the service holds, then hands it to the
     * service. In the shown callers playlist already refers to loadedPlaylist. If the service's
     * list neither matches nor isSameAs the loaded one, the method returns without touching the
     * service. Otherwise the current index and playback state are carried over and the loaded list
     * replaces the service's copy; with no service playlist the loaded one is handed over
     * directly.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Synchronize the playlist state (current track)
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in the loaded list with
                    // indexOf and then indexOfUri; for example, an index of -1 while the service
                    // plays the item that indexOf finds at 5 gives 5. An index that stays invalid
                    // leaves the loaded list's current index unchanged.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists matched and no index work was
                // needed.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A toolbarColor of -1 keeps the current background of the control strip; textColor goes
     * straight to applyColors, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(this.toolbarColor);
        }

        applyColors(textColor);
    }

    /**
     * Reconciles the cache service's entries with the player on a background thread. owner must be
     * set before execute, because doInBackground reads the playlist and both services through it.
     * The result is a Boolean telling whether any entry changed, and onPostExecute, on the main
     * thread, refreshes the list rows unless the task was cancelled. The loops check isCancelled
     * on each row, so cancelling from onStop ends the work early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio201059 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Synchronize cache status with current state
                boolean needCleanup = CacheSettings.isCachingEnabled();
                boolean needAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and samePlaylist is false anyway, so no row is treated as the playing track.
                    AudioItem currentItem = samePlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playerItem = owner.playlist.getItem(i);
                        if (playerItem != null) {
                            String url = playerItem.uri;
                            boolean sameTrack = playerItem.isSameTrack(currentItem);
                            if (owner.audioCacheService.contains(url)) {
                                // A downloaded flag survives only when caching is enabled and the
                                // file is present; with caching disabled every downloaded flag in
                                // the playlist is cleared.
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                // Items marked as downloaded without a cached file are
                                // marked not downloaded
                                if (cacheItem.downloaded && !(needCleanup && owner.hasCachedFile(url))) {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not a live stream. Otherwise an
                                // entry marked playing or streaming that is not the service's
                                // current track is set to STOPPED.
                                if (needAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playerItem.isDownloadable() && !playerItem.type.isLiveStream())
                                        owner.audioCacheService.download(playerItem.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !sameTrack)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // Set the caching status of the current track based on whether it
                            // is still playing or paused
                            if (samePlaylist && sameTrack) {
                                // For the service's current track the entry mirrors the player:
                                // STREAMING or PLAYING while playing, PAUSED while paused; other
                                // player states leave it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player reference only the downloaded flags are reconciled, using
                    // the same rule as above.
                    int n = owner.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playerItem = owner.playlist.getItem(i);
                        if (playerItem != null) {
                            String url = playerItem.uri;
                            if (owner.audioCacheService.contains(url)
                                    && owner.audioCacheService.getItem(url).downloaded
                                    && !(needCleanup && owner.hasCachedFile(url))) {
                                owner.audioCacheService.setDownloaded(url, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
                dataChanged = false;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ret) {
            Boolean dataChanged = (Boolean) ret;
            if (!isCancelled() && dataChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //==============================================================================================
    // Activity life cycle
    //==============================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. If access is now granted and a
        // request is pending, the flow continues to the storage permission step; otherwise the
        // pending request is dropped. The result is always forwarded to the superclass.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestSavePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up toolbar
        setToolbarTitle(R.string.Audio201059_activity_title);

        // Instantiate music controls from view stub
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout; if
        // inflation returns null the stub is hidden instead.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Controls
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Main listing view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: the view is used without a null check here and
        // later in playTrackAt and the receivers.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore activity state
        boolean needToUpdateList;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // needToUpdateList is true when a metadata fetch was pending or the track-info dialog
            // was open before recreation.
            needToUpdateList = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the title through setTrackTitle also looks up trackTitleView.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDALBE);
        } else {
            needToUpdateList = false;
        }

        pendingPlay = false;
        // If the manager is not already loading or expanding, an expandable playlist is requested
        // asynchronously while a fixed one is built synchronously from the four resource arrays
        // and bound at once. If the manager is busy, the flags are recomputed only on a fresh
        // start, because saved state already restored them, and the spinner is shown while
        // expanding; the result then arrives through the receiver registered in onStart.
        if (!Audio201059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio201059_track_types,
                                            R.array.Audio201059_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to 86400000 ms (one day) old is accepted on a normal start; when
                // a fetch was pending or the info dialog was open, 0 is passed instead. For
                // example, rotating with the track-info dialog open gives 0.
                long maxAge = !showingTrackInfo && !needToUpdateList ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio201059/playlist_635264_640835_201059";
                Playlist.PlaylistExpander configured = builder.fromResources(this,
                        R.array.Audio201059_track_files,
                        R.array.Audio201059_track_titles,
                        R.array.Audio201059_track_descriptions,
                        R.array.Audio201059_track_types);
                configured.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                configured.shuffleMode = readShuffleMode();
                configured.repeatMode = readRepeatMode();
                configured.ownerClass = getClass().getName();
                playlist = configured.build();
                bindPlaylistToView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio201059_track_types,
                                                R.array.Audio201059_track_files);
            }

            if (Audio201059_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume control settings
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save last rotation in case it changes
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Use the toolbar theme colors
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset, and OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * fetch, clears trackInfoItem so it is not saved, and removes the dialog so the next
     * showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_DOWNLOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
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
     * Runs each time a managed dialog is shown. For the track-info dialog it fills the title,
     * falling back to track_has_no_title, and shows or hides each of the artist, album, year,
     * station and description sections as one heading, line and text, depending on whether the
     * value is empty. For the progress dialog this is where the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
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
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_DOWNLOADING_TRACK_INFO) {
            // A null item means nothing is pending, for example after the fetch was cancelled; the
            // dialog is then removed once the current showDialog call has returned.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go to the station resolver unless their URI is the last one that
                // produced no metadata, in which case the dialog shows the station without station
                // info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {
                            @Override
                            public void onResolved(ShoutcastInfo info) {
                                // A null or empty result is still shown, with only the item's
                                // title and description, after the URI is remembered as bad.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // Remember the page so it is not fetched again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 keep the page from being fetched again.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = url;
                                        break;
                                }
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items fetch tag metadata from the bundled asset or over HTTP. The
                    // listener clears the pending state at once and posts the dialog swap to the
                    // handler; each field falls back to the item's own value when no info came
                    // back, the station section is cleared and the description always comes from
                    // the item.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : item.album;
                                        trackInfoArtist = info != null ? info.artist : item.artist;
                                        trackInfoYear = info != null ? info.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3";
                            // with a null or empty folder, or no playlist yet, the url is used as
                            // is.
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing or unreadable asset still ends in the info dialog, built
                            // from the item alone through setStationTrackInfo with no station
                            // info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Show the track without metadata
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                                        setStationTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is not an asset has its URI handed to the HTTP metadata
                        // task.
                        HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Cancels a fetch still running and drops the references; the service binding itself is
     * released in onStop.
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
    }

    /**
     * Saves the scroll row, playback state and current index on every pause, so bindPlaylistToView
     * can restore the row when the list is next bound.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is retaining state; the flag stays true until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finishes the storage permission step: a grant for one of the three sound codes calls
     * setAsSound with the stored row position, while a denial or an empty result does nothing. The
     * pending fields are cleared for every code, including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, according to the manager's stored
        // status: EXPANDED triggers a new expansion and SAVED a load accepting a file up to one
        // day old; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio201059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        // Overridden to suppress the base class behaviour
    }

    /**
     * Saves the pending fetch, dialog contents and menu flags. The description scroll offset is
     * read from the live view only while the info dialog is showing; otherwise the key is not
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDALBE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The bind intent carries the START action and player type 0; the two flags keep a second
        // onStart from binding again while a bind is pending, and onServiceConnected then supplies
        // the service reference.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent play =
                    new Intent("com.mivorio.dev640835.app635264.audio.action.START",
                            null, this, AudioService.class);
            play.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are registered through registerAppReceiver and the other two through
        // registerReceiver; all three are unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When no service reference is held yet the bar is disabled here; onServiceConnected
        // refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved first, and only when the manager is not already saving or
        // expanding, both of which write the same file.
        if (playlistExpandable && !Audio201059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unbinds whenever a bind was started, even one that has not connected yet, and resets
        // both flags so onStart binds again. The audioService field keeps its last value.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // Dropping the cached views forces fresh lookups: clearing seekBar ends the seekUpdater
        // loop at its next tick, and clearing trackTitleView lets updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //==============================================================================================
    // Implementation of TrackSelectListener
    //==============================================================================================

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions are ignored; any other goes to playTrackAt, which does nothing when
        // the adapter has no item there.
        if (pos >= 0) {
            playTrackAt(pos);
        }
    }

    //==============================================================================================
    // Implementation of TrackContextMenuListener
    //==============================================================================================

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected decodes; for example, choosing Download on row 5 arrives as group
        // 12, item id 5. Rows outside the playlist get no entries; a null item gets only the
        // generic header plus the sound and share entries.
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
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Not on tablets
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //==============================================================================================
    // Broadcast Receivers
    //==============================================================================================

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
     * Handles the manager's replies. A loaded or expanded playlist replaces the shown one, takes
     * the stored shuffle and repeat modes, is reconciled with the service, bound to the list and
     * reflected in the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resetPlaylist is worked out before playlist is replaced: it is true only when a
                // service is held and it either has no playlist or its playlist isSameAs the one
                // shown until now. A true value therefore implies audioService is non-null, which
                // the unguarded setPlaylist call below relies on.
                boolean resetPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    resetPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist loadedPlaylist = Audio201059_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylistToView();
                    updateIndicators();

                    // A freshly loaded list is written back through the manager; expanded lists
                    // are not, because the expand request already asked the manager to save.
                    savePlaylist();

                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isLoggingEnabled();

                    // If the service is paused on this list when it arrives, the time label starts
                    // blinking as it would after a pause broadcast.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean resetPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    resetPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist loadedPlaylist = Audio201059_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylistToView();
                    updateIndicators();

                    if (resetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCachingEnabled();
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // otherwise; only ERROR_EXPANDING gets a response here.
                String statusValue = intent.getStringExtra(
                        "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            isCachingEnabled();
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this screen's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr =
                            intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws on
                    // anything else, including a missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            // After a stop the title is blanked unless it already reads no_track.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            shouldUpdateSeekBar();
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The adapter is refreshed after every state change so each row is rebound
                    // against the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra(
                                "com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    shouldShowNowPlaying();
                    String trackTitle = intent.getStringExtra(
                            "com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes no_track; otherwise the broadcast text is
                    // used, except while the service is stopped.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        // Keep the title blank after playback stopped unless it shows "No Track"
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra(
                            "com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    // Error text replaces the track title; without the extra the title is left as
                    // is.
                    if (error != null) setTrackTitle(error);
                }
            }
        }
    }

    //==============================================================================================
    // Service Connections
    //==============================================================================================

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder's reference, refreshes the seek bar and starts
            // blinking if this list is paused. If the service already holds a non-empty list that
            // isSameAs this one, the activity adopts the service's instance so the current index
            // and state come from the player; if it holds none or an empty one, it is given this
            // list. A different non-empty list is left alone.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            isLoggingEnabled();
            if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use same playlist to show the correct current item
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();

                // A pending play runs here when the playlist was bound before the service
                // connected.
                if (pendingPlay) {
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }

            updateIndicators();
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Passes this screen's cache file name to requestPlay; cacheBound then lets onStop
            // unbind the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestPlay("Audio201059_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
            isCachingEnabled();
        }
    };

    // Toggles the current time on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips it, so the label alternates
            // between visible and invisible; stopBlinking and onStop leave it visible.
            if (timeCurrentView != null) {
                if (blinkOn) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //==============================================================================================
    // Seek Updaters
    //==============================================================================================

    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the player once per run, showing "0:00" for a position of -1; the next run is
            // posted only while the service reports playing and seekBar is still set, so the loop
            // ends on its own.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Call this timer again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000L);
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    //==============================================================================================
    // Context menus
    //==============================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled = true;
        // The item id is the row position and the group id the action, as set in
        // onCreateTrackContextMenu; a position of -1 or an unknown group leaves handling to the
        // superclass.
        int pos = item.getItemId();

        if (pos != -1) {
            switch (item.getGroupId()) {
                // The three sound entries begin at the storage permission step when system
                // settings are writable and at the write-settings screen otherwise, carrying the
                // row position as the pending value.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(RINGTONE_PERMISSION_REQUEST, pos);
                        } else {
                            setAsSoundDialog(RINGTONE_PERMISSION_REQUEST, pos);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(NOTIFICATION_PERMISSION_REQUEST, pos);
                        } else {
                            setAsSoundDialog(NOTIFICATION_PERMISSION_REQUEST, pos);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(ALARM_PERMISSION_REQUEST, pos);
                        } else {
                            setAsSoundDialog(ALARM_PERMISSION_REQUEST, pos);
                        }
                    }
                    break;

                case 4:
                    if (shareItemEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                // describeTrack returns an empty string only for an item with
                                // neither title nor URI; the share text then uses listening_to
                                // around the text that AppStrings.get returns for fallbackTextId.
                                String describeMessage = describeTrack(audioItem);
                                if (describeMessage.length() == 0)
                                    describeMessage = getString(R.string.listening_to,
                                            AppStrings.get(this, fallbackTextId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describeMessage);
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

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is recorded here; preparing the progress dialog in
                            // onPrepareDialog starts the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        // With a bound cache service the request goes straight to it, the last
                        // argument selecting autoplay, and the break skips the intent; without one
                        // the same request is sent as a DOWNLOAD intent with the matching AUTOPLAY
                        // extra. Entry 12 below follows the same pattern without autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent download = new Intent(
                                    "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                    audioItem.uri);
                            download.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(download);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent download = new Intent(
                                    "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                    audioItem.uri);
                            download.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                    break;

                case 13:
                    // Cancelling works only through a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(pos);
                    break;

                case 15:
                    playTrackAt(pos);
                    break;

                // Acts only on the row that is current in this list while the service plays it;
                // any other row is ignored. Entry 17 below applies the same rule to stop.
                case 16:
                    // Prevent auto-start after pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // Prevent auto-start after stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // For the row now playing, the player seeks to 0 and the cache progress is reset
                // too; for other rows only the cache progress is reset, and without a bound cache
                // service nothing happens. The list is refreshed when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            // Same track again so just seek to 0
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            // Reset the download progress so we restart from beginning
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent delete = new Intent(
                                    "com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI",
                                    audioItem.uri);
                            startService(delete);
                        }
                    }
                    break;

                default:
                    // Other menu items will bubble up to containing activity
                    handled = false;
                    break;
            }
        } else {
            // Allow parent to handle
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    //==============================================================================================
    // Click listener
    //==============================================================================================

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service and starts at its current
                // index, or at the service's own current track without a playlist.
                if (playlist != null) {
                    audioService.setPlaylist(playlist);
                }
                audioService.startIndex = 0;
                Intent play =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                play.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
                play.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                startService(play);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this list; otherwise they move
            // this playlist's own cursor and redraw the rows without starting playback.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the playlist's field, so it flips
            // between the two values even before a playlist exists.
            if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn off shuffle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle through repeat modes
            Playlist.RepeatMode repeatMode = readRepeatMode();
            // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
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

    /**
     * True for any non-null string other than the last one recorded as giving no metadata; null is
     * never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * For example, title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)".
     * When the item shows its URL, " " and the URL follow. Without a title, only the URL is used,
     * or "" when there is none. A non-empty result is wrapped in the listening_to string; an empty
     * one is returned as is.
     */
    private String describeTrack(AudioItem audioItem) {
        String describeMessage;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                describeMessage = title;
                // Present parts are joined by commas in the order artist, album, year; for
                // example, album "B" alone gives "Song (B)", and artist "A" with album "B" gives
                // "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    describeMessage += " (";
                    if (hasArtist) {
                        describeMessage += artist;
                        if (hasAlbum)
                            describeMessage += ", " + album;
                        if (hasYear)
                            describeMessage += ", " + year;
                    } else if (hasAlbum) {
                        describeMessage += album;
                        if (hasYear)
                            describeMessage += ", " + year;
                    } else if (hasYear) {
                        describeMessage += year;
                    }
                    describeMessage += ")";
                }

                if (audioItem.isRemote()) {
                    if (describeMessage.length() > 0)
                        describeMessage += " ";
                    describeMessage += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                describeMessage = url != null && url.length() > 0 ? audioItem.uri : "";
            }
        } else {
            describeMessage = "";
        }

        return describeMessage.length() > 0 ? getString(R.string.listening_to, describeMessage) : "";
    }

    //==============================================================================================
    // Options Menu
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from audio_list_options_menu, keeping share as an always-visible action
        // when shareMenuVisible is set and removing it otherwise. The refresh item is kept, and
        // remembered in refreshItem for the spinner, only when needRefreshAction is set; a spinner
        // requested earlier is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share option must be handled specially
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are recomputed from the stored modes each time the menu opens, so changes
        // made through the indicator buttons show here too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (readRepeatMode()) {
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
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the player when it is prepared: its now-playing text unless
            // that is empty or no_track, followed by the item's URI for remote items. Otherwise
            // the playlist's current row goes through describeTrack, and an empty result falls
            // back to the app string.
            case R.id.share: {
                String describeMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        describeMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (describeMessage.length() > 0)
                            describeMessage += " ";
                        describeMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    describeMessage = describeTrack(playlist.getCurrentItem());
                }

                if (describeMessage.length() == 0)
                    describeMessage = getString(R.string.listening_to,
                            AppStrings.get(this, fallbackTextId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, describeMessage);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll row is saved before expansion so the rebuilt list returns to it in
            // bindPlaylistToView.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is set the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items act only when a playlist exists.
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

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // Track info
    //==============================================================================================

    private void setStationTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the dialog fields for a station, or for a track without tags. With real station
        // info the title gains a blank line and the current song title, and the station section
        // lists status, current and unique listeners, peak, maximum and bitrate on separate lines,
        // a non-zero status selecting the online string. A null info, or the value
        // ShoutcastInfo.empty() returns (compared by identity), gives the item's title and an
        // empty station section. Artist, album and year are always cleared and the description
        // comes from the item.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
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
     * Clears the pending task and item at once, so onSaveInstanceState no longer saves a fetch,
     * and posts the dialog swap to the handler: the progress dialog is removed, the fields are
     * filled and the info dialog is shown scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    setStationTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
