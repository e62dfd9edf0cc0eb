/*
 * Runs the player screen for one fixed playlist, whose tracks come from resource arrays, and
 * mirrors playback in a seek bar, time labels, play and pause buttons and shuffle and repeat
 * indicators. If the playlist is expandable, a separate playlist manager service loads or expands
 * it in the background. The results come back as broadcasts, which PlaylistManagerReceiver turns
 * into the playlist field and passes on to the bound AudioService. Shuffle and repeat choices are
 * stored in a shared preferences file and applied to both the local playlist and the service's
 * playlist. The track context menu starts cache downloads, sharing, a track info dialog fed by
 * background tasks, and a chain of permission steps that ends in SetRingtoneService. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * those two methods must stay paired.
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

public class Audio190968 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Text for the track info dialog (id 2). showTrackInfo or the tag listener in onPrepareDialog
   * fills these fields, onPrepareDialog reads them, and the instance-state bundle carries them
   * across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
   * startRefreshAnimation then only records the request in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  private boolean retainingInstance;
  /**
   * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
   * onPrepareDialog reapplies it through a posted scrollTo once the view is laid out.
   */
  int trackInfoScrollY;
  /**
   * Static, so every instance of the screen shares one helper for the isParentReachable check.
   */
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  
  /**
   * Last text given to setTrackTitle, kept even when the view is missing. It is saved in the
   * bundle and compared with the no_track string when deciding whether to blank the title.
   */
  private String statusText;
  /**
   * Cached title view. playTrackAt and onStop reset it to null, and updateSeekBar only asks the
   * service for the now-playing text while it is null, so resetting it forces a fresh title.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Set when a refresh animation is requested before the menu item exists. onCreateOptionsMenu
   * replays the request once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
   * is expandable and comes from the manager.
   */
  private boolean needRefreshAction;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the resource arrays describe a playlist that the manager service must load or
   * expand, rather than one built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or setupPlaylistView call starts track 0 and then
   * clears the flag.
   */
  private boolean refreshPending;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Playlist playlist;
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * URL whose Shoutcast lookup last failed with code -3 or -1; isNewStatus skips a repeat lookup
   * of it. The resolver callback writes it and the main thread reads it, and volatile makes that
   * write visible across threads.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, and
   * onPrepareDialog(3) reads it to start the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. Cancelling the progress dialog cancels it, and so does onDestroy.
   * Completion callbacks set it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Resource value handed to AppStrings.get to build the fallback share text when nothing better
   * is known.
   */
  int statusIconRes = -1;
  /**
   * Carry the ringtone type code (1 to 3) and the track index across the asynchronous permission
   * dialogs and the settings screen. A value of -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  private Toast toast = null;
  
  /**
   * Starting values only. applyColorTheme in onCreate replaces both. primaryColor tints active
   * controls and indicators, and accentColor tints inactive indicators.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private int toolbarColor;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the track context menu
   * and their handlers. With these initial values only the share entry is offered.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;

  private boolean ringtoneAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  
  /**
   * Current phase of the pause blink; each blinker tick shows the time label when true, hides it
   * when false, then flips the flag.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so it posts to the main thread's looper. Task callbacks use it to
   * run dialog and toast work on the main thread.
   */
  private final Handler handler = new Handler();
 
  private int displayRotation = -1;
  
  /**
   * Receives the AudioService binding and reconciles the service's playlist with the one this
   * screen shows.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName classname, IBinder service)
    {
      // The binder holds a reference to the service object, so calls below go straight to that
      // instance.
      Audio190968.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio190968.this.serviceBound = true;
      Audio190968.this.updateSeekBar();
      // If the service was left paused on this playlist, the time label starts blinking at once.
      if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (Audio190968.this.blinker != null) {
          Audio190968.this.blinker.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service gets our playlist with start index 0 and autoplay off, so binding alone
        // never starts playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          // When both describe the same playlist, the service's instance is adopted so that the
          // screen and the service share one current index and state. The adapter is pointed at
          // that instance as well.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A pending refresh starts the first track only after the service is known, because
        // playTrackAt does nothing without audioService.
        if (refreshPending)
        {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Indicators are redrawn from the stored modes, which may differ from what the service held
      // before binding.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName classname)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Binding to the cache service. Once connected it is asked to play from the cache data file
   * named below.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName classname, IBinder service)
    {
      Audio190968.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio190968.this.cacheServiceBound = true;
      Audio190968.this.audioCacheService.requestPlay("Audio190968_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName classname)
    {
      cacheServiceBound = false;
      // The status task belongs to the lost binding, so it is dropped with it.
      cacheStatusTask = null;
    }
  };
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private PlaylistLoader cacheStatusTask;
  private CacheCheckTask cacheCheckTask;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Background pass that brings each playlist item's cache entry in line with disk and with the
   * player. The activity field must be set before execute, because doInBackground dereferences it.
   * The result is a Boolean telling onPostExecute whether the list needs redrawing.
   */
  final class CacheCheckTask extends AsyncTask
  {
    Audio190968 activity;
    
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean modified = false;
      
      // Without a playlist or cache service nothing is checked, and the result stays false.
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCachingEnabled();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        
        AudioItem currentItem;

        if (activity.audioService != null) {
          boolean audioServicePlaylistEqualsOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // The current item is taken from the service only when it holds this playlist. Otherwise
          // AudioItem.empty() is compared, so no row counts as current.
          currentItem = audioServicePlaylistEqualsOurs ? activity.audioService.getCurrentItem() : 
            AudioItem.empty();
          int playlistSize = activity.playlist.size();
          // The loop also checks isCancelled, so a cancel from onStop ends the pass between items.
          for (int lastIndex = 0; (lastIndex < playlistSize) && (!isCancelled()); lastIndex++)
          {
            AudioItem playlistItem = activity.playlist.getItem(lastIndex);
            if (playlistItem != null)
            {
              String uri = playlistItem.uri;
              
              boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

              if (activity.audioCacheService.contains(uri)) {
                CacheItem currentCacheItem = activity.audioCacheService.getItem(uri);
                if (currentCacheItem.downloaded)
                {
                  // An entry marked downloaded is cleared when its file is absent. It is also
                  // cleared whenever caching is disabled, since cacheEnabled false makes the test
                  // false; for example, with caching off every downloaded entry loses its flag.
                  boolean downloadedFileExists = (cacheEnabled) && (activity.audioCacheService != null) && (uri != null) && 
                    (uri.length() > 0) && 
                    (new File(activity.audioCacheService.getFilePath(uri)).exists());

                  if (!downloadedFileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    modified = true;
                  }
                }
                
                // A queued entry is downloaded here when auto-download is on; otherwise a PLAYING
                // or STREAMING state is checked against the service below.
                CacheItem.CacheState state = currentCacheItem.state;
                boolean shouldMarkStopped = false;

                // Live streams and non-downloadable items stay queued, because download is only
                // started for downloadable items that are not live streams.
                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((playlistItem.isDownloadable()) && (!playlistItem.type.isLiveStream()))
                  {
                    activity.audioCacheService.download(playlistItem.uri, false, false);
                  }
                }
                else
                {
                  // An entry still marked PLAYING or STREAMING is reset to STOPPED when the
                  // service plays another playlist, or another track of this one.
                  if (state == CacheItem.CacheState.PLAYING) {
                    if (!audioServicePlaylistEqualsOurs)
                      shouldMarkStopped = true; else if (!isCurrentItem) {
                      shouldMarkStopped = true;
                    }
                  } else if (state == CacheItem.CacheState.STREAMING) {
                    if (!audioServicePlaylistEqualsOurs) {
                      shouldMarkStopped = true;
                    } else if (!isCurrentItem) {
                      shouldMarkStopped = true;
                    }
                  }
                }
                
                if (shouldMarkStopped) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              
              // The item the service is on takes its live state: playing and streaming gives
              // STREAMING, playing alone gives PLAYING, and paused gives PAUSED. A stopped service
              // leaves the entry as it is.
              if ((audioServicePlaylistEqualsOurs) && (isCurrentItem)) {
                String currentUri = uri;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
                    modified = true; } else {
                    activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
                    modified = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a bound player only the missing-file check runs, because there is no current
          // item to compare states against.
          int playlistSize = activity.playlist.size();
          for (int lastIndex = 0; (lastIndex < playlistSize) && (!isCancelled()); lastIndex++)
          {
            AudioItem playlistItem = activity.playlist.getItem(lastIndex);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              if (activity.audioCacheService.contains(uri)) {
                CacheItem currentCacheItem = activity.audioCacheService.getItem(uri);
                
                if (currentCacheItem.downloaded) {
                  boolean downloadedFileExists = (cacheEnabled) && (activity.audioCacheService != null) && (uri != null) && 
                    (uri.length() > 0) && 
                    (new File(activity.audioCacheService.getFilePath(uri)).exists());

                  if (!downloadedFileExists) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    modified = true;
                  }
                }
              }
            }
          }
        }
      } else if ((activity.playlist != null) || (activity.audioCacheService == null));

      // Boxed, because this untyped AsyncTask passes results as Object.
      return new Boolean(modified);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object args)
    {
      Boolean modified = (Boolean)args;
      // The adapter is only redrawn for an uncancelled pass that actually changed an entry.
      if ((!isCancelled()) && (modified.booleanValue()) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  // Toggles the current time label on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label is looked up lazily by setCurrentTimeText, so before the first update there is
      // nothing to toggle.
      if (Audio190968.this.currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(0);
        } else {
          // 4 is View.INVISIBLE, which keeps the label's space, so the controls row does not shift
          // while blinking; 0 is View.VISIBLE.
          currentTimeView.setVisibility(4);
        }
        blinkOn = (!blinkOn);
      }
    }
  });
  /**
   * Polls the service once a second and copies its position to the seek bar and current-time
   * label. It reposts itself only while the service reports playing, so a pause ends the loop
   * until updateSeekBar posts it again.
   */
  private Runnable seekUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null) {
          int position = audioService.getPosition();
          
          // The service reports -1 when it has no position, and the label then reads 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for one item as title, then optional details in brackets, then
   * the URI for remote items. For example, title "Song", artist "A", no album and year "1999"
   * gives "Song (A, 1999)", followed by " " and the URI when the item is remote.
   */
  private String describeTrack(AudioItem item)
  {
    String text;
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The details keep the order artist, album, year, joined by ", ", and the bracket is only
        // added when at least one of them is non-empty.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        // Without a title the uri alone is used, with no link appended. A null item gives an empty
        // string. A non-empty text is wrapped in the listening_to string.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return text.length() > 0 ? getString(com.mivorio.dev640835.app635264.R.string.listening_to, new Object[] { text }) : "";
  }

  /**
   * Makes the given row current and starts it in the player. The item is read from the adapter
   * rather than the playlist, so recyclerView must already be set. Without a bound service nothing
   * is sent, though the local index has already moved.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // A null adapter or a missing item ends the call after the local index change.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    
    if (audioItem != null)
    {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", index);
        startService(startIntent);
        trackTitleView = null;
        
        // A play before binding also binds, so the connection callback can later fill the seek
        // bar; once bound, the seek bar is refreshed directly.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          // Flag 1 is Context.BIND_AUTO_CREATE, so the binding keeps the service alive.
          bindService(startIntent, playerConnection, 1);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }
  
  /**
   * The label is looked up on first use and then cached; a missing view makes the call a no-op.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(com.mivorio.dev640835.app635264.R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(com.mivorio.dev640835.app635264.R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * statusText is stored before the view check, so the text survives for saving even when the
   * layout has no title view.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(com.mivorio.dev640835.app635264.R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Refreshes the whole transport area from the service. The seek bar is looked up again on each
   * call, because onStop drops the cached one. It is enabled only while the service holds this
   * playlist; then maximum, position and both time labels are filled once the track is prepared,
   * and polling starts if it is playing.
   */
  private void updateSeekBar() {
    seekBar = ((SeekBar)findViewById(com.mivorio.dev640835.app635264.R.id.seekbar));

    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          
          // The title is only filled when no view is cached, which happens after playTrackAt or
          // onStop have cleared it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          int position = audioService.getPosition();
          
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else
            setTotalTimeText("0:00");
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every refresh. A drag by the user seeks only while this
        // playlist is in the service, but the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The buttons reflect the service state only in the enabled branch; the disabled branch
        // leaves them as they were.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The pause button replaces the play button only while the service plays this playlist. 8 is
   * View.GONE, so exactly one of the two takes space.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPausePlay = (playing) && (isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.play));
    }
    if (playButton != null) {
      if (showPausePlay) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.pause));
    }
    if (pauseButton != null) {
      if (showPausePlay) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * True when the service holds a playlist that isSameAs ours, whatever its playback state; every
   * service-directed control and broadcast is gated on this.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    return result;
  }
  
  /**
   * Asks the manager service to load the saved JSON copy, giving the accepted age in milliseconds.
   * The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
   * the latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long refreshDelay) {
    Intent loadIntent = new Intent("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.action.LOAD", null, this, Audio190968_PlaylistManager.class);
    
    loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190968_playlist.json");
    loadIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshDelay);
    
    startService(loadIntent);
  }
  
  /**
   * Rebuilds the playlist from the resource arrays through the manager service. The expander
   * description, with the stored shuffle and repeat modes, is published through the static
   * setCurrentPlaylist, and the intent carries the array ids and asks for a save afterwards. The
   * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.action.EXPAND", null, 
      getApplicationContext(), Audio190968_PlaylistManager.class);
    
    Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
    expanderBuilder.playlistId = "Audio190968/playlist_635264_640835_190968";
    expanderBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expanderBuilder.shuffleMode = getShuffleMode();
    expanderBuilder.repeatMode = getRepeatMode();
    expanderBuilder.ownerClass = getClass().getName();
    
    Audio190968_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev640835.app635264.R.array.Audio190968_track_files);

    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev640835.app635264.R.array.Audio190968_track_titles);
    
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      com.mivorio.dev640835.app635264.R.array.Audio190968_track_descriptions);
    
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      com.mivorio.dev640835.app635264.R.array.Audio190968_track_types);
    
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190968_playlist.json");
    expandIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(expandIntent);
    
    startRefreshAnimation();
  }
  
  /**
   * The playlist is handed over through the manager's static slot, because the SAVE intent carries
   * only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.action.SAVE", null, this, Audio190968_PlaylistManager.class);
    
    saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190968_playlist.json");
    
    Audio190968_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(saveIntent);
  }
  
  /**
   * Attaches the current playlist to the list, creating the adapter on first use and swapping its
   * playlist afterwards. It then scrolls to the row stored by savePlaylistState, and runs any
   * pending refresh.
   */
  private void setupPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
          com.mivorio.dev640835.app635264.R.layout.audio_list_row_audio190968));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      
      // getPreferences(0) is this activity's private preferences file, the same one
      // savePlaylistState writes "listIndex" to.
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      
      if ((refreshPending) && (playlist != null) && (audioService != null))
      {
        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        
        // A pending refresh only starts track 0 when it will not interrupt anything: the service
        // is stopped, or it is paused on some other playlist.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist)))
        {
          playTrackAt(0);
        }

        refreshPending = false;
      }
    }
  }
  
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, com.mivorio.dev640835.app635264.R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }
  
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View)null);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Stores the list position and playback state in the activity's preferences.
   * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, which is stored as
   * 0. The playlist's state name and current index go in too. commit writes synchronously, since
   * this runs from onPause.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
   * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
   * other value reset the shuffle drawable and use the accent colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = ((ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_shuffle));
    
    if (shuffleButton != null) {
      switch (mode) {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
   * indicator, stores the mode and optionally toasts. Shuffling the local playlist happens first,
   * so the service's copy is only shuffled if its order then differs, and a playlist already in
   * our order is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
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
      
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean samePlaylist;
        if (playlist != null) {
          samePlaylist = servicePlaylist.hasSameOrder(playlist);
        } else {
          samePlaylist = false;
        }
        if (!samePlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    
    // A named preferences file, unlike the per-activity one used for list position. getShuffleMode
    // reads PLAYLIST_MODE back from here.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Reads the stored mode and returns SEQUENTIAL when nothing is stored. valueOf never returns
   * null, so the fallback chain below is only reached when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
    if (preferences != null) {
      // An unknown stored name makes valueOf throw IllegalArgumentException, so only ShuffleMode
      // constant names may be written under PLAYLIST_MODE.
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
   * primary colour, and ALL_TRACKS the plain icon in the primary colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatButton = ((ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_repeat));
    
    if (repeatButton != null) {
      switch (mode) {
      case OFF: 
        repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev640835.app635264.R.attr.colorPrimary));
        repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev640835.app635264.R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * The service is told first, then the local playlist, then the indicator. The mode is stored
   * under REPEAT_MODE so that getRepeatMode and the menu checks agree with it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same lookup as getShuffleMode with OFF as the default; an unknown stored name throws from
   * valueOf.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", 0);
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Second step of the ringtone flow, after write-settings access. Type codes are 1 ringtone, 2
   * notification and 3 alarm, and they map to setRingtoneFromItem types 1, 2 and 4. Without the
   * permission the request code is the type, so onRequestPermissionsResult can resume. With the
   * permission the item is set at once and the pending values are cleared.
   */
  private void requestStoragePermission(int type, int trackIndex)
  {
    pendingRequestCode = type;
    pendingRequestArg = trackIndex;
    
    // checkSelfPermission returns 0, PERMISSION_GRANTED, once storage writing is allowed.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(com.mivorio.dev640835.app635264.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // showConfirmDialog wires both buttons to this listener, so which tells them apart: -1
            // is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
            switch (which)
            {
            case -1: 
              ActivityCompat.requestPermissions(Audio190968.this, 
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case -2: 
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
            default: 
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        // Without a rationale the system dialog is shown straight away, and the answer comes back
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // For example, type 3 (alarm) calls setRingtoneFromItem with 4, the value getTypeName knows
      // as alarm_sound.
      switch (type)
      {
      case 1: 
        setRingtoneFromItem(trackIndex, 1);
        break;
      case 2: 
        setRingtoneFromItem(trackIndex, 2);
        break;
      case 3: 
        setRingtoneFromItem(trackIndex, 4);
        break;
      }
      
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }
  
  /**
   * First step of the ringtone flow when the app may not change system settings. After a
   * confirmation it opens the system write-settings screen for this package with request code 50,
   * and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex)
  {
    pendingRequestCode = type;
    pendingRequestArg = trackIndex;
    
    showConfirmDialog(getString(com.mivorio.dev640835.app635264.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
          // Request code 50 is the only one onActivityResult handles itself, so the two numbers
          // must stay in step.
          Audio190968.this.startActivityForResult(settingsIntent, 50);
          break;
        case -2: 
          pendingRequestCode = -1;
          pendingRequestArg = -1;
          break;
        default: 
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  /**
   * On return from the settings screen, a granted write-settings permission continues to the
   * storage step with the values remembered before leaving. A refusal drops them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
          requestStoragePermission(pendingRequestCode, pendingRequestArg);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Below API 23 writing system settings needs no runtime grant, so the answer is true there.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    
    return result;
  }
  
  /**
   * Maps setRingtoneFromItem types to display names: 1 ringtone, 2 notification sound, 4 alarm
   * sound. Any other value throws, including the menu code 3, which callers must first translate
   * to 4.
   */
  private String getTypeName(int type) {
    String result;
    switch (type) {
    case 1: 
      result = getString(com.mivorio.dev640835.app635264.R.string.ringtone);
      break;
    case 2: 
      result = getString(com.mivorio.dev640835.app635264.R.string.notification_sound);
      break;
    case 4: 
      result = getString(com.mivorio.dev640835.app635264.R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return result;
  }

  /**
   * Hands one playlist item to SetRingtoneService as the given type (1, 2 or 4). Each failed
   * precondition shows a long toast instead: storage not mounted, no playlist, an invalid index, a
   * live stream, or a ringtone on a device without a phone radio.
   */
  private void setRingtoneFromItem(int trackIndex, int type)
  {
    String status = Environment.getExternalStorageState();
    
    // getExternalStorageState returns "mounted" (MEDIA_MOUNTED) only when storage is readable and
    // writable.
    if ("mounted".equals(status)) {
      if (playlist != null) {
        AudioItem item = null;
        
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, 
              getString(com.mivorio.dev640835.app635264.R.string.unable_to_set_live_stream, new Object[] { getTypeName(type) }), 1).show();
          }
          else {
            if ((!hasCellularRadio()) && (type == 1)) {
              Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
            else {
              // The item, the playlist's folder and the type all travel in the intent, so the
              // service needs no access to this screen.
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtoneIntent);
            }
          }
        }
        else {
          Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_no_playlist, 1).show();
      }
    }
    else {
      Toast.makeText(this, 
        getString(com.mivorio.dev640835.app635264.R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(type) }), 1)
        .show();
    }
  }

  /**
   * Both buttons share confirmListener, which must check the button value; dismissing without a
   * button goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * One Toast is reused, so repeated shuffle or repeat taps replace its text instead of queueing
   * new toasts. Empty or null messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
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
   * Picks the control colours and tints the transport views. A swatch of -1 means none is known,
   * and the primary colour then falls back to the foreground colour of the toolbar_theme
   * attribute, if that attribute is set. The accent colour starts as the primary colour and
   * becomes the theme's inactive variant when the theme resolves.
   */
  private void applyColorTheme(int swatchColor)
  {
    if (swatchColor != -1) {
      primaryColor = swatchColor;
    } else {
      int primaryRes = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev640835.app635264.R.attr.toolbar_theme);
      
      if (primaryRes != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, primaryRes));
      }
    }
    
    accentColor = primaryColor;
    int accentRes = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev640835.app635264.R.attr.toolbar_theme);
    
    if (accentRes != 0) {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, accentRes), primaryColor);
    }
    
    ImageView imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(com.mivorio.dev640835.app635264.R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(com.mivorio.dev640835.app635264.R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(com.mivorio.dev640835.app635264.R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * Sets up the controls and the list, restores saved dialog and refresh state, and then chooses
   * how the playlist arrives. It is either built synchronously from the resource arrays or
   * requested from the manager service, unless the manager is already busy with this playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(com.mivorio.dev640835.app635264.R.string.Audio190968_activity_title);

    // The controls layout is inflated into the stub here, so the button lookups below can only
    // follow this step.
    ViewStub stub = (ViewStub)findViewById(com.mivorio.dev640835.app635264.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.mivorio.dev640835.app635264.R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(8);
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(com.mivorio.dev640835.app635264.R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = ((RecyclerView)findViewById(com.mivorio.dev640835.app635264.R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean recoveredState = false;
    
    // Keys read here must match those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key spelling must stay identical to the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null) {
        recoveredState = true;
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
        setTrackTitle(statusText);
      }
      
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // A pending autoplay is never carried over from an earlier instance.
    refreshPending = false;
    
    // If the manager is idle this instance decides how to get the playlist. Otherwise a load or
    // expansion is already running, and its broadcast will deliver the result to this screen's
    // receiver.
    if (!Audio190968_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev640835.app635264.R.array.Audio190968_track_types, 
        com.mivorio.dev640835.app635264.R.array.Audio190968_track_files);
      if (playlistExpandable)
      {
        // While track info is showing or being fetched, accept any saved copy of the playlist.
        boolean useStaleCopy = 
          (showingTrackInfo) || (recoveredState);
        
        // 86400000 ms is one day (24 × 60 × 60 × 1000), the age a saved copy may have before it is
        // rejected.
        long refreshDelay = useStaleCopy ? 0L : 86400000L;
        
        needRefreshAction = true;
        loadPlaylist(refreshDelay);
      } else {
        // Static playlists are built at once from the four resource arrays, with the stored modes,
        // and shown without any broadcast round trip.
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.playlistId = "Audio190968/playlist_635264_640835_190968";
        Playlist.PlaylistExpander trackBuilder = expanderBuilder.fromResources(this, 
          com.mivorio.dev640835.app635264.R.array.Audio190968_track_files, 
          com.mivorio.dev640835.app635264.R.array.Audio190968_track_titles, 
          com.mivorio.dev640835.app635264.R.array.Audio190968_track_descriptions, 
          com.mivorio.dev640835.app635264.R.array.Audio190968_track_types);
        trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClass = getClass().getName();
        
        playlist = trackBuilder.build();
        setupPlaylistView();
      }
    }
    else {
      // After recreation these flags come from the bundle; on a fresh start they are recomputed,
      // because the manager's work could belong to an earlier launch.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev640835.app635264.R.array.Audio190968_track_types, 
          com.mivorio.dev640835.app635264.R.array.Audio190968_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Audio190968_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
    setVolumeControlStream(3);

    AdManager.attachBanner(this, (LinearLayout)findViewById(com.mivorio.dev640835.app635264.R.id.contentAdLayout));
    
    // "window" is Context.WINDOW_SERVICE.
    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 means no swatch yet; onToolbarSwatchReady applies the real colours later.
    applyColorTheme(-1);
  }

  /**
   * Dialog 2 shows track info, and its inflated view is kept in trackInfoView for onPrepareDialog
   * and for saving the scroll offset. Dialog 3 is the progress dialog whose preparation starts the
   * fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev640835.app635264.R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Closing the info dialog clears the flag, so it is not shown again after recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(com.mivorio.dev640835.app635264.R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the wait stops the fetch and forgets the item. removeDialog discards the cached
      // dialog, so a later showDialog(3) recreates and re-prepares it.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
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

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Marks that the instance is being recreated for a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(com.mivorio.dev640835.app635264.R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(com.mivorio.dev640835.app635264.R.layout.audio_main);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * On return from the background an expandable playlist is refreshed based on the manager's last
   * recorded status. EXPANDED triggers a new expansion, and SAVED reloads the saved copy if it is
   * at most a day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if (playlistExpandable)
    {
      AdManager.resume();
      
      PlaylistStatus playlistStatus = Audio190968_PlaylistManager.readStatus(this);
      
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Builds the options menu from the flags. The share item stays pinned, and the refresh item is
   * kept only when needRefreshAction is set; it is captured so that a deferred refresh animation
   * can start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev640835.app635264.R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(com.mivorio.dev640835.app635264.R.id.share);
      if (shareItem != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(com.mivorio.dev640835.app635264.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(com.mivorio.dev640835.app635264.R.id.share);
    }
    
    // Removing the item also leaves refreshMenuItem null, so later animation requests are only
    // recorded.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.mivorio.dev640835.app635264.R.id.refresh);
      
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      
      menu.removeItem(com.mivorio.dev640835.app635264.R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles the toolbar actions. Shuffle items leave result false, so they are also passed to the
   * base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    
    switch (item.getItemId()) {
    case com.mivorio.dev640835.app635264.R.id.share: 
      String shareText = "";
      
      // A prepared service supplies the share text: its now-playing text, unless that is the
      // no_track string, plus the URI of a remote current item. For example, "Song" with a remote
      // item gives listening_to("Song") + " " + the URI.
      if ((audioService != null) && (audioService.isPrepared())) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(com.mivorio.dev640835.app635264.R.string.no_track)))) {
          shareText = getString(com.mivorio.dev640835.app635264.R.string.listening_to, new Object[] { title });
        }
        
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        // Without a prepared service the playlist's current item is described instead, provided it
        // has a current index.
        shareText = describeTrack(playlist.getCurrentItem());
      }
      
      // When neither source gives any text, the share falls back to the statusIconRes string.
      if (shareText.length() == 0)
        shareText = getString(com.mivorio.dev640835.app635264.R.string.listening_to, new Object[] { 
          AppStrings.get(this, statusIconRes) });
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      result = true;
      
      break;
    case com.mivorio.dev640835.app635264.R.id.goto_current_track: 
      Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.no_current_track, 1).show();
      result = true;
      
      break;
    case com.mivorio.dev640835.app635264.R.id.stop: 
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      result = true;
      
      break;
    case com.mivorio.dev640835.app635264.R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      
      break;
    case com.mivorio.dev640835.app635264.R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      
      break;
    case com.mivorio.dev640835.app635264.R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      
      break;
    case com.mivorio.dev640835.app635264.R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      
      break;
    case com.mivorio.dev640835.app635264.R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      
      break;
    // The scroll position is stored before expanding, so setupPlaylistView can return to it when
    // PLAYLIST_EXPANDED arrives.
    case com.mivorio.dev640835.app635264.R.id.refresh: 
      savePlaylistState();
      expandPlaylist();
      
      result = true;
      break;
    }
    
    if (!result)
      result = super.onOptionsItemSelected(item);
    return result;
  }

  /**
   * Checks the shuffle and repeat radio items that match the stored modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(com.mivorio.dev640835.app635264.R.id.shuffle_mode);
    
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
          com.mivorio.dev640835.app635264.R.id.shuffle_mode_off : com.mivorio.dev640835.app635264.R.id.shuffle_mode_on;
        
        MenuItem item = shuffleSubMenu.findItem(shuffleItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(com.mivorio.dev640835.app635264.R.id.repeat_mode);
    
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        int repeatItemId = 0;
        Playlist.RepeatMode mode = getRepeatMode();
        
        switch (mode) {
        case OFF: 
          repeatItemId = com.mivorio.dev640835.app635264.R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          repeatItemId = com.mivorio.dev640835.app635264.R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatItemId = com.mivorio.dev640835.app635264.R.id.repeat_mode_all;
          break;
        default: 
          repeatItemId = com.mivorio.dev640835.app635264.R.id.repeat_mode_off;
        }
        MenuItem item = repeatSubMenu.findItem(repeatItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Final step of the storage permission request. The request code is the menu type 1 to 3, and
   * the track index comes from pendingRequestArg. An empty grantResults array, which means the
   * request was interrupted, is treated as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1: 
      // 0 is PERMISSION_GRANTED; the type is mapped to 1, 2 or 4 as in requestStoragePermission.
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(pendingRequestArg, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(pendingRequestArg, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneFromItem(pendingRequestArg, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending values are cleared after every result, including unrelated request codes passed to
    // the base class.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Binds the player and cache services, registers the three receivers, and refreshes the
   * transport controls. onStop undoes each step, and the null and bound checks keep repeat calls
   * from binding or registering twice.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayMode(this);
    // serviceBindRequested guards the gap before onServiceConnected, so a second onStart or a
    // playTrackAt does not bind again.
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 
        0);
      
      bindService(startIntent, playerConnection, 1);
    }
    if (!cacheServiceBound) {
      // bindService returns true once the binding is set up, so the flag is set before the
      // connection callback runs.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
    }
    // Player broadcasts go through registerAppReceiver while the other two use registerReceiver;
    // onStop removes all three with unregisterReceiver.
    if (audioServiceReceiver == null)
    {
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
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * True for a non-null URL that differs from the last URL whose Shoutcast lookup failed.
   * onPrepareDialog uses it to skip a lookup known to fail.
   */
  private boolean isNewStatus(String statusHtml)
  {
    boolean result = (statusHtml != null) && (!statusHtml.equals(lastBadHtml));
    
    return result;
  }

  /**
   * Dispatches the transport buttons. Play, pause and stop always go to the service, while
   * previous and next only do so when it holds this playlist; otherwise they move the local
   * current index and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      Intent serviceIntent;
      switch (view.getId()) {
      case com.mivorio.dev640835.app635264.R.id.play: 
        // Play hands over our playlist first, so the TRACK_INDEX extra refers to an index in the
        // list this screen shows.
        if (audioService != null) {
          if (playlist != null) {
            audioService.setPlaylist(playlist);
          }
          audioService.startIndex = 0;
          serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          // Playback starts at the playlist's current index, or at the service's own current track
          // without a playlist. The service gets our playlist first.
          int startTrack = playlist != null ? playlist.getCurrentIndex() : -1;
          serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", startTrack);
          serviceIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
        }
        break;
      case com.mivorio.dev640835.app635264.R.id.pause: 
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      case com.mivorio.dev640835.app635264.R.id.stop: 
        if (audioService != null) {
          serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      case com.mivorio.dev640835.app635264.R.id.prev: 
        if (isPlayingThisPlaylist())
        {
          serviceIntent = new Intent(audioService.getPreviousAction(), 
            null, this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          // Without the service on this playlist, previous and next only move the highlighted row;
          // nothing is played.
          playlist.previous();
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_no_playlist, 1).show();
        }
        break;
      case com.mivorio.dev640835.app635264.R.id.next: 
        if (isPlayingThisPlaylist())
        {
          serviceIntent = new Intent(audioService.getNextAction(), 
            null, this, audioService.getClass());
          
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_no_playlist, 1).show();
        }
        break;
      // Shuffle toggles between its two states, each with its own toast.
      case com.mivorio.dev640835.app635264.R.id.indicator_shuffle: 
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
            getString(com.mivorio.dev640835.app635264.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
            getString(com.mivorio.dev640835.app635264.R.string.audio_shuffle_is_off));
        }
        break;
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      case com.mivorio.dev640835.app635264.R.id.indicator_repeat: 
        Playlist.RepeatMode mode = getRepeatMode();
        
        switch (mode) {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
            getString(com.mivorio.dev640835.app635264.R.string.repeating_current_song));
          
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
            getString(com.mivorio.dev640835.app635264.R.string.repeating_all_songs));
          
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, 
            getString(com.mivorio.dev640835.app635264.R.string.repeat_is_off));
          break;
        default: 
          break;
        }
        break;
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackClick(int index)
  {
    if (index >= 0) {
      playTrackAt(index);
    }
  }
  
  /**
   * Fills the info fields for a live stream and opens dialog 2. Task state is cleared immediately,
   * while the dialog work is posted to the main thread, because resolver callbacks may arrive on
   * another thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          
          // The check is by reference, so only the shared ShoutcastInfo.empty() object counts as
          // having no server data.
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            
            // A known song title goes below the stream title after a blank line, using the
            // platform line separator.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + separator + separator + 
                info.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = ((info.status != 0 ? 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_status_online) : 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_status_offline)) + 
              separator + 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_current_listeners, new Object[] {Integer.valueOf(info.currentListeners), 
              Integer.valueOf(info.uniqueListeners) }) + separator + 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(info.peakListeners) }) + separator + 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_max_listeners, new Object[] {Integer.valueOf(info.maxListeners) }) + separator + 
              getString(com.mivorio.dev640835.app635264.R.string.metadata_bitrate, new Object[] {Integer.valueOf(info.bitrate) }));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          
          // Streams have no tag data, so these sections stay hidden in onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          
          isNewStatus(item.uri);
        }
      });
    }
  }

  // Hands the loaded playlist to the service, carrying over the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Only runs with a bound service. A service whose playlist matches neither the old nor the new
    // playlist keeps its own playlist through the early return.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist))
        {
          // This point is reached only when the service's playlist differs from the current one;
          // it continues only if it isSameAs the new playlist.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int serviceIndex = servicePlaylist.getCurrentIndex();
          
          // When the service's index does not point at the item it plays, the item is looked up in
          // the new playlist first by identity and then by URI. An item found in neither leaves
          // the index -1 and the new playlist's current index unchanged.
          if ((serviceIndex == -1) || 
            (!AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
            AudioItem curItem = audioService.getCurrentItem();
            if (curItem != null) {
              serviceIndex = newPlaylist.indexOf(curItem);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(curItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // The new playlist takes over the service's playback state, so rows and buttons match what
        // is really playing.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached both when the service had no playlist and after a matching one was synced.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache pass, unbinds both services, and unregisters the receivers.
   * Cached views are dropped so the next updateSeekBar looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    if ((playlistExpandable) && (!Audio190968_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    // A binding that was only requested is also released, because bindService already registered
    // the connection even before it was delivered.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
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
    // Clearing trackTitleView makes updateSeekBar fetch the now-playing text again after the next
    // onStart.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  /**
   * Stops any info fetch and the blinker, and drops the service reference that
   * onServiceDisconnected keeps.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
  }
  
  /**
   * "phone" is Context.TELEPHONY_SERVICE, and phone type 0 is PHONE_TYPE_NONE. A device without
   * the manager counts as having a radio.
   */
  private boolean hasCellularRadio()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
    boolean result = (telephony == null) || (telephony.getPhoneType() != 0);
    
    return result;
  }

  /**
   * Writes the dialog, track info, refresh and title state that onCreate reads back under the same
   * keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is only captured while the info dialog is open, since its view is only
    // meaningful then.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }

  /**
   * Fills dialog 2 from the track info fields, or starts the fetch for dialog 3. showDialog calls
   * this on every display, so each showDialog(3) starts a new fetch for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
    case 2: 
      // The title always shows, with track_has_no_title when it is blank. Each following section
      // shows its heading, line and text only when its value is non-empty, and otherwise all three
      // are GONE (8).
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.title_text);
        
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(com.mivorio.dev640835.app635264.R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.artist_heading);
        
        View line = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.artist_line);
        
        textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.album_heading);
        
        line = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.album_line);
        
        textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.year_heading);
        
        line = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.year_line);
        
        textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.shoutcast_heading);
        
        line = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.shoutcast_line);
        
        textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(0);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
        heading = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.description_heading);
        
        line = trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.description_line);
        
        textView = (TextView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(0);
            
            // The scroll position is restored in a posted runnable, because scrollTo before layout
            // would be clamped to the empty content.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev640835.app635264.R.id.scrollview);
            
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
      }
      break;
    case 3: 
      // The item is copied to a final local, because the listeners below outlive this call and
      // pendingTrackItem is cleared on completion.
      final AudioItem item = pendingTrackItem;
      
      if (item != null) {
        // Live streams go to the Shoutcast resolver, unless their URL failed before; then the
        // dialog opens with no server data.
        if (item.type.isLiveStream())
        {
          if (isNewStatus(item.uri)) {
            pendingTrackItem = item;
            ShoutcastResolver.ResolveListener listener = new ShoutcastResolver.ResolveListener()
            {
              @Override
              public void onResolved(ShoutcastInfo info)
              {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int code)
              {
                // Only codes -3 and -1 store the url in lastBadHtml; other codes are ignored.
                switch (code) {
                case -3: 
                case -1: 
                  lastBadHtml = url;
                  break;
                }
              }
            };
            
            // The task is kept in trackInfoTask, so that cancelling the progress dialog or
            // onDestroy can stop it.
            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else {
          // Files get their tags read, from the app's assets for asset items and over HTTP
          // otherwise; the listener then fills the fields on the main thread.
          pendingTrackItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
              // A file without readable tags gives blanks.
              final String title = trackInfo != null ? trackInfo.title : "";
              final String album = trackInfo != null ? trackInfo.album : "";
              final String artist = trackInfo != null ? trackInfo.artist : "";
              final String year = trackInfo != null ? trackInfo.year : "";
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(listener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is joined in front of the asset name; for example, folder
              // "music" and URI "a.mp3" open "music/a.mp3", while a null or empty folder opens
              // "a.mp3".
              String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              
              // openFd throws IOException when the asset is missing or stored compressed, and the
              // catch below then closes the progress dialog with an error toast.
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio190968.this, 
                      com.mivorio.dev640835.app635264.R.string.error_could_not_get_track_info, 1)
                      .show();
                  }
                });
              }
            }
          } else {
            HttpMetadataTask task = new HttpMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run() {
            Toast.makeText(Audio190968.this, com.mivorio.dev640835.app635264.R.string.error_could_not_get_selected_item, 1)
              .show();
          }
        });
      }
      break;
    }
  }
  
  /**
   * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist with the
   * stored modes, sync it to the service and redraw. NOT_LOADED falls back to expanding, and an
   * ERROR with status ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { String action = intent.getAction();
      boolean syncRequired = true;
      
      if ("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // syncRequired is worked out against the playlist before replacement. It stays true only
        // when a bound service has no playlist, or one that isSameAs the current one.
        if ((audioService == null) || 
          ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          syncRequired = false;
        }
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio190968_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);

          setupPlaylistView();
          
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          
          // The loaded copy is saved again right away through savePlaylist.
          savePlaylist();
          // syncRequired is false whenever audioService is null, so the dereference here only runs
          // with a bound service.
          if (syncRequired) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();
          
          if ((audioService != null) && (isPlayingThisPlaylist()))
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else {
        // No usable saved copy, so the playlist is rebuilt from resources; PLAYLIST_EXPANDED comes
        // back later.
        if ("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
        } else if ("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          // Same installation as for LOADED but without saving, since the expansion intent already
          // asked the manager to save.
          if ((audioService == null) || 
            ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
            syncRequired = false;
          }
          
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          
          Playlist loadedPlaylist = Audio190968_PlaylistManager.getCurrentPlaylist();
          
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            
            syncServicePlaylist(playlist);

            setupPlaylistView();
            
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            
            if (syncRequired) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }

          stopRefreshAnimation();
        }
        else if ((!"com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
          ("com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.ERROR".equals(action)))
        {
          // The status extra must be a PlaylistStatus name, because valueOf throws on anything
          // else.
          String statusName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");
          if (statusName != null) {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
            switch (playlistStatus) {
            case ERROR_EXPANDING: 
              stopRefreshAnimation();
              break;
            default: 
              break;
            }
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    
    // The list position and playback state are stored every time the screen leaves the foreground.
    savePlaylistState();

    retainingInstance = false;
  }

  /**
   * Handles the track context menu built in onCreateTrackContextMenu. The item id carries the
   * track position and the group id the action code, so those numbers must match there. Unknown
   * groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = true;
    
    int trackPosition = item.getItemId();

    if (trackPosition != -1) {
      switch (item.getGroupId()) {
      // Download only (12) and download-and-play (11) differ in the final autoplay flag. Without a
      // bound cache service the same request is sent as a DOWNLOAD intent.
      case 12: 
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(trackPosition);
          
          if ((listItem != null) && (listItem.isDownloadable()) && (!listItem.type.isLiveStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(listItem.uri, false, false); } else {
              Intent cacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", 
                null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", listItem.uri);
              cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        
        break;
      case 11: 
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(trackPosition);
          
          if ((listItem != null) && (listItem.isDownloadable()) && (!listItem.type.isLiveStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.download(listItem.uri, false, true); } else {
              Intent cacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", 
                null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", listItem.uri);
              cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
          }
        }
        
        break;
      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13: 
        if ((playlist != null) && 
          (audioCacheService != null)) {
          AudioItem listItem = playlist.getItem(trackPosition);
          if (listItem != null) {
            audioCacheService.cancelDownload(listItem.uri);
          }
        }
        break;
      // Deleting the cached file falls back to a DELETE intent when the cache service is not
      // bound.
      case 19: 
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(trackPosition);
          if (listItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(listItem.uri); } else {
              Intent cacheIntent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", 
                null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", listItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      // Codes 1 to 3 first pass through write-settings access, then storage permission. The allow
      // flags gate them as in onCreateTrackContextMenu.
      case 1: 
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(1, trackPosition);
          }
          else {
            requestWriteSettingsPermission(1, trackPosition);
          }
        }
        break;
      case 2: 
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(2, trackPosition);
          }
          else {
            requestWriteSettingsPermission(2, trackPosition);
          }
        }
        break;
      case 3: 
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermission(3, trackPosition);
          }
          else {
            requestWriteSettingsPermission(3, trackPosition);
          }
        }
        break;
      // Sharing describes the chosen row, not the playing track, with the statusIconRes string as
      // fallback when the description is empty.
      case 4: 
        if (shareAllowed) {
          String text = "";
          
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(trackPosition);
            
            if (listItem != null) {
              text = describeTrack(listItem);
              if (text.length() == 0) {
                text = getString(com.mivorio.dev640835.app635264.R.string.listening_to, new Object[] { 
                  AppStrings.get(this, statusIconRes) });
              }
              
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
              startActivity(shareIntent);
            } else {
              Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_could_not_get_selected_item, 
                1).show();
            }
          } else {
            Toast.makeText(this, com.mivorio.dev640835.app635264.R.string.error_no_playlist, 1).show();
          }
        }
        
        break;
      case 14: 
        playTrackAt(trackPosition);
        break;
      case 15: 
        playTrackAt(trackPosition);
        break;
      // Pause (16) and stop (17) only reach the service when the chosen row is the current track
      // of the playlist the service holds.
      case 16: 
        if ((audioService != null) && (playlist != null) && 
          (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackPosition))) {
          audioService.startIndex = 0;
          
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(intent);
        }

        break;
      case 17: 
        if ((audioService != null) && (playlist != null) && 
          (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackPosition))) {
          audioService.startIndex = 0;
          
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }

        break;
      // Reset position seeks to 0 when the row is playing in the service, and sets the cached
      // progress to 0 when the cache service is bound. The list is redrawn only if one of those
      // happened.
      case 18: 
        if ((audioService != null) && (playlist != null)) {
          boolean wasAdvanced = false;
          
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackPosition))) {
            audioService.startIndex = 0;
            
            audioService.setAutoPlay(false);

            audioService.seekTo(0);
            
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
            }
            
            wasAdvanced = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
            
            wasAdvanced = true;
          }
          
          if (wasAdvanced) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          }
        }

        break;
      case 6: 
        if (playlist != null) {
          AudioItem listItem = playlist.getItem(trackPosition);
          if (listItem != null) {
            listItem.type.isLiveStream();
            
            // The item is remembered and the progress dialog opened; onPrepareDialog(3) then
            // starts the matching fetch.
            pendingTrackItem = listItem;
            showDialog(3);
          }
        }
        
        break;
      default: 
        return super.onContextItemSelected(item);
      }
      
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Fills the long-press menu for one row, with the action code as group id and the position as
   * item id, which is what onContextItemSelected decodes. An invalid index gives an empty menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_track_info);
        // The cache entries: download and play, download, cancel, reset position, delete.
        if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
          menu.add(11, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_download);
          menu.add(13, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_cancel_download);
          menu.add(18, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_reset_position);
          menu.add(19, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_delete_download);
        }
      }
      else {
        menu.setHeaderTitle(com.mivorio.dev640835.app635264.R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also needs a phone radio, which setRingtoneFromItem checks again.
      if ((ringtoneAllowed) && (hasCellularRadio())) {
        menu.add(1, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_ringtone);
      }
      
      if (notificationAllowed) {
        menu.add(2, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmAllowed) {
        menu.add(3, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareAllowed) {
        menu.add(4, position, 0, com.mivorio.dev640835.app635264.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A real swatch colours the controls bar background, and its text colour becomes the primary
   * tint; a swatch of -1 leaves the background and passes -1 on, which makes applyColorTheme use
   * the theme colours.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(com.mivorio.dev640835.app635264.R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(textColor);
  }

  /**
   * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the service
   * holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
          
          intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
          
          // The STATE extra must carry a PlaybackState name, which valueOf turns back into the
          // enum.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
          switch (playbackState) {
          case Playing: 
            updateSeekBar();
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(0);
            }
            
            break;
          // A pause keeps the position on screen and starts the time label blinking; playing,
          // stopping and preparing all stop the blink and leave the label visible.
          case Paused: 
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }

            break;
          case Stopped: 
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(com.mivorio.dev640835.app635264.R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(0);
            }
            // Stopping blanks the title unless it already shows the no_track string.
            if ((statusText != null) && (!statusText.equals(getString(com.mivorio.dev640835.app635264.R.string.no_track))))
            {
              setTrackTitle("");
            }
            
            break;
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinker != null) && (currentTimeView != null)) {
              blinker.stop();
              currentTimeView.setVisibility(0);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          default: 
            break;
          }
          
          // After each state change the list is redrawn, so rows can show the new playing state.
          RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action))
          {
            if (seekBar != null) {
              int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);
              
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            }
          }
          else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            // Empty now-playing text shows as no_track. While stopped, a non-empty text is blanked
            // if the title is not already no_track, which keeps the cleared title from the Stopped
            // case.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
              nowPlayingText = getString(com.mivorio.dev640835.app635264.R.string.no_track);
            } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(com.mivorio.dev640835.app635264.R.string.no_track))))
            {
              nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
          } else if (!"com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action))
          {
            // Player errors replace the title with the message; TRACK_CHANGED is received but
            // changes nothing here.
            if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
              String message = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
              
              if (message != null) {
                setTrackTitle(message);
              }
            }
          }
        } }
    }
  }
}
