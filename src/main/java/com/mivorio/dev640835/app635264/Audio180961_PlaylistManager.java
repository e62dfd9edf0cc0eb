/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intents carrying the ACTION_ constants and EXTRA_ parameters, and reports each outcome
 * as a broadcast. A successfully loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then work on, so a load normally comes before them. Every
 * status change goes through setStatus into both a field and private shared preferences, so other
 * components can poll readStatus and its helpers. Cancel intents are caught in onStartCommand on
 * the main thread and reach the running job through volatile fields.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent calls run in sequence on one background thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio180961_PlaylistManager
    extends IntentService {
  // Useful constants
  private static final String PREFERENCES_NAME = "com.mivorio.dev640835.app635264.Audio180961.PlaylistManager";
  /**
   * Key under which setStatus stores the status name as a string; readStatus turns it back into a
   * PlaylistStatus with valueOf.
   */
  private static final String PREFERENCES_STATUS = "STATUS";
  private static final String INTENT_PACKAGE_NAME = "com.mivorio.dev640835.app635264";

  // Currently loaded/expanded playlist
  private static Playlist currentPlaylist;

  // Get the current playlist object
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Set the current playlist object
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    // Static, so the value outlives any one service instance and is shared with every caller in
    // the package; onHandleIntent also writes the field directly after a successful load or
    // expand.
    Audio180961_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  // Status of the playlist manager, as stored in the shared preferences
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(PREFERENCES_STATUS)) {
      // Falls back to UNKNOWN when nothing has been written yet; valueOf throws
      // IllegalArgumentException for a string that is not a constant name, and setStatus only ever
      // stores status.name().
      result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  // Check to see if we are loading or expanding
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean result = false;
    // Reads the preferences on each call, so the answer reflects the last setStatus from any
    // instance, even one that has since been destroyed.
    switch (readStatus(context)) {
      case LOADING:
      case EXPANDING:
        result = true;
        break;
    }
    return result;
  }

  // Check to see if we are saving or expanding
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean result = false;
    switch (readStatus(context)) {
      case SAVING:
      case EXPANDING:
        result = true;
        break;
    }
    return result;
  }

  // Check to see if we are expanding
  static boolean isExpanding(ContextWrapper context) {
    boolean result = false;
    switch (readStatus(context)) {
      case EXPANDING:
        result = true;
        break;
    }
    return result;
  }

  // Set when a cancel action has been received
  private volatile boolean cancelled;

  // Actions supported by this service
  public final static String ACTION_LOAD = INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.action.LOAD";
  public final static String ACTION_SAVE = INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.action.SAVE";
  public final static String ACTION_EXPAND = INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.action.EXPAND";
  public final static String ACTION_CANCEL = INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.action.CANCEL";

  // Broadcast actions that this service sends
  public static final String BROADCAST_PLAYLIST_LOADED =
    INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell why nothing was loaded, for
   * example STALE or NOT_FOUND.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
    INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Sent by broadcastError with EXTRA_STATUS always present, and EXTRA_FILENAME and
   * EXTRA_PLAYLIST_ID only when they are known.
   */
  public static final String BROADCAST_ERROR =
    INTENT_PACKAGE_NAME + ".Audio180961.PlaylistManager.broadcast.ERROR";

  // Each action has specific intent extra parameters
  public static final String EXTRA_FILENAME =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.FILENAME";
  public static final String EXTRA_STATUS =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.STATUS";
  /**
   * Read as a long; when absent, onHandleIntent uses one day, and a value of zero or less turns
   * the staleness check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
  /**
   * Resource ids of string arrays for expand; all four arrays are passed together to
   * PlaylistExpander.expand.
   */
  public static final String EXTRA_FILES_RES_ID =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  /**
   * Only honoured when EXTRA_FILENAME is not the empty string; the expanded playlist is then saved
   * under that name.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID =
    INTENT_PACKAGE_NAME + ".PlaylistManager" + ".extra.PLAYLIST_ID";

  // Current state of load or expand, used for progress and handling interruptions and errors
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
   * hence volatile.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
   * this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Loads the file and reads it into a Playlist only if it passes the age check, leaving the
   * status at STALE, FRESH, NOT_FOUND or ERROR_LOADING; returns null whenever nothing was read,
   * and if the loader reports cancelled or failed without an exception the status stays as the
   * caller set it.
   */
  private Playlist loadPlaylist(String filename,
                                long     maxAgeMillisecs) {
    Playlist result = null;
    // Stored in the field before loading so a cancel arriving meanwhile can mark this loader
    // CANCELLED.
    playlistLoader = new Playlist.PlaylistLoader();
    if (null != playlistLoader) {
      try {
        // Taken before load, so time spent loading does not count toward the playlist's age.
        long startApproximateTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // With a positive maximum age, a playlist that is older than that
          // or dated in the future is stale and isn't read
          long ageMillisecs = startApproximateTimeMillis - playlistLoader.timestamp;
          // Example: start 1,000,000 and timestamp 900,000 give age 100,000, inside the default
          // 86,400,000, so the playlist is read as FRESH; a timestamp of 1,100,000 gives age
          // -100,000 and STALE.
          if ((0 < maxAgeMillisecs) &&
              ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND rather than as a loading error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
   * or empty filename, or an IOException ends instead in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist,
                            String   filename) {
    if ((null != playlist) && (null != filename) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader in the field, so a cancel or onDestroy now sees this save
      // loader.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (null != playlistLoader) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          // Returning here means the error status below is reached only on failure or invalid
          // input.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the field as well as the preferences. broadcastError reads the field, so call this before
   * broadcasting. commit() writes synchronously, so readStatus sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString(PREFERENCES_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell the failed job apart by EXTRA_STATUS, such as ERROR_SAVING or
   * CANCELLED_EXPANDING; load and save pass a filename, expand passes a playlist id.
   */
  private void broadcastError(String filename,
                              String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  public Audio180961_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(Audio180961_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent,
                            int    flags,
                            int    startId) {
    // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only see
    // a cancel after the current job had finished.
    if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (null != playlistLoader) {
        // Setting the state lets the isCancelled checks in loadPlaylist and onHandleIntent treat
        // the load as cancelled.
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (null != playlistExpander) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Don't cancel saving
    if ((PlaylistStatus.SAVING != status) &&
        (null != playlistLoader) &&
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An expander still pending or running is cancelled as the service goes away.
    if ((null != playlistExpander) &&
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (null != intent) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Handle loading the playlist completely, broadcasting the result
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        Playlist playlist = null;
        if ((null != filename) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of the three cancel signals wins over the load result, so a playlist read just
          // before a cancel is dropped and currentPlaylist keeps its old value.
          if (cancelled ||
              ((null != playlistLoader) && playlistLoader.isCancelled()) ||
              ((null != playlistExpander) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (null != playlist) {
              if (null != playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist for later expand and save.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status sent here is whatever loadPlaylist left behind, for example STALE or
              // NOT_FOUND.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // A null or empty filename fails at once without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Handle expanding the playlist completely, broadcasting the result
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the playlist from the last successful load or expand; with none, it fails
        // straight away and the error broadcast carries no ids.
        Playlist playlist = getCurrentPlaylist();
        Playlist updatedPlaylist = null;
        if (null != playlist) {
          // Kept so error broadcasts can still name the playlist when expansion produces nothing.
          String  playlistId = playlist.id;
          int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String  filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = (!"".equals(filename)) &&
                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before this point skips resource loading and expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlist.id);
            return;
          } else if (null != playlist) {
            Resources resources = getResources();
            if (null != resources) {
              // Assigned to the field before expanding so onStartCommand and onDestroy can cancel
              // it mid-run.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (null != playlistExpander) {
                String[] expanderFiles = resources.getStringArray(filesResId);
                String[] expanderTitles = resources.getStringArray(titlesResId);
                String[] expanderDescriptions = resources.getStringArray(descriptionsResId);
                String[] expanderTrackTypes = resources.getStringArray(trackTypesResId);
                // Author, description and image URL are copied from the current playlist; id and
                // title go in through the constructor.
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                updatedPlaylist = playlistExpander.expand(expanderFiles,
                                                          expanderTitles,
                                                          expanderDescriptions,
                                                          expanderTrackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expander reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((null != playlistExpander) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
          } else if (null != updatedPlaylist) {
            // The EXPANDED status and broadcast go out before any save, so receivers hear of the
            // expansion first.
            setStatus(PlaylistStatus.EXPANDED);
            if (null != updatedPlaylist) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = updatedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Uses the same path as ACTION_SAVE, so this ends in its own PLAYLIST_SAVED or error
              // broadcast.
              savePlaylist(updatedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Handle saving the playlist completely, broadcasting the result
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds; with nothing loaded or expanded yet, savePlaylist
        // ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
}
