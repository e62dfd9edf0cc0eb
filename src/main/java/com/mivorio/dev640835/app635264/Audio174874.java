/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and sends start-service intents to
 * Audio174874_PlaylistManager to load, expand and save the playlist; the results come back as
 * broadcasts. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so service callbacks and broadcasts reach this screen only between those
 * two calls. The playlist field is the activity's own copy, and isPlaybackActive tests whether the
 * service is playing that same list: most controls send an intent to the service when it is and
 * only move the local copy when it is not. Shuffle and repeat modes are kept in shared preferences
 * and copied into both playlists on every change. Per-track actions (track info, ringtone,
 * download, share) run from a context menu, through dialogs 3 and 2 and runtime permission
 * requests.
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
 * The three interfaces let one object take clicks from the control buttons, plus row taps and
 * context menu creation from PlaylistAdapter. The adapter is built in refreshPlaylistAdapter with
 * this activity passed as its listeners.
 */
public class Audio174874 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Gets its adapter lazily in refreshPlaylistAdapter. Other code casts getAdapter() to
     * PlaylistAdapter, so the adapter set here must stay of that type.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is written as "listIndex" by savePlaylistState and scrolled
     * back to by refreshPlaylistAdapter, so the list reopens where the user left it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to AppStrings.get when fallback share text is built.
     */
    int iconResId = -1;
    /**
     * The receiver fields are non-null exactly while registered. onStart creates and registers
     * them only when null, and onStop unregisters them and sets them back to null, so a second
     * onStart without an onStop cannot register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's playlist. It starts from resources or from the manager's load/expand
     * broadcast. onServiceConnected swaps it for the service's own instance when isSameAs reports
     * the same list, so both sides then share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. Neither onServiceDisconnected nor onStop clears
     * it; only onDestroy sets it to null. A non-null value therefore means a connection came up at
     * some point, not that the binding is still live.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up. Where it is null, the download and delete actions
     * fall back to start-service intents aimed at AudioCacheService, while cancel and
     * reset-position do nothing on the cache side.
     */
    private AudioCacheService cacheService;
    private PlaylistLoader cacheHandle;
    /**
     * The view fields are looked up lazily by their setters. onStop nulls trackTitleView and
     * seekBar, and playTrackAt nulls trackTitleView, so the next lookup goes back to findViewById.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once and reused by showToast, so a new mode message replaces the visible one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Holds the last text given to setTrackTitle, whether or not the view existed. It is saved as
     * "StatusText" and reapplied in onCreate. The Stopped and NOW_PLAYING_TEXT branches compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * These track fields feed the details dialog (id 2) in onPrepareDialog. The metadata callback
     * or setTrackInfo fills them, and they are saved in onSaveInstanceState, so an open dialog can
     * be refilled after the activity is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo"; when restored, onCreate passes a max age of 0 rather than one day to
     * loadPlaylist.
     */
    AudioItem pendingItem;
    private SeekBar seekBar;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
     * showRefreshProgress can only set startProgressWhenActionReady, and the spinner appears once
     * the menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * The two control tints. applyToolbarColors replaces them, but each keeps its previous value
     * when the toolbar_theme attribute resolves to 0. primaryColor marks active controls and
     * secondaryColor inactive mode indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Binding callback for AudioService. On connect it refreshes the seek bar and resumes blinking
     * if paused. It then settles which playlist object both sides use, and finally repaints the
     * mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused on this screen's list resumes the blinking time
            // right away, instead of waiting for the next STATE_CHANGED broadcast.
            if (isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) { // Playlist has not been set.
                    // When the service has no tracks yet it takes the activity's list, starting
                    // from index 0 with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else { // Playlist has already been set.
                    // When the service already holds the same list, the activity drops its copy
                    // and adopts the service's object, so the current index and shuffle order
                    // match what is playing. The adapter is repointed at that object. A different
                    // list is left untouched in the service, and isPlaybackActive then stays
                    // false.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A pending refresh starts playback from track 0 only now, because playTrackAt
                // needs a live audioService. The flag is cleared so the start happens once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag drops here. audioService keeps its old reference, so later null
            // checks still pass.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // Mirrors the audio connection: the binder must be a ServiceBinder wrapping an
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Sends the cache service a fixed file name as soon as it connects.
            cacheService.requestPlay("Audio174874_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // cacheBound goes false, so the next onStart binds again.
            cacheHandle = null;
        }
    };
    /**
     * Cancelled and cleared in onStop, so a background pass never runs past the screen's visible
     * lifetime.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick first applies blinkVisible to the time view and then flips it, so the view
     * alternates between hidden and shown. Nothing happens before setCurrentTime has looked the
     * view up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private int toolbarColor;

    /**
     * Starting at false means the first tick after startBlinking hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding is
     * accepted, before onServiceConnected runs.
     */
    private boolean cacheBound;
    /**
     * Created with the activity on its construction thread. Metadata callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time once, then reschedules itself 1000 ms later only while the
     * service reports isPlaying, so it stops by itself on pause or stop. updateSeekBar is what
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 still goes to setProgress; ProgressBar clamps it to its
                        // minimum, and the time shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text for an item in the form "title (artist, album, year)". Empty parts are left
     * out, and so are the brackets when all three are empty. For example, title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)". With no title, the path alone is
     * used. A non-empty result is wrapped in the listening_to string; an empty one is returned as
     * is.
     */
    private String buildListeningText(AudioItem item) {
        String text   = "";
        String title  = "";

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;

                String artist = item.artist;
                String album  = item.album;
                String year   = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album  != null) && (album.length()  > 0);
                boolean hasYear   = (year   != null) && (year.length()   > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items also get their uri after a space, outside the brackets. For
                // example, title "Song" with artist "Band" gives "Song (Band) " followed by the
                // uri.
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // With no title only the uri is used, and no remote suffix is added, so the uri
                // never appears twice.
                String path   = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Holds the track until ringtone setup can finish. ringtoneType 1, 2 and 3 mean ringtone,
     * notification and alarm, and requestCode carries the track index from the context menu.
     * Without storage permission the flow waits for a dialog or a system request, and
     * onRequestPermissionsResult finishes it from the stored pending fields. With permission it
     * sets the sound at once and clears both fields.
     */
    private void setRingtoneWithPermission(int ringtoneType, int requestCode) {
        pendingRingtoneType = ringtoneType;
        pendingRequestCode  = requestCode;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the ringtone type (1 to
                                        // 3), which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type. The track index stays in
                                        // pendingRequestCode.
                                        ActivityCompat.requestPermissions(Audio174874.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining resets both pending fields to -1, so a later
                                        // permission or settings result cannot act on a stale
                                        // track.
                                        pendingRingtoneType = -1;
                                        pendingRequestCode  = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRequestCode  = -1;
                            }
                        };

                // showConfirmDialog wires the same listener to OK and Cancel, and the switch on
                // which tells them apart. Back or an outside tap goes to cancelListener.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Maps this screen's 1/2/3 codes to RingtoneManager types; other values set nothing
            // but still clear the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingRequestCode  = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio174874_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // An inflated id of -1 leaves the inflated root with the id from its own layout, not
            // the stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every button lookup is null-checked, so a layout variant without one of these buttons
        // just leaves that control without a listener.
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

        // The recycler view must exist in audio_main; unlike the buttons it is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key is kept as is; onSaveInstanceState writes the same key.
            lastErrorHtml    = savedInstanceState.getString("LastBad7Html");
            pendingItem      = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackYear        = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText       = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction            = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable           = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always reset here, whatever the saved state held, so recreation never restarts a track
        // on its own.
        refreshPending = false;

        // When the manager is idle, this step decides between a managed and a fixed playlist. An
        // expandable list turns on the refresh action and loads the saved copy with a max age of
        // 86,400,000 ms (24 × 60 × 60 × 1000), or 0 while track info is being restored. A
        // non-expandable list is built directly from the resource arrays with the saved modes and
        // shown at once.
        if (!Audio174874_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio174874_track_types, R.array.Audio174874_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to a day old unless track info is being restored.
                boolean needFreshData = !showingTrackInfo && !gettingTrackInfo;
                loadPlaylist((needFreshData ? 24 * 60 * 60 * 1000 : 0));
            } else {
                Playlist.PlaylistExpander exp = new
                        Playlist.PlaylistExpander(this);
                // The concatenation gives "Audio174874/playlist_635264_640835_174874";
                // expandPlaylist builds the same id.
                exp.playlistId = "Audio174874/" + "playlist_" + 635264 + "_" + 640835 + "_" + 174874;
                Playlist.PlaylistExpander tracks = exp.fromResources(this,
                        R.array.Audio174874_track_files,
                        R.array.Audio174874_track_titles,
                        R.array.Audio174874_track_descriptions,
                        R.array.Audio174874_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode   = loadShuffleMode();
                tracks.repeatMode    = loadRepeatMode();
                tracks.ownerClass    = getClass().getName();
                playlist             = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio174874_track_types, R.array.Audio174874_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio174874_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarColors that no text color was supplied, so it resolves one
        // from the toolbar_theme attribute.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Stores the list scroll position, playback state and current track in the activity's
        // private preferences on every pause.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Works out the two tints and applies them to the control bar. textColor is reused for the
     * theme resource id from toolbar_theme. With -1, primaryColor becomes that theme's foreground
     * color; otherwise it is the given color. secondaryColor is then derived as the theme's
     * inactive shade of primaryColor. Transport buttons and time labels take primary; shuffle and
     * repeat take secondary until update*Indicator recolors them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            textColor =
                    ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                primaryColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, textColor));
            }
        } else {
            primaryColor = textColor;
        }

        // secondaryColor stays equal to primaryColor when the theme attribute resolves to 0.
        secondaryColor = primaryColor;
        textColor =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (textColor != 0) {
            secondaryColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, textColor), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView temp_trackTitle = (TextView) findViewById(R.id.track_title);
        if (temp_trackTitle != null) {
            temp_trackTitle.setTextColor(primaryColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            // Bind to AudioService
            serviceStarting = true;
            // The START action and PLAYER_TYPE 0 go in the bind intent. BIND_AUTO_CREATE creates
            // the service if needed, but binding alone does not call onStartCommand.
            Intent playIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for five service broadcasts: state, now-playing text,
            // position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, intentFilter);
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
        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error, each
            // handled in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio174874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarting counts too: bindService was already called, so unbinding is needed even
        // if the connection never came up.
        if (serviceBound || serviceStarting) {
            // Only unbind service; the service should continue to run.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null trackTitleView also makes the next updateSeekBar reload the title from the
        // service's now-playing text.
        trackTitleView = null;
        seekBar        = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio174874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Cached version is available
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list becomes the activity's list,
     * takes the saved shuffle and repeat modes, is aligned with the service's current track, and
     * is redrawn. A missing saved copy triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is computed before the playlist field is replaced, because isSameAs
                // must compare against the list the activity had, not the one just loaded. The
                // service is pointed at the new list only when it had none or was playing the old
                // one.
                boolean needSync = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences, so the user's latest choice wins over whatever
                // the saved list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlistLoaded = Audio174874_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the adapter refresh, so the first redraw already shows
                    // the service's current track.
                    syncPlaylist(Audio174874.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager at once.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlaybackActive())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to load from raw or web
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for saving, which the expand intent
                // requests itself with SAVE_AFTER_EXPANDING. The spinner hides even when no list
                // came back.
                boolean needSync = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist playlistExpanded = Audio174874_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio174874.this, playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Drops every broadcast unless isPlaybackActive, so the service playing another screen's list
     * never updates this one's controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    // stateStr must be a PlaybackState name; valueOf throws on anything else,
                    // including null.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads. The time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stop blanks the title unless it already shows the no_track text,
                            // which is left as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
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
                    // Redraws every row after any state change, so per-row playing markers follow
                    // the service.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. A real title that arrives while
                    // the service is stopped, and while the title is not no_track, is blanked
                    // instead. For example, text "Song A" with state Stopped and statusText "Song
                    // B" sets an empty title.
                    String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message leaves it unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Routes the control bar buttons. Play, pause and stop send intents to the bound service's own
     * class via startService, so the service keeps running after unbind. Prev and next go to the
     * service only when it is playing this list; otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        // Play always hands the service this list and sends the current index, or
                        // -1 when there is no playlist.
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio174874.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
                    playIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                // Pause the audio.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio174874.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop the audio.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio174874.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio174874.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Without active playback, prev only moves the local list back and redraws the
                    // rows; nothing plays.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio174874.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips the saved shuffle mode, not the list's field, so the button and the
                // options menu stay in step through preferences.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastText);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, persisting each step and showing a
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(final int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int trackIndex) {
        boolean addRingtone = ringtoneEnabled;
        boolean addNotification = notificationEnabled;
        boolean addAlarm = alarmEnabled;
        boolean addShare = shareEnabled;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // The cache entries: download and play, download, cancel, reset position, delete.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                // A valid index whose item is null gets the generic title and no info or cache
                // entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (addRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (addNotification) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (addAlarm) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (addShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        final int listPosition = item.getItemId();
        if (listPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without WRITE_SETTINGS, the user is sent to the system screen first;
                        // onActivityResult(50) re-enters setRingtoneWithPermission with the stored
                        // values.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, listPosition);
                        } else {
                            requestWriteSettingsPermission(1, listPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, listPosition);
                        } else {
                            requestWriteSettingsPermission(2, listPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, listPosition);
                        } else {
                            requestWriteSettingsPermission(3, listPosition);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(listPosition);
                            if (shareItem != null) {
                                String text = buildListeningText(shareItem);
                                // Items that yield no text, such as ones with neither title nor
                                // uri, share the listening_to string built around AppStrings.get.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.get(this, iconResId));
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
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem e = playlist.getItem(listPosition);
                        if (e != null) {
                            e.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // pendingItem.
                            pendingItem = e;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem e = playlist.getItem(listPosition);
                        if (e != null) {
                            // With a bound cache service the download is called directly; its
                            // third argument matches the AUTOPLAY extra of the intent fallback
                            // (true here, false for group 12). Live streams and non-downloadable
                            // items are skipped.
                            if (e.isDownloadable() && !e.type.isLiveStream()) {
                                String uri = e.uri;
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem e = playlist.getItem(listPosition);
                        if (e != null) {
                            if (e.isDownloadable() && !e.type.isLiveStream()) {
                                String uri = e.uri;
                                if (cacheService != null) {
                                    cacheService.download(uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; there is no intent fallback.
                        if (cacheService != null) {
                            AudioItem e = playlist.getItem(listPosition);
                            if (e != null) {
                                String uri = e.uri;
                                cacheService.cancelDownload(uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(listPosition);
                    break;
                case 15:
                    playTrackAt(listPosition);
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause (16) and stop (17) act only when the service plays this same
                            // list and the chosen row is its current track.
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio174874.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio174874.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean modelChanged;
                            // For the playing track the service seeks to 0 and the cache progress
                            // for that uri is zeroed. Any other track only zeroes the cache
                            // progress. Rows are redrawn only if something changed, and nothing
                            // happens without audioService.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(listPosition), 0);
                                }
                                modelChanged = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listPosition), 0);
                                modelChanged = true;
                            } else {
                                modelChanged = false;
                            }
                            if (modelChanged) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem e = playlist.getItem(listPosition);
                        if (e != null) {
                            String uri = e.uri;
                            if (cacheService != null) {
                                // Deletes the cached file directly or, without a bound cache
                                // service, through a DELETE intent carrying the uri.
                                cacheService.deleteCachedFile(uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", uri);
                                startService(deleteIntent);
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

    private boolean isNewHtml(String html) {
        // True for a non-null url that differs from the last failed one. For example, after
        // lastErrorHtml is set to url X, asking for X again gives false and the live stream shows
        // empty info without a new request.
        return ((html != null) && !html.equals(lastErrorHtml));
    }

    private static boolean hasCachedFile(Audio174874 a, String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the path
        // the service gives for that uri.
        return ((a.cacheService != null) && (uri != null) &&
                (uri.length() > 0) && (new File(a.cacheService.getFilePath(uri))).exists());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                final AudioItem e = pendingItem;
                if (e != null) {
                    if (e.type.isLiveStream()) {
                        String url = e.uri;
                        if (isNewHtml(url)) {
                            pendingItem = e;

                            ShoutcastResolver.ResolveListener icycb = new ShoutcastResolver.ResolveListener() {
                                @Override
                                public void onResolved(ShoutcastInfo info) {
                                    // Results count only while infoTask is set and not cancelled;
                                    // cancelling dialog 3 or finishing a fetch clears it, so late
                                    // results are dropped.
                                    TrackInfoTask temp = infoTask;
                                    if ((temp != null) && !temp.isCancelled()) {
                                        showTrackInfo(e, info);
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 keep the url in lastErrorHtml.
                                    if ((code == -1) || (code == -3)) {
                                        lastErrorHtml = url;
                                    }
                                }
                            };
                            ShoutcastInfoTask fetchTask = new ShoutcastInfoTask(icycb);
                            // Stored as infoTask so the callback, the cancel listener and
                            // onDestroy all see the same running fetch.
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] { url });
                        } else {
                            showTrackInfo(e, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = e;
                        TrackInfoListener cb = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // The same guard as for live streams. infoTask and pendingItem are
                                // cleared before the UI work is posted, so a second result is
                                // ignored.
                                TrackInfoTask temp = infoTask;
                                if ((temp != null) && !temp.isCancelled()) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);

                                                        // A null trackInfo leaves title, album, artist and
                                                        // year empty. The description always comes from the
                                                        // item, the live stream section is cleared and the
                                                        // scroll starts at the top.
                                                        trackTitle = (trackInfo != null) ? trackInfo.title : "";
                                                        trackAlbum = (trackInfo != null) ? trackInfo.album : "";
                                                        trackArtist = (trackInfo != null) ? trackInfo.artist : "";
                                                        trackYear = (trackInfo != null) ? trackInfo.year : "";
                                                        trackDescription = e.description;
                                                        trackShoutcast = "";
                                                        trackInfoScrollY = 0;

                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        };
                        if (e.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                            infoTask = assetTask;
                            try {
                                String path = e.uri;
                                // Assets are opened relative to the playlist folder when it is
                                // set. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // When the asset cannot be opened, the dialog falls back to the
                                // item's own title and description with empty stream info.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(e, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(cb);
                            infoTask = httpTask;
                            httpTask.execute(new String[] { e.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
                break;

            case 2:
                // Fills dialog 2 only when it is meant to show and its view exists. Each section's
                // heading, rule and text are shown together when the field is non-empty and hidden
                // as a group otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine     = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description exists,
                            // and it is posted so the scroll view has laid out first.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Without a running task, cancelling only closes the dialog as
                                // usual, without removeDialog.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing infoTask first makes any later callback from the same fetch fail its guard. The
        // dialog swap is posted through handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setTrackInfo(Audio174874.this, item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    private static void setTrackInfo(Audio174874 a, AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as no
        // info. With info, a song title goes under the item title after a blank line; for example,
        // "Radio" and "Tune" give "Radio", an empty line, then "Tune". Five listener and bitrate
        // lines fill the stream section. Artist, album and year are always cleared for this path.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String NL = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                a.trackTitle = item.title + NL + NL + info.getSongTitle();
            } else {
                a.trackTitle = item.title;
            }

            // A status of 0 reads as offline; any other value reads as online.
            a.trackShoutcast = ((info.status != 0) ? a.getString(R.string.metadata_status_online) : a.getString(R.string.metadata_status_offline)) + NL +
                    a.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                    a.getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                    a.getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                    a.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            a.trackTitle = item.title;
            a.trackShoutcast = "";
        }
        a.trackArtist = "";
        a.trackAlbum = "";
        a.trackYear = "";

        a.trackDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkId = R.id.shuffle_mode_off;
                else
                    checkId = R.id.shuffle_mode_on;

                item = sub.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkId;
                switch (repeatMode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                }
                item = sub.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                // When the service has a prepared track, share uses its now-playing text, even for
                // another screen's list, plus the uri of a remote current item. Otherwise it uses
                // the local current item. An empty result falls back to the app-level listening_to
                // text.
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if ((songTitle != null) && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildListeningText(item2);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.get(this, iconResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio174874.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report false, so the superclass also gets the selection after the
                // mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers Back and outside taps.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean updatedPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service plays this list; for example, playing true with a different
        // service list still shows play.
        boolean playing  = updatedPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the mode on the local list and, when present, on the service's list. The service list
     * is reshuffled only when its order differs from the local one, so a shared object is not
     * shuffled twice. The mode is then persisted under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            // The stored name must be a ShuffleMode constant; valueOf throws otherwise. The
            // fallbacks below run only if getSharedPreferences returns null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ind = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            // SHUFFLE takes the active primary tint; SEQUENTIAL and any other value get the plain
            // icon with the inactive secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ind.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ind.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ind.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter while the local list's field is set
        // directly; both are then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
        if (prefs != null) {
            // Same rule as for shuffle: the stored value must be a RepeatMode name, and OFF is the
            // default when the key is missing.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ind = (ImageView)findViewById(R.id.indicator_repeat);
        if (ind != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain icon and shows as
            // active through the primary tint, and OFF uses the inactive tint.
            switch (repeatMode) {
                case OFF:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ind.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    ind.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateModeIndicators() {
        // Reads both modes from preferences and repaints both indicators.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Blinks the current time while playback is paused.
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the time view has been looked up, and forces it visible so it is never
        // left hidden halfway through a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Checks, in order: external storage mounted, a playlist, a valid index i, not a live stream,
     * and telephony when setting the phone ringtone. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int i, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this file; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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

    /**
     * Stores the pending values, then asks the user first. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int requestCode) {
        pendingRingtoneType = ringtoneType;
        pendingRequestCode  = requestCode;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri address = Uri.parse("package:com.mivorio.dev640835.app635264");
                                intent.setData(address);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRequestCode  = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRequestCode  = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the stored request resumes only if the permission is now
        // granted and both pending values are set; otherwise they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingRequestCode != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRequestCode);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRequestCode  = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingRequestCode  = -1;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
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

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives recreation even when
        // no title view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that index and a
     * service reference exists. The service gets this list and a TRACK_INDEX extra. The play
     * intent doubles as a bind intent when not bound; otherwise the seek bar refreshes now, and
     * the nulled title view makes it reload the title.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio174874.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call. The bar is enabled only while the service plays this list, with
        // max set to the duration once prepared. The progress updater starts only when the service
        // reports isPlaying.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while playback is active; programmatic setProgress calls report fromUser false
                // and leave the service alone.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // Unlike updateSeekBar, this reuses a cached bar when there is one.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlaybackActive() {
        // The key gate for the whole screen: true only when both the service and the local
        // playlist exist and isSameAs reports the service plays this list.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
        // install, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.SAVE", null, this, Audio174874_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio174874_playlist.json");
        // The list is handed over through the manager's static field before the service starts,
        // because the SAVE intent carries only the file name.
        Audio174874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 in either pending field means no ringtone request is in progress.
     */
    private int pendingRingtoneType = -1;
    private int pendingRequestCode  = -1;

    /**
     * Written in the resolver's onError callback and read by isNewHtml; volatile keeps writes
     * visible if those run on different threads.
     */
    volatile String lastErrorHtml;

    private void savePlaylistState() {
        if (layoutManager != null) {
            // When no row is fully visible the call returns -1, which is stored as 0. Everything
            // goes to the activity's private preferences, a different file from the one holding
            // the modes.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Aligns a new list with the service. When the service's list matches the activity's current
     * list, only the playback state is copied. Otherwise the service list must be isSameAs the new
     * one, or the method returns without touching the service. The position carried over is the
     * service list's index, or the service's current item found by identity and then by uri.
     * Finally the service gets the new list.
     */
    private static void syncPlaylist(Audio174874 a, Playlist playlist) {
        if ((a.audioService != null) && (playlist != null)) {
            Playlist p = a.audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();

                if (!p.matches((Object)a.playlist)) {
                    Playlist pl = p;
                    if (!pl.isSameAs(playlist)) {
                        return;
                    }

                    int position = pl.getCurrentIndex();
                    // The service list's index is kept only when it points at the item the service
                    // reports as current; otherwise that item is searched for in the new list, and
                    // -1 means none is set.
                    if ((position == -1) ||
                            !AudioItem.areSame(pl.getItem(position), a.audioService.getCurrentItem())) {
                        AudioItem item = a.audioService.getCurrentItem();
                        if (item != null) {
                            if (((position = playlist.indexOf(item)) == -1)) {
                                position = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }

                playlist.playbackState = a.audioService.getState();
            }

            a.audioService.setPlaylist(playlist);
            a.audioService.startIndex = 0;
        }
    }

    /**
     * serviceStarting covers the gap between bindService and onServiceConnected; onStop clears
     * both flags.
     */
    private boolean serviceBound    = false;
    private boolean serviceStarting = false;

    /**
     * Non-null while a metadata fetch runs; callbacks, the dialog cancel listener and onDestroy
     * all check or clear it.
     */
    TrackInfoTask infoTask;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    private boolean ringtoneEnabled      = false;
    private boolean notificationEnabled  = false;
    private boolean alarmEnabled         = false;
    private boolean shareEnabled         = true;
    private boolean shareMenuEnabled     = true;

    /**
     * Restored from saved state or recomputed from the track resource arrays. It decides whether
     * onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * applies it and showRefreshProgress resets it.
     */
    private boolean startProgressWhenActionReady;

    private boolean refreshPending;

    private void loadPlaylist(long timeout) {
        // timeout is a max age in milliseconds for the saved file; onCreate passes one day or 0.
        Intent loadIntent = new Intent("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.LOAD", null, this, Audio174874_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio174874_playlist.json");
        loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(loadIntent);
    }

    /**
     * Registers an empty list with the shared id and the saved modes as the manager's current
     * playlist, then sends the four resource array ids. The manager expands and saves to the same
     * file name loadPlaylist reads, and the spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174874_PlaylistManager.class);

        // Fill the playlist the first time around from the array of tracks.
        Playlist.PlaylistExpander exp = new
                Playlist.PlaylistExpander(this);
        exp.playlistId = "Audio174874/" + "playlist_" + 635264 + "_" + 640835 + "_" + 174874;
        exp.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        exp.shuffleMode   = loadShuffleMode();
        exp.repeatMode    = loadRepeatMode();
        exp.ownerClass    = getClass().getName();
        Audio174874_PlaylistManager.setCurrentPlaylist(exp.build());

        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174874_track_files);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174874_track_titles);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174874_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174874_track_types);
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio174874_playlist.json");
        expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, so the listeners
            // and row layout stay the same.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio174874));
            } else {
                PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a pending refresh, track 0 plays when the service is stopped, or paused on a
            // different list; a pause on this same list is kept. The flag clears either way.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean needSetTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !needSetTrack)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void showRefreshProgress() {
        // The spinner replaces the refresh action's icon. Without the menu item the request is
        // stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Background pass that reconciles AudioCacheService entries with this playlist and returns
     * whether any row changed. activity must be set before execute, since doInBackground reads it
     * directly. onPostExecute redraws the list only for a changed, uncancelled run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio174874 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modelChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteUnplayed = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean needTrack  = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is AudioItem.empty() when the service plays another list; needTrack
                    // also guards both status branches below.
                    AudioItem current = (needTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri  = item.uri;
                            boolean isCurrentItem = item.isSameTrack(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // file really exists. For example, downloaded true with caching
                                // off clears it and marks the model changed.
                                if (ci.downloaded && !(deleteUnplayed && hasCachedFile(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modelChanged = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // With auto-download on, queued entries that are downloadable and
                                // not live streams start downloading without autoplay.
                                if (autoCache && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!needTrack || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modelChanged = true;
                                    }
                                }
                            }

                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged
                            // otherwise.
                            if (needTrack && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modelChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modelChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modelChanged = true;
                                }
                            }
                        }
                    }
                } else {  // service is null
                    // Without a service only the downloaded flags are checked, by the same rule as
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri  = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.downloaded && !(deleteUnplayed && hasCachedFile(activity, uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    modelChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modelChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needDraw = (Boolean)result;

            // The result is the Boolean from doInBackground; a cancelled run or one with no change
            // skips the redraw.
            if (!isCancelled() && needDraw && (activity.recyclerView != null)) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
