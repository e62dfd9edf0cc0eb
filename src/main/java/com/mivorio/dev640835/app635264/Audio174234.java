/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat commands to a bound AudioService, mostly
 * as start-service intents built from the service's action getters. onStart binds the audio and
 * cache services and registers three broadcast receivers, and onStop unbinds and unregisters them,
 * so the service fields can be null or stale outside that window and the callers test for null.
 * Playlist loading, expanding and saving run in Audio174234_PlaylistManager; its broadcasts hand
 * back the new playlist, which is passed on to the service and pushed into the adapter. Shuffle
 * and repeat modes are kept in a shared preferences file and reread whenever the UI needs them.
 * Track-info dialogs, the ringtone permission steps and the share text are started from the
 * options and context menus.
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
 * The activity is also the click listener for the control buttons and the track-click and
 * context-menu listener for the PlaylistAdapter rows, so all three kinds of callback arrive in
 * this one object and share its fields.
 */
public class Audio174234 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; null until the first
     * bind completes, which is why nearly every caller tests it.
     */
    private AudioService audioService;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Passed to AppStrings.get to build the fallback share text when a track gives no label of its
     * own.
     */
    int currentRingtoneFlag = -1;
    /**
     * Target type of a pending ringtone request (1 ringtone, 2 notification sound, 3 alarm sound),
     * which is also used as the permission request code; -1 means nothing is pending.
     */
    private int pendingPermissionA = -1;
    /**
     * Track index of the pending ringtone request. It is read back in onRequestPermissionsResult
     * and onActivityResult, and it is reset to -1 together with pendingPermissionA.
     */
    private int pendingPermissionB = -1;
    private PlaylistLoader cacheEntry;
    private CacheRefreshTask cacheRefreshTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starts as STREAM but is replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. It is captured in onSaveInstanceState
     * and reapplied in onPrepareDialog, so the dialog reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. While it is non-null it is saved as
     * "GettingTrackInfo", so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewBadHtml. When they are equal, a fresh metadata fetch is
     * skipped. It is volatile so that a write from whatever thread runs the resolver callbacks is
     * seen by later reads.
     */
    volatile String lastBadHtml;
    private Toast statusToast = null;
    /**
     * Replaced by applyThemeColors as soon as onCreate runs; accentColor starts with the same
     * value.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This keeps onStart from
     * binding twice and lets onStop unbind a bind that is still pending.
     */
    private boolean bindStarted = false;
    /**
     * With the ringtone, notification and alarm flags false, onCreateTrackContextMenu adds none of
     * those entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on each BlinkTimer tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel both clear it, and
     * onSaveInstanceState persists it.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the PlaylistManager service (load, expand, save) instead
     * of being built in place from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are available; it
     * is cleared after one use.
     */
    private boolean pendingRefresh;
    protected LinearLayoutManager layoutManager;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records that a progress spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last text given to setTrackTitleText. It is kept even when the view is missing, so it can be
     * saved and restored across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection for AudioService. It fetches the service, lines up the service's playlist with
     * this screen's, and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder holds a reference to the service; get() unwraps it, and the null test
            // further down covers a reference that has been cleared.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            serviceBound = true;
            // Runs after audioService is assigned because updateSeekBar reads the service's
            // duration and position.
            updateSeekBar();

            // When the service is paused on this screen's playlist, the time display starts
            // blinking right away, just as a Paused broadcast would make it.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Reconciles the two playlists. A restored service may hold its own copy, and that
            // copy wins when it matches, so the service's current index and state are kept.
            if (playlist != null && audioService != null) {
                //make sure the service's playlist was not restored or is different
                Playlist otherPl = audioService.getPlaylist();
                // change starts true but is overwritten by the isSameAs test whenever the service
                // has a non-empty playlist, so it ends up true only for a matching one.
                boolean change = true;
                if (otherPl != null && otherPl.size() != 0) {
                    change = playlist.isSameAs(otherPl);
                    if (change) {
                        // The activity adopts the service's instance, so both sides share one
                        // playlist object from here on. Binding alone must not start playback,
                        // which is why startIndex and autoplay are cleared.
                        playlist = otherPl;

                        //don't autoplay
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        //refresh adapter with new info
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                } else {
                    //service has no playlist or bad playlist; start with loaded playlist as is
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A play request made before the service connected is carried out now, once, with
                // the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            //apply shuffle / repeat settings
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Only the indicators are updated here; the modes are read back from preferences, not
            // pushed to the service.
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. While it is bound, the download, cancel and delete menu
     * actions call the service directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheBound = true;
            // Each new connection immediately calls requestPlay with this screen's fixed cache
            // file name.
            cacheService.requestPlay("Audio174234_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheService makes later code fall back to intents instead of direct calls.
            cacheBound = false;
            cacheEntry = null;
            cacheService = null;
        }
    };
    /**
     * Takes the return value of bindService in onStart, is set again on connect, and is cleared on
     * disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Shows the current-time text when blinkVisible is true and hides it otherwise, then flips the
     * flag, so successive ticks alternate. It is started when playback pauses and stopped, with
     * the text forced visible, on Preparing, Stopped, Playing and in onDestroy.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Polls the service once a second while it plays. Each run posts itself again only if
     * isPlaying() is still true, so the loop ends at the first run after playback stops;
     * updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService
                            .getPosition();
                    // A position of -1 means the service has none. The bar is still given -1, and
                    // the text shows 0:00 instead of a formatted time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(
                                TimeFormatter
                                .format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    // check if audio is playing
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread. If
                        // seekBar or audioService becomes null, the chain stops with no further
                        // post.
                        seekBar.postDelayed(seekUpdater,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as title, then optional details in parentheses, then the URI when the
     * item is a link. For example, title "Intro", artist "Band" and album "Live" give "Intro (Band,
     * Live)". A non-empty result is wrapped in the listening_to string; an empty one is returned as
     * is.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                label = trackName;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, and the first one present has no leading comma.
                // For example, title "Intro" with only album "Live" gives "Intro (Live)", and a
                // title alone gives "Intro" with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                //append the item's uri when it is a link
                String scInfo = item.uri;
                // For a remote item the uri follows after one space, so "Intro (Band, Live)"
                // becomes "Intro (Band, Live) " plus the uri.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += scInfo;
                }
            } else {
                //no title; fall back to the item's uri
                String scInfo = item.uri;
                // Without a title the uri alone is the label, and it is not appended a second time
                // by the remote branch above.
                if (scInfo != null && scInfo.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // Returning "" rather than a wrapped empty string lets callers test length() and switch to
        // their own fallback text.
        label = label.length() > 0 ? getString(R.string.listening_to, label) : "";
        return label;
    }

    /**
     *
     * @param targetType 1 is ringtone, 2 is notification sounds, 3 is alarm
     * sound.
     * @param position track index
     */
    private void requestRingtonePermission(final int targetType, final int position) {
        // The target and index are stored before any asynchronous step, because the permission
        // answer arrives later in a callback that has only the request code.
        pendingPermissionA = targetType;
        pendingPermissionB = position;
        // Three outcomes: the permission is already granted, so the ringtone is set now; a
        // rationale dialog is shown first; or the permission is requested directly with targetType
        // as the request code, which onRequestPermissionsResult maps back to a ringtone type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with pendingPermissionA as the request code, so it
                // reaches the same case 1 to 3 in onRequestPermissionsResult as a direct request.
                // Cancel or dismissing the dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code must stay 1, 2 or 3; any other value reaches
                                // the default case in onRequestPermissionsResult and nothing is
                                // set.
                                ActivityCompat.requestPermissions(Audio174234.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingPermissionA);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        targetType);

            }
        } else {
            //got permission, proceed as normal
            switch (targetType) {
                // Granted already, so the ringtone is set synchronously. An unknown targetType
                // matches no case and does nothing, but the pending values are still cleared
                // below.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionA = -1;
            pendingPermissionB = -1;
        }
    }

    /**
     * Asks Audio174234_PlaylistManager to load the saved JSON playlist. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and a
     * not-loaded answer falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.LOAD", null,
                this, Audio174234_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio174234_playlist.json");
        // maxAge is in milliseconds. Callers pass 24 * 3600000 = 86,400,000, one day, or 0 from
        // onCreate when a track-info dialog is being restored.
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream and opens dialog 2. The in-flight fetch state is
     * cleared first, so a recreation after this point does not restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shc) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The Handler was created with the activity, so the dialog work runs on that thread's
            // looper even when this method is called from a fetch callback.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The "getting track info" progress dialog is removed before the result dialog
                    // opens, so the two never show at the same time.
                    removeDialog(3);
                    //update shoutcast info
                    String newLine = System.getProperty("line.separator");
                    // Compared by identity with ShoutcastInfo.empty(), so only a real result fills
                    // the shoutcast section. A song title goes after two line separators; for
                    // example, "Jazz FM" and "Tune" give "Jazz FM", a blank line, then "Tune".
                    if (shc != null && shc != ShoutcastInfo.empty()) {
                        if (shc.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine
                                    + shc.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shcString = "";
                        // A nonzero status counts as online. The listener, peak, max and bitrate
                        // lines follow, each on its own line.
                        shcString = shc.status != 0 ? getString(
                                R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shcString += newLine
                                + getString(R.string.metadata_current_listeners,
                                shc.currentListeners, shc.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                shc.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                shc.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, shc.bitrate);
                        trackInfoShoutcast = shcString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag data, so artist, album and year are blanked;
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads these fields, so every
                    // field above has to be set before this call.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, updates the indicator,
     * saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePL = null;
        if (audioService != null) {
            servicePL = audioService.getPlaylist();
        }
        if (servicePL != null) {
            servicePL.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order from it, so the service list is not shuffled again after
            // the activity list has just been shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePL.hasSameOrder(playlist))) {
                servicePL.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as the enum's name. loadShuffleMode reads it back with valueOf, which throws for
        // a name that is not a constant, so renaming a constant would break saved values.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //save shuffle mode
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a loadShuffleMode call right after this sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the icon and tint for a repeat mode. OFF uses the plain repeat icon in the dim accent
     * color; ONE_TRACK uses the repeat-one icon in the primary color; ALL_TRACKS uses the plain
     * icon in the primary color.
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode repeatMode) {
        //update repeat indicator
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    //repeat one image
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    //repeat image
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist (each only if present),
     * then updates the indicator, saves the mode under REPEAT_MODE and optionally shows a toast.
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
                //save repeat mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so it has to tell them apart by the which argument.
     * The cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this screen's playlist; a service playing some other playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) { //set by onCreate... in case of layout changes
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null value that differs from the last recorded bad value. With lastBadHtml
     * null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * A single Toast is created once and reused, so a quick second message replaces the text of
     * the first instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Opens the system "modify system settings" screen for this package with request code 50.
     * onActivityResult picks up the stored target and index and continues with the
     * storage-permission step.
     */
    private void requestWriteSettingsPermission(final int targetType, final int position) {
        pendingPermissionA = targetType;
        pendingPermissionB = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //user agreed; open the system screen to grant the permission
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        // Request code 50 has to match the case in onActivityResult, or the
                        // pending ringtone request is never resumed.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        });
    }

    /**
     * Sets primaryColor and accentColor and tints the control views with them. -1 asks for the
     * toolbar theme's foreground color; any other value is used as given.
     */
    private void applyThemeColors(int customPrimaryColor) {
        // If the theme attribute does not resolve (id 0), primaryColor keeps its previous value.
        if (customPrimaryColor == -1) {
            int themeID = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeID != 0) {
                primaryColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.resolveTheme(this, themeID));
            }
        } else {
            primaryColor = customPrimaryColor;
        }

        // accentColor falls back to primaryColor and becomes the theme's inactive version of it
        // when the toolbar theme resolves. It tints the shuffle and repeat indicators, which look
        // dimmer when off.
        accentColor = primaryColor;
        int themeID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            accentColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveTheme(this, themeID), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryColor);
        }

    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     *
     * @param position ringtone index
     * @param ringtoneType either RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM,
     */
    private void setRingtone(int position, int ringtoneType) {
        // External storage has to be mounted before any ringtone is set; otherwise a toast names
        // the ringtone type and nothing else happens.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become ringtones. A ringtone on a device with no
                    // telephony only shows a warning; notification and alarm sounds are still
                    // allowed there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        //warn that settings for ringtone will be ignored
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the actual work with the item, the playlist
                        // folder and the ringtone type; its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache, unlike
     * trackTitleText and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Selects a track and starts it through the service. If the adapter has no item at that index
     * or the service is not bound yet, only the playlist's current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not the playlist, so recyclerView has to exist, which
        // onCreate guarantees.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex and autoplay are cleared so only this explicit play intent starts
            // playback.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the track index. startService delivers it even if a bind is
            // still pending, and the service gets the playlist just before.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
                    index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar fetch the new
            // now-playing text, because it sets the title only when this field is null.
            trackTitleText = null;
            // When not bound yet, the same play intent is used to bind. The connection callback
            // then finishes the setup and refreshes the seek bar.
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for toasts. It throws
     * IllegalArgumentException for any other value, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id encodes the
     * track index, and onContextItemSelected decodes both; for example, "share" on row 5 is group
     * 4, item 5.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
            int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                //menu items in this group are always track info
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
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
            // Even when the item is null, the ringtone, notification, alarm and share entries are
            // still added as their flags allow, with the generic header.
            if (ringtoneMenuEnabled) {
                //menu items in this group are always set ringtone
                if (hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                //menu items in this group are always set notification sound
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                //menu items in this group are always set alarm sound
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                //menu items in this group are always share
                menu.add(4, index, 0,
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used; the
     * permission is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            case 50:
                // If the permission is now granted and a request is pending, the flow moves on to
                // the storage-permission step with the stored type and index. Otherwise the
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                        requestRingtonePermission(pendingPermissionA, pendingPermissionB);
                    }
                } else {
                    pendingPermissionA = -1;
                    pendingPermissionB = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport, shuffle and repeat buttons. Prev and next drive the service only when
     * it holds this playlist; otherwise they just move the selection in the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this screen's playlist and the current index. With no
            // playlist the index is -1, and the service decides what to do with that. Autoplay is
            // not cleared here, unlike playTrack.
            if (id == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra(
                            "com.mivorio.dev640835.app635264.extra.TRACK_INDEX",
                            trackIndex);
                    startIntent.putExtra(
                            "com.mivorio.dev640835.app635264.extra.PLAYER_TYPE",
                            0);
                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist returning true implies audioService is non-null, so the
                // dereference is covered.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    //advance manually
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
            } else if (id == R.id.next) {
                // When the service is not on this playlist, next only moves the playlist's index
                // (advance with MANUAL) and redraws the list; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    //advance manually
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the playlist field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        //repeating one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        //repeating entire playlist
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        //turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Decodes the entries added by onCreateTrackContextMenu: the group is the action and the item
     * id is the track index. Groups this switch knows report handled even when their feature flag
     * is off, so super only sees unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // An item id of -1 carries no track index, so the switch is skipped and the item goes to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    //ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a ringtone takes two steps. The system-settings write permission
                        // comes first, through requestWriteSettingsPermission and
                        // onActivityResult; the storage permission follows in
                        // requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    //notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    //alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    //share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                // formatTrackLabel returns "" when the item has neither a title
                                // nor a uri. In that case the text falls back to the generic
                                // listening_to string.
                                String text = formatTrackLabel(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppStrings.get(this,
                                                    currentRingtoneFlag));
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
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    //track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads trackInfoItem to start the matching fetch.
                            trackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    //download and play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable()
                                && !cacheItem.type.isLiveStream()) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes by intent, with AUTOPLAY true for
                            // the download-and-play entry and false for download only.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        cacheItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    //download only
                    if (playlist != null) {

                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable()
                                && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        cacheItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev640835.app635264.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download works only while the cache service is bound; unlike
                // download and delete, there is no intent fallback.
                case 13:
                    //cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the given track; onCreateTrackContextMenu does not
                // add them.
                case 14:
                    playTrack(index);
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is the current track, so pausing some other row does nothing.
                case 16:
                    //pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    //stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 18:
                    //start over
                    if (audioService != null && playlist != null) {
                        // Start over resets the saved position. For the current track it also
                        // seeks the player to 0; for any other track it only clears the cache
                        // service's stored progress, and only when that service is bound.
                        boolean refresh = false;

                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        // The list is redrawn only when something was actually reset, so rows
                        // showing progress update.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    //remove from disk, and cache can update automatically
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640835.app635264.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev640835.app635264.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:

                    break;
            }
        }
        // Only group ids outside this switch, or an item id of -1, reach the superclass handler.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up controls, the list and saved state, then the playlist. If the manager is idle, an
     * expandable playlist is loaded from disk and a fixed one is built straight from resources; if
     * the manager is busy, this screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio174234_activity_title);

        // The stub is replaced by the music_controls layout. If inflation gives nothing, the stub
        // is hidden so the space is not kept.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with its own id instead of giving
            // it a new one.
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if they are still null, and each found button routes clicks
        // to onClick.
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

        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check below and in many handlers, so the layout has
        // to contain R.id.recycler.
        recyclerView
                = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //track info
        boolean restoredGettingTrackInfo = false;
        // Keys read here have to match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A restored non-null item means a fetch was interrupted. The playlist load below then
            // uses a max age of 0.
            if (trackInfoItem != null) {
                restoredGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            //status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh is reset on every creation, so no automatic play carries over from a
        // previous instance.
        pendingRefresh = false;
        // While the manager is loading or expanding, starting another load would race it, so that
        // branch only prepares the refresh action and spinner.
        if (!Audio174234_PlaylistManager
                .isLoadingOrExpanding(this)) {
            //check to see if this playlist is expandable
            playlistExpandable
                    = Playlist.isExpandable(this,
                            R.array.Audio174234_track_types,
                            R.array.Audio174234_track_files);

            if (playlistExpandable) {
                //use refresh button until loaded or expanded
                needRefreshAction = true;
                // The max age is one day (24 × 3,600,000 = 86,400,000 ms) normally, and 0 when a
                // track-info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoredGettingTrackInfo
                        ? 24 * 3600000 : 0);
            } else {
                //build the playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id and the four resource arrays give the same playlist that expandPlaylist
                // asks the manager for, here built synchronously.
                expander.playlistId
                        = "Audio174234/playlist_635264_640835_174234";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio174234_track_files, R.array.Audio174234_track_titles,
                        R.array.Audio174234_track_descriptions, R.array.Audio174234_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // Saved modes are applied before build(), so the new playlist starts with the
                // user's last shuffle and repeat choice.
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored flags stay as saved.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                                R.array.Audio174234_track_types,
                                R.array.Audio174234_track_files);
                needRefreshAction = playlistExpandable;
            }

            // When the manager is already expanding, the spinner is requested now. If the menu is
            // not built yet, showProgressIndicator defers it through progressPending.
            if (Audio174234_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this,
                        (LinearLayout) findViewById(
                                R.id.contentAdLayout));

        //init orientation
        WindowManager wm = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        // Only the current rotation is recorded; lastRotation is not read anywhere else in this
        // class.
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Runs last because it tints views that exist only after the controls stub has been
        // inflated.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Their contents are filled or
     * their fetch is started in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                //track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface arg0, int arg1) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });

                dlg = builder.create();

                break;
            case 3:
                //fetching track info
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg
                        .setMessage(
                                getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the item, so
                // a recreation does not restart it. Nothing happens if no task is stored.
                progressDlg
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Shows share as an action or removes it, and keeps refresh only while needRefreshAction is
     * set. The refresh item is captured for the progress spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            //always show share as an action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            //make sure share item is gone
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is shown now that refreshMenuItem is
        // available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the three-argument overload of the base class with the inflater and the built
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The fetch task and blink timer are stopped after super, so late callbacks find trackInfoItem
     * and audioService null.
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
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * Shuffle options do not set handled, so those items also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // A prepared service supplies the now-playing text, unless it is the no_track
                // placeholder, plus the uri of a remote item. Otherwise the label comes from the
                // playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(
                                    getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text
                                = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                // When neither source gives text, a generic listening_to message is shared, so the
                // chooser never gets empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppStrings.get(this, currentRingtoneFlag));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before expanding; the current
                // playlist stays in use until PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                //keep existing playlist until loaded
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    //turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    //repeating one track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    //repeating entire playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no_current_track toast; it never scrolls the list.
            case R.id.goto_current_track:
                //show toast and handle
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The list position is saved on every pause, so refreshAdapter can scroll back to it later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //save playlist UI state
        savePlaylistState();

        //reset flag
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown or hidden together
     * depending on whether its field has text. For dialog 3, the fetch for trackInfoItem is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // If the dialog was recreated without showingTrackInfo, the views keep whatever they
            // held before.
            if (showingTrackInfo && trackInfoView != null) {
                //set title
                TextView infoText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (infoText != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        infoText.setText(trackInfoTitle);
                    } else {
                        infoText
                                .setText(getString(R.string.track_has_no_title));
                    }
                }
                //set artist, if any
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistHR = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHR != null) {
                        artistHR.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHR != null) {
                        artistHR.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                //set album, if any
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumHR = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHR != null) {
                        albumHR.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHR != null) {
                        albumHR.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                //set year, if any
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearHR = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHR != null) {
                        yearHR.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHR != null) {
                        yearHR.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                //set shoutcast, if any
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastHR = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHR != null) {
                        shoutcastHR.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHR != null) {
                        shoutcastHR.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                //set description
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionHR = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHR != null) {
                        descriptionHR.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll runs it after the dialog is laid out; scrollTo on
                            // a view with no content yet would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView
                                            .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHR != null) {
                        descriptionHR.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Streams get server metadata from ShoutcastResolver; other items get file tags from
            // an asset or over HTTP. Every path ends in showTrackInfo or onTrackInfo, which open
            // dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // If the uri matches the last recorded bad value, the fetch is skipped and the
                    // dialog opens with the stored title and no shoutcast section.
                    if (isNewBadHtml(item.uri)) {
                        final ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener() {

                            public final void onResolved(
                                    ShoutcastInfo scInfo) {
                                //only show this if provisional data of some kind came back
                                if (scInfo != ShoutcastInfo.empty()) {
                                    showTrackInfo(item, scInfo);
                                }
                                // A successful resolve clears the bad-value record so later
                                // fetches run again. An empty result opens no dialog, and dialog 3
                                // stays until it is cancelled.
                                lastBadHtml = null;
                            }

                            public final void onError(
                                    String invalidMetadata,
                                    int code) {
                                // The invalid metadata is stored, which blocks a later fetch for
                                // an item whose uri equals that string.
                                lastBadHtml = invalidMetadata;
                            }

                        };
                        // Set again so that a recreation during the fetch saves it as
                        // GettingTrackInfo.
                        trackInfoItem = item;
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(
                                new String[]{
                                    item.uri
                                });
                    } else {
                        //no info available, but track is available
                        //this call will use cached track title, and shoutcast info can be blank
                        showTrackInfo(item,
                                ShoutcastInfo.empty());
                    }
                } else {
                    // For file-backed items, the listener below fills artist, album and year from
                    // the tags and closes the progress dialog.
                    trackInfoItem = item;
                    final TrackInfoListener listener = new TrackInfoListener() {

                        public final void onTrackInfo(
                                TrackInfo trackInfo) {
                            // The file's tags fill artist, album and year, blank when it has none.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            // A null TrackInfo leaves these three fields blank, so their sections
                            // are hidden in the dialog.
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened by path inside the playlist folder. For example, folder
                    // "music" and uri "a.mp3" open "music/a.mp3"; with no folder the uri is used
                    // as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String cleanFileName = item.uri;
                            String resDirectory = playlist != null ? playlist.folder : null;
                            if (resDirectory != null && !("".equals(resDirectory))) {
                                cleanFileName
                                        = resDirectory + "/" + cleanFileName;
                            }
                            assetTask.execute(
                                    new AssetFileDescriptor[]{
                                        getAssets().openFd(cleanFileName)
                                    });
                        } catch (IOException ioe) {
                            // If openFd fails, the fetch is abandoned and the basic dialog, with
                            // no tags, is posted instead. The progress dialog is removed first so
                            // it does not stay up.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        removeDialog(3);
                                        showTrackInfo(item,
                                                ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        //not an asset
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        // Items that are not assets have their tags read from their uri by
                        // HttpMetadataTask.
                        trackInfoTask = httpTask;
                        httpTask.execute(
                                new String[]{
                                    item.uri
                                });
                    }
                }
            } else if (handler != null) {
                // No item to fetch, for example after a cancel, so the progress dialog is removed
                // on a later looper pass.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });

            }
        }
    }

    /**
     * Every time the menu is shown, the saved modes are read again and the matching submenu entry
     * is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //set shuffle state
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any saved value other than SEQUENTIAL checks the shuffle-on entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mode = sub.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        //set repeat state
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                // off is the default, so a repeat mode outside the three cases still checks
                // something.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        //repeat is off
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        //repeating one track
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        //repeating entire playlist
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = sub.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone targets from requestRingtonePermission. The
        // granted branch uses the stored track index; an empty result array (a cancelled request)
        // sets nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionB, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every code, denied or granted, so a later unrelated result
        // cannot replay the ringtone request.
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    /**
     * Reloads an expandable playlist when the user comes back, based on the manager's last
     * recorded status. Other statuses do nothing, and fixed playlists are skipped entirely.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // EXPANDED starts a fresh expansion; SAVED reloads from disk with a one-day max age.
            PlaylistStatus status = Audio174234_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                //reload the expanded playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //reload the saved playlist
                loadPlaylist(24 * 3600000);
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
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the fetch-in-progress item and the menu flags under
     * the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only written while a fetch runs; onCreate takes a non-null value as proof of an
        // interrupted fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field value is not written.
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
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        //misc
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers receivers for service, ringtone and
     * playlist broadcasts; onStop undoes each of these.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binding once, with the START action and player type 0, creates the service if needed;
        // the audioConnection callback finishes the setup.
        if (!serviceBound && !bindStarted) {
            bindStarted = true;
            Intent intent = new Intent(
                    "com.mivorio.dev640835.app635264.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev640835.app635264.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is retried on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // it, which keeps registration one to one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar is refreshed right away with whatever service reference is current, before
        // any new connection arrives.
        updateSeekBar();
    }

    /**
     * Saves the playlist, cancels background work, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        //save playlist to disk again, in case of refresh before exit
        if (playlistExpandable && !Audio174234_PlaylistManager
                .isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so two writes to the same JSON
            // file are not started together.
            savePlaylist();
        }

        // Cancelling the task makes its loop stop at the next isCancelled check, and onPostExecute
        // then skips the redraw.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still pending at stop is undone too, and both flags are reset so the next onStart
        // binds again.
        if (serviceBound || bindStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            bindStarted = false;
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that updateSeekBar and setTrackTitleText look them up again,
        // and the title is fetched again from the service.
        trackTitleText = null;
        seekBar = null;
        // The spinner is hidden and progressPending cleared, so a stopped screen does not come
        // back with a stale spinner.
        hideProgressIndicator();
    }

    /**
     * vibrant of -1 means no swatch color, so the control bar background is left alone. textColor
     * goes to applyThemeColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the shuffle icon and tint. SHUFFLE changes only the tint to the primary color and keeps
     * the current drawable; the other modes reset the drawable and use the dim accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        //update shuffle indicator
        ImageButton shuffleView
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    //dimmed shuffle image
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    //brighter shuffle image
                    shuffleView.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, with OFF when unset. The fallbacks to the playlist, the
     * service and OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        //get repeat mode
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL when unset.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        //get shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for an unknown stored name, so the value written by setShuffleMode
            // has to stay a valid constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row and, when there is a playlist, its playback state and
     * current index to this activity's own preferences.
     */
    private void savePlaylistState() {
        //save current list position
        if (layoutManager != null) {

            int firstVisibleItemPosition
                    = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible (for example an empty list), is saved as
            // 0.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstVisibleItemPosition);
                    //save current playlist state
                    if (playlist != null) {
                        // The playback state is stored by enum name. Nothing in this class reads
                        // playerState or currentTrack back.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this one; the service may still be
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        isPlayingCurrentPlaylist
                = (audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved and
     * restored.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            //rebuild the playlist adapter
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once, with this activity as its context and both
                // listeners. Later calls just hand it the new playlist.
                PlaylistAdapter adapter
                        = new PlaylistAdapter(this,
                                this,
                                this, playlist,
                                R.layout.audio_list_row_audio174234);
                recyclerView.setAdapter(adapter);
            } else {
                //adapter exists but is behind; update it
                PlaylistAdapter adapter
                        = (PlaylistAdapter)
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row saved by savePlaylistState, defaulting to 0.
            int playListIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                playListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(playListIndex);
                }
            }
            // A pending refresh plays the first track only if the service is stopped, or is paused
            // on a different playlist. With precedence, the test reads isStopped() || (isPaused()
            // && !same), so a service that is playing is never interrupted.
            if (pendingRefresh && playlist != null && audioService != null) {
                //make sure the service's playlist was not restored or is different
                boolean servicePlaylistIsSame
                        = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !servicePlaylistIsSame) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the playing track selected when the
     * service is already playing a matching playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.prepare();
                // Playlist.prepare() runs before the comparison. The new list is only handed over
                // when the service's list is identical to the current one or isSameAs the new one.
                // Otherwise the method returns early and the service keeps its own list and player
                // state.
                if (!servicePl.matches(playlist)) {
                    if (!servicePl.isSameAs(newPlaylist)) {
                        return;
                    }
                    //preserve playing track, if possible
                    int index = servicePl.getCurrentIndex();
                    // The service's own index is kept when its item is the one the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri, and -1 means it is not found.
                    if (index == -1
                            || !AudioItem.areSame(
                                    servicePl.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem curTrack
                                = audioService.getCurrentItem();
                        if (curTrack != null) {
                            index = newPlaylist.indexOf(curTrack);
                            if (index == -1) {
                                index
                                        = newPlaylist.indexOfUri(curTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, is not applied, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so that rows show the right
                // play or pause mark.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when the new one was accepted above.
            // startIndex is reset so the handover does not jump to some other track.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks each cached entry of the playlist against the file system and the player in the
     * background. It returns whether anything changed, and onPostExecute then redraws the list
     * once.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio174234 activity;

        @Override
        protected final Object doInBackground(
                Object[] arg0) {
            boolean dirty = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // When caching is disabled, fileExists stays false below, so every entry marked as
                // downloaded is reset to not downloaded.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, no row counts as playing, because
                    // AudioItem.empty() is matched against each item.
                    AudioItem playingItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int packCount = activity.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel stops the scan partway
                    // through.
                    for (int x = 0; x < packCount && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingCurrentTrack = item.isSameTrack(playingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cItem = activity.cacheService
                                        .getItem(uri);
                                // An entry marked as downloaded whose file is gone is marked not
                                // downloaded again, so its row offers the download again.
                                if (cItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String fName
                                                        = activity.cacheService.getFilePath(uri);
                                                File file = new File(fName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists == false) {
                                        activity.cacheService
                                                .setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }

                                // A QUEUED entry is restarted only when auto-download is on and
                                // the item is downloadable and not a live stream. Entries still
                                // marked PLAYING or STREAMING that are not the current track are
                                // set to STOPPED.
                                CacheItem.CacheState state = cItem.state;
                                //check for initial queuing of items based on last time download mode was chosen
                                if (resumeDownloads
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService
                                                .download(item.uri,
                                                        false,
                                                        false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    //stop this cached item if not current or not playing
                                    if (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack) {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise.
                            if (isPlayingCurrentPlaylist && isPlayingCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService
                                                .setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    //check cache items for playlist matches without doing playlist changes
                    int packCount = activity.playlist.size();
                    // Without an audio service, only the file-exists check runs; player states are
                    // left untouched.
                    for (int x = 0; x < packCount && !isCancelled(); x++) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cItem = activity.cacheService
                                        .getItem(uri);
                                if (cItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null) {
                                            if (uri != null
                                                    && uri.length() > 0) {
                                                String fName
                                                        = activity.cacheService.getFilePath(uri);
                                                File file = new File(fName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists == false) {
                                        activity.cacheService
                                                .setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the scan changed something and was not cancelled.
            Boolean dirty = (Boolean) result;
            if (!isCancelled()
                    && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Links service broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //link service state to UI
            if (isPlayingCurrentPlaylist()) {
                // STATE_CHANGED has to carry a PlaybackState name in the STATE extra; valueOf
                // throws for a missing or unknown name.
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateStr = intent
                            .getStringExtra(
                                    "com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev640835.app635264.extra.PLAYER_TYPE",
                            0);
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateStr);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time to zero, shows play, stops blinking, and
                        // blanks the title unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeText != null) {
                                blinkHandler.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blinking time, which Playing and Preparing stop again.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                    }

                    // update current track in list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // After any state change the list is redrawn so the highlight and play marks
                    // match the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates are applied only while seekBar is cached, so they are
                    // dropped after onStop clears it.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.mivorio.dev640835.app635264.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String ttl
                            = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track placeholder. While the service is
                    // stopped, any other text is blanked unless the title already shows the
                    // placeholder.
                    if (ttl == null || ttl.length() == 0) {
                        ttl = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(
                                        getString(R.string.no_track))) {
                            ttl = "";
                        }
                    }
                    setTrackTitleText(ttl);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    //do nothing for now
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String message
                            = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED swap in the new playlist and pass it
     * on to the service; NOT_LOADED starts an expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist field is replaced, so the comparison is
                // with the old playlist: is the service empty or on that old list?
                boolean servicePlaylistNullOrSame
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                //update repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                //update shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The new playlist is read from the manager's static slot. The saved modes are
                // applied to it before anyone uses it.
                Playlist newPlaylist
                        = Audio174234_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService may keep the service's own list. The check below
                    // hands the new list over anyway when the service had none or held the
                    // previous one.
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());

                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back to disk through the manager's SAVE action.
                    savePlaylist();

                    if (servicePlaylistNullOrSame) {
                        //set pending playlist in the service for later playback
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    //refresh seekbar state
                    updateSeekBar();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                //auto-expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as LOADED but with no save here, since expandPlaylist asked the
                // manager to save after expanding.
                boolean servicePlaylistNullOrSame
                        = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                //update repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                //update shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist
                        = Audio174234_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (servicePlaylistNullOrSame) {
                        //set pending playlist in the service for later playback
                        audioService.setPlaylist(playlist);
                        audioService
                                .startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // The STATUS extra has to be a PlaylistStatus name; only ERROR_EXPANDING has
                    // any effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The spinner is shown as the refresh item's action view. If the menu is not built yet,
     * progressPending asks onCreateOptionsMenu to show it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon if the item exists, and always clears progressPending.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    (View) null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar's state from the service. It is enabled and wired only when the
     * service holds this playlist; otherwise it is disabled.
     */
    private void updateSeekBar() {
        // Looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, the bar sits at 0 with no max or times. Once
                // prepared, the max is the duration in the same units as the positions.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only when the cached title view is null, which
                    // playTrack and onStop arrange.
                    if (trackTitleText == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }
                    int currentPos = audioService.getPosition();
                    // -1 for position or duration shows 0:00; for example, 65,000 is formatted by
                    // TimeFormatter as it would format any other position.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);

                        setCurrentTimeText(TimeFormatter
                                .format(currentPos));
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

                    // check if audio is playing
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second seekUpdater loop while playback runs.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call; only drags by the user are handled.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // forward or backward to certain position
                        if (fromUser && audioService != null) {
                            // A drag seeks the service only while it holds this playlist, but the
                            // time text follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService
                                        .seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormatter
                                    .format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                    }

                });

                // The play and pause buttons are updated from the service's isPlaying at the end.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps its last progress and cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to write the playlist to the JSON file. The playlist itself goes through
     * the manager's static slot, not the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.SAVE", null,
                this, Audio174234_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio174234_playlist.json");
        // The slot is filled before startService, so the manager finds the playlist when it
        // handles SAVE.
        Audio174234_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a background expansion of the resource-defined playlist. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner stays up until then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio174234_PlaylistManager.class);

        // An unexpanded playlist with the fixed id and the saved modes is placed in the manager's
        // slot as the starting point for the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId
                = "Audio174234/playlist_635264_640835_174234";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio174234_PlaylistManager
                .setCurrentPlaylist(expander.build());
        // The four resource array ids go in the intent, so the manager can read files, titles,
        // descriptions and types itself.
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio174234_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio174234_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio174234_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio174234_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
                "Audio174234_playlist.json");
        // SAVE_AFTER_EXPANDING true makes the manager save the result, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra(
                "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Shown after the request is sent. If the menu is missing, progressPending carries it
        // until onCreateOptionsMenu.
        showProgressIndicator();

    }

}
