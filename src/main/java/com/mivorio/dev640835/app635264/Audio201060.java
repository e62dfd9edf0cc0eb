/*
 * Runs a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService while reading its state through the
 * binder. Loading, expanding and saving the list happen in a separate manager service, whose
 * results come back as broadcasts; the activity then merges the new list with whatever the player
 * already holds. Most UI updates depend on isPlayingCurrentPlaylist, so the controls react only
 * while the player holds this screen's list. Context-menu actions cover track details, cache
 * downloads and setting a track as ringtone, notification or alarm sound, the last behind
 * WRITE_SETTINGS and storage permission steps. Services are bound and receivers registered in
 * onStart, and all of them are released in onStop.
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

public class Audio201060
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{

    private static boolean initialized = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Background color taken from the toolbar swatch and painted on the music controls bar in
     * onToolbarSwatchReady. It is stored only when the swatch supplies a value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
     * and it is compared with the no_track string to decide whether a stop or an empty now-playing
     * update should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Holds the return value of bindService for the cache, so onStop unbinds even when the
     * connection callback never arrived.
     */
    private boolean cacheServiceBinding;
    /**
     * Null until the cache connection completes. Every cache action checks it first and, where one
     * exists, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog(2) and refilled by onPrepareDialog each time the dialog is
     * shown. onSaveInstanceState reads the description scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is saved in the bundle and reapplied by a
     * posted scrollTo in onPrepareDialog, so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. They are saved to and restored from the
     * instance bundle, so dialog 2 can be rebuilt after a configuration change without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set when the menu entry is chosen, cleared when
     * the result or error arrives, and saved as "GettingTrackInfo" so onCreate knows a fetch was
     * under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup resolved to null; onPrepareDialog skips
     * the network lookup for that same URI and shows empty details instead. It is written in a
     * task callback and read on the main thread, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the playlist manager. It decides in onCreate
     * between loading from the JSON file and building the list directly, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both playlist and service are ready (service connection or
     * setupPlaylistAdapter) may start track 0 and then clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is handed over for a
     * configuration change, and reset in onPause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry. It is null until the options menu exists or when the entry was
     * removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * A spinner was requested before the menu existed; onCreateOptionsMenu replays it. The value
     * is saved in the bundle as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; its OK button and its cancel both clear it.
     * onCreate uses it to pick a zero max age when reloading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id that the share actions pass to AppStrings.get when no label could be
     * built for the track.
     */
    int defaultStringRes = -1;
    /**
     * Menu group of a sound request waiting on a permission step (1 ringtone, 2 notification, 3
     * alarm) and, on the next line, the track index. -1 means none. Both are reset once the
     * request finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode toggles replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Initial tint that stays until applyToolbarColors assigns the theme foreground or the swatch
     * color; with -1 and no toolbar theme attribute it keeps this value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarColors derives it from
     * accentColor.
     */
    private int dimColor = -536870913;
    /**
     * True from onServiceConnected until disconnect or onStop. serviceBinding, on the next line,
     * is set as soon as bindService is called, so onStart does not bind twice and onStop also
     * unbinds a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Menu flags: the ringtone, notification and alarm entries are added only when their flag is
     * true, and the same flags gate the matching actions in onContextItemSelected.
     * shareMenuEnabled and shareActionEnabled control the context share entry and the toolbar
     * share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blink shown while paused; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, on the thread that builds it, and used to move task results and
     * dialog removals onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the player binding completes. It keeps the service object, refreshes the seek
        // bar, resumes the paused blink and then reconciles the playlists. If the service holds a
        // non-empty list that isSameAs this screen's, the activity adopts the service's instance,
        // so both sides share one object and its current index. If the service holds nothing or an
        // empty list, this screen's list is handed over. A different non-empty list in the service
        // is left untouched.
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder)ibinder;
            audioService = (AudioService)servicebinder.serviceReference.get();
            serviceBound = true;
            refreshSeekBar();
            // A paused player on this screen's list shows the blinking time right away, matching
            // what AudioServiceReceiver does on a Paused broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                blinkController.start();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay false, so adopting or handing over a playlist
                        // does not by itself start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumes refreshPending here when the binding finishes after the playlist was
                // already set up.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the saved modes because applyToolbarColors tints
            // both as inactive whatever the mode is.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its reference, so a null check on
            // audioService alone does not prove a live binding.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder)ibinder;
            // Keeps the cache service for direct download, cancel, delete and progress calls from
            // the context menu and CacheSyncTask.
            audioCacheService = (AudioCacheService)servicebinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestPlay("Audio201060_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag and cacheHelper are cleared; audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick shows the time label when blinkOn is true and hides it with INVISIBLE (4)
     * otherwise, keeping its layout space, then flips blinkOn. It runs while the player is paused;
     * stopBlinking stops it and forces the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                boolean nextBlinkOn;
                if (!blinkOn)
                    nextBlinkOn = true;
                else
                    nextBlinkOn = false;
                blinkOn = nextBlinkOn;
            }
        }
    });
    /**
     * While the service is playing, this reposts itself on the seek bar every 1000 ms and copies
     * the position into the bar and the label. Once isPlaying is false it stops rescheduling, so
     * refreshSeekBar has to post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    // A position of -1 means none is available. ProgressBar clamps a value below
                    // its minimum, so the bar shows empty while the label reads "0:00".
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever of those parts are present, appends the
     * URI for remote items and wraps the result in listening_to. An item without a title uses its
     * URI alone. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
     * if the item is remote, a space and its URI follow.
     */
    private String formatTrackLabel(AudioItem audioitem)
    {
        String label;
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0)
        {
            label = audioitem.title;
            String artist = audioitem.artist;
            String album = audioitem.album;
            String year = audioitem.year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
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
            // The parenthesis is opened only when at least one part exists, so a bare title stays
            // "Song" with no empty "()".
            if (hasArtist || hasAlbum || hasYear)
            {
                label = (new StringBuilder()).append(label).append(" (").toString();
                // Separators depend on which part comes first: with no artist, the album leads
                // without a comma, and with only a year the year stands alone inside the
                // parenthesis.
                if (hasArtist)
                {
                    label = (new StringBuilder()).append(label).append(artist).toString();
                    if (hasAlbum)
                        label = (new StringBuilder()).append(label).append(", ").append(album).toString();
                    if (hasYear)
                        label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                } else
                if (hasAlbum)
                {
                    label = (new StringBuilder()).append(label).append(album).toString();
                    if (hasYear)
                        label = (new StringBuilder()).append(label).append(", ").append(year).toString();
                } else
                if (hasYear)
                    label = (new StringBuilder()).append(label).append(year).toString();
                label = (new StringBuilder()).append(label).append(")").toString();
            }
            if (audioitem.isRemote())
            {
                if (label.length() > 0)
                    label = (new StringBuilder()).append(label).append(" ").toString();
                label = (new StringBuilder()).append(label).append(audioitem.uri).toString();
            }
        } else
        if (audioitem != null && audioitem.uri != null && audioitem.uri.length() > 0)
        {
            label = audioitem.uri;
        } else
        {
            label = "";
        }
        // An empty label is returned as is, so the caller falls back to its default text.
        return label.length() > 0 ? getString(R.string.listening_to, new Object[] {
            label
        }) : "";
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
     * method shows a rationale dialog or asks directly, using the menu group as the request code,
     * and onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once.
     * Group 3 maps to ringtone type 4, RingtoneManager's TYPE_ALARM; groups 1 and 2 pass through
     * as TYPE_RINGTONE and TYPE_NOTIFICATION.
     */
    private void ensureStoragePermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        int i = 0;
        // checkSelfPermission returns PERMISSION_GRANTED (0) when held; any other result marks the
        // permission as missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            i = -1;
        }
        if (i == -1) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees the explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // which is -1 for BUTTON_POSITIVE and -2 for BUTTON_NEGATIVE;
                        // showConfirmDialog attaches this one listener to both buttons.
                        switch (i) {
                            case -2: 
                                pendingPermissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case -1: 
                                // Uses the field set on entry, so the request code equals the
                                // ringtoneType given to this method, and
                                // onRequestPermissionsResult maps it back.
                                ActivityCompat.requestPermissions(Audio201060.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionRequestCode);
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Back press or a touch outside cancels the dialog without a button, so the
                // pending request has to be cleared here as well.
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
            }
        } else
        {
            // Maps menu group to RingtoneManager type: 1 to 1, 2 to 2, and 3 to 4. Any other value
            // sets nothing but still clears the pending state below.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemIndex, 1);
                    break;

                case 2:
                    setRingtone(itemIndex, 2);
                    break;

                case 3:
                    setRingtone(itemIndex, 4);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the manager service with LOAD for the JSON playlist file and a max age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter triggers an expansion. Callers pass 86400000 (one
     * day) or 0.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.LOAD", null, this, Audio201060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201060_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called from task callbacks. It clears the fetch state at once, then posts to mainHandler so
     * that dismissing the progress dialog, filling the fields and showing dialog 2 all run on the
     * activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // Shoutcast details are built only when the result is not the
                    // ShoutcastInfo.empty() instance, which callers pass when nothing was fetched.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String s = System.getProperty("line.separator");
                        // With a stream song title, the dialog title is the item title, a blank
                        // line, then the song, e.g. "Radio" and "Tune" give "Radio", an empty
                        // line, "Tune".
                        if (shoutcast.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(item.title).append(s).append(s).append(shoutcast.getSongTitle()).toString();
                        else
                            trackInfoTitle = item.title;
                        // One line each: online or offline (status 0 reads as offline), current
                        // and unique listeners, peak, maximum and bitrate, separated by the
                        // platform line separator.
                        trackInfoShoutcast = (new StringBuilder()).append(shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(s).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)
                        })).append(s).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(shoutcast.peakListeners)
                        })).append(s).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(shoutcast.maxListeners)
                        })).append(s).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(shoutcast.bitrate)
                        })).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }

            });
    }

    /**
     * Applies the mode to this screen's list and to the service's list, redraws the indicator,
     * persists the mode and shows the optional toast. The menu entries pass null for no toast; the
     * indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is shuffled only when it is not already in the same order as this
            // screen's, so a shared or mirrored list is not shuffled a second time into a
            // different order.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        // Persisted as "PLAYLIST_MODE" in the shared preference file that getShuffleMode reads;
        // commit writes synchronously, so a read right afterwards sees the new value.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * SHUFFLE only switches the tint to accentColor and keeps the current drawable; SEQUENTIAL and
     * any other value reset the icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Pushes the mode to the service and to this screen's list, redraws the indicator, persists it
     * as "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and unknown values use the plain icon dimmed,
     * and ALL_TRACKS uses the plain icon tinted with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The later setColorFilter call replaces the earlier one, so the icon ends up
                    // tinted with accentColor.
                    imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private boolean isDifferentFromLastHtml(String s) {
        // Null gives false, so an item without a URI never triggers a live-stream lookup.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; the other is GONE (8). Pause shows only when
     * playing is true and the player holds this screen's list, so playback of another list still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * Shows a confirmation dialog. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult rechecks and moves on to the storage step. Declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -1: 
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name here must match the installed application id, otherwise
                        // the settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2: 
                        pendingPermissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, oncancellistener);
    }

    private void showToast(String s) {
        // Null or empty messages are ignored, which is how callers passing null skip the toast.
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i is a foreground color from the toolbar swatch, or -1 to take it from the theme. With -1
     * and a toolbar_theme attribute, accentColor becomes that theme's foreground. dimColor is then
     * an inactive variant of it, or equal to it when the attribute is missing. Both colors tint
     * the controls below.
     */
    private void applyToolbarColors(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (j != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, j));
            }
        } else {
            accentColor = i;
        }
        dimColor = accentColor;
        int k = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (k != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, k), accentColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if (imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if (imageview3 != null)
            imageview3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat are tinted dim here whatever the mode; updateShuffleIndicator and
        // updateRepeatIndicator must run afterwards to show an active mode.
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageview4 != null)
            imageview4.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview5 != null)
            imageview5.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null)
            textview2.setTextColor(accentColor);
    }

    /**
     * i is the track index and j a RingtoneManager type. The checks run in this order: external
     * storage mounted, playlist present, index valid, not a live stream, and for ringtones a phone
     * radio. Only then is SetRingtoneService started with the item, the playlist folder and the
     * type; each failed check shows its own long toast.
     */
    private void setRingtone(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem audioitem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        }), 1).show();
                    } else
                    if (!hasPhoneService() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), 1).show();
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Moves this screen's cursor to i, hands the playlist to the service and starts the play
     * action with TRACK_INDEX i. The item is taken from the adapter, which setupPlaylistAdapter
     * fills with the same playlist; if that yields nothing or no service is connected, only the
     * cursor moves.
     */
    private void playTrackAt(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next refreshSeekBar fetch the now-playing
            // text, because it sets the title only when this view is null.
            trackTitleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the seek bar is refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Callers pass 1, 2 or 4, the values setRingtone receives; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType == RingtoneManager.TYPE_ALARM)
            return getString(R.string.alarm_sound);
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
            return getString(R.string.ringtone);
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            return getString(R.string.notification_sound);
        else
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
    }

    /**
     * Builds an empty playlist shell with this screen's id, saved modes and owner class, and hands
     * it to the manager through setCurrentPlaylist before starting EXPAND. The request carries the
     * resource arrays for files, titles, descriptions and types, and the manager saves after
     * expanding. The result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio201060_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.playlistId = "Audio201060/playlist_635264_640835_201060";
        playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClass = getClass().getName();
        Audio201060_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201060_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201060_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201060_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201060_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201060_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshProgress();
    }

    private void setTrackTitle(String s) {
        // Stored before the view lookup, so the text survives even when the title view is not yet
        // inflated, and onSaveInstanceState keeps it.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the scroll position and, if a refresh is pending, may start track 0.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio201060));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // "listIndex" in the activity's own preferences was written by savePlaylistState; the
            // default 0 scrolls to the top on first run.
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            // Starts track 0 when the player is stopped, or when it is paused on a different list.
            // Paused on this list or playing leaves playback alone. The flag is cleared either
            // way.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The value stored under "REPEAT_MODE" wins. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // Since the preference read supplies OFF as its default, the playlist and service
        // fallbacks run only when getSharedPreferences returns null.
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
                if (audioService != null)
                    repeatmode = audioService.getRepeatMode();
                else
                    repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // Same order as getRepeatMode: the stored "PLAYLIST_MODE" wins, and the playlist, service
        // and SEQUENTIAL fallbacks apply only without a preference object.
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shufflemode = audioService.getShuffleMode();
                else
                    shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Saves the top fully visible row, plus this screen's playback state name and current index,
     * into the activity's own preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example an empty list, so 0 is stored instead.
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Gate for most UI updates: true only when both sides exist and the service's playlist
        // isSameAs this screen's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // From API 23, writing system settings needs the separately granted WRITE_SETTINGS;
        // earlier versions grant it with the manifest.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // PHONE_TYPE_NONE is 0, as on devices without a phone radio. A missing TelephonyManager is
        // treated as having a phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else
        {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View)null);
        refreshProgressPending = false;
    }

    private void refreshSeekBar()
    {
        // Looked up again on every call, because onStop clears the field and the view may be new
        // after a recreate.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached view was cleared by playTrackAt or
                    // onStop, so the text from a now-playing broadcast is not overwritten on each
                    // refresh.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int i = audioService.getPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // i is reused for the duration; -1 shows "0:00" as the total.
                    i = audioService.getDuration();
                    if (i != -1)
                        setTotalTime(TimeFormatter.format(i));
                    else
                        setTotalTime("0:00");
                    // Restarts the periodic updater, which stops on its own once playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on every refresh. fromUser filters out the progress
                // changes the code itself makes, so only drags seek the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // A drag while another list is playing only moves the label; the bar
                            // is disabled in that case anyway.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // Buttons follow the service state only in this branch; a disabled bar leaves them
                // unchanged.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
    }

    /**
     * Hands this screen's playlist to the manager through the static setter, then starts SAVE for
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.SAVE", null, this, Audio201060_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201060_playlist.json");
        Audio201060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCachedFileAvailable(String s)
    {
        // An item counts as cached only when the cache service is bound and the file at its
        // reported path exists; a null or empty URI is never cached.
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When matches reports the service list equal to this screen's current field, the
                // index adoption below is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    // A different list in the service is left alone: the method returns without
                    // handing the new list over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list has current index 3 and its item there equals the
                    // playing item, so 3 is kept. If index 3 holds another track, the playing item
                    // is searched in the new list by item and then by URI; finding it at 5 selects
                    // 5, and not finding it leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so later UI checks on it
                // match the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex 0 keeps the service from jumping when it receives the new list.
            audioService.startIndex = 0;
        }
    }

    private void startBlinking()
    {
        // Tolerates a missing controller; the runnable itself checks for the time view.
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlinking()
    {
        // Stops only when the label exists, and forces it VISIBLE so playback never leaves it
        // hidden mid-blink.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void resetProgress()
    {
        // Reset on every stop; the bar is looked up if onStop cleared the field.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    public final void onTrackClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i >= 0)
            playTrackAt(i);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
    {
        // Each entry uses the track index as its item id and the action as its group id;
        // onContextItemSelected reads both back. Group 6 opens track info.
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                {
                    contextmenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    contextmenu.add(12, i, 0, R.string.audio_context_menu_download);
                    contextmenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    contextmenu.add(18, i, 0, R.string.audio_context_menu_reset_position);
                    contextmenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
                }
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same condition setRingtone checks.
            if (ringtoneMenuEnabled && hasPhoneService())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a request is pending, the storage step continues; otherwise
        // the request is dropped.
        if (i == 50)
            if (canWriteSettings())
            {
                if (pendingPermissionRequestCode != -1 && pendingItemIndex != -1)
                    ensureStoragePermission(pendingPermissionRequestCode, pendingItemIndex);
            } else
            {
                pendingPermissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the music control buttons: play, pause, stop, previous, next, and the shuffle
        // and repeat indicators.
        if (view != null)
        {
            int i = view.getId();
            if (i == R.id.play)
            {
                if (audioService != null)
                {
                    // The play action always pushes this screen's list first, so pressing play
                    // switches the player to it.
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    // Play resumes from the playlist's current index, or without a playlist from
                    // the service's own current track.
                    if (playlist != null)
                        j = playlist.getCurrentIndex();
                    else
                        j = -1;
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", j);
                    // PLAYER_TYPE 0 matches the value onStart sends when binding.
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else
            if (i == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (i == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (i == R.id.prev)
            {
                // While the player holds this list, the service steps tracks itself; otherwise
                // only this screen's cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if (i == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else
            if (i == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast; any mode other
                // than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (i == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with a
                // toast.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode)
                {
                default:
                    break;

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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // flag starts true. Groups 11 and 18 read it (as autoplay and as "list changed") and
        // groups 16 to 18 use it as their true value.
        boolean flag = true;
        int i = menuitem.getItemId();
        // An item id of -1 has no track index, so it goes straight to the superclass.
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        } else {
            switch (menuitem.getGroupId())
            {
            // Sound groups 1 to 3 need WRITE_SETTINGS first where the platform requires it, then
            // storage permission; each step resumes the next through the pending fields.
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, i);
                    } else
                    {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, i);
                    } else
                    {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null)
                        {
                            // Uses the same label as the toolbar share; an empty label falls back
                            // to listening_to built around defaultStringRes.
                            String s = formatTrackLabel(audioitem);
                            if (s.length() == 0)
                            {
                                s = getString(R.string.listening_to, new Object[] {
                                    AppStrings.get(this, defaultStringRes)
                                });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, i);
                    } else
                    {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    // Storing the item before showDialog(3) matters: onPrepareDialog for the
                    // progress dialog reads trackInfoItem to start the fetch.
                    AudioItem audioitem1 = playlist.getItem(i);
                    if (audioitem1 != null)
                    {
                        audioitem1.type.isLiveStream();
                        trackInfoItem = audioitem1;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem2 = playlist.getItem(i);
                    if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    {
                        // flag is true here, so the track downloads with autoplay; the intent path
                        // passes the same value as the AUTOPLAY extra.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem2.uri, false, flag);
                        } else
                        {
                            Intent intent4 = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem2.uri);
                            intent4.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", flag);
                            startService(intent4);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // A plain download: autoplay false in both the direct call and the
                            // intent.
                            audioCacheService.download(audioitem3.uri, false, false);
                        } else
                        {
                            Intent intent5 = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem3.uri);
                            intent5.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(intent5);
                        }
                    }
                }
                break;

            case 13:
                // Cancel works only through the bound cache service; without it, this entry does
                // nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if (audioitem4 != null)
                        audioCacheService.cancelDownload(audioitem4.uri);
                }
                break;

            case 14:
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(i);
                break;

            case 15:
                playTrackAt(i);
                break;

            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean flag2;
                    // Pause applies only when the chosen row is the current track of the list the
                    // player holds; other rows are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                        flag2 = flag;
                    else
                        flag2 = false;
                    if (flag2)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent6 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent6);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean flag1;
                    // Stop uses the same check as pause: only the current track of the player's
                    // list is affected.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                        flag1 = flag;
                    else
                        flag1 = false;
                    if (flag1)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean flag3;
                    // Reset position: the current track is also sought to 0 in the player. In
                    // every case the cached progress for the URI is set to 0 when the cache
                    // service is bound. Without it, flag turns false and the list is not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        flag3 = flag;
                    } else
                    {
                        flag3 = false;
                    }
                    if (flag3)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(i), 0);
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                    } else
                    {
                        flag = false;
                    }
                    if (flag)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the bound service, or asks AudioCacheService by
                // intent with the DELETE action.
                if (playlist != null)
                {
                    AudioItem audioitem5 = playlist.getItem(i);
                    if (audioitem5 != null)
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioitem5.uri);
                        } else
                        {
                            Intent intent7 = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioitem5.uri);
                            startService(intent7);
                        }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            // Every handled group reports the event as consumed, even when its enable flag or a
            // missing service made it do nothing.
            return true;
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved dialog and menu
     * state, then loads, builds or waits for the playlist, and finally applies colors. Services
     * are bound later, in onStart, so the playlist may be ready before the player.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio201060_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep its own ids, so the findViewById calls for
            // the control buttons below find them.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(8);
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
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.prev);
        if (imagebutton1 != null) {
            imagebutton1.setOnClickListener(this);
        }
        ImageButton imagebutton2 = (ImageButton)findViewById(R.id.next);
        if (imagebutton2 != null) {
            imagebutton2.setOnClickListener(this);
        }
        ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton3 != null) {
            imagebutton3.setOnClickListener(this);
        }
        ImageButton imagebutton4 = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton4 != null) {
            imagebutton4.setOnClickListener(this);
        }
        // The layout must provide R.id.recycler; the later adapter and scroll code depends on it
        // and on this layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean flag = false;
        if (bundle != null) {
            boolean flag1;
            // flag ends up true if the track-info dialog was showing or a fetch was under way when
            // the state was saved.
            flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            // Restored under the key spelled "LastBad7Html", which onSaveInstanceState writes with
            // the same spelling.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                flag = true;
            }
            flag = flag1 | flag;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            String s1 = statusText;
            if (s1 != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // If the manager is neither loading nor expanding, the list is either loaded from file
        // (expandable) or built directly from the resource arrays. Otherwise the manager's
        // broadcast will deliver it.
        if (!Audio201060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio201060_track_types, R.array.Audio201060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                // Example: a fresh start without a dialog passes 86400000 ms (one day); a restore
                // with a track-info dialog open or being fetched passes 0.
                if (!showingTrackInfo && !flag) {
                    l = 86400000L;
                } else {
                    l = 0L;
                }
                loadPlaylist(l);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter can be set up right away.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.playlistId = "Audio201060/playlist_635264_640835_201060";
                playlistexpander = playlistexpander.fromResources(this, R.array.Audio201060_track_files, R.array.Audio201060_track_titles, R.array.Audio201060_track_descriptions, R.array.Audio201060_track_types);
                playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistexpander.shuffleMode = getShuffleMode();
                playlistexpander.repeatMode = getRepeatMode();
                playlistexpander.ownerClass = getClass().getName();
                playlist = playlistexpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // a restore the bundled values are kept. An expansion in progress shows the spinner
            // again.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio201060_track_types, R.array.Audio201060_track_files);
            }
            if (Audio201060_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // Dialog 2 is the track-info view, inflated once and reused. OK and cancel both clear
            // showingTrackInfo, so a later recreate does not reopen it.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate "getting track info" spinner. Cancelling it cancels
            // the running task and drops the fetch state, so a late result is discarded.
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressdialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar; without share
        // enabled the entry is removed.
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only for expandable lists, and a spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a fetch in flight and stops the blinker so neither touches views after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkController != null)
            blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = true;
        // Returns true when the entry was handled here; unhandled ones, and those that set flag to
        // false, also go to the superclass.
        switch (menuitem.getItemId()) {
            default:
                flag = false;
                break;

            case R.id.refresh:
                flag = true;
                savePlaylistState();
                expandPlaylist();
                break;

            case R.id.share:
                flag = true;
                String s = "";
                // With a prepared player, the share text is its now-playing text (unless that is
                // the no_track string) plus the URI for remote items. Otherwise the current
                // playlist item's label is used, and an empty result falls back to
                // defaultStringRes.
                if (audioService != null && audioService.isPrepared()) {
                    String s3 = audioService.getNowPlayingText();
                    if (s3 != null && s3.length() > 0 &&
                            !s3.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, new Object[] {
                            s3
                        });
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (s.length() > 0) {
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        }
                        s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatTrackLabel(playlist.getCurrentItem());
                }
                String s1 = s;
                if (s.length() == 0) {
                    s1 = getString(R.string.listening_to, new Object[] {
                        AppStrings.get(this, defaultStringRes)
                    });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s1);
                startActivity(intent);
                break;

            // The shuffle entries set flag to false, so the superclass is also offered the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries change the mode only when a playlist exists; without one they
                // report false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    flag = false;
                }
                break;

            case R.id.stop:
                flag = true;
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                break;

            case R.id.goto_current_track:
                // Always shows the no_current_track toast without scrolling the list.
                Toast toast1 = Toast.makeText(this, R.string.no_current_track, 1);
                toast1.show();
                flag = true;
                break;
        }
        if (!flag && super.onOptionsItemSelected(menuitem)) {
            flag = true;
        }
        return flag;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and state on every pause, the point where the activity can
        // still be killed before stopping.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section (artist, album, year, stream details, description) shows its
        // heading, divider and text only when the text is non-empty, and is otherwise GONE. An
        // empty title shows track_has_no_title.
        if (id == 2) {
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
                    if (artistHeading != null)
                        artistHeading.setVisibility(0);
                    if (artistLine != null)
                        artistLine.setVisibility(0);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(8);
                    if (artistLine != null)
                        artistLine.setVisibility(8);
                    if (artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(0);
                    if (albumLine != null)
                        albumLine.setVisibility(0);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(8);
                    if (albumLine != null)
                        albumLine.setVisibility(8);
                    if (albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(0);
                    if (yearLine != null)
                        yearLine.setVisibility(0);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(8);
                    if (yearLine != null)
                        yearLine.setVisibility(8);
                    if (yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would hit a view of zero height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if (descriptionText != null)
                        descriptionText.setVisibility(8);
                }
            }
        } else if (id == 3) {
            // Dialog 3: starts the fetch that fits the item. Live streams use a ShoutcastInfoTask,
            // assets an AssetMetadataTask and everything else an HttpMetadataTask. Each result
            // reaches showTrackInfo, which swaps the spinner for dialog 2.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup resolved to null skips the network and shows its
                    // details without stream data.
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask metadatafetchtask = new ShoutcastInfoTask(
                                new ShoutcastResolver.ResolveListener() {

                            @Override
                            public final void onError(String s1, int code) {
                                // On error the fetch state is dropped and the spinner is removed
                                // on the activity's thread; no details dialog follows.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }

                                });
                            }

                            @Override
                            public final void onResolved(ShoutcastInfo obj) {
                                if (obj != null) {
                                    showTrackInfo(item, obj);
                                } else {
                                    // A null result records the URI so the next request for this
                                    // stream skips the lookup, then shows the details without
                                    // stream data.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }

                        });
                        trackInfoTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[] {
                            item.uri
                        });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener tasklistener =
                        new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(TrackInfo trackinfo)
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetmetadatatask = new AssetMetadataTask(tasklistener);
                        trackInfoTask = assetmetadatatask;
                        try
                        {
                            String s1 = item.uri;
                            // Assets are opened relative to the playlist folder when one is set,
                            // e.g. folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                s1 = (new StringBuilder()).append(playlist.folder).append("/").append(s1).toString();
                            assetmetadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s1)
                            });
                        }
                        catch (IOException ioexception)
                        {
                            // If the asset cannot be opened, the fetch state is dropped and the
                            // spinner removed; no details dialog appears.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }

                                });
                        }
                    } else
                    {
                        // Any other non-live item goes through the HTTP metadata task with its
                        // URI.
                        HttpMetadataTask httpmetadatatask = new HttpMetadataTask(tasklistener);
                        trackInfoTask = httpmetadatatask;
                        httpmetadatatask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else
            if (mainHandler != null)
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens; unknown repeat modes check "off".
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                MenuItem menuitem2 = submenu.findItem(shufflemode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if (menuitem1 != null)
        {
            SubMenu submenu1 = menuitem1.getSubMenu();
            if (submenu1 != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int i;
                MenuItem menuitem3;
                switch (repeatmode)
                {
                case OFF:
                    i = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;

                default:
                    i = R.id.repeat_mode_off;
                    break;
                }
                menuitem3 = submenu1.findItem(i);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Request codes 1 to 3 are the menu groups passed by ensureStoragePermission; they map to
        // ringtone types 1, 2 and 4 like its direct path. Only a first result of
        // PERMISSION_GRANTED (0) sets the sound.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingItemIndex, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingItemIndex, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingItemIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot act on a
        // stale index.
        pendingPermissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to an expandable list: a status of EXPANDED expands again and SAVED reloads
        // with a one-day max age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playliststatus = Audio201060_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the configuration-change handover; onPause resets the flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Every key mirrors one read in onCreate. The scroll offset is taken from the live dialog
        // only while it is showing; otherwise the previous value is saved.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reads the play mode, binds the player (once) and the cache service, registers the three
        // receivers and refreshes the seek bar. onStop undoes each step, so these two must stay
        // paired.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START intent both names the service and carries PLAYER_TYPE 0; BIND_AUTO_CREATE
            // (1) creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheServiceBound)
            cacheServiceBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter2);
        }
        if (playlistManagerReceiver == null)
        {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentfilter3);
        }
        // Brings the bar in line at once when the binding is already live; otherwise
        // onServiceConnected does it.
        refreshSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would overlap the write.
        if (playlistExpandable && !Audio201060_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when connected or still binding, then resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart, and refreshSeekBar
        // picks up the now-playing title once more.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        // i is the bar background and j the foreground. A background of -1 keeps the current one,
        // and a foreground of -1 falls back to theme colors.
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results: a loaded or expanded list replaces this screen's list
            // and is merged with the player, a missing file triggers expansion, and an expansion
            // error hides the spinner.
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced, so the comparison uses the old list.
                // Example: the player holds the old list, so the new one is attached; the player
                // holds another list, so it is not; a player without a list also attaches.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                // The modes are read before the swap, so the saved preferences override whatever
                // modes the loaded file carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio201060_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergeServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right after loading, so the file reflects the merged index and state.
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // A player paused on this list starts the blink straight away.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else
            if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the list is expanded from resources instead, and the
                // spinner shows.
                expandPlaylist();
            } else
            if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio201060_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergeServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded list came back.
                hideRefreshProgress();
            } else
            if (!"com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the player holds this screen's list, so
            // another list's playback does not change these controls.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button and zeroes the bar.
                    // Stopped resets progress and shows play. Playing restarts the updater through
                    // refreshSeekBar. Paused shows play and starts the blink.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // The list is redrawn after every state change so its rows reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else
                if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text while stopped becomes blank,
                    // unless the title already reads no_track.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else
                if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title with their message; a broadcast without one leaves
                    // the title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's per-item state in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist, player and cache service the task reads; every access in
         * doInBackground goes through it.
         */
        Audio201060 activity;

        /**
         * Walks the playlist once and returns whether any cache entry changed. isCancelled is
         * checked each iteration, so the cancel in onStop ends the walk early. Without a playlist
         * or cache service it reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run and apply to every item.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, no item here counts as current, and the
                    // status updates for the current item below never run.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrentItem = audioitem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // A download recorded as complete is marked not downloaded when
                                // storage is unavailable or the file is gone.
                                if (cacheitem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // Queued items start downloading only when automatic download is
                                // allowed and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.download(audioitem.uri, false, false);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // Reached for items not started above whose state is PLAYING
                                    // or STREAMING while they are not the player's current item;
                                    // they are set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // when paused; a stopped player leaves its status unchanged.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a player, only the downloaded flags are checked against storage and
                    // file presence.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
