/*
 * Shows a list of audio tracks with player controls (play, pause, previous, next, shuffle, repeat,
 * a seek bar and elapsed and total time) and drives playback through a bound AudioService. Track
 * downloads go through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by the Audio201061_PlaylistManager
 * service, which reports back through broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them; when the
 * audio service connects, its playlist is reconciled with the activity's own. Per-track context
 * menus start downloads, share text, track-info dialogs and ringtone changes, which wait for two
 * permission steps whose pending choice is kept in fields.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio201061 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener {
  /**
   * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
   * position goes instead to getPreferences, which is private to this activity.
   */
  private static final String PREFS_NAME = "com.mivorio.dev640835.app635264.AudioActivity";

  private PlaylistLoader playlistLoader;

  // Data
  private static boolean firstRun = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable passes it
   * this activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean     retainingInstance;
  /**
   * The playlist the list shows. It is replaced by the manager's loaded or expanded playlist, or
   * by the service's own instance when onServiceConnected finds both are the same list.
   */
  private Playlist    playlist;

  /**
   * Last text given to setTrackTitle. It is saved across recreation, and on a Stopped broadcast it
   * is compared with the no_track string to decide whether the title should be blanked.
   */
  private String   statusText;
  private boolean  playlistExpandable;
  private boolean  needRefreshAction;      // If true, refresh menu item should be added to toolbar.
  private boolean  progressPending;        // If true, progress should start when action bar becomes available.
  private MenuItem refreshItem;            // Toolbar refresh item.

  // User selections that come back after requesting permissions.
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  // Views
  private int                    toolbarColor;
  protected RecyclerView         recyclerView;
  protected LinearLayoutManager  layoutManager;
  private   TextView             trackTitleView;
  private   ImageButton          playButton;
  private   ImageButton          pauseButton;
  private   SeekBar              seekBar;
  private   TextView             timeCurrentView;
  private   TextView             timeTotalView;
  private   View                 trackInfoView;
  private   Toast                toast = null;

  /**
   * Both colours start with the same value and are replaced by applyColors once the toolbar theme
   * or swatch is known; the shuffle and repeat indicators use the inactive one when off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * Overwritten in every onStart from PodcastPreferences.getPlayMode.
   */
  private PlayerType   playerType = PlayerType.STREAM;
  private AudioService audioService;
  private AudioServiceReceiver     audioReceiver;
  private SetRingtoneReceiver      setRingtoneReceiver;
  private PlaylistManagerReceiver  playlistManagerReceiver;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding is set as soon as
   * bindService is called, so the pair stops a second bind while the first is in flight and tells
   * onStop that an unbind is due.
   */
  private boolean                  serviceBound   = false;
  private boolean                  serviceBinding = false;

  private AudioCacheService audioCacheService;

  private boolean ringtoneEnabled    = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled       = false;
  private boolean shareEnabled       = true;
  private boolean shareMenuEnabled   = true;
  /**
   * When true, the next refreshList or audio-service connection plays track 0 and clears the flag;
   * onCreate sets it false.
   */
  private boolean pendingPlay;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Connection to the cache service. On connect it takes the service from the binder's reference,
   * marks the cache bound and asks it to play a fixed data file name. On disconnect it clears
   * cacheBound so the next onStart binds again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;

      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.requestPlay("Audio201061_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  private boolean blinkOn = false;
  /**
   * Each tick flips timeCurrentView between visible and invisible, so elapsed time blinks while
   * paused. The blinker is started for the Paused state and stopped for the others; whoever stops
   * it also forces the view visible so it is not left hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        // The flag is toggled after it is applied, so successive ticks alternate: invisible,
        // visible, invisible, and so on.
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Created on the thread that builds the activity, so runnables posted from task callbacks in
   * showTrackInfo and onPrepareDialog run on that thread, where dialogs can be touched.
   */
  private final Handler handler = new Handler();

  /**
   * Refreshes the seek bar and elapsed time from the service position and reposts itself every
   * 1000 ms while the service reports playing. It stops rescheduling once playback stops, or when
   * seekBar is null, which onStop ensures. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Resource id passed to AppStrings.get to build the fallback share text when no track text is
   * available.
   */
  int defaultTitleId  = -1;
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation    = -1;

  private CacheSyncTask  cacheSyncTask;
  private boolean        cacheBound;

  /**
   * Colour for the controls. Color.WHITE acts as "take it from the theme": the active colour
   * becomes the toolbar theme's foreground, and any other value is used as is. If no toolbar theme
   * resolves, the previous activeColor stays.
   */
  private void applyColors(int color) {
    if (color == Color.WHITE) {
      int   themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
      }
    } else {
      activeColor = color;
    }

    // The inactive colour starts equal to the active one and is only replaced when a toolbar theme
    // exists to derive it from.
    inactiveColor = activeColor;
    int   themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
    }

    ImageView    control;

    control = (ImageView)findViewById(R.id.play);
    if (control != null) control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    control = (ImageView)findViewById(R.id.pause);
    if (control != null) control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView  textView;

    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(activeColor);

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(activeColor);

    control = (ImageView)findViewById(R.id.prev);
    if (control != null) control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    control = (ImageView)findViewById(R.id.next);
    if (control != null) control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    // The shuffle and repeat indicators are set to the inactive colour here whatever the current
    // mode; updateShuffleIndicator and updateRepeatIndicator apply the colour for each mode.
    control = (ImageView)findViewById(R.id.indicator_shuffle);
    if (control != null) control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    control = (ImageView)findViewById(R.id.indicator_repeat);
    if (control != null) control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(activeColor);
  }

  /**
   * Called when the toolbar colour has been chosen. A non-white custom colour also paints the
   * music controls background. The fallback colour then goes to applyColors, where white again
   * means "use the theme colour".
   */
  @Override
  protected void onToolbarSwatchReady(int customColor, int fallbackColor) {
    if (customColor != Color.WHITE) {
      toolbarColor = customColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(fallbackColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The body is empty and does not call super, so the superclass's handling of this hint does not
   * run here.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // super.onCreate calls setContentView and sets up the toolbar, so the layout views looked up
    // below exist from this point.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio201061_activity_title);

    // Inflate music controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The music controls come from a ViewStub. Setting the inflated id to NO_ID lets the inflated
    // root keep the id from its own layout; if inflation yields nothing, the stub is hidden.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    indicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setOnClickListener(this);
    }

    // Set up track list.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Rows do not change the RecyclerView's own size, so adapter changes need not trigger a
    // relayout of the list container.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;
    // Restores what onSaveInstanceState wrote; each key here must match the key used there.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved trackInfoItem means a track-info lookup was running when the activity was
      // destroyed. gettingTrackInfo records this for the playlist cache timeout below.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored title is pushed straight to the view so the text survives rotation before the
      // service reconnects.
      if (statusText != null) setTrackTitle(statusText);

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingPlay = false;
    // If the manager is already loading or expanding (for example, across a rotation), no new
    // request is started; its result will arrive through PlaylistManagerReceiver.
    boolean loadingOrExpanding = Audio201061_PlaylistManager.isLoadingOrExpanding(this);
    if (!loadingOrExpanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio201061_track_types, R.array.Audio201061_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 * 3600 * 1000 = 86,400,000 ms, one day. It is computed in int arithmetic but fits
        // well below the int limit of 2,147,483,647 before widening to long.
        long    cacheTimeout = 24 * 3600 * 1000;
        // While the track-info dialog is showing or being fetched, the load asks for a max age of
        // 0 instead of one day.
        if (showingTrackInfo || gettingTrackInfo) {
          cacheTimeout = 0;
        }
        loadPlaylist(cacheTimeout);
      } else {
        // Create playlist.
        Playlist.PlaylistExpander   expander = new Playlist.PlaylistExpander(this);
        // Non-expandable case: the playlist is built synchronously from the four resource arrays,
        // using the stored shuffle and repeat modes. The playlistId here must match the one used
        // in expandPlaylist, so both paths produce the same list identity.
        expander.playlistId = "Audio201061/playlist_635264_640835_201061";
        expander = expander.fromResources(this, R.array.Audio201061_track_files, R.array.Audio201061_track_titles,
            R.array.Audio201061_track_descriptions, R.array.Audio201061_track_types);
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // The expandable flags are only recomputed on a fresh start; after recreation the restored
      // bundle values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio201061_track_types, R.array.Audio201061_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean playlistExpanding = Audio201061_PlaylistManager.isExpanding(this);
      if (playlistExpanding) {
        startProgress();   // Will start when options menu is created.
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, adLayout);

    Display   display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Color.WHITE makes applyColors use the toolbar theme colours until onToolbarSwatchReady
    // supplies others.
    applyColors(Color.WHITE);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Writes the state that onCreate reads back; the keys on both sides must stay the same.
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is only saved while the info dialog is showing. Otherwise the key is
    // absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the parent activity can be reached, using the
    // "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Only raises a flag; no object is kept for the next instance.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();  // We aren't actually retaining anything.
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Reloaded here so a mode change made elsewhere is picked up each time the activity becomes
    // visible.
    playerType = PodcastPreferences.getPlayMode(this);

    // Binds at most once: the flags stay set until onStop unbinds.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // The START action and player type extra go in the bind intent; with BIND_AUTO_CREATE the
      // service is created if it is not already running.
      Intent intent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null,
                                 this, AudioService.class);
      intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // bindService returns whether the bind request was accepted, so cacheBound is true from here
      // until onStop, even before the connection callback runs.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters each
    // one and nulls its field, so the next onStart registers it again.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev640835.app635264.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // The audio receiver goes through the superclass's registerAppReceiver helper, while the
        // ringtone and playlist-manager receivers use the platform registerReceiver.
        registerAppReceiver(audioReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // The service may not be connected yet, in which case the seek bar is disabled;
    // onServiceConnected calls updateSeekBar again.
    updateSeekBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list scroll position and, when a playlist exists, its playback state and current
    // track, so refreshList can scroll back later.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    boolean managingPlaylist = Audio201061_PlaylistManager.isSavingOrExpanding(this);
    if (playlistExpandable && !managingPlaylist) saveCurrentPlaylist();

    if (cacheSyncTask != null) {
      // The sync task reads this activity's fields in the background, so it is cancelled before
      // the services it uses are unbound.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that has been requested but has not connected yet.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling these makes setTrackTitle and updateSeekBar look the views up again. With seekBar
    // null, progressUpdater also stops rescheduling itself.
    trackTitleView = null;
    seekBar = null;

    // Stopping the blinker can leave time_current invisible mid-blink, so it is forced visible.
    if (blinker != null) {
      blinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    stopProgress();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the context-menu group passed by setSoundAfterPermission. Groups 1, 2
    // and 3 map to ringtone types 1, 2 and 4; for example, an alarm choice comes back as code 3
    // and calls setRingtone(index, 4).
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending choice is cleared after any result, granted or not, including codes handled by
    // the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used for the system write-settings screen. resultCode is not read;
    // the permission is checked again through canWriteSettings.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Continues to the storage-permission step with the choice stored before leaving for the
        // settings screen.
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundAfterPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // ServiceConnection interface:
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Keeps the service, refreshes the seek bar and restarts the blink if this playlist is paused.
    // It then reconciles playlists: an empty service list takes ours without autoplay, and a
    // matching one replaces ours so both share one instance. A service playing a different
    // playlist is left alone.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;

      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      updateSeekBar();

      if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // If we have a new playlist and the current playlist is empty, set it.
      if (playlist != null && audioService != null) {
        Playlist  servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Adopting the service's instance keeps its current index and playback state; the
          // adapter is pointed at the same object so rows reflect it.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A play requested before the service connected is carried out now, starting at track 0.
        if (pendingPlay) {
          playTrack(0);
          pendingPlay = false;
        }
      }

      // Set initial mode indicators.
      updateShuffleIndicator(getShuffleMode());
      // Indicators are set from the stored modes rather than from the service.
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared here; onStart binds again when the activity next starts.
      serviceBound = false;
    }
  };


  @Override
  public void onTrackClick(int index) {
    // Negative indices, such as a row with no adapter position, are ignored.
    if (index >= 0) {
      playTrack(index);
    }
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each menu item encodes the action in its group id and the track index in its item id;
    // onContextItemSelected decodes both. Nothing is added for an index outside the playlist.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        // The cache entries: download and play, download, cancel, reset position, delete.
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
          menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
          menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a device with telephony, as decided by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean status = true;
    // The item id carries the track index set in onCreateTrackContextMenu, not a resource id; -1
    // is handed to the superclass.
    int itemId = item.getItemId();   // Track index
    if (itemId != -1) {
      switch (item.getGroupId()) {
        // Share: the track's now-playing text, or "listening to" plus the default title when that
        // text is empty, is sent as plain text through an ACTION_SEND chooser.
        case 4:
        {
          Intent intent = null;
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String  nowPlaying = getNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppStrings.get(this, defaultTitleId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          if (intent != null) startActivity(intent);
        }
          break;
        // Groups 1 to 3 first need the write-settings permission: with it, processing goes on to
        // the storage permission step; without it, the choice is kept and the user is sent to the
        // system screen.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundAfterPermission(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundAfterPermission(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundAfterPermission(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        // Track info: storing the item and showing dialog 3 starts the fetch, because
        // onPrepareDialog for id 3 launches the lookup for trackInfoItem.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              boolean isLive = audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Download and play: called directly when the cache service is bound, otherwise sent as a
        // DOWNLOAD intent with AUTOPLAY true. The second and third arguments of download differ
        // from group 12's only in the last one, which matches the AUTOPLAY extra.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancel download works only while the cache service is bound; there is no intent fallback
        // here.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          break;
        case 15:
          playTrack(itemId);
          break;
        // Pause and stop (groups 16 and 17) act only when the index is the current track of the
        // playlist the service is playing.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        // Reset position: for the track currently loaded in the service, it seeks to 0 and clears
        // the cached progress. For any other track it only clears the cached progress. The adapter
        // is refreshed only when something was reset.
        case 18:
          if (audioService != null && playlist != null) {
            boolean doNotify = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              doNotify = true;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
            } else if (audioCacheService != null) {
              doNotify = true;
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
            }
            if (doNotify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Delete download: direct call when the cache service is bound, otherwise a DELETE intent
        // for the same URI.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null,
                                           getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          status = super.onContextItemSelected(item);
      }
    } else {
      status = super.onContextItemSelected(item);
    }

    return status;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running track-info task is cancelled so its callback does not post dialogs for a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean status = true;
    switch (item.getItemId()) {
      // Share text, in order of preference: the service's now-playing text prefixed by
      // listening_to (skipped when it equals no_track), plus the URI for a remote item. Next comes
      // the text for the playlist's current item, and last the default title. For example, a
      // remote track "Song" gives "listening_to(Song) <uri>".
      case R.id.share:
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote()) {
            if (message.length() > 0) message += " ";
            message += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = getNowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) message = getString(R.string.listening_to, AppStrings.get(this, defaultTitleId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        break;
      // The shuffle cases apply the mode and then leave status false, so
      // super.onOptionsItemSelected also receives the item.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        status = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        status = false;
        break;
      case R.id.repeat_mode_off:
        // Without a playlist the repeat mode is not changed and the item goes to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          status = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          status = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          status = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        status = false;
    }

    if (!status) {
      status = super.onOptionsItemSelected(item);
    }
    return status;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set shuffle checkbox.
    MenuItem   masterMenuItem = menu.findItem(R.id.shuffle_mode);
    if (masterMenuItem != null) {
      SubMenu modeMenu = masterMenuItem.getSubMenu();
      if (modeMenu != null) {
        // The checked radio entry follows the mode stored in preferences, so the menu matches the
        // indicators each time it opens.
        int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem   subMenuItem = modeMenu.findItem(itemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    // Set repeat mode.
    masterMenuItem = menu.findItem(R.id.repeat_mode);
    if (masterMenuItem != null) {
      SubMenu modeMenu = masterMenuItem.getSubMenu();
      if (modeMenu != null) {
        int   itemId = 0;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
        }
        // itemId is always given a value by the switch, including the default; the zero check
        // guards the initial value.
        if (itemId != 0) {
          MenuItem   subMenuItem = modeMenu.findItem(itemId);
          if (subMenuItem != null) {
            subMenuItem.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater  inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon when enabled, and removed from the
    // menu otherwise.
    if (shareMenuEnabled) {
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

    // The refresh item is kept only for expandable playlists. A spinner requested before the menu
    // existed (progressPending) starts now that refreshItem is set.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Returns through the superclass overload that takes the inflater and a flag rather than the
    // plain platform method.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog      dialog;

    switch (id) {
      // Dialog 2 shows track details. Its view is kept in trackInfoView and filled in
      // onPrepareDialog. Closing it by OK or cancel clears showingTrackInfo, so it is not reopened
      // after recreation.
      case 2:
        {
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          dialog = new AlertDialog.Builder(this)
                      .setCancelable(true)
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
        }
        break;
      // Dialog 3 is the "getting track info" spinner. Cancelling it cancels the task and removes
      // the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
      // lookup.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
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
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * True for a non-null URL that differs from the last one whose live-stream lookup failed with
   * code -3 or -1. For example, after a failure on "u", a second request for "u" returns false and
   * the lookup is skipped.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Clears the in-flight task state, then on the handler thread removes the spinner, fills the
   * trackInfo fields from the item and any stream info, and shows dialog 2, whose onPrepareDialog
   * copies the fields into the view.
   */
  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoItem = null;
    trackInfoTask = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // The empty marker is compared by reference; only a non-empty result adds the song title
          // and the listener statistics.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            String name = shoutcastInfo.getSongTitle();
            if (name.length() > 0) {
              // With item title "Radio" and stream song "X", the title becomes "Radio", two line
              // breaks, then "X".
              trackInfoTitle = audioItem.title + lineBreak + lineBreak + name;
            } else {
              trackInfoTitle = audioItem.title;
            }

            StringBuilder  shoutcast = new StringBuilder();
            // A non-zero status shows as online and zero as offline. Current and unique listeners
            // share one line, followed by peak listeners, maximum listeners and bitrate lines.
            if (shoutcastInfo.status != 0) {
              shoutcast.append(getString(R.string.metadata_status_online));
            } else {
              shoutcast.append(getString(R.string.metadata_status_offline));
            }
            shoutcast.append(lineBreak);
            shoutcast.append(getString(R.string.metadata_current_listeners,
                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineBreak);
            shoutcast.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));

            trackInfoShoutcast = shoutcast.toString();
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are reset to empty, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * State of the track-info dialog, saved in onSaveInstanceState so it can be redisplayed after
   * recreation.
   */
  boolean showingTrackInfo;
  String           trackInfoTitle;
  String           trackInfoAlbum;
  String           trackInfoArtist;
  String           trackInfoYear;
  String           trackInfoShoutcast;
  String           trackInfoDescription;
  int              trackInfoScrollY;
  AudioItem        trackInfoItem;
  /**
   * Written from the resolver's error callback and read in isNewBadHtml; volatile so a write made
   * on one thread is seen by reads on another.
   */
  volatile String  lastBadHtml;
  TrackInfoTask trackInfoTask;

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its string is non-empty, and all three are hidden otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the text has been laid out; otherwise the
              // content height would not yet allow the saved offset.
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
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        // Starts the lookup for the item chosen from the context menu: live streams go through the
        // stream resolver, assets through AssetMetadataTask and other URIs through
        // HttpMetadataTask. Each path keeps its task in trackInfoTask so cancel and onDestroy can
        // stop it.
        if (trackInfoItem != null) {
          boolean isLive = trackInfoItem.type.isLiveStream();
          if (isLive) {
            // A stream whose last lookup failed with code -3 or -1 is not resolved again; its info
            // is shown at once with the empty stream info.
            if (isNewBadHtml(trackInfoItem.uri)) {
              final AudioItem audioItem = trackInfoItem;

              ShoutcastResolver.ResolveListener callback = new ShoutcastResolver.ResolveListener() {
                @Override
                public void onResolved(ShoutcastInfo shoutcastInfo) {
                  showTrackInfo(audioItem, shoutcastInfo);
                }

                @Override
                public void onError(String url, int code) {
                  // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
                  switch (code) {
                  case -3:
                  case -1:
                    lastBadHtml = url;
                  }
                }
              };

              ShoutcastInfoTask  task = new ShoutcastInfoTask(callback);
              trackInfoTask = task;
              task.execute(trackInfoItem.uri);
             } else {
               showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
            }
          } else {
            final AudioItem audioItem = trackInfoItem;

            // The fetched TrackInfo is not passed on: showTrackInfo fills the dialog from the
            // item's own title and description.
            TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo trackInfo) {
                showTrackInfo(audioItem, ShoutcastInfo.empty());
              }
            };

            if (audioItem.isAsset()) {
              AssetMetadataTask  task = new AssetMetadataTask(callback);
              trackInfoTask = task;

              AssetFileDescriptor     assetFileDescriptor;

              try {
                String fileName = trackInfoItem.uri;
                // Asset URIs are relative to the playlist folder when it is set. For example,
                // folder "a" and uri "t.mp3" open "a/t.mp3".
                String folderName = playlist != null ? playlist.folder : null;
                if (folderName != null && !"".equals(folderName)) {
                  fileName = folderName + "/" +fileName;
                }
                assetFileDescriptor = getAssets().openFd(fileName);
                task.execute(assetFileDescriptor);
              } catch (IOException ioe) {
                // On failure the lookup state is cleared, the spinner removed and an error naming
                // the URI shown, all posted to the handler.
                ioe.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      String message = getString(R.string.could_not_get_audio_metadata, audioItem.uri);

                      new AlertDialog.Builder(Audio201061.this).setMessage(message).create().show();
                    }
                  });
                }
              }
            } else {
              HttpMetadataTask  task = new HttpMetadataTask(callback);
              trackInfoTask = task;
              task.execute(trackInfoItem.uri);
            }
          }
        } else {
          // With no item to look up, the spinner is closed and a "no URL" message is shown
          // instead.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);

                String message = getString(R.string.no_url_for_metadata);

                new AlertDialog.Builder(Audio201061.this).setMessage(message).create().show();
              }
            });
          }
        }
        break;
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists, the manager's saved status decides the action on return: EXPANDED
    // triggers a fresh expansion, SAVED loads the stored list with a one-day maximum age, and
    // other statuses do nothing.
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus  status = Audio201061_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long        timeoutMillisecs = 24 * 3600 * 1000;  // 1 day
        loadPlaylist(timeoutMillisecs);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String    action = intent.getAction();

      if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String    action = intent.getAction();

      if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, so it tells whether the service was playing the
        // old list, or none, and should be given the new one.
        boolean    playlistMatchesService    = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode  repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist   loadedPlaylist = Audio201061_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The stored modes are applied because the loaded list carries whatever modes it was
          // saved with.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded playlist, now carrying the current modes and synced index, is written back
          // to the file.
          saveCurrentPlaylist();

          if (playlistMatchesService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as the loaded case, but without a save here; the expand request already
        // asked the manager to save after expanding.
        boolean    playlistMatchesService    = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist   expandedPlaylist = Audio201061_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playlistMatchesService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh spinner stops whether or not an expanded playlist was available.
        stopProgress();
      } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.ERROR".equals(action)) {
        String     text = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
        if (text != null) {
          // Enum.valueOf throws IllegalArgumentException for text that names no PlaylistStatus.
          // Only ERROR_EXPANDING is acted on, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String    action = intent.getAction();

      // Service broadcasts are applied only while the service holds this activity's playlist;
      // otherwise the controls are left alone.
      if (isCurrentPlaylistPlaying()) {
        if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
          String     text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
          int        playerType = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws NullPointerException when the STATE extra is missing and
          // IllegalArgumentException when it names no PlaybackState.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
          switch (state) {
            // Preparing resets the display for a new track: title from the service, pause button
            // shown, blinking stopped and the position set to zero.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);

              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            // The seek bar may have been nulled by onStop, so it is looked up again before being
            // reset to zero.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");

              updatePlayPauseButtons(false);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              // A real track title is blanked once playback stops; a title that already reads
              // no_track is left as it is.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so the playing row reflects the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int        progress = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setTimeCurrent(TimeFormatter.format(progress));
          }
        } else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String     text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
          // An empty text becomes no_track. While the service is stopped and a real title is still
          // shown, the incoming text is replaced by an empty one.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
          setTrackTitle(text);
        } else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
          String     text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
          if (text != null) {
            setTrackTitle(text);
          }
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play hands the activity's playlist to the service and sends the play action with the
      // current index. The service is used only when it is connected.
      if (id == R.id.play) {
        if (audioService != null) {
          Intent playIntent;

          if (playlist != null) {
            audioService.setPlaylist(playlist);
          }
          audioService.startIndex = 0;
          playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The playlist's current index is sent as is; it is -1 when there is no playlist.
          int   index = playlist != null ? playlist.getCurrentIndex() : -1;
          playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next are handled by the service.
        // Otherwise only the local cursor moves and the rows are redrawn to show the new
        // selection.
        if (isCurrentPlaylistPlaying()) {
          Intent  intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent  intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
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
        // Toggles shuffle and shows a toast with the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  private void refreshList() {
    if (recyclerView != null) {
      // The adapter is created once and later only given the new playlist, which keeps the
      // listeners and row layout in place.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio201061));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scrolls back to the row index savePosition stored, or row 0 when none was stored.
      SharedPreferences   prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int   currentIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(currentIndex);
        }
      }

      if (pendingPlay && playlist != null && audioService != null) {
        boolean    playlistMatchesService    = playlist.isSameAs(audioService.getPlaylist());
        // A pending play starts track 0 only when the service is stopped, or paused on a different
        // playlist; the flag is cleared in every case.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
          playTrack(0);
        }
        pendingPlay = false;
      }
    }
  }

  // Reads the saved repeat mode, falling back to the playlist or service.
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode   mode = null;

    SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    if (pref != null) {
      // With nothing stored the default name is OFF. A stored name that matches no constant makes
      // valueOf throw.
      String text = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(text);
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

  // Reads the saved shuffle mode, falling back to the playlist or service.
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode   mode = null;

    SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    if (pref != null) {
      String text = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // With nothing stored the default name is SEQUENTIAL. A stored name that matches no constant
      // makes valueOf throw.
      mode = Playlist.ShuffleMode.valueOf(text);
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
   * Applies the mode to the local list, reshuffling it for SHUFFLE, and then to the service's
   * list. It then updates the indicator, stores the mode and shows a toast when a message is
   * given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service list is reshuffled only when hasSameOrder reports that its order differs
        // from the local list; without a local playlist it is always reshuffled.
        boolean same = (playlist == null) ? false : serviceList.hasSameOrder(playlist);
        if (!same) serviceList.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode call already reads the new
        // value.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service, the local playlist and preferences; getRepeatMode reads it back
   * from preferences first.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private boolean canWriteSettings() {
    boolean status = true;
    // Before API 23 (M) the write-settings permission is granted at install, so no check is
    // needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      status = Settings.System.canWrite(this);
    }
    return status;
  }

  private void requestWriteSettingsPermission(final int type, final int index) {
    // The choice is kept so onActivityResult can continue once the user returns from the settings
    // screen.
    pendingPermissionType = type;
    pendingTrackIndex = index;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
                         new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                 // Opens the system write-settings screen for this package; the
                                 // result comes back to onActivityResult with request code 50.
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                                 startActivityForResult(intent, 50);
                                 break;
                               // Cancel, or any button other than OK, drops the pending choice.
                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                                 pendingPermissionType = -1;
                                 pendingTrackIndex = -1;
                             }
                           }
                         },
                         new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialogInterface) {
                             pendingPermissionType = -1;
                             pendingTrackIndex = -1;
                           }
                         });
  }

  /**
   * Both buttons use the same click listener, which tells them apart by the `which` value.
   */
  private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this).setMessage(message)
                                 .setPositiveButton(android.R.string.ok, onClick)
                                 .setNegativeButton(android.R.string.cancel, onClick)
                                 .setOnCancelListener(onCancel)
                                 .create()
                                 .show();
  }

  private boolean hasTelephony() {
      TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
      // counts as none.
      return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setSoundAfterPermission(int type, int index)
  {
    // The choice is stored again here because this method is also reached directly from the
    // context menu without requestWriteSettingsPermission.
    pendingPermissionType = type;
    pendingTrackIndex = index;

    // Second permission step: storage access. When it is not granted, the request code is the menu
    // group (1 to 3), which onRequestPermissionsResult maps to a sound type.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the platform advises explaining the request, a dialog comes first and the permission
      // is requested only after OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(Audio201061.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                     break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                     pendingPermissionType = -1;
                                     pendingTrackIndex = -1;
                                 }
                               }
                             },
                             new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialogInterface) {
                                 pendingPermissionType = -1;
                                 pendingTrackIndex = -1;
                               }
                             });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // Maps the menu group to the sound type: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
      // (alarm). Unknown groups do nothing.
      switch (type) {
        case 1:
          setRingtone(index, 1);
          break;
        case 2:
          setRingtone(index, 2);
          break;
        case 3:
          setRingtone(index, 4);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setRingtone(int index, int type) {
    String status = Environment.getExternalStorageState();
    // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(status)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          // Live streams cannot become sounds, and a ringtone (type 1) is refused on a device
          // without telephony.
          if (audioItem.type.isLiveStream()) {
            String   typeName = getSoundTypeName(type);

            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == 1) {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            // The item, its playlist folder and the sound type are passed to SetRingtoneService,
            // which reports back through the RINGTONE_SET or ERROR broadcasts.
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String   typeName = getSoundTypeName(type);
      String   message = getString(R.string.unable_to_set_no_external_storage, typeName);

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only types 1, 2 and 4, the values setRingtone is called with, and throws for any
   * other.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private void loadPlaylist(long expirationTimeMillisecs) {
    // The manager loads the JSON file if it is younger than the given age and answers with
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the not-loaded case triggers an expansion.
    Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.LOAD", null,
                               this, Audio201061_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201061_playlist.json");
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillisecs);
    startService(intent);
  }

  private void saveCurrentPlaylist() {
    Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.SAVE", null,
                               this, Audio201061_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201061_playlist.json");
    // The intent carries only the file name; the playlist itself is handed over through
    // setCurrentPlaylist before the service is started.
    Audio201061_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio201061_PlaylistManager.class);
    // The expander is built without the resource arrays; their ids go in the intent instead, with
    // the same playlistId as the non-expandable path in onCreate.
    Playlist.PlaylistExpander       expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio201061/playlist_635264_640835_201061";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Playlist  expandable = expander.build();
    Audio201061_PlaylistManager.setCurrentPlaylist(expandable);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio201061_track_files);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio201061_track_titles);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio201061_track_descriptions);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio201061_track_types);
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio201061_playlist.json");
    // Asks the manager to save the result after expanding, so the PLAYLIST_EXPANDED handler does
    // not save again.
    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh spinner now, or once the menu exists; PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status stops it.
    startProgress();
  }

  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds this playlist, whether it is playing, paused or stopped.
    return ((audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
  }

  private void savePosition() {
    if (layoutManager != null) {
      // If no row is completely visible, the index is -1 and is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", index);

          // Playback state and current track are stored only when a playlist exists; refreshList
          // reads back only the list index.
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playbackState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  private void startProgress() {
    // Without a refresh item the request is remembered in progressPending, which
    // onCreateOptionsMenu acts on.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void stopProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressPending = false;
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The playlist's current index moves to the tapped track even when the service is not
      // available.
      playlist.setCurrentIndex(index);
    }

    AudioItem audioItem = null;
    // The item comes from the adapter, so an index with no row yields no item and nothing is
    // played.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(index);
    }

    // Playback starts only with an item and a service: the playlist is handed over without
    // autoplay and the play action carries the track index.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Nulling the title view makes updateSeekBar, which runs only when it is null, show the
      // service's now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the play intent is also used to bind; onServiceConnected
      // then updates the display.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void updateSeekBar() {
    // Looked up on every call because onStop nulls the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only while the service holds this playlist; otherwise it is
      // disabled and left unchanged.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // The maximum is the track duration, so progress values and seekTo positions share the
          // service's time units.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTimeTotal(TimeFormatter.format(duration));
          } else {
            setTimeTotal("0:00");
          }

          // Starts the one-second refresh loop while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // fromUser filters out the programmatic setProgress calls above, so only drags seek.
              // The seek is sent only while the service holds this playlist.
              if (fromUser && audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormatter.format(progress));
              }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
          });

        // Shows pause while playing and play otherwise.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of the two buttons is visible: pause only when playing this playlist, and play
    // in every other case.
    boolean    isCurrentPlaying = (isPlaying && isCurrentPlaylistPlaying());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrentPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton    shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      // SHUFFLE only changes the colour and keeps whichever drawable the button has; the other
      // modes also reset the icon.
      switch (mode) {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      // ONE_TRACK uses the single-repeat icon; OFF and ALL_TRACKS share the plain icon and differ
      // in colour.
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setTrackTitle(String text) {
    // The text is stored even when the view is missing, so it is still saved and restored.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setTimeCurrent(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTimeTotal(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast instance is reused, with its text replaced on each call.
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
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The URL is
   * appended when includeUrl() is true. Without a title, the URL alone is used, and a null item
   * gives an empty string. A non-empty result is wrapped in the listening_to string; an empty one
   * is returned as is.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title == null || title.length() <= 0) {
        if (item.uri != null && item.uri.length() > 0) {
          nowPlaying = item.uri;
        }
      } else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          nowPlaying = title + " (";
          if (haveArtist) {
            nowPlaying += artist;
            if (haveAlbum) nowPlaying += ", " + album;
            if (haveYear) nowPlaying += ", " + year;
          } else if (haveAlbum) {
            nowPlaying += album;
            if (haveYear) nowPlaying += ", " + year;
          } else if (haveYear) {
            nowPlaying += year;
          }
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }
        if (item.isRemote()) {
          if (nowPlaying.length() > 0) nowPlaying += " ";
          nowPlaying += item.uri;
        }
      }
    }
    nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    return nowPlaying;
  }

  private void syncPlaylist(Playlist   workPlaylist) {
    // Hands a freshly loaded or expanded list to the service. When the service is already playing
    // a matching list, the current index is carried across first so playback position in the list
    // is kept.
    if (audioService == null || workPlaylist == null) return;

    Playlist   servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      // Playlist.prepare is called before the playlists are compared.
      Playlist.prepare();
      // A service list that neither matches the activity's playlist nor is the same list as
      // workPlaylist is left alone: the method returns and the service keeps its own list.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(workPlaylist)) {
          return;
        }
        // The service's current index is trusted only if its item is the one the service is
        // playing. Otherwise the playing item is searched for in the new list, first as an item
        // and then by URI. For example, a track at index 3 of the old order found at 5 in the new
        // list sets index 5.
        int  index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          index = -1;
          AudioItem   audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            index = workPlaylist.indexOf(audioItem);   // Corresponding track
            if (index == -1)
              index = workPlaylist.indexOfUri(audioItem.uri);
          }
        }
        // An index of -1 or one out of range leaves the new list's current index as it is.
        if (workPlaylist.isValidIndex(index))
          workPlaylist.setCurrentIndex(index);
      }
      // The new list takes the service's playback state, so row rendering matches the player.
      workPlaylist.playbackState = audioService.getState();
    }
    // Reached when the lists match, when they are the same list, or when the service has no list;
    // the new list replaces the service's in each case.
    audioService.setPlaylist(workPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * Background pass that reconciles cache records with files on disk and with the playing track.
   * It returns true when any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; every check reads the activity's playlist and services through
     * it.
     */
    Audio201061 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean status = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // The file-existence check below runs only when caching is enabled. With caching off,
        // every entry marked downloaded is reset to not downloaded.
        boolean deleteEnabled = CacheSettings.isCachingEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playlistMatchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, a placeholder item stands in for the playing
          // item, so no track here counts as playing.
          AudioItem playingItem = playlistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int   trackCount = activity.playlist.size();
          String  url;
          for (int i = 0; i < trackCount; ++i) {
            // Cancellation is checked before each track, so onStop can end the loop early.
            if (isCancelled()) break;

            AudioItem   item = activity.playlist.getItem(i);
            if (item == null) continue;

            url = item.uri;
            boolean isPlayingItem = item.isSameTrack(playingItem);
            if (activity.audioCacheService.contains(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // A downloaded entry keeps its flag only when its file still exists; otherwise it is
              // marked not downloaded.
              if (cacheItem.downloaded) {
                boolean added = false;
                if (deleteEnabled && (activity.audioCacheService != null && url != null && url.length() > 0)) {
                  File track = new File(activity.audioCacheService.getFilePath(url));
                  boolean trackExists = track.exists();
                  if (trackExists) {
                    added = true;
                  }
                }

                if (!added) {
                  activity.audioCacheService.setDownloaded(url, false);
                  status = true;
                }
              }
              // Queued entries start downloading when auto-download is on. Entries left in a
              // playing or streaming state are set to STOPPED unless they belong to the track the
              // service is playing.
              CacheItem.CacheState cacheState = cacheItem.state;
              if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri, false, false);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                if (!playlistMatchesService || !isPlayingItem) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  status = true;
                }
              }
            }
            // The playing track's entry is set to STREAMING or PLAYING, depending on whether the
            // service streams, or to PAUSED when paused.
            if (playlistMatchesService) {
              if (isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    status = true;
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    status = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  status = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are checked against the files.
          int   trackCount = activity.playlist.size();
          String  url;
          for (int i = 0; i < trackCount; ++i) {
            if (isCancelled()) break;

            AudioItem   item = activity.playlist.getItem(i);
            if (item == null) continue;

            url = item.uri;
            if (activity.audioCacheService.contains(url)) {
              CacheItem     cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.downloaded) {
                boolean added = false;
                if (deleteEnabled && (activity.audioCacheService != null && url != null && url.length() > 0)) {
                  File     feedFile = new File(activity.audioCacheService.getFilePath(url));
                  boolean trackExists = feedFile.exists();
                  if (trackExists) {
                    added = true;
                  }
                }

                if (!added) {
                  activity.audioCacheService.setDownloaded(url, false);
                  status = true;
                }
              }
            }
          }
        }
      }

      // The result is boxed because this raw AsyncTask passes Object between doInBackground and
      // onPostExecute.
      return new Boolean(status);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      boolean dataChanged = ((Boolean)result).booleanValue();

      // The list is redrawn only for a task that was not cancelled and that changed at least one
      // cache entry.
      if (!isCancelled() && dataChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
