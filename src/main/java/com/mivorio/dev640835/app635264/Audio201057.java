/*
 * Shows a playlist of audio tracks, sends transport commands to a bound AudioService, and mirrors
 * that service's broadcasts into a seek bar, time labels and play/pause buttons. The playlist is
 * either built once from resource arrays in onCreate or loaded, expanded and saved by
 * Audio201057_PlaylistManager. That manager returns its result through a static current-playlist
 * slot plus a broadcast, after which restorePlaylistStatusFromPlayer carries over the service's
 * current track and state. Shuffle and repeat modes live in shared preferences and are pushed to
 * both the local and the service playlist. A per-track context menu leads to ringtone setting
 * (through write-settings and storage-permission steps), sharing, metadata dialogs fed by
 * background tasks, and cache actions on AudioCacheService. onStart binds both services and
 * registers three receivers and onStop undoes them, so the service references can be null or stale
 * between those calls.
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

import com.mivorio.dev640835.app635264.AudioService.PlaybackState;
import com.mivorio.dev640835.app635264.Playlist.AdvanceReason;
import com.mivorio.dev640835.app635264.Playlist.ExpansionMode;
import com.mivorio.dev640835.app635264.Playlist.RepeatMode;
import com.mivorio.dev640835.app635264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and mode indicators, and as the track click and
 * context-menu listener that PlaylistAdapter calls back into for each row.
 */
public class Audio201057 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Passed to AppStrings.get to build the generic share text when no track text is available; it
     * starts at -1 and nothing in this class assigns it.
     */
    int appStringId = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Registered in onStart for the ringtone service's result and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Together with pendingRingtoneType this holds the chosen menu group (1 ringtone, 2
     * notification, 3 alarm) and the chosen track index while dialogs, the system permission
     * prompt or the write-settings screen are open. -1 in either field means nothing is pending,
     * and every refusal or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Returns the mode name stored under REPEAT_MODE, with OFF as the default when the key is
     * absent. Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name. setRepeatMode writes the same key in the same preference file, so the last toggle
     * survives restarts and is what the indicators and menus show.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Final step of the ringtone flow once system settings may be written; the second argument
     * carries the track index chosen in the context menu. The pending pair is stored first because
     * the dialog and permission callbacks run later and read it back. With storage permission
     * already held it calls setRingtone at once, mapping codes 1, 2 and 3 to ringtone,
     * notification and alarm types. Example: group 2 on track 5 calls this with (2, 5) and, when
     * permission is already held, ends in setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Check if we should show request rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio201057.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested if they accept.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog attaches this one listener to both buttons,
                                // so the switch tells them apart; only the positive button keeps
                                // the pending pair, because onRequestPermissionsResult still needs
                                // the stored track index.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code so
                                        // onRequestPermissionsResult lands in the case for the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(Audio201057.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a touch outside counts as a
                                // refusal and drops the pending pair.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // External storage write permission already granted.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is cleared only after the direct call, since setRingtone received its
            // values as arguments and no callback will follow.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. It asks the user first and on consent opens the system
     * write-settings screen for this package with request code 50. onActivityResult rechecks the
     * permission on return and resumes with requestStoragePermission using the stored pair, so the
     * pair has to survive the whole round trip; every refusal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package data URI makes the settings screen open on this
                                // app's own entry instead of a general list.
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                                // Request code 50 is the value onActivityResult tests to recognise
                                // this round trip.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The outcome comes back
     * asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist. The argument is forwarded
     * unchanged as the max-age extra; onCreate passes 0 or 86400000 and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMinutes) {
        Intent startIntent = new Intent("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.LOAD");
        startIntent.setClass(this, Audio201057_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201057_playlist.json");
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMinutes);
        startService(startIntent);
    }

    /**
     * Called by the stream resolver with the station's info, or from onPrepareDialog with
     * ShoutcastInfo.empty() after a recent failure. It clears the in-flight task and item
     * immediately, so a recreation will not restart the lookup, then posts the dialog work to the
     * handler so removeDialog and showDialog run on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String eol = System.getProperty("line.separator");

                    // A null or empty info leaves only the item title and an empty stream section,
                    // which onPrepareDialog then hides.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The current song is placed under the station title after a blank line,
                        // for example "Station" followed by two line separators and "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The leading empty string makes the chain plain string concatenation.
                        // Five lines follow: online or offline from a nonzero or zero status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted through a string resource.
                        trackInfoShoutcast = "" +
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // A stream has no file tags, so artist, album and year are blanked and their
                    // sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A freshly opened dialog starts scrolled to the top; only a dialog restored
                    // from saved state uses a stored offset.
                    trackInfoScrollY = 0;
                    // Must be true before showDialog, because onPrepareDialog fills the views only
                    // when showingTrackInfo is set.
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers a dismissal without any button.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Chooses icon and tint for the repeat indicator: the single-track icon for ONE_TRACK and the
     * plain repeat icon otherwise, tinted with activeColor for ONE_TRACK and ALL_TRACKS and with
     * inactiveColor for OFF or any other value. The colors come from applyColors, so the indicator
     * reflects the theme only after that has run.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is read: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference that getRepeatMode reads back. commit writes synchronously,
     * so a getRepeatMode call immediately afterwards already sees the new mode. A null or empty
     * message shows no toast, which the options-menu paths rely on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and tint it with inactiveColor;
     * SHUFFLE only switches the tint to activeColor and keeps the drawable already set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * switching to SHUFFLE, then redraws the indicator and stores the mode under PLAYLIST_MODE for
     * getShuffleMode. Switching to SEQUENTIAL changes only the mode field; this method does not
     * reorder either list back.
     */
    private void setShuffleMode(ShuffleMode mode, String statusMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service holds a list already in the same order as the freshly shuffled local
        // one, it is left as is; otherwise it is shuffled on its own, and with no local playlist
        // it is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Returns the mode name stored under PLAYLIST_MODE, defaulting to SEQUENTIAL when absent;
     * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Reuses a single Toast so repeated mode toggles replace the visible text rather than queueing
     * one message per tap; the Toast is created lazily with empty text on the first call.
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
     * With -1 the active color becomes the foreground color of the theme named by the
     * toolbar_theme attribute, and if that attribute does not resolve the previous active color is
     * kept; any other value is used directly. The inactive color is derived from the same theme
     * and the active color, or equals the active color when the attribute does not resolve. Play,
     * pause, prev, next and the title and time labels take the active color, while the shuffle and
     * repeat indicators start inactive until their update methods recolor them.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);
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
     * This is true only when a service and a local playlist both exist and isSameAs matches
     * them. Most display updates and transport commands are gated on it, so playback of a
     * different playlist is neither shown nor driven from here.
     */
    private boolean hasPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(svcPlaylist);
        }
        return false;
    }

    /**
     * The first argument is a playlist index, the track picked in the context menu, and the second
     * a RingtoneManager type. It refuses with a toast when external storage is not mounted, there
     * is no playlist, the index yields no item, the track is a live stream, or a phone ringtone is
     * asked for on a device without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int requestCode, int ringtoneType) {
        AudioItem audioItem = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index leaves audioItem null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(requestCode)) {
                    audioItem = playlist.getItem(requestCode);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", audioItem);
                        startIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, the last stream URL whose metadata
     * lookup failed with code -1 or -3. onPrepareDialog uses it to skip a lookup that just failed:
     * after a failure on URL X, opening info on X again returns false and shows the dialog with
     * empty stream data, while any other URL is tried.
     */
    private boolean isNewHtml(String html) {
        return (html == null) ? false : !html.equals(lastBadHtml);
    }

    /**
     * Views looked up lazily and cached; onStop and playTrack set titleView to null so the next
     * updateSeekBar reloads the now-playing text from the service.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The text is kept in a field as well as shown, because onSaveInstanceState saves it and the
     * service receiver compares against it to decide whether to blank the title.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when requested and the service is
     * playing this activity's playlist, so playback of a different playlist still shows the play
     * button here.
     */
    private void updateControls(boolean showPause) {
        final boolean showPauseButton = showPause && hasPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the total-time label on first use; a layout without it leaves the text unset without
     * failing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which the blinker also toggles while paused.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Marks the position current in the local playlist, hands that playlist to the service and
     * sends the play action with the position as TRACK_INDEX. Nothing is sent when the adapter has
     * no item there or the service is not bound. If the connection is not up yet the start intent
     * is also bound and onServiceConnected refreshes the views; otherwise updateSeekBar runs now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // recyclerView is set in onCreate before any playlist can arrive, so it is not
        // null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The context-menu pause, stop and reset commands set the same start index and
            // autoplay values before acting.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction());
            startIntent.setClass(this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Clearing the cached title view makes the following updateSeekBar fetch the new
            // now-playing text.
            titleView = null;

            // bindPending stops onStart from issuing a second bind before this one connects;
            // onStop unbinds when either flag is set.
            if (!connected) {
                bindPending = true;
                bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Mirrors the playback service's broadcasts into the controls. Every action is ignored unless
     * the service is playing this activity's playlist, so playback started from another screen
     * leaves these views alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaybackState state;

            // Only react when the service is playing this activity's playlist.
            if (hasPlaylistPlaying()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);

                    // valueOf throws NullPointerException when the STATE extra is absent and
                    // IllegalArgumentException for an unknown name.
                    state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped rewinds seek bar and clock, shows play, stops blinking with the
                        // clock left visible, and clears the title unless it already shows the
                        // no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updateControls(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }

                            break;
                        // Preparing shows the now-playing text and the pause button before sound
                        // starts and rewinds the display while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing reloads duration and position through updateSeekBar, which also
                        // posts the one-second progress updater again.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinker, whose ticks toggle
                        // the clock's visibility.
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows, so per-row content that depends on the
                    // playback state follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position goes straight to the seek bar, whose maximum updateSeekBar sets
                    // from getDuration, and to the clock via TimeFormatter; if the seek bar has
                    // not been looked up yet the update is dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text arriving while the
                    // service is stopped is blanked when the label shows something other than
                    // no-track, and is shown when the label shows no-track or nothing has been
                    // set.
                    String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setStatusText(text);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a broadcast without a message
                    // leaves the title unchanged.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setStatusText(errorMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own
     * instance when isSameAs matches, after which mode and index changes made here act on the
     * object the service holds.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds but keeps
     * this reference.
     */
    private AudioService audioService;

    /**
     * These defaults hold until applyColors runs in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * connected turns true in onServiceConnected and false on disconnect or in onStop; bindPending
     * marks a bind issued but not yet confirmed.
     */
    private boolean connected = false;
    private boolean bindPending = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheBound is first the return value of bindService and then confirmed on connect; while
     * cacheService is null the cache menu actions fall back to start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private String statusText;
    /**
     * Ringtone, notification and alarm entries start disabled and sharing starts enabled; both
     * onCreateTrackContextMenu and onContextItemSelected check these flags, so a disabled entry
     * does nothing even if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu as an always-visible action instead of removing it.
     */
    private boolean shareInOptions = true;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Remembers a spinner request made before onCreateOptionsMenu captured refreshItem; the menu
     * creation replays it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * The display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The binder exposes the service through serviceReference; the cast requires the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            connected = true;
            // The views are refreshed before the playlists are reconciled, so controls reflect the
            // service state even if no local playlist exists yet.
            updateSeekBar();

            if (hasPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours for the transport controls.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist: show the service's copy so the current state is displayed.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // pendingRefresh requests playback from the first track once both playlist and
                // service exist; it is cleared after one use here or in refreshPlaylistView.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the modes the
            // service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old service until
            // onDestroy.
            connected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // On connect the cache service is asked to play using the cache file name passed here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestPlay("Audio201057_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops playlistLoader.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible while paused; the
     * service receiver's stop calls also set the label visible so it is not left hidden between
     * ticks.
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
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Polls the service once a second while it plays and reposts itself, ending on its own once
     * isPlaying turns false or the seek bar is gone. A -1 position shows 0:00 on the clock.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar's own queue runs the next update on the main
                        // thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created on the main thread together with the activity, so posted runnables run there; the
     * dialog changes from the metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item, captured only when needRefreshAction is true; showProgress and
     * hideProgress swap a spinner in and out as its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from the manager, so the refresh action is offered; saved and
     * restored with the instance.
     */
    private boolean needRefreshAction;

    /**
     * From API 23 the system write-settings permission is checked; below that, writing settings is
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds an empty playlist description with its id, automatic expansion, the stored modes and
     * this class as owner, then asks the manager service to fill it from the four resource arrays
     * and save the result. Completion is the PLAYLIST_EXPANDED broadcast, which hides the spinner
     * shown at the end; an ERROR_EXPANDING status also hides it.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.EXPAND");
        startIntent.setClass(getApplicationContext(), Audio201057_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio201057/playlist_635264_640835_201057";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The intent carries only resource ids and the file name; the playlist object itself
        // travels through the manager's static slot.
        Audio201057_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201057_track_files);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201057_track_titles);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201057_track_descriptions);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201057_track_types);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201057_playlist.json");
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        showProgress();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and -1 is reported,
     * plus the playlist's playback state and current index in this activity's own preferences.
     * refreshPlaylistView scrolls back to listIndex. Called from onPause and before a manual
     * refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position == -1) ? 0 : position;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns true when the TelephonyManager is unavailable, so only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both click and
     * context-menu listener, or swaps the playlist into the existing adapter. It then scrolls to
     * the saved listIndex, and when a refresh is pending starts track 0 if the service is stopped,
     * or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio201057);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Example: paused on this same playlist leaves playback where it is; paused on
                // another playlist restarts here at track 0; playing anything is never
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Carries the current track and playback state over from the service's playlist.
    private void restorePlaylistStatusFromPlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field first, so this compares the
                // service's list with the new one; when they match, the index lookup is skipped
                // and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding some other playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: if the reloaded list moved the playing track from
                    // index 3 to 5, getItem(3) differs and indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range index keeps the current index the new playlist was
                    // loaded with.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which gives it the new one with start
            // index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * current playlist with the stored modes, restore the service's position, refresh list and
     * indicators, and hand the playlist back to the service if it was playing the previous one.
     * Only LOADED also saves the playlist and refreshes seek bar and blinker; only EXPANDED hides
     * the spinner. NOT_LOADED falls back to expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is judged against the old playlist before it is replaced; a bound
                // service that has no playlist leaves it true.
                boolean samePlaylist = audioService != null;
                if (samePlaylist) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        samePlaylist = svcPlaylist.isSameAs(playlist);
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201057_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistStatusFromPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writing back through the manager stores the modes and restored index just
                    // applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list resumes the blinking clock, as
                    // onServiceConnected does.
                    if (audioService != null && hasPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load leads to a fresh expansion, which shows the spinner until EXPANDED
                // or an expanding error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null;
                if (samePlaylist) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        samePlaylist = svcPlaylist.isSameAs(playlist);
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio201057_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistStatusFromPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideProgress();
            } else if ("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // hides the spinner, since every showProgress call belongs to an expansion.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Without the menu item yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a later menu creation does not bring back a spinner for
     * finished work.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up each time because onStop clears the field. Seeking is disabled unless
     * the service plays this playlist. When the player is prepared it sets the maximum to the
     * duration, fills position and total labels (a -1 from either getter shows 0:00) and posts the
     * updater while playing. It then attaches a listener that seeks only on user drags and ends by
     * syncing play and pause.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !hasPlaylistPlaying()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // Only a cleared title view, after playTrack or onStop, pulls the now-playing
                // text, so an error or restored title is not overwritten on every call.
                if (titleView == null) {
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from the code arrive with fromUser false and are ignored,
                    // so the updater never causes seeks. The clock follows a drag even when the
                    // service is playing another playlist, though no seek is sent then.
                    if (fromUser && audioService != null) {
                        if (hasPlaylistPlaying()) {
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

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the playlist file; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.SAVE");
        startIntent.setClass(this, Audio201057_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201057_playlist.json");
        Audio201057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Set false in onCreate and consumed in onServiceConnected or refreshPlaylistView.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist is managed by load, expand and save rather than built once from
     * resources; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int requestCode) {
        // Group ids match the switch in onContextItemSelected: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info, 11-13 and 18-19 the cache. The item id is the track index. An invalid index produces
        // no menu items.
        if (playlist != null && playlist.isValidIndex(requestCode)) {
            AudioItem audioItem = playlist.getItem(requestCode);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Track info is offered for every valid item, live streams included, while the
                // cache entries need a downloadable track that is not a stream.
                menu.add(6, requestCode, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    menu.add(11, requestCode, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, requestCode, 0, R.string.audio_context_menu_download);
                    menu.add(13, requestCode, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, requestCode, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, requestCode, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony; notification, alarm and share depend only on their
            // flags.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, requestCode, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, requestCode, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, requestCode, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, requestCode, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the track index; an id of -1 or an
     * unknown group goes to the superclass. Ringtone-type groups go through the write-settings
     * screen first when canWriteSettings is false, otherwise straight to storage permission. Cache
     * groups call the bound cache service directly and otherwise send DOWNLOAD or DELETE start
     * intents to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent startIntent;
        AudioItem audioItem;
        boolean samePlaylist;

        final int requestCode = item.getItemId();
        final int group = item.getGroupId();
        if (requestCode != -1) {
            switch (group) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The group number doubles as the permission request code, and the track
                        // index travels as the pending ringtone type.
                        requestStoragePermission(1, requestCode);
                    } else {
                        requestWriteSettingsPermission(1, requestCode);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, requestCode);
                    } else {
                        requestWriteSettingsPermission(2, requestCode);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, requestCode);
                    } else {
                        requestWriteSettingsPermission(3, requestCode);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(requestCode);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns empty text for an item with neither
                            // title nor URI; the generic listening-to text with the app string is
                            // shared then.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppStrings.get(this, appStringId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // onPrepareDialog reads trackInfoItem to start the lookup, so it is set
                        // before the progress dialog is shown.
                        trackInfoItem = audioItem;
                        //noinspection deprecation
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(requestCode);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The last argument is true here and false under group 12, matching
                            // the AUTOPLAY extra of the fallback intents.
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            startIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD");
                            startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(requestCode);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            startIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD");
                            startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancel needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // play
                playTrack(requestCode);
                break;
            case 15: // open
                playTrack(requestCode);
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if (samePlaylist && playlist.isCurrentIndex(requestCode)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startIntent = new Intent(audioService.getPauseAction());
                        startIntent.setClass(this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(requestCode)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startIntent = new Intent(audioService.getStopAction());
                        startIntent.setClass(this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case 18: // reset playback position
                if (audioService != null && playlist != null) {
                    boolean updated;
                    // On the current track the player seeks to 0 and the cache's stored progress
                    // is reset too; on any other track only the cache progress is reset, and only
                    // when the cache service is bound. The list is redrawn when something changed.
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(requestCode)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(requestCode), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(requestCode), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            startIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE");
                            startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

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

    /**
     * Handles the return from the write-settings screen, request 50. If the permission is now
     * granted the flow continues with storage permission for the stored pair; otherwise the pair
     * is dropped. The result code is ignored because the setting itself is rechecked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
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

    /**
     * Routes taps from the transport buttons and mode indicators. Play, pause and stop go to the
     * service whenever it is bound. Prev and next go to the service only when it plays this
     * playlist; otherwise they just move the local current index and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int clickId = v.getId();
            Intent startIntent;

            if (clickId == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts at its current
                    // index, or at the service's own current track when there is no playlist.
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    startIntent = new Intent(audioService.getPlayAction());
                    startIntent.setClass(this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    startIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (clickId == R.id.pause) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getPauseAction());
                    startIntent.setClass(this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (clickId == R.id.stop) {
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction());
                    startIntent.setClass(this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (clickId == R.id.prev) {
                if (hasPlaylistPlaying()) {
                    startIntent = new Intent(audioService.getPreviousAction());
                    startIntent.setClass(this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickId == R.id.next) {
                if (hasPlaylistPlaying()) {
                    startIntent = new Intent(audioService.getNextAction());
                    startIntent.setClass(this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (clickId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and toasts the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Builds controls and list, restores dialog and menu state, then either starts a playlist load
     * or builds the playlist from resources. When the manager is already busy it only restores
     * flags and shows the spinner for an expansion, and the manager's broadcast later delivers the
     * playlist. Service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio201057_activity_title);

        // Configure music controls...
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id, which
            // onToolbarSwatchReady looks up as music_controls.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Configure recycler view...
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Not null-checked, so the layout has to contain the recycler view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a metadata lookup was in flight at save time; it forces a max age of 0 for the
        // load below.
        boolean expanding = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys match the ones onSaveInstanceState writes, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                expanding = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // With the manager idle the source is chosen now; while it is busy, its pending broadcast
        // supplies the playlist.
        if (!Audio201057_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // Load the saved playlist if it is expandable, otherwise build it from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio201057_track_types,
                    R.array.Audio201057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000; a recreation with the info dialog
                // showing or a lookup in flight passes 0.
                long maxAge = showingTrackInfo || expanding ? 0 : 86400000;     // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio201057/playlist_635264_640835_201057";
                Playlist.PlaylistExpander build = expander.fromResources(this,
                        R.array.Audio201057_track_files,
                        R.array.Audio201057_track_titles,
                        R.array.Audio201057_track_descriptions,
                        R.array.Audio201057_track_types);
                build.expansionMode = ExpansionMode.AUTOMATIC;
                build.shuffleMode = getShuffleMode();
                build.repeatMode = getRepeatMode();
                build.ownerClass = getClass().getName();

                playlist = build.build();
                refreshPlaylistView();
            }
        } else {
            // A recreation keeps the restored flags; only a first creation computes them while the
            // manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio201057_track_types, R.array.Audio201057_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio201057_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once here and not updated afterwards.
            lastRotation = display.getRotation();
        }

        // -1 picks the theme's foreground; onToolbarSwatchReady later repaints with the toolbar's
        // colors.
        applyColors(-1);
    }

    /**
     * The texts the info dialog shows; onSaveInstanceState stores them so a recreated dialog
     * reappears filled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The inflated info layout, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose metadata lookup is pending; non-null marks a lookup in flight and is saved as
     * GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled from the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose lookup failed with code -1 or -3; saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Creates each managed dialog once; the platform calls onPrepareDialog before every show. OK
     * and cancel both clear showingTrackInfo, so a recreation does not reopen the info dialog.
     * Cancelling the progress dialog stops the lookup and removes the dialog so it is built fresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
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
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills five sections from the trackInfo fields, hiding heading,
     * underline and text of each empty one, with a no-title string as the title fallback. For the
     * progress dialog it starts the lookup for trackInfoItem: stream info for live streams, tags
     * of an asset file through an AssetFileDescriptor, and an HTTP metadata task for anything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View underlineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                underlineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                underlineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                underlineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                underlineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (underlineView != null) {
                        underlineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No pending item, as after a finished lookup restored with the dialog, removes the
            // progress dialog at once through the handler.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream URL that just failed skips the network and shows the dialog with
                    // empty stream data.
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;

                        ShoutcastResolver.ResolveListener receiver = new ShoutcastResolver.ResolveListener() {
                            public void onResolved(ShoutcastInfo info) {
                                showTrackInfoDialog(audioItem, info);
                            }

                            public void onError(String url, int code) {
                                // Only codes -1 and -3 store the url in lastBadHtml; other codes
                                // are ignored.
                                switch (code) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;

                    TrackInfoListener receiver = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill artist, album and year, blank when it has none.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Clearing task and item before showing means a later recreation does
                            // not restart the lookup.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            //noinspection deprecation
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(receiver);
                        trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the file name alone.
                            String assetFilePath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The IOException path clears the lookup state so the progress dialog
                            // is not reopened on recreation.
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            // Dialog changes must happen on the UI thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // Dialog changes must happen on the UI thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. refreshItem is captured
     * here so showProgress can attach the spinner, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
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
     * Stops a running lookup and drops the service reference and the blinker; trackInfoItem is
     * cleared after onSaveInstanceState has already stored it.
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

    /**
     * Refresh saves the scroll state before expanding. Share prefers the service's now-playing
     * text plus the URI of a remote item, then the local current item, then the generic text.
     * Shuffle items return false after being applied, so the superclass sees them too; repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sendIntent;
        String shareText;

        int itemId = item.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction());
                    startIntent.setClass(this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                shareText = "";
                // Example: a prepared service with now-playing text "Song" on a remote item shares
                // the listening_to text for "Song", a space and the item URI.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        boolean isEmpty = shareText.length() == 0;
                        if (!isEmpty) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.get(this, appStringId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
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
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is prepared, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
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
                RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored on every pause so the list reopens
        // where it was.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission; a grant calls setRingtone with the
     * stored track index and the matching type, while a denial or an empty result array does
     * nothing. The pending pair is cleared in every case, other request codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For a manager-backed playlist it resumes ads and refreshes from the manager's last recorded
     * status: EXPANDED re-expands from resources, SAVED reloads the file with the 24-hour limit,
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            // Re-expand or reload the playlist depending on the manager's last status.
            PlaylistStatus status =
                    Audio201057_PlaylistManager
                            .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Marks that the instance is carried over a configuration change; the next onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back under the same keys. The scroll offset is read from
     * the live dialog only while it shows; otherwise the key is omitted and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View webView;
        if (showingTrackInfo && trackInfoView != null) {
            webView = trackInfoView.findViewById(R.id.scrollview);
            if (webView != null) {
                trackInfoScrollY = webView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds the playback service with a START intent unless a bind is connected or pending, binds
     * the cache service, registers the three receivers once each, and refreshes the seek bar; the
     * bind results arrive later in the connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        Intent startIntent;
        if (!connected && !bindPending) {
            bindPending = true;
            startIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START");
            startIntent.setClass(this, AudioService.class);
            int playerType = 0;
            startIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value marks the bind as issued, so onStop unbinds even if the
            // connection never came up.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // This receiver goes through registerAppReceiver, the other two through
                // registerReceiver; onStop unregisters all three with unregisterReceiver.
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds both services, unregisters the receivers, and drops the cached title
     * view and seek bar so onStart begins clean.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio201057_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (connected || bindPending) {
            unbindService(playlistConnection);
            connected = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * Builds share text from an item: the title followed by artist, album and year in parentheses,
     * skipping empty parts, then a space and the URI for remote items. Without a title the URI
     * alone is used, and with neither the result is empty. Non-empty text is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String shareText;

        if (audioItem != null &&
                audioItem.title != null && audioItem.title.length() > 0) {
            shareText = audioItem.title;

            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                shareText += " (";
                if (hasArtist) {
                    shareText += artist;
                    if (hasAlbum) {
                        shareText += ", " + album;
                    }
                    if (hasYear) {
                        shareText += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            shareText += year;
                        }
                    }
                }
                shareText += ")";
            }
            if (audioItem.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += audioItem.uri;
            }
        } else if (audioItem != null &&
                audioItem.uri != null && audioItem.uri.length() > 0) {
            shareText = audioItem.uri;
        } else {
            shareText = "";
        }

        // Example: title "Song", artist "Band", empty album and year "Y" gives "Song (Band, Y)",
        // which is then wrapped; an empty result is returned unwrapped so callers can test its
        // length.
        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * A primary of -1 leaves the controls background unchanged; the action bar color then goes to
     * applyColors, which uses the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int actionBarBackground) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout playlistControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playlistControls != null) {
                playlistControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(actionBarBackground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's entries for every playlist row with the
     * files on disk and with what the player is doing. onPostExecute redraws the list only when
     * some entry changed and the task was not cancelled, and onStop cancels it. doInBackground
     * reads activity fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateDownloads = false;

            if (playlist != null && cacheService != null) {
                boolean keepDownloads = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                int len = playlist.size();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // match compares each row with the service's current item, or with
                    // AudioItem.empty() when the service holds a different playlist.
                    AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem cacheAudioItem = playlist.getItem(i);

                        if (cacheAudioItem != null) {
                            String uri = cacheAudioItem.uri;
                            boolean match = cacheAudioItem.isSameTrack(audioItem);
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean isValid = false;
                                    // A downloaded entry stays valid only when caching is enabled and
                                    // its file still exists. With caching off, every downloaded
                                    // flag is cleared.
                                    if (keepDownloads && cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        isValid = file.exists();
                                    }
                                    if (!isValid) {
                                        cacheService.setDownloaded(uri, false);
                                        updateDownloads = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are downloaded only with auto download on and
                                // only for downloadable tracks that are not streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                                        cacheService.download(cacheAudioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !match) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateDownloads = true;
                                    }
                                }
                            }
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped player leaves the entry as it was.
                            if (samePlaylist && match) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateDownloads = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateDownloads = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateDownloads = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked against the
                    // files.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem cacheAudioItem = playlist.getItem(i);
                        if (cacheAudioItem != null) {
                            String uri = cacheAudioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean isValid = false;
                                    if (keepDownloads && cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File file = new File(cacheService.getFilePath(uri));
                                        isValid = file.exists();
                                    }
                                    if (!isValid) {
                                        cacheService.setDownloaded(uri, false);
                                        updateDownloads = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as an Object, which onPostExecute
            // unboxes.
            return new Boolean(updateDownloads);
        }

        @Override
        protected void onPostExecute(Object obj) {
            boolean updateDownloads = ((Boolean) obj).booleanValue();
            if (!isCancelled() && updateDownloads && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
