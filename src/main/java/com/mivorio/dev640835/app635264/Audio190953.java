/*
 * Shows one audio playlist with transport controls and keeps it in step with a bound AudioService
 * and AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio190953_PlaylistManager, whose replies arrive as broadcasts and are merged into
 * the service's list so the current track and playback state carry over. Service broadcasts drive
 * the seek bar, time text, title and play/pause buttons, and a one-second updater runs while the
 * service plays. A track's context menu covers playback, caching, sharing, track info and setting
 * a sound; the last two run through managed dialogs and permission callbacks that share pending
 * fields. Repeat and shuffle modes are kept in shared preferences, and the activity's playlist may
 * be the same object the service holds.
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

public class Audio190953 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

   private static boolean initialized = true;
   /**
    * The track whose info was requested from the context menu. onPrepareDialog for dialog 3 reads
    * it to start the fetch, and it is cleared when a result arrives, when the progress dialog is
    * cancelled, and in onDestroy. It is saved under GettingTrackInfo so a recreated activity knows
    * a fetch was under way.
    */
   AudioItem pendingTrackItem;
   /**
    * The running metadata fetch, which is a Shoutcast, asset or HTTP task. It is kept so that
    * cancelling the progress dialog or destroying the activity can cancel it. showTrackInfo,
    * resetTrackInfo and a failed asset open set it back to null.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewHtml compares stream URIs with this value. A live-stream URI equal to it is not fetched
    * again and gets empty info instead. It is declared volatile so a write from another thread is
    * seen by the main thread, and it is saved and restored under LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * Text shown in the track info dialog (dialog 2). onPrepareDialog hides each section whose text
    * is null or empty. All six fields are written to and read from the saved instance state, so an
    * open dialog shows the same content after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Registered in onStart and unregistered in onStop. It copies the audio service's broadcasts
    * onto the seek bar, the time text, the play/pause buttons and the title, and it redraws the
    * list after each state change.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // All playback broadcasts are ignored unless the service is playing this activity's
         // playlist.
         if (isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED".equals(action)) {
               String stateText = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.STATE");
               intent.getIntExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
               // valueOf throws if the STATE extra is missing or is not the name of a
               // PlaybackState constant.
               AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(stateText);

               switch (newPlaybackState) {
                  case Playing:
                     // updateSeekBar reads duration and position from the service and sets the max
                     // and the time texts. While the service plays, it also posts the one-second
                     // progressUpdater.
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if ((blinker != null) && (currentTimeView != null)) {
                        // Stopping the blinker can leave the time view hidden mid-blink, so it is
                        // made visible again explicitly.
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  case Paused:
                     // Paused shows the play button again, and the blinker then makes the frozen
                     // position flash until playback resumes or stops.
                     updatePlayPauseButtons(false);
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;
                  case Preparing:
                     if (audioService != null) {
                        // While preparing, the title comes straight from the service's now-playing
                        // text, so the new track is named before any NOW_PLAYING_TEXT_CHANGED
                        // broadcast.
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     // Preparing already shows the pause button and resets the position to 0:00,
                     // before audio starts.
                     updatePlayPauseButtons(true);
                     if ((blinker != null) && (currentTimeView != null)) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     // The seek bar reference is dropped in onStop, so it is looked up again here.
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if ((blinker != null) && (currentTimeView != null)) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // A stop blanks the title but leaves the no_track placeholder in place.
                     if ((statusText != null) && !statusText.equals(getString (R.string.no_track))) {
                        setTrackTitle("");
                     }

                     break;
                  default:
                     break;
               }
               // recyclerView is assigned in onCreate, before onStart registers this receiver.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }

            else if ("com.mivorio.dev640835.app635264.broadcast.POSITION_CHANGED".equals(action)) {

               if (seekBar != null) {
                  // A missing extra gives position 0. The same number feeds the seek bar, whose
                  // max is the service duration, and TimeFormatter for the text, so both stay in
                  // the service's units.
                  int position = intent.getIntExtra("com.mivorio.dev640835.app635264.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }

            else if ("com.mivorio.dev640835.app635264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.NOW_PLAYING_TEXT");

               // Empty text shows the no_track placeholder. While the service is stopped, a real
               // title is blanked instead of shown.
               if ((text == null) || (text.length() == 0)) {
                  text = getString(R.string.no_track);
               } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) && !statusText.equals(getString (R.string.no_track))) {
                  text = "";
               }
               setTrackTitle(text);
            }

            else if ("com.mivorio.dev640835.app635264.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev640835.app635264.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");

               // A broadcast without a message leaves the current title as it is.
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }

         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * This reconciles the cache service's per-track flags with the files on disk and with the audio
    * service's state. It runs on a background thread and checks for cancellation before each
    * track.
    */
   final class CacheStatusTask extends AsyncTask {

      /**
       * The activity whose playlist and services are checked. doInBackground and onPostExecute
       * dereference it without a null check, so it has to be assigned before execute.
       */
      Audio190953 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object taskResult) {
         // doInBackground has a single return that boxes a primitive, so this cast and the
         // unboxing below never see null.
         Boolean changed = (Boolean) taskResult;

         // isCancelled is checked again because a cancel can land after the loop has finished but
         // before this runs on the UI thread.
         if (!isCancelled() && changed) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // Set to true by any write to the cache service's flags. onPostExecute uses it to decide
         // on one redraw of the whole list instead of redrawing once per track.
         boolean changed = false;

         if ((activity.playlist != null) && (activity.cacheService != null)) {
            // Both settings are read once per run, so a change made during a run takes effect only
            // on the next run.
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a bound audio service the current track's live state is also rewritten. Without
            // one, only the downloaded flags are checked in the else branch.
            if (activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // isCurrentTrack is only relied on together with isCurrentPlaylist.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               // Cancellation is seen only between tracks. Changes already made to earlier tracks
               // stay in the cache service.
               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String itemUri = item.uri;
                     boolean isCurrentTrack = item.isSameTrack(currentItem);

                     // Tracks with no cache entry skip this block, but they can still be given a
                     // state by the current-track step below.
                     if (activity.cacheService.contains(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                        // A downloaded entry is reset unless caching is on and its file still exists.
                        if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(itemUri))) {
                           activity.cacheService.setDownloaded(itemUri, false);
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Auto-download starts only queued entries that are downloadable and not
                        // live streams.
                        if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              // This is the same call the plain Download context entry makes. Its
                              // third argument matches that entry's AUTOPLAY false, so the file is
                              // fetched without starting playback.
                              activity.cacheService.download(item.uri, false, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                           // A playing or streaming marker is cleared from every track except the
                           // service's current one.
                           if (!isCurrentPlaylist || !isCurrentTrack) {
                              activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current track's state is rewritten from the service on every pass. A
                     // stopped service leaves it as it is.
                     if (isCurrentPlaylist && isCurrentTrack) {
                        // Playing takes priority over paused. While playing, isStreaming picks
                        // STREAMING or PLAYING as the marker.
                        if (activity.audioService.isPlaying()) {
                           CacheItem.CacheState status;

                           if (activity.audioService.isStreaming()) {
                              status = CacheItem.CacheState.STREAMING;
                           } else {
                              status = CacheItem.CacheState.PLAYING;
                           }
                           // changed is set even when the entry already had this status. So a
                           // playing current track makes every run end with a list redraw.
                           activity.cacheService.setStatus(itemUri, status);
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }

            } else {
               // Without an audio service only stale downloaded flags are cleared. PLAYING and
               // STREAMING markers stay until a run with the service bound.
               int count = activity.playlist.size();

               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null) {
                     String itemUri = item.uri;

                     if (activity.cacheService.contains(itemUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                        if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(itemUri))) {
                           activity.cacheService.setDownloaded(itemUri, false);
                           changed = true;
                        }

                     }
                  }
               }
            }
         }
         // true makes onPostExecute refresh the list on the UI thread, unless the task was
         // cancelled.
         return new Boolean(changed);
      }
   }

   /**
    * Handles the playlist manager's replies. A loaded or expanded playlist replaces the activity's
    * list and is merged with the service, a not-loaded reply starts an expansion, and an
    * ERROR_EXPANDING status clears the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            Playlist newPlaylist;
            // Example: a null service gives false, and so does a service playing a different list.
            // A service with no playlist, or one already playing this activity's list, keeps true.
            boolean syncService = true;

            // This is decided before the playlist field is replaced, because afterwards the
            // comparison would be against the new list. The service is synced only if it has no
            // playlist or already plays this activity's list.
            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
               syncService = false;
            }
            // The current repeat and shuffle modes are carried over to the newly loaded playlist
            // object.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager passes its result through its static current playlist, not through the
            // intent. A null there means nothing is installed and the rest of this branch is
            // skipped.
            newPlaylist = Audio190953_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // mergePlaylist keeps the service's current track position and playback state on
               // the new list, then hands the list to the service.
               mergePlaylist(playlist);
               // refreshPlaylistView rebinds the adapter to the new list, scrolls to the saved
               // row, and consumes a pending needsRefresh.
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // Only a loaded playlist is saved here. An expanded one is saved by the manager
               // itself because of SAVE_AFTER_EXPANDING.
               savePlaylist();

               if (syncService) {
                  // mergePlaylist has already handed the list to the service, unless the service
                  // plays a different list. This call repeats it only when the service was found
                  // syncable before the swap.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               // The seek bar is refreshed for the new list. If the service is paused on this
               // list, the time view starts blinking again.
               updateSeekBar();
               if ((audioService != null) && isPlayingCurrentPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist can be loaded, it is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same flow as PLAYLIST_LOADED, except that no save is started here and the spinner
            // from expandPlaylist is hidden at the end.
            boolean syncService = true;

            if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
               syncService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist;

            newPlaylist = Audio190953_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               mergePlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (syncService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The spinner is hidden even when the manager returned no playlist.
            hideProgressIndicator();
         } else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS");

            if (status != null) {
               // valueOf throws on a status name that is not a PlaylistStatus constant. Only
               // ERROR_EXPANDING clears the spinner, because only an expansion shows it.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus) {
                  default:
                     break;
                  case ERROR_EXPANDING:
                     hideProgressIndicator();
                     break;
               }
            }
         }
      }
   }

   private PlaylistLoader pendingDownload;

   /**
    * The refresh action item, which exists only while needRefreshAction is set. It is null before
    * onCreateOptionsMenu runs, and that null is what makes showProgressIndicator defer the
    * spinner.
    */
   private MenuItem refreshMenuItem;

   private boolean progressPending;
   private boolean retainingInstance;
   /**
    * Whether the options menu keeps the refresh item. It is set for expandable playlists and is
    * saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True when the track resources describe an expandable playlist. It selects the asynchronous
    * load and expand path in onCreate, the re-sync in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;

   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Display rotation recorded in onCreate. It stays -1 until then.
    */
   private int lastRotation = -1;
   private Toast toast = null;
   /**
    * True while the track info dialog should be visible. onPrepareDialog fills dialog 2 only when
    * it is set, and onCreate requests the playlist without an age limit when it was saved as true.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll of the dialog's scroll view. It is captured on save, restored with a post
    * after layout, and reset to 0 for each newly shown track.
    */
   int trackInfoScrollY;
   /**
    * One-shot request to start track 0. onCreate sets it to false, and refreshPlaylistView or
    * onServiceConnected consume it once a playlist and a service are available.
    */
   private boolean needsRefresh;
   protected RecyclerView recyclerView;
   private Playlist playlist;
   private String statusText;
   /**
    * Passed to AppStrings.get to build the share text when neither the service nor the playlist
    * supplies one.
    */
   int fallbackStatus = -1;
   /**
    * Tints for active controls and for inactive indicators. applyTheme recomputes both from the
    * toolbar theme or from a given colour before updating the controls.
    */
   private int themeColor = -536870913;
   private int accentColor = -536870913;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * These flags gate both the matching context menu entries and the matching branches in
    * onContextItemSelected, so an entry cannot be acted on while its flag is false.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotificationSound = false;
   private boolean canSetAlarmSound = false;
   private boolean canShare = true;
   private boolean showShareAction = true;
   /**
    * The last swatch colour that was not -1. It is applied as the background of the music control
    * bar.
    */
   private int toolbarColor;
   /**
    * Cancelled and set to null in onStop.
    */
   private CacheStatusTask cacheStatusTask;
   /**
    * Phase of the blink: the next tick shows the time view when this is true and hides it when it
    * is false, then flips it.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so anything posted to it runs
    * on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Play mode read from PodcastPreferences on each onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   private AudioCacheService cacheService;
   /**
    * This holds bindService's return value. It is true from the moment the bind is requested, so
    * cacheService can still be null while it is true.
    */
   private boolean cacheServiceBound;

   /**
    * Each tick flips the current time view between visible and invisible, so a paused position
    * blinks.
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

   /**
    * Keeps cacheService, which the cache context entries and the status task use. While it is
    * null, those entries fall back to sending intents to AudioCacheService.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The cache index is loaded as soon as the service binds. It is read from this activity's
         // own file.
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheServiceBound = true;
         cacheService.requestPlay("Audio190953_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheServiceBound = false;
         // A pending download request is dropped when the cache service goes away.
         pendingDownload = null;
      }
   };

   @Override
   protected void onPause() {
      super.onPause();
      savePlaylistPosition();

      // This stays true only between onRetainCustomNonConfigurationInstance and the next onPause.
      retainingInstance = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are re-synced on restart. An expanded status triggers expansion
      // again, and a saved playlist is reloaded.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio190953_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // 86400000 ms is 24 hours, the maximum age of a saved playlist that is still accepted.
            loadPlaylistFromService(86400000L);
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
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // This resumes a ringtone request that paused for the write-settings screen. If write access
      // is still missing, the request is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            // Both pending fields must still be set. A request already cleared to -1 does nothing
            // even if write access was just granted.
            if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
               setAsSound(pendingRingtoneType, pendingTrackIndex);
            }
         } else {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed
    * through unchanged, and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
    * PlaylistManagerReceiver.
    */
   private void loadPlaylistFromService(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.LOAD", null, this, Audio190953_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190953_playlist.json");
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * If the options menu has not been created yet, the spinner is deferred through
    * progressPending. onCreateOptionsMenu replays it, and the flag survives recreation through the
    * saved state.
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
    * This also clears progressPending, so a spinner requested before the menu existed is not
    * replayed later by onCreateOptionsMenu.
    */
   private void hideProgressIndicator() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      progressPending = false;
   }

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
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
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void onToolbarSwatchReady(int actualColor, int appThemeColor) {
      // An actualColor of -1 leaves the control bar background unchanged. The theme is applied
      // either way.
      if (actualColor != -1) {
         toolbarColor = actualColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }

      }
      applyTheme(appThemeColor);
   }

   /**
    * Called from onCreate with -1 and from onToolbarSwatchReady with the app theme colour. Every
    * control it tints is looked up by id, so missing views are skipped.
    */
   private void applyTheme(int appThemeColor) {
      // -1 means the color is taken from the toolbar theme.
      if (appThemeColor == -1) {
         // If the attribute does not resolve (id 0), themeColor keeps its previous value and only
         // the accent is recomputed below.
         int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         if (id != 0) {
            // With a toolbar theme, the foreground color is derived from that theme's background
            // color.
            themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, id));
         }
      } else {
         themeColor = appThemeColor;
      }

      // The accent stays equal to the theme color unless a toolbar theme resolves.
      accentColor = themeColor;

      int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (id != 0) {
         Context baseColor = ThemeUtils.resolveTheme(this, id);
         // The inactive colour is derived from themeColor, so themeColor has to be settled before
         // this line.
         accentColor = ThemeUtils.getInactiveColor(baseColor, themeColor);
      }


      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         // SRC_IN keeps the icon's shape and replaces its colour with the tint.
         playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(themeColor);
      }

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(themeColor);
      }

      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(themeColor);
      }
   }

   /**
    * Used when a sound is chosen while write-settings access is missing. A dialog explains why, OK
    * opens the system screen for this package, and Cancel, back or dismissal drops the request.
    */
   private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
      // The request is recorded before the dialog so onActivityResult can finish it after the
      // settings screen returns.
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The settings screen opens for the package named in this URI, so it must be
                  // this app's own package.
                  intent.setData(Uri.parse("package:com.mivorio.dev640835.app635264"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      };

      showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the button id. A back press or an
    * outside touch that cancels the dialog goes to cancelListener instead.
    */
   private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         // Request codes 1 to 3 here are the AUDIO_GROUP values that setAsSound passed to
         // requestPermissions. They must stay distinct from any other permission request code this
         // activity uses.
         case AUDIO_GROUP_RINGTONE:
            // An empty grantResults array, which Android returns when the request is interrupted,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // pendingTrackIndex was stored by setAsSound before it asked for the permission.
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case AUDIO_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case AUDIO_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Any permission result ends the pending request, whether it was granted, denied or handled
      // by super.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * valueOf never returns null, so the playlist, service and OFF fallbacks below apply only when
    * the preferences object itself is null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode retVal = null;
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         // valueOf throws if the stored string is not a constant name. A missing key defaults to
         // OFF. setRepeatMode writes REPEAT_MODE to this same file.
         retVal = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (retVal == null) {
         if (playlist != null) {
            retVal = playlist.repeatMode;
         } else {
            if (audioService != null) {
               retVal = audioService.getRepeatMode();
            } else {
               retVal = Playlist.RepeatMode.OFF;
            }
         }
      }

      return (retVal);
   }

   /**
    * As in getRepeatMode, the fallbacks below are reached only when getSharedPreferences returns
    * null, because valueOf either returns a constant or throws.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode retVal = null;
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         // setShuffleMode writes PLAYLIST_MODE to this same file. A missing key means SEQUENTIAL.
         retVal = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (retVal == null) {
         if (playlist != null) {
            retVal = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               retVal = audioService.getShuffleMode();
            } else {
               retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }

      return (retVal);
   }

   /**
    * Applies the mode to the service, the activity's playlist, the indicator and the stored
    * preference, in that order. The options menu passes null, so only button taps show a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         showToast(toastMessage);
      }
   }

   /**
    * Both the activity's playlist and the service's playlist get the new mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         // Only a switch to SHUFFLE reorders the list. Going back to SEQUENTIAL changes the mode
         // field but does not restore an order here.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist audioPlaylist = null;

      if (audioService != null) {
         audioPlaylist = audioService.getPlaylist();
      }
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = shuffleMode;
         // If the service list already has the same order as the activity's list, for instance the
         // same object, the shuffle done above is not applied a second time.
         if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))) {
            audioPlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.AudioActivity", Context.MODE_PRIVATE);

      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         showToast(toastMessage);
      }
   }

   /**
    * Example: SEQUENTIAL shows the shuffle icon tinted with accentColor, and SHUFFLE keeps the
    * current drawable and tints it with themeColor. Any other value takes the SEQUENTIAL branch
    * through default.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null) {
         switch (shuffleMode) {
            default:
            case SEQUENTIAL:
               // Only the sequential mode swaps the drawable. Shuffle only changes the tint.
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF and ALL_TRACKS use the same repeat icon and differ only by tint, accent versus theme.
    * ONE_TRACK switches to the repeat-one icon, and other values fall to the OFF branch.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

      if (indicator != null) {
         switch (repeatMode) {
            default:
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the row
    * saved by savePlaylistPosition and handles a pending needsRefresh.
    */
   private void refreshPlaylistView() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            // The activity fills three constructor arguments, matching that it is a Context and
            // implements both PlaylistAdapter listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190953));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         {
            // The scroll position comes from the per-activity preferences written by
            // savePlaylistPosition.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
               // A missing key scrolls to the top, row 0.
               int pos = prefs.getInt("listIndex", 0);

               if (layoutManager != null) {
                  layoutManager.scrollToPosition(pos);
               }
            }
         }
         // needsRefresh is one-shot. It starts track 0 when the service is stopped or is paused on
         // another playlist.
         if (needsRefresh && (playlist != null) && (audioService != null)) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Example: a stopped service plays track 0, and so does one paused on another list. A
            // service paused on this list, or one playing anything, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
            needsRefresh = false;
         }

      }
   }

   protected LinearLayoutManager layoutManager;

   /**
    * Writes to the activity's own preferences from getPreferences, the same file
    * refreshPlaylistView reads listIndex from. playerState and currentTrack are written only when
    * a playlist exists.
    */
   private void savePlaylistPosition() {
      if (layoutManager != null) {
         // Only a fully visible row counts, so when the first row is half scrolled off, the next
         // row is stored.
         int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION, when no row is fully visible, is stored as 0 so the restored scroll stays
         // in range.
         if (firstVisibleItemPos == RecyclerView.NO_POSITION) {
            firstVisibleItemPos = 0;
         }

         {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
               SharedPreferences.Editor e = prefs.edit();

               if (e != null) {
                  e.putInt("listIndex", firstVisibleItemPos);
                  if (playlist != null) {
                     e.putString("playerState", playlist.playbackState.name());
                     e.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  e.commit();
               }
            }
         }
      }
   }

   /**
    * Most UI gating here relies on this. It is true only when the service and the playlist both
    * exist and the activity's list isSameAs the service's.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means the
      // device has none.
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private boolean isCachedFileAvailable(String uri) {
      // A null or empty URI is reported as not cached without touching the file system.
      return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
   }

   /**
    * The view is found on first use and kept. A layout without the view turns the call into a
    * no-op.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Example: with lastBadHtml null, any non-null URI gives true; once a URI is stored there, that
    * same URI gives false.
    */
   private boolean isNewHtml(String html) {
      // Returns false for null and for the same value as lastBadHtml.
      return ((html != null) && !html.equals(lastBadHtml));
   }

   private boolean canWriteSettings() {
      boolean canWrite;
      // Before Android M, write-settings access is granted at install time, so it is always
      // reported as available.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }
      return (canWrite);
   }

   /**
    * Publishes an expander-built playlist with this activity's id and modes to the manager, then
    * asks the manager service to fill it from the four resource arrays and save it.
    * PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190953_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      // This is the same id as onCreate's synchronous build.
      expander.playlistId = "Audio190953/playlist_635264_640835_190953";
      expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();

      // The manager's current playlist is set before the EXPAND service starts. The receiver later
      // reads it back through getCurrentPlaylist.
      Audio190953_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190953_track_files);
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190953_track_titles);
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190953_track_descriptions);
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190953_track_types);
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190953_playlist.json");
      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner is cleared by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status. If the menu
      // does not exist yet, it is deferred until onCreateOptionsMenu.
      showProgressIndicator();
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.SAVE", null, this, Audio190953_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", "Audio190953_playlist.json");
      // The playlist reaches the save service through the manager's static current playlist, not
      // through the intent.
      Audio190953_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void showToast(String toastMessage) {
      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         if (toast == null) {
            // One Toast is reused, so a rapid series of toggles replaces the text instead of
            // queueing several toasts.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   @Override
   public final void onTrackClick(int trackNumber) {
      if (trackNumber >= 0) {
         playTrack(trackNumber);
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return (false);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return (true);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters here. The controls are inflated and wired before the list is set up, the
      // saved state is restored before the playlist source is chosen, and applyTheme runs last so
      // the inflated controls exist to be tinted.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio190953_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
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

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }
      // The layout must contain R.id.recycler. It is dereferenced here, in playTrack, in
      // onServiceConnected and in the receivers without a null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // A track item saved in the state means a track info fetch was still running.
      boolean gettingTrackInfo = false;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // Restoring statusText also writes it into the title view through setTrackTitle.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      needsRefresh = false;
      // If the manager is already loading or expanding, for example after a rotation, no second
      // request is sent. The result arrives as a broadcast.
      if (!Audio190953_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio190953_track_types, R.array.Audio190953_track_files);

         if (playlistExpandable) {
            // Expandable playlists get the refresh menu action.
            needRefreshAction = true;

            // While track info is shown or being fetched, any cached playlist is accepted.
            loadPlaylistFromService((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
         } else {
            // A playlist that is not expandable is built synchronously from the resource arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.playlistId = "Audio190953/playlist_635264_640835_190953";
            // fromResources returns the expander that the remaining fields are set on. build then
            // produces the playlist synchronously, with no broadcast and no spinner.
            Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio190953_track_files, R.array.Audio190953_track_titles, R.array.Audio190953_track_descriptions, R.array.Audio190953_track_types);
            trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            trackExpander.shuffleMode = getShuffleMode();
            trackExpander.repeatMode = getRepeatMode();
            trackExpander.ownerClass = getClass().getName();
            playlist = trackExpander.build();
            refreshPlaylistView();
         }
      } else {
         // On a fresh start the flags are computed here. After recreation, the restored values are
         // kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190953_track_types, R.array.Audio190953_track_files);
            needRefreshAction = playlistExpandable;
         }

         // A running expansion gets its spinner back. A running load does not show one.
         if (Audio190953_PlaylistManager.isExpanding(this)) {
            showProgressIndicator();
         }
      }

      // Hardware volume keys control the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);


      AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      applyTheme(-1);
   }

   @Override
   protected void onStart() {
      super.onStart();

      streamType = PodcastPreferences.getPlayMode(this);

      // serviceStarted prevents a second bind while the first is still waiting for
      // onServiceConnected.
      if (!serviceBound && !serviceStarted) {
         serviceStarted = true;
         // The service is only bound here, with BIND_AUTO_CREATE. Explicit starts come later from
         // playTrack and from the control buttons.
         Intent audioServiceIntent = new Intent("com.mivorio.dev640835.app635264.audio.action.START", null, this, AudioService.class);
         audioServiceIntent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
         bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) {
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Receivers are registered in onStart and unregistered in onStop. The null checks keep
      // onStart from registering twice.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.broadcast.STATE_CHANGED");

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
         {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev640835.app635264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
               registerReceiver(setRingtoneReceiver, filter);
            }

         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on every stop unless a save is already running.
      if (playlistExpandable && !Audio190953_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheStatusTask != null) {
         // cancel(true) may interrupt the background loop. AsyncTask then skips onPostExecute and
         // calls onCancelled, which does nothing here.
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }
      // This covers a bind still in flight (serviceStarted) as well as a completed one
      // (serviceBound).
      if (serviceBound || serviceStarted) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         // The start flag is reset so the next onStart binds again.
         serviceStarted = false;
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
      // Cached views are dropped. A null trackTitleView makes updateSeekBar rewrite the title.
      trackTitleView = null;
      seekBar = null;
      hideProgressIndicator();
   }

   /**
    * Points the playlist at trackIndex, hands the whole playlist to the service and sends its play
    * action with TRACK_INDEX. Without a service only the local index moves.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         // The current index is set before the service receives the playlist, so playback starts
         // at this track.
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // Whether the index is valid is decided by the adapter. A missing item skips everything
      // below, but the playlist index set above has already changed.
      AudioItem pendingTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

      // Nothing plays if the adapter is missing or has no item at this index.
      if (pendingTrack != null) {

         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", trackIndex);
            // Starting the service, not just binding to it, means onStop unbinding does not
            // destroy it.
            startService(intent);
            // Forces updateSeekBar to fetch the new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent.
            if (!serviceBound) {
               serviceStarted = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateSeekBar();
            }
         }
      }
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
      if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id of every context menu entry is the track index. onContextItemSelected
            // reads it back.
            menu.add(AUDIO_GROUP_STATIC, trackIndex, 0, R.string.audio_context_menu_track_info);
            // The cache entries: download and play, download, cancel, reset position, delete.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
               menu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY_NOW, trackIndex, 0, R.string.audio_context_menu_download_and_play);
               menu.add(AUDIO_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
               menu.add(AUDIO_GROUP_STOP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
               menu.add(AUDIO_GROUP_RESET, trackIndex, 0, R.string.audio_context_menu_reset_position);
               menu.add(AUDIO_GROUP_REMOVE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry is offered only on devices with telephony.
         if (canSetRingtone && hasTelephony()) {
            menu.add(AUDIO_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (canSetNotificationSound) {
            menu.add(AUDIO_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (canSetAlarmSound) {
            menu.add(AUDIO_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (canShare) {
            menu.add(AUDIO_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * These are the context menu group ids. 1 to 3 are also permission request codes, and 50 is
    * kept apart from them for the write-settings result.
    */
   private static final int AUDIO_GROUP_PLAY = 14;
   private static final int AUDIO_GROUP_PREVIEW = 15;
   private static final int AUDIO_GROUP_PAUSE = 16;
   private static final int AUDIO_GROUP_STOP = 17;
   private static final int AUDIO_GROUP_RESET = 18;
   /**
    * 11 to 13, 18 and 19 are the cache entries. Every group id differs from the others, because
    * onContextItemSelected switches on the group id alone.
    */
   private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY_NOW = 11;
   private static final int AUDIO_GROUP_DOWNLOAD = 12;
   private static final int AUDIO_GROUP_STOP_DOWNLOAD = 13;
   private static final int AUDIO_GROUP_REMOVE_FROM_CACHE = 19;
   private static final int AUDIO_GROUP_RINGTONE = 1;
   private static final int AUDIO_GROUP_NOTIFICATION_SOUND = 2;
   private static final int AUDIO_GROUP_ALARM_SOUND = 3;
   private static final int AUDIO_GROUP_SHARE = 4;
   private static final int AUDIO_GROUP_STATIC = 6;
   private static final int REQUEST_WRITE_SETTINGS = 50;

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean processed = false;
      int id = item.getItemId();

      // id is the track index set in onTrackContextMenu.
      if (id != -1) {
         switch (item.getGroupId()) {
            case AUDIO_GROUP_DOWNLOAD_AND_PLAY_NOW:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                           // The third argument matches the AUTOPLAY true of the fallback intent
                           // below, and the plain Download entry passes false in the same place.
                           cacheService.download(audioItem.uri, false, true);
                        } else {
                           // Without a bound cache service the request is sent as a
                           // started-service intent carrying the URI and the autoplay flag as
                           // extras.
                           Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                           intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", true);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case AUDIO_GROUP_DOWNLOAD:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, false);
                        } else {
                           Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                           intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case AUDIO_GROUP_STOP_DOWNLOAD:
               if ((playlist != null) && (cacheService != null)) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null) {
                     // Cancelling needs the bound cache service. There is no intent fallback for
                     // it, so the entry does nothing while the service is unbound.
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case AUDIO_GROUP_PLAY:
               playTrack(id);
               break;
            case AUDIO_GROUP_PREVIEW:
               playTrack(id);
               break;
            case AUDIO_GROUP_PAUSE:
               if ((audioService != null) && (playlist != null)) {
                  // Pause and stop act only when the chosen row is the service's current track in
                  // this same playlist.
                  boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                  if (isCurrentTrack) {
                     // As in playTrack, startIndex is reset and autoplay is turned off before the
                     // pause or stop intent is sent.
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  }
               }
               break;
            case AUDIO_GROUP_STOP:
               if ((audioService != null) && (playlist != null)) {
                  boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                  if (isCurrentTrack) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
               }
               break;
            case AUDIO_GROUP_RESET:
               if ((audioService != null) && (playlist != null)) {
                  boolean needRefresh = false;
                  boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                  // The current track is also rewound in the player. Other tracks only have their
                  // stored progress cleared, which needs the cache service.
                  if (isCurrentTrack) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        // The stored progress is keyed by the track URI from playlist.getUri.
                        cacheService.setProgress(playlist.getUri(id), 0);
                     }
                     needRefresh = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(id), 0);
                     needRefresh = true;
                  }
                  if (needRefresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case AUDIO_GROUP_REMOVE_FROM_CACHE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev640835.app635264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;
            case AUDIO_GROUP_SHARE:
               if (canShare) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(id);

                     if (audioItem != null) {
                        // buildNowPlayingText returns an empty string for an item with neither
                        // title nor URI. The fallback text then uses fallbackStatus.
                        String text = buildNowPlayingText(audioItem);

                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppStrings.get(this, fallbackStatus));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case AUDIO_GROUP_RINGTONE:
               if (canSetRingtone) {
                  // With write access, setAsSound sets the sound or asks for the storage
                  // permission at once. Without it, the user first goes through the write-settings
                  // dialog and onActivityResult.
                  if (canWriteSettings()) {
                     setAsSound(AUDIO_GROUP_RINGTONE, id);
                  } else {
                     requestWriteSettingsAndSet(AUDIO_GROUP_RINGTONE, id);
                  }
               }
               break;
            case AUDIO_GROUP_NOTIFICATION_SOUND:
               if (canSetNotificationSound) {
                  if (canWriteSettings()) {
                     setAsSound(AUDIO_GROUP_NOTIFICATION_SOUND, id);
                  } else {
                     requestWriteSettingsAndSet(AUDIO_GROUP_NOTIFICATION_SOUND, id);
                  }
               }
               break;
            case AUDIO_GROUP_ALARM_SOUND:
               if (canSetAlarmSound) {
                  if (canWriteSettings()) {
                     setAsSound(AUDIO_GROUP_ALARM_SOUND, id);
                  } else {
                     requestWriteSettingsAndSet(AUDIO_GROUP_ALARM_SOUND, id);
                  }
               }
               break;
            case AUDIO_GROUP_STATIC:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null) {
                     audioItem.type.isLiveStream();
                     pendingTrackItem = audioItem;
                     // Dialog 3 is the progress dialog. Its onPrepareDialog reads pendingTrackItem
                     // and starts the fetch, so the field has to be set before this call.
                     showDialog(DIALOG_AUDIO_ITEM);
                  }
               }
               break;
            default:
               // Unknown groups return the super result directly. Known groups count as handled
               // even when their guard skipped the action.
               return super.onContextItemSelected(item);
         }
         processed = true;
      }
      return (processed || super.onContextItemSelected(item));
   }

   private void setAsSound(int ringtoneType, int trackIndex) {
      pendingRingtoneType = ringtoneType;
      pendingTrackIndex = trackIndex;

      // Setting a sound needs write-settings access first and then external-storage permission.
      // Either step may leave the activity and resume through a callback.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                  switch (i) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is pendingRingtoneType, read when OK is pressed. It
                        // still holds ringtoneType unless another path has cleared it to -1 in the
                        // meantime.
                        ActivityCompat.requestPermissions(Audio190953.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            };

            showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         } else {
            // The ringtone type doubles as the permission request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }
      } else {
         // Maps the AUDIO_GROUP ids 1 to 3 onto RingtoneManager TYPE_ values. Any other id falls
         // through without effect.
         switch (ringtoneType) {
            case AUDIO_GROUP_RINGTONE:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case AUDIO_GROUP_NOTIFICATION_SOUND:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case AUDIO_GROUP_ALARM_SOUND:
               setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // The sound was handed off directly, so nothing is left pending.
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   private String getRingtoneTypeName(int ringtoneType) {
      String typeName;

      // This takes RingtoneManager TYPE_ values, not AUDIO_GROUP ids, and throws for anything
      // else.
      switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return (typeName);
   }

   /**
    * Setting a sound needs mounted external storage and a valid track that is not a live stream. A
    * phone ringtone also needs a device with telephony.
    */
   private void setRingtoneFromItem (int selectionId, int ringtoneType) {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            // isValidIndex guards getItem, so an index from a menu that is now out of date shows
            // the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(selectionId) ? playlist.getItem(selectionId) : null;

            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if ((ringtoneType != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
                  Intent intent = new Intent(Audio190953.this, SetRingtoneService.class);

                  intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_ITEM", audioItem);
                  // The playlist folder goes along with the item, as in onPrepareDialog, where
                  // asset URIs are resolved relative to it.
                  intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev640835.app635264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(Audio190953.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio190953.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Audio190953.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Builds text like "Song (LP, Band)", or "Song (Band)" when there is no album. A web link
    * appends a space and its URI. An item with no title gives only its URI. A non-empty result is
    * wrapped in the listening_to string; an empty one is returned as is.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String text = "";

      if (audioItem != null) {
         String title = audioItem.title;

         if ((title != null) && (title.length() > 0)) {

            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            boolean hasOther = hasAlbum || hasArtist || hasYear;

            // Example: title Song, artist Band, year 1999 and no album give "Song (Band, 1999)". A
            // year alone gives "Song (1999)", and no extras at all give just "Song".
            if (hasOther) {
               text = title + " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else {
                  if (hasArtist) {
                     text += artist;
                     if (hasYear) {
                        text += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        text += year;
                     }
                  }
               }
               text += ")";
            } else {
               text = title;
            }

            if (audioItem.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += audioItem.uri;
            }
         } else {

            String url = audioItem.uri;

            if ((url != null) && (url.length() > 0)) {
               text = audioItem.uri;
            }
         }
      }
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }

   /**
    * Dialog ids handled by onCreateDialog and onPrepareDialog. showTrackInfo removes 3 and shows 2
    * with the same values.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_AUDIO_ITEM = 3;

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text fields and its scroll view.
            trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

            dialog =  new android.support.v7.app.AlertDialog.Builder(this).
               setCancelable(true).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag keeps the dialog from being reopened after recreation.
                        showingTrackInfo = false;
                     }
                  }
               ).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface di) {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         case DIALOG_AUDIO_ITEM:
            // Indeterminate spinner shown while a fetch runs. It is removed rather than dismissed,
            // so each request builds a fresh one and its onPrepareDialog starts a new fetch.
            ProgressDialog audioItemProgress = new ProgressDialog(this);
            dialog = audioItemProgress;
            audioItemProgress.setMessage(getString(R.string.getting_track_info));
            audioItemProgress.setIndeterminate(true);
            audioItemProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface di) {
                  // Cancelling only stops the wait when a fetch task exists.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_AUDIO_ITEM);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return (dialog);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each optional section is hidden, with its heading and divider, when its text is null
            // or empty.
            if (showingTrackInfo && (trackInfoView != null)) {
               TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

               if (view != null) {
                  // An empty title shows the track_has_no_title text instead of hiding the
                  // section.
                  if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                     view.setText(trackInfoTitle);
                  } else {
                     view.setText(getString(R.string.track_has_no_title));
                  }
               }

               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               view = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (((trackInfoArtist != null)) && (trackInfoArtist.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoArtist);
                     view.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               view = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (((trackInfoAlbum != null)) && (trackInfoAlbum.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoAlbum);
                     view.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               view = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (((trackInfoYear != null)) && (trackInfoYear.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoYear);
                     view.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoShoutcast);
                     view.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               view = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoDescription);
                     view.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // Restores the saved scroll position once the layout has been updated.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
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
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case DIALOG_AUDIO_ITEM:
            if (pendingTrackItem != null) {
               // The item is captured in a final local so the listener and the failure runnable
               // keep it after pendingTrackItem is cleared.
               final AudioItem item = pendingTrackItem;

               // Live streams get their info from the shoutcast server.
               if (item.type.isLiveStream()) {
                  // A URI equal to lastBadHtml is not fetched again and gets empty info.
                  if (isNewHtml(item.uri)) {
                     pendingTrackItem = item;
                     ShoutcastResolver.ResolveListener listener = new Audio190953_ResolveListener(this, item);
                     // The task is stored in trackInfoTask before execute, so cancelling the
                     // progress dialog can stop it.
                     ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                     trackInfoTask = shoutcastInfoTask;
                     shoutcastInfoTask.execute(new String[]{item.uri});
                  } else {
                     // With the empty info, showTrackInfo uses the item title alone and leaves the
                     // Shoutcast section hidden.
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               } else {
                  pendingTrackItem = item;
                  TrackInfoListener metadataFetchListener = new Audio190953_TrackInfoListener(this, item);

                  // An asset is opened relative to the playlist folder, so folder "audio" and URI
                  // "a.mp3" become "audio/a.mp3".
                  if (item.isAsset()) {
                     AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataFetchListener);

                     trackInfoTask = assetMetadataTask;
                     try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetName;

                        if (folder != null && !"".equals(folder)) {
                           assetName = folder + "/" + uri;
                        } else {
                           assetName = uri;
                        }
                        // openFd throws IOException if the asset cannot be opened. The catch then
                        // clears the fetch state and posts Audio190953_TrackInfoRunnable for the
                        // item instead.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                     } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                           handler.post(new Audio190953_TrackInfoRunnable(this, item));
                        }
                     }
                  } else {
                     // Anything that is neither a live stream nor an asset is read through
                     // HttpMetadataTask from its URI.
                     HttpMetadataTask metadataTask = new HttpMetadataTask(metadataFetchListener);

                     trackInfoTask = metadataTask;
                     metadataTask.execute(new String[]{item.uri});
                  }
               }
            } else {
               // With no item to fetch, the progress dialog is removed, with a toast, once preparation
               // returns.
               if (handler != null) {
                  handler.post(new Audio190953_ErrorToastRunnable(this));
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * The track-info helpers call this when a result arrives: the task has finished.
    */
   void resetTrackInfo() {
      trackInfoTask = null;
   }

   /**
    * The track-info helpers call this once the fields are filled: the dialog opens at its top.
    */
   void applyTrackInfoFields() {
      trackInfoScrollY = 0;
   }

   /**
    * The track-info helpers call this before the dialog opens: no track waits for info any more,
    * so a restart does not ask again.
    */
   void prepareTrackInfoDialog() {
      pendingTrackItem = null;
   }

   /**
    * The dialog work is posted to the Handler created with the activity, so it runs on the main
    * thread.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      // With both fields cleared first, cancelling the progress dialog no longer touches the
      // finished task, and a save in the meantime records no pending fetch.
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_AUDIO_ITEM);

               // Both a null info and the empty marker show only the item title, with the
               // Shoutcast section empty.
               if ((info == null) || (info == ShoutcastInfo.empty())) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               } else {
                  String lineSeparator = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0) {
                     // Live track info shows the station title, a blank line and then the current
                     // song.
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero status is shown as online.
                  trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) :
                     getString(R.string.metadata_status_offline);
                  trackInfoShoutcast += lineSeparator;
                  // The Shoutcast text has five lines: status, current and unique listeners, peak,
                  // maximum and bitrate, joined by the platform line separator.
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  trackInfoShoutcast += lineSeparator;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                  trackInfoShoutcast += lineSeparator;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                  trackInfoShoutcast += lineSeparator;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
               }
               // A stream carries no artist, album or year here, so those sections are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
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
         // This replays a spinner that was requested before the menu existed.
         if (progressPending) {
            showProgressIndicator();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean retVal;
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null) {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null) {
            int id;

            // Any mode other than SEQUENTIAL checks the "on" entry.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            } else {
               id = R.id.shuffle_mode_on;
            }
            item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);

      if (item != null) {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null) {
            int id;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               default:
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
            }
            item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      retVal = super.onPrepareOptionsMenu(menu);

      return (retVal);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // The scroll row is saved first, so refreshPlaylistView returns to it once the
            // expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            String text = "";
            Intent intent = null;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder. Otherwise it uses the playlist's current item, and last of all the
            // fallback string.
            if ((audioService != null) && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();

               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);

               }
               AudioItem item2 = audioService.getCurrentItem();

               // Example: now-playing text Song on a remote item gives the listening_to text for
               // Song, then a space and the item's URI.
               if ((item2 != null) && item2.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += item2.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               AudioItem item2 = playlist.getCurrentItem();

               text = buildNowPlayingText(item2);
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppStrings.get(this, fallbackStatus));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            // Shuffle choices leave handled false, so super also sees the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat choices are consumed only when a playlist exists.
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
         default:
            break;
      }
      return (handled || super.onOptionsItemSelected(item));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      // With the reference dropped, runnables still queued, such as progressUpdater, find no
      // service and do nothing.
      audioService = null;
      if (blinker != null) {
         blinker.stop();
      }
   }

   /**
    * The service's track position is moved onto the new list. If the service plays another
    * playlist, nothing changes.
    */
   private void mergePlaylist(Playlist newPlaylist) {
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist playbackList = audioService.getPlaylist();

         if (playbackList != null) {
            Playlist.prepare();
            // If the service list already matches the activity's list, no index is looked up and
            // only the playback state is copied.
            if (!playbackList.matches(playlist)) {
               if (!playbackList.isSameAs(newPlaylist)) {
                  return;
               }
               int currentIndex = playbackList.getCurrentIndex();

               // The service index is kept if it still points at the service's current item.
               // Otherwise the item is searched for in the new list by identity, then by URI.
               if ((currentIndex == -1) || !AudioItem.areSame(playbackList.getItem(currentIndex), audioService.getCurrentItem())) {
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

               // An item not found in the new list gives -1, which leaves the new list's own
               // current index unchanged.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The state is copied even when the index was not changed.
            newPlaylist.playbackState = audioService.getState();
         }
         // This is also reached when the service had no playlist, so the new list becomes its
         // first one.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * This repeats every 1000 ms only while the service is playing, and stops by not rescheduling
    * itself.
    */
   private Runnable progressUpdater = new Runnable() {

      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // The next tick is posted on the seek bar's own message queue.
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };
   /**
    * Both pending fields are -1 when no ringtone request is waiting. They are kept across the
    * permission dialog, the write-settings screen and the permission request, and are cleared once
    * one of those finishes.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   private void updateSeekBar() {
      // The seek bar is enabled only while the service plays this activity's playlist. Its range
      // is the track duration.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               // The duration is the seek bar's max, so positions, drags and seekTo all use the
               // service's duration units.
               seekBar.setMax(audioService.getDuration());
               // The title is refreshed only after trackTitleView has been reset.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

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

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is set on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek. The time text follows the drag even when another
                  // playlist is playing.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // audioService is non-null here because isPlayingCurrentPlaylist checked it.
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }
   }

   private void setTrackTitle (String text) {
      // statusText is kept for the saved state and for the no_track comparisons in the receiver.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private AudioServiceReceiver audioServiceReceiver;

   /**
    * serviceStarted marks a bind request that has been sent, and serviceBound a connected service.
    * onStop resets both.
    */
   private boolean serviceStarted = false;
   private boolean serviceBound = false;
   /**
    * Null until onServiceConnected and again after onDestroy. Most methods check it before use.
    */
   private AudioService audioService;

   private ServiceConnection audioServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected (final ComponentName className, final IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         // Now that the service exists, the seek bar, the buttons and the title can be filled from
         // it.
         updateSeekBar();
         if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }
         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // An empty service receives this playlist. A service already playing the same list
            // lends its object, so both share track position and state.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
               // From here on the activity and the service hold the same Playlist object, so index
               // and mode changes made by either side are seen by both.
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // needsRefresh starts track 0 once the service is available.
            if (needsRefresh) {
               playTrack(0);
               needsRefresh = false;
            }
         }
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected (final ComponentName className) {
         serviceBound = false;
      }
   };

   private void updatePlayPauseButtons(boolean servicePlaying) {
      // The pause button shows only while the service plays this activity's playlist.
      boolean playing = servicePlaying && isPlayingCurrentPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands this playlist to the service and starts at its current index, or at
               // the service's own current track without a playlist.
               if (playlist != null) {
                  audioService.setPlaylist(playlist);
               }
               audioService.startIndex = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev640835.app635264.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : -1);
               intent.putExtra("com.mivorio.dev640835.app635264.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {

            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {

            // When another playlist is playing, prev and next only move the local cursor and
            // redraw the list.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // onCreate treats the presence of this item as a fetch still in progress.
      if (pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      // The key must match the one read in onCreate.
      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            // The scroll offset is read from the live view at save time, so a restore reopens at
            // the same place.
            trackInfoScrollY = view.getScrollY();

            // Without a live scroll view this key is not written, and onCreate falls back to 0.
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
      savedInstanceState.putString ("StatusText", statusText);
   }

}
