/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback through a bound
 * AudioService and caching through a bound AudioCacheService. An expandable playlist is loaded,
 * expanded or saved by the Audio180961_PlaylistManager service; PlaylistManagerReceiver installs
 * each result and syncServicePlaylist hands it to the player. onStart binds both services and
 * registers the broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * service and view fields can be null between these calls. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local and the service playlist. Per-track context
 * menus start cache actions, track-info dialogs and a permission flow for setting a track as a
 * system sound.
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

import com.mivorio.dev640835.app635264.CacheItem.CacheState;
import com.mivorio.dev640835.app635264.Playlist.RepeatMode;
import com.mivorio.dev640835.app635264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, and refreshPlaylistView passes it to
 * PlaylistAdapter as both the track-click and the context-menu listener, so row taps arrive in
 * onTrackClick and row menus are built by onCreateTrackContextMenu.
 */
public class Audio180961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * The same file name goes to the manager's LOAD, SAVE and EXPAND requests, so an expansion
     * saved with SAVE_AFTER_EXPANDING is the file that later loads read back.
     */
    private static final String PLAYLIST_FILENAME = "Audio180961_playlist.json";
    /**
     * Handed to cacheService.requestPlay as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio180961_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the maximum age to loadPlaylist on a normal
     * start and when onRestart finds a saved playlist; onCreate passes 0 instead while a
     * track-info dialog is being restored.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Decides whether the playlist comes from the manager service (true) or is built directly from
     * resources in onCreate (false). onStop saves and onRestart reloads only when it is true. It
     * is also saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean refreshPending;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. Saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the progress spinner made before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it once the menu is built. It is also saved, so a spinner
     * survives recreation.
     */
    private boolean progressPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * String resource id that the share actions pass to AppStrings.get when no track description
     * can be built; it starts at -1.
     */
    int fallbackNameRes = -1;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 shows. They are filled by showTrackInfoDialog or the helper
     * listeners, saved under the bundle keys in onSaveInstanceState, and read back in onCreate.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    String infoComment;
    String infoDescription;
    String infoTrackTitle;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. onCreate
     * re-applies it after recreation, and the Stopped and NOW_PLAYING_TEXT handlers compare it
     * with the no_track string.
     */
    String statusText;
    private static boolean sRestoreEnabled = true;
    private View trackInfoView;
    /**
     * The track whose info the progress dialog 3 is fetching. It is parcelled into the instance
     * state, so a non-null value in onCreate means a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri by isNewHtml to decide whether a new status fetch starts. It is
     * volatile so values written off the main thread are seen there. Saved under "LastBad7Html".
     */
    volatile String resolveStatusMessage;
    /**
     * True while dialog 2 is open; either dismissal path clears it. onCreate uses it with
     * pendingTrackInfoItem to choose a max age of 0 for the playlist load.
     */
    boolean trackInfoDialogShown;
    private CacheSyncTask cacheSyncTask;
    /**
     * Together with pendingTrackIndex, carries the sound type code (1 ringtone, 2 notification, 3
     * alarm) and the chosen track across the asynchronous rationale dialog, the system permission
     * request and the write-settings screen. Each flow resets both fields to -1 when it ends or is
     * refused.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Color used until applyThemeColors replaces it from the toolbar theme or the toolbar swatch;
     * indicatorColor is then derived from it.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Static, so every instance shares one checker for isParentReachable.
     */
    private static ParentChecker sParentHelper = new ParentChecker();
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so a second onStart before the connection arrives does not bind twice. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate both which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts. Only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick, so two ticks make one on/off cycle of the current-time text.
     */
    private boolean blinkVisible = false;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The dialog code uses it to run its work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or if no display is returned.
     */
    int lastRotation = -1;
    /**
     * Blinks the elapsed-time text while playback is paused. The Paused handlers and the
     * connection callback start it, the Playing, Preparing and Stopped handlers stop it and force
     * the text visible, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // currentTimeText is looked up lazily by setCurrentTimeText, so it can still be null
            // when the timer fires.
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
     * With a title present, any non-empty album, artist and year are added in that order in
     * parentheses. For example, title "Intro", album "Live" and year "1999" give "Intro (Live,
     * 1999)". The uri is appended only while the item is playing. Without a title the uri alone is
     * used, and a null item or one with no uri gives an empty description. A non-empty result is
     * wrapped in the listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem item) {
        String desc;
        boolean hasAlbum, hasArtist, hasYear;
        if (item != null) {
            desc = item.title;
            if (desc != null && desc.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Each present part after the first gets a ", " prefix. For example title "Intro"
                // with artist "Band" and year "2001" but no album goes through the artist branch
                // and gives "Intro (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // desc already holds the non-empty title at this point, so a space always
                // separates it from the appended uri.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }
        // The description fills the listening_to format argument. An empty one stays empty so that
        // callers can substitute their fallback text.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Stores the code and track before any dialog or request, because the rationale dialog and
     * onRequestPermissionsResult finish asynchronously and read the fields rather than the
     * arguments. Codes 1, 2 and 3 are the same numbers as the context-menu group ids for ringtone,
     * notification and alarm.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused the permission before. The explanation dialog then runs
            // first, and only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission
                // is requested again once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK requests the storage permission with the stored code, and the
                                // answer arrives in onRequestPermissionsResult. Cancel, or any
                                // other button, ends the flow by clearing both pending fields.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio180961.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The permission is already held, so the sound is set at once and the pending
                // state is cleared. An unknown code does nothing.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The index comes from pendingTrackIndex because the request's own result carries only the
        // code. An empty grantResults array, as delivered when a request is interrupted, sets
        // nothing. Codes other than 1 to 3 go to the base class.
        switch (requestCode) {
            case 1: { // Ringtones / RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Notifications / NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Alarms / ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending fields are cleared after every result, including refusals and codes handled
        // by the base class, so a stale track index cannot be reused by a later request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // Base-class hook through which the activity supplies its layout.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio180961_activity_title);
        // The control bar is a ViewStub filled with the music_controls layout. NO_ID as the
        // inflated id lets the inflated root keep the id from its own layout. The button and
        // seek-bar lookups below only succeed after this inflation.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(ViewStub.NO_ID);
            if (v.inflate() == null) {
            	v.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons are only looked up here to attach the click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo;
        // These keys must match the ones written in onSaveInstanceState. Missing keys give null
        // strings, false or the stated default.
        if (savedInstanceState != null) {
            trackInfoDialogShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            resolveStatusMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way, or an open info dialog, counts as restoring track info;
            // the playlist load below then asks with a max age of 0 instead of one day.
            gettingTrackInfo = pendingTrackInfoItem != null || trackInfoDialogShown;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoTrackTitle = savedInstanceState.getString("TagTitle");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown again at once, before any service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        refreshPending = false;
        // When the manager is already loading or expanding, a request from an earlier instance is
        // still running, and its broadcast will deliver the playlist to the receiver registered in
        // onStart; no second request is sent.
        if (!Audio180961_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio180961_track_types, R.array.Audio180961_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normal start: a saved playlist up to one day old is accepted. If the manager
                // reports it as not loaded, the receiver starts an expansion.
                if (!trackInfoDialogShown && !gettingTrackInfo) {
                    loadPlaylist(ONE_DAY_MILLISECS);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio180961/playlist_635264_640835_180961";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio180961_track_files, R.array.Audio180961_track_titles, R.array.Audio180961_track_descriptions, R.array.Audio180961_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Without a saved bundle, the flags that the bundle would have restored are recomputed
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio180961_track_types, R.array.Audio180961_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio180961_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read from the default display; a null display leaves lastRotation at -1.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
		    lastRotation = display.getRotation();
		}
        // -1 tells applyThemeColors to take the control color from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read the playlist file if it is no older than maxAgeMillis. The reply
     * arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.action.LOAD", null, this, Audio180961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist itself does not travel in the intent; it is handed over through the manager's
     * static setCurrentPlaylist, which therefore must be called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.action.SAVE", null, this, Audio180961_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio180961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference takes effect the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayMode(this);
        // The play binding goes through once per start. The result arrives in playerConnection,
        // and until then audioService may be null or still hold the instance from an earlier
        // start.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; cacheConnection then starts its file handling
        // with CACHE_FILENAME.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers exactly one fresh receiver.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // bindService answers asynchronously, so this call can only reflect a service instance
        // left over from an earlier start. onServiceConnected calls updateSeekBar again once the
        // binding exists.
        updateSeekBar();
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
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED install the playlist the
     * manager holds. NOT_LOADED starts an expansion. An ERROR carrying ERROR_EXPANDING hides the
     * spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds one that isSameAs the old local list, and only then is the
                // service switched to the new list.
                boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and written onto the loaded list, so the modes
                // saved in the file do not override the user's current choice.
                RepeatMode preservedRepeatMode = getRepeatMode();
                ShuffleMode preservedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager, now carrying the preserved modes.
                    savePlaylist();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service blinks the time text. The other states keep it steady.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from resources, and the expansion saves
                // it afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED but without a save, because the expansion
                // request already asked the manager to save. The spinner is hidden even when no
                // playlist came back.
                boolean serviceWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode preservedRepeatMode = getRepeatMode();
                ShuffleMode preservedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio180961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Makes a freshly loaded playlist point at the track the service is playing, copies the
     * service's playback state onto it, and gives it to the service. Callers assign the field
     * before calling, so playlist and newPlaylist are the same object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches ours, the index is left alone. Otherwise the
                // service's list must at least be the same playlist as the new one, or the method
                // returns without touching the service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. For example, an index of 3 that names a different item,
                    // or an index of -1, falls back to searching the new list, first by item and
                    // then by uri.
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = newPlaylist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // A search that found nothing gives -1, which isValidIndex rejects, so the new
                    // list keeps its own index.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Rows can then show the service's Playing, Paused or Stopped state for this list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Broadcasts from the service are ignored unless its playlist isSameAs this screen's list, so
     * playback of another playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While a track loads, the title shows the service's now-playing text and the
                    // position resets to 0:00, with the pause button visible.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the view may need to be looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows, so the playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and is formatted for display by
                        // TimeFormatter.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title shows anything other than no_track, which
                    // keeps a stopped player from showing the last track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // Errors replace the title line; a missing message changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is read directly instead
            // of using an interface.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this list starts the blink at once.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play: it takes our list without autoplay. If it
                // already holds the same playlist, our field and the adapter adopt the service's
                // instance so both share one object and one current index. A different playlist in
                // the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh waiting for the player starts track 0 now that a service exists.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes after every connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when no save or expansion is already running in the manager; an expansion
        // saves its own result.
        if (playlistExpandable && !Audio180961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when either flag is set, so a bind that was requested but never connected is
        // also released, and resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        // The cached title and seek-bar views are dropped so the next updates look them up again.
        trackTitleText = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata fetch is cancelled so its listener does not report to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio180961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll position, playback state and current index to the activity's
        // preferences on every pause.
        saveListState();
        retainingInstance = false;
    }

    /**
     * The first call creates the adapter with this activity as both listeners and the per-activity
     * row layout; later calls only swap the playlist in. The list then scrolls to the "listIndex"
     * position that saveListState stored, 0 if none.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180961));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; playback of this list continues undisturbed.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Builds an empty playlist carrying only the id, the stored modes and the owner class, hands
     * it to the manager, and asks the manager to fill it from the four resource arrays and save it
     * to PLAYLIST_FILENAME. The result comes back as PLAYLIST_EXPANDED. The spinner is shown at
     * once, or deferred until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio180961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180961_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio180961/playlist_635264_640835_180961";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio180961_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180961_track_files);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180961_track_titles);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180961_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180961_track_types);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Always moves the local current index, but playback starts only when the adapter returns an
     * item and a service exists. The service gets our list with autoplay off and a play intent
     * carrying the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            boolean playOnLoad = false;
            audioService.setAutoPlay(playOnLoad);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next updateSeekBar fills the title from the
            // service again.
            trackTitleText = null;
            // Without a completed binding, the same play intent is used to bind, and the seek bar
            // is then updated from onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Compares playlists with isSameAs only; a paused or stopped service holding this list also
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * One Toast instance is reused, so quick successive messages replace the shown text instead of
     * queueing.
     */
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
     * Read from the "com.mivorio.dev640835.app635264.AudioActivity" preferences under REPEAT_MODE,
     * default OFF. valueOf throws for a stored name that is not a RepeatMode constant. The
     * fallbacks to the playlist or service apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * The new mode goes to the service, the local list, the indicator and the preferences in that
     * order. commit writes synchronously, so getRepeatMode right after returns the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            // OFF shows the plain repeat icon in the dimmer indicatorColor, ONE_TRACK the
            // repeat-one icon in controlColor, and ALL_TRACKS the plain icon in controlColor.
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored in the same preferences file under PLAYLIST_MODE, default SEQUENTIAL. valueOf throws
     * for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
     * Turning shuffle on reorders our playlist. The service's playlist is reordered too, unless
     * hasSameOrder reports that it holds the same tracks as ours. Turning shuffle off only
     * changes the mode field and leaves the current order as it is.
     */
    private void setShuffleMode(ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                // With no local playlist to compare against, the service's list is always
                // shuffled.
                boolean needsShuffle = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when a track is playing and the
     * service holds this playlist; playback of another list, for example, leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isTrackPlaying) {
        boolean isPlayingThisList = isTrackPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Turning shuffle on only recolors the button with controlColor and keeps the
                // drawable it already has.
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first completely visible row is stored. NO_POSITION, as with an empty list or
            // only partly visible rows, is stored as 0.
            int fvi = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fvi == RecyclerView.NO_POSITION) {
                fvi = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", fvi);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and keeps its last values.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration reported by the service, so progress values are
                    // in the same units as getPosition and seekTo.
                    int trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is taken from the service only when no title view is cached, which
                    // happens after onStop or playTrackAt dropped it.
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 means the service reports no position, shown as 0:00. A duration of -1 is
                    // shown the same way in the total-time text.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                    if (audioService.isPlaying()) {
                        // Progress polling starts only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call. A user drag seeks only while the
                // service holds this playlist, but the time text always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
     * Repeats every 1000 ms for as long as the service reports playing; once it pauses or stops
     * the chain ends, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Below API level 23 it returns true without a check; from 23 on, Settings.System.canWrite
     * reports whether the user allowed this app to change system settings.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;
        // If the SDK version is >= 23, check permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }
        return retValue;
    }

    /**
     * Stores the code and track, then explains the need. OK opens the system write-settings screen
     * with request code 50, and onActivityResult continues the flow; Cancel or dismissal clears
     * the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        // Show an explanation to the user asynchronously; the settings screen
        // is opened once the user accepts it.
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so permission is checked again
        // directly. When it is granted and a request is still pending, the flow continues with the
        // storage permission step in setSoundWithPermission.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is forced onto the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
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
        // The refresh item is kept in refreshMenuItem so the spinner can replace it. A spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always match
        // the stored preferences: SEQUENTIAL checks shuffle off, and anything else checks shuffle
        // on.
        int itemId = R.id.shuffle_mode_on;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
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
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String message = "";
                // The share text prefers the service's now-playing text while it is prepared, with
                // the current uri appended for a remote item. Without a prepared service the
                // description of the local current track is used.
                if (audioService != null && audioService.isPrepared()) {
                    String audioStatusText = audioService.getNowPlayingText();
                    if (audioStatusText != null && audioStatusText.length() > 0 && !audioStatusText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, audioStatusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                // When nothing could be described, the app name string from fallbackNameRes fills
                // the listening_to message.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppStrings.get(this, fallbackNameRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it when
                // the expanded list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the base class also receives them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes are applied only when a local playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default: // Do nothing
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }
    
    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument. Back or
        // an outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and the isWifiOnly condition for ringtones. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type. Every
     * failed check shows a toast instead.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast t = Toast.makeText(Audio180961.this, text, Toast.LENGTH_LONG);
                        t.show();
                    } else if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast t = Toast.makeText(Audio180961.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    } else {
                        Intent intent = new Intent(Audio180961.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast t = Toast.makeText(Audio180961.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(Audio180961.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast t = Toast.makeText(Audio180961.this, text, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setAsSound passes only these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }
    
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Replaces the refresh item's icon with an indeterminate progress view. Before the menu
     * exists, only progressPending is set, and onCreateOptionsMenu shows the spinner later.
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
     * A null action view restores the refresh icon. The pending flag is cleared as well, so a
     * deferred spinner is not shown afterwards.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
                // Play gives the service our list and the current index (-1 with no playlist) and
                // leaves the choice of track to the service.
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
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
                // Previous and next go through the service only when it holds this list. Otherwise
                // only the local current index moves and the rows are redrawn, with nothing
                // played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                	if (playlist != null) {
                		playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
                	} else {
                        Toast t = Toast.makeText(Audio180961.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                	}
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                	if (playlist != null) {
                		playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
                	} else {
                        Toast t = Toast.makeText(Audio180961.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                	}
                }
			} else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", resolveStatusMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoDialogShown);
        if (trackInfoDialogShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putString("TagTitle", infoTrackTitle);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache entries of every track with what is on disk and what the player is
     * doing. It returns a Boolean telling whether any entry changed, and onPostExecute then
     * redraws the list. It reads everything through its activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio180961 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is off, fileExists stays false, so every entry marked downloaded is
                // reset to not downloaded.
                boolean deleteStaleFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item stands in for the current track when the service plays another
                    // list, so no row matches as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // Mark the item as not downloaded unless its cached file is confirmed
                                    boolean fileExists = false;
                                    if (deleteStaleFiles) {
                                        if (activity.cacheService != null) {
                                            if (itemUri != null && itemUri.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(itemUri));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // A downloaded entry whose file is not confirmed is marked not
                                    // downloaded, and the list is flagged for a redraw.
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        isDirty = true;
                                    }
                                }
                                CacheState oldState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading if the
                                // item is downloadable and not a live stream.
                                if (autoDownload && oldState == CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (oldState == CacheState.PLAYING || oldState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this list is reset to STOPPED.
                                    if (!isSamePlaylist || !isSameTrack) {
                                        activity.cacheService.setStatus(itemUri, CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The other states are determined by the playback status
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheState.STREAMING);
                                        isDirty = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheState.PLAYING);
                                        isDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    // Mark the item as not downloaded unless its cached file is confirmed
                                    boolean fileExists = false;
                                    if (deleteStaleFiles) {
                                        if (activity.cacheService != null) {
                                            if (itemUri != null && itemUri.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(itemUri));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        isDirty = true;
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
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean)result;
            // Runs on the main thread, and redraws only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache service starts its file handling as soon as it is bound.
            cacheService.requestPlay(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A disconnect also drops the playlistLoader reference.
            playlistLoader = null;
        }

    };

    @Override
	protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
		// A background color of -1 means the swatch has none, and the control bar keeps its color.
		if (bkgndColor != -1) {
			toolbarColor = bkgndColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	/**
	 * With -1, controlColor comes from the foreground color of the toolbar theme, if the theme
	 * attribute resolves; otherwise the given text color is used. indicatorColor is the theme's
	 * inactive variant of it. The shuffle and repeat indicators start in indicatorColor, and the
	 * update methods recolor them for active modes.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbar_theme = ThemeUtils.resolveThemeAttr(Audio180961.this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				controlColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(Audio180961.this, toolbar_theme));
			}
		} else {
			controlColor = textColor;
		}
        indicatorColor = controlColor;
        int toolbar_theme = ThemeUtils.resolveThemeAttr(Audio180961.this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(Audio180961.this, toolbar_theme), controlColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // shown again later.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are looked up lazily because the control bar comes from the ViewStub and
        // may be absent.
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * The resolve helper hands the stream's status page here.
     */
    static void applyShoutcastInfo(Audio180961 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfoDialog(item, info);
    }

    /**
     * The track-info helpers call this when a result arrives: the task has finished.
     */
    static void stopTrackInfoTask(Audio180961 owner) {
        owner.trackInfoTask = null;
    }

    /**
     * The track-info helpers call this once the fields are filled: the dialog opens at its top.
     */
    static void updateTrackInfoText(Audio180961 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * The track-info helpers call this before the dialog opens: no track waits for info any more,
     * so a restart does not ask again.
     */
    static void resetTrackInfoDialog(Audio180961 owner) {
        owner.pendingTrackInfoItem = null;
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is marked finished before posting, so a restart during the post does not start
        // it again.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The work is posted to the handler so the dialog calls run on its thread even when a
            // fetch listener calls this method from elsewhere.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog 2 opens.
                    removeDialog(3);
                    // Without status info the dialog shows only the item title. With a non-empty
                    // song title it shows the item title, a blank line and the song title.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        infoComment = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        String status;
                        // A non-zero status shows the online string, and 0 the offline string.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // The comment section lists the status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line, each formatted
                        // by its own string resource.
                        infoComment = status + line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, info.peakListeners) + line + getString(R.string.metadata_max_listeners, info.maxListeners) + line + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    trackInfoYear = "";
                    infoTrackTitle = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the dialog's
                    // fields.
                    trackInfoDialogShown = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A uri counts as new when it is non-null and differs from resolveStatusMessage. A null uri never
     * counts as new.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml = false;
        if (uri != null) {
            String lastHtml = resolveStatusMessage;
            newHtml = !uri.equals(lastHtml);
        }
        return newHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Dismissing by button or by cancel both clear trackInfoDialogShown, which is the
                    // flag onSaveInstanceState stores.
                    trackInfoDialogShown = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    trackInfoDialogShown = false;
                }
            });
            dialog = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress cancels the running fetch and removes dialog 3, so
                    // the next showDialog(3) builds it anew and onPrepareDialog starts a new
                    // fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (trackInfoDialogShown && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        // The tag title wins when present. For example infoTitle "Station" with an
                        // empty infoTrackTitle shows "Station", while an empty infoTitle shows
                        // track_has_no_title whatever the tag holds.
                        titleView.setText(infoTrackTitle != null && infoTrackTitle.length() > 0 ? infoTrackTitle : infoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(infoArtist);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(infoAlbum);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(trackInfoYear);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoComment != null && infoComment.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(infoComment);
                        detailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailView != null) {
                        detailView.setText(infoDescription);
                        detailView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier could not reach offsets below the old
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailView != null) {
                        detailView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when isNewHtml reports its uri as new;
                    // otherwise the dialog opens at once with empty status info.
                    boolean startTask = isNewHtml(item.uri);
                    if (startTask) {
                        pendingTrackInfoItem = item;
                        ShoutcastResolver.ResolveListener listener = new Audio180961_ResolveListener(this, item);
                        ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For files, the dialog shows the tags that were read; without them artist,
                    // title and album are blank.
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio180961_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                        	String filename = item.uri;
                            // Asset files are opened under the playlist folder when it is set;
                            // folder "tracks" and uri "a.mp3", for example, give "tracks/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + '/' + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio180961_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // HttpMetadataTask from their uri.
                        HttpMetadataTask metaTask = new HttpMetadataTask(listener);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch. The removal, with a toast,
                // is posted so it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Audio180961_ErrorToastRunnable(this));
                }
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Without a bound cache service, the delete is sent to AudioCacheService as an intent
            // instead.
            case 19: // delete
                if (playlist != null) {
                    AudioItem firedItem = playlist.getItem(index);
                    if (firedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(firedItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", firedItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            case 16: // pause (if playing this track):
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop (if playing this track):
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean updateCacheView = false;
                    // For the current track the service also seeks to 0. For any other track only
                    // the stored cache progress is reset, and only when the cache service is
                    // bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        updateCacheView = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        updateCacheView = true;
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    if (updateCacheView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13: // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem firedItem = playlist.getItem(index);
                    if (firedItem != null) {
                        cacheService.cancelDownload(firedItem.uri);
                    }
                }
                break;
            // The third download argument matches the AUTOPLAY extra of the intent fallback: true
            // here, false for the plain cache entry below.
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem firedItem = playlist.getItem(index);
                    if (firedItem != null && firedItem.isDownloadable() && !firedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(firedItem.uri, false, true);
                        } else {
                            Intent i = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", firedItem.uri);
                            i.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                }
                break;
            case 12: // Cache
                if (playlist != null) {
                    AudioItem firedItem = playlist.getItem(index);
                    if (firedItem != null && firedItem.isDownloadable() && !firedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(firedItem.uri, false, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", firedItem.uri);
                            i.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 14: // Play stream
                playTrackAt(index);
                break;
            case 15: // Play file
                playTrackAt(index);
                break;
            case 6: // Track Info
                // Both kinds of track set the pending item and show the progress dialog;
                // onPrepareDialog then picks the fetch that suits the item.
                if (playlist != null) {
                    AudioItem firedItem = playlist.getItem(index);
                    if (firedItem != null) {
                        if (firedItem.type.isLiveStream()) {
                            pendingTrackInfoItem = firedItem;
                            showDialog(3);
                        } else {
                            pendingTrackInfoItem = firedItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 2: // Set as Notification sound
                if (notificationAllowed) {
                    // Each sound type first needs the write-settings permission, then the storage
                    // permission in setSoundWithPermission, using the same code as the menu group.
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Set as Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 1: // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 4: // Share this track
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item without description falls back to the listening_to message
                            // filled from fallbackNameRes.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppStrings.get(this, fallbackNameRes));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast t = Toast.makeText(Audio180961.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        Toast t = Toast.makeText(Audio180961.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index, so the menu stays empty. Each entry's group id
        // names the action and its item id carries the index for onContextItemSelected.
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
                // A null item still gets the sound and share entries below; their handlers report
                // the missing item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isWifiOnly()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
