/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action in onHandleIntent, and reports each outcome with a broadcast. Every status
 * change goes through setStatus, which also writes the status name to shared preferences, so the
 * static readStatus helpers can check progress from any component. The working playlist lives in a
 * static field: load and expand replace it, and save writes it out. Cancel requests act in
 * onStartCommand on the main thread by setting a flag and cancelling the active loader or
 * expander, which is why those fields are volatile.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163770_PlaylistManager extends IntentService
{
  /**
   * Shared with other components through getCurrentPlaylist and setCurrentPlaylist; the handlers
   * replace it only after a successful load or expand, and save and expand read it as their input.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set by a cancel request in onStartCommand and left set for the life of this service instance,
   * so later expand requests in it stop at once and later loads report cancellation.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistLoader storage = null;
  /**
   * In-memory copy of the last status; setStatus keeps it in step with the preference that
   * readStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio163770_PlaylistManager()
  {
    super("Audio163770_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the stored playlist only when the load neither failed nor was cancelled and the data
   * is fresh enough. Otherwise it returns null and leaves a status saying why: STALE, NOT_FOUND or
   * ERROR_LOADING, or the caller's LOADING status if the loader failed or was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
  {
    Playlist thePlaylist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null)
    {
      try
      {
        // The clock is read before loading, so the age is measured from the request time and not
        // from when reading finished.
        long when = System.currentTimeMillis();
        this.storage.load(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          long age = when - this.storage.timestamp;
          // A maxAge of zero or less turns the age check off, and a timestamp in the future
          // (negative age) also counts as stale. Example: with the default 86400000 ms (24 hours),
          // a playlist saved 25 hours ago has an age of 90000000, so it is marked STALE and never
          // read.
          if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            thePlaylist = this.storage.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return thePlaylist;
  }

  /**
   * Reads the status that setStatus writes, from the same preferences file, so it works from any
   * context in the app. It returns UNKNOWN when nothing has been written yet, and valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    SharedPreferences mgrSettings = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager", 0);
    if ((mgrSettings != null) && (mgrSettings.contains("STATUS")))
      stat = PlaylistStatus.valueOf(mgrSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return stat;
  }

  /**
   * Needs a non-null playlist and a non-empty file name. Otherwise, or when save throws
   * IOException, it falls through to ERROR_SAVING and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist p, String fileName)
  {
    if ((p != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(p);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(i);
        // Returning here keeps a successful save from reaching the error path below.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus stat = readStatus(context);
    if ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING))
      return true;
    return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus stat = readStatus(context);
    if ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING))
      return true;
    return false;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only while it is pending or running, and only when the status
    // is not SAVING, so a save in progress is left alone when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning())))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Unrecognised actions do nothing, and so does CANCEL, because its handler is empty.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.action.LOAD".equals(action))
      handleActionLoad(intent);
    else if ("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.action.EXPAND".equals(action))
      handleActionExpand(intent);
    else if ("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.action.SAVE".equals(action))
      handleActionSave(intent);
    else if ("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.action.CANCEL".equals(action))
      handleActionCancel(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // request already running on the worker thread instead of waiting behind it. The CANCEL intent
    // is still passed to super and later arrives at onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so the preference is stored before the handler goes on and
   * broadcasts.
   */
  private void setStatus(PlaylistStatus stat)
  {
    this.status = stat;
    SharedPreferences mgrSettings = getSharedPreferences("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager", 0);
    if (mgrSettings != null)
    {
      SharedPreferences.Editor editor = mgrSettings.edit();
      if (editor != null)
      {
        editor.putString("STATUS", stat.name());
        editor.commit();
      }
    }
  }

  /**
   * The error broadcast always carries the current status name, so receivers can tell which step
   * failed; the file name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(i);
  }

  private void handleActionCancel(Intent intent)
  {
    // Cancellation is carried out in onStartCommand.
  }

  private void handleActionSave(Intent intent)
  {
    setStatus(PlaylistStatus.SAVING);
    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
  }

  /**
   * Builds a new playlist from four parallel string-array resources whose IDs come from the
   * intent, seeded with the source playlist's id, title and folder. The source is the current
   * static playlist, and with none there it reports ERROR_EXPANDING.
   */
  private void handleActionExpand(Intent intent)
  {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist pSource = currentPlaylist;
    if (pSource == null)
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    String sourcePlaylistId = pSource.id;
    // Any resource-ID extra that is missing defaults to 0.
    int filesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
    int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
    int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    String saveAs = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
    boolean saveAfterExpanding = false;
    // Saving after expanding needs the flag set and a file name that is not the empty string. A
    // missing (null) name still passes this test, and savePlaylist then reports ERROR_SAVING.
    if ((!"".equals(saveAs)) && (intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
      saveAfterExpanding = true;
    Playlist result = null;
    // A cancel that arrived before this request started stops it before any resources are read.
    if (this.cancelled)
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, pSource.id);
      return;
    }
    else
    {
      Resources res = getResources();
      if (res != null)
      {
        this.expander = new Playlist.PlaylistExpander(pSource.id, pSource.title);
        if (this.expander != null)
        {
          String[] files = res.getStringArray(filesResId);
          String[] titles = res.getStringArray(titlesResId);
          String[] descriptions = res.getStringArray(descriptionsResId);
          String[] trackTypes = res.getStringArray(trackTypesResId);
          Playlist.PlaylistExpander theExpander = this.expander;
          // The new playlist keeps the source's folder, and its tracks come from the resource arrays.
          theExpander.folder = pSource.folder;
          result = theExpander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
    }
    // Cancellation is checked before the result, so an expander cancelled mid-run reports
    // CANCELLED_EXPANDING even if it returned a playlist.
    if ((this.expander != null) && (this.expander.isCancelled()))
    {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, sourcePlaylistId);
    }
    else if (result != null)
    {
      setStatus(PlaylistStatus.EXPANDED);
      if (result != null)
      {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        i.addCategory("android.intent.category.DEFAULT");
        // The static playlist is replaced before the broadcast goes out, so receivers that call
        // getCurrentPlaylist see the expanded one.
        currentPlaylist = result;
        i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", result.id);
        sendBroadcast(i);
      }
      // The save runs on this same worker thread, so the next queued request waits until it
      // finishes.
      if (saveAfterExpanding)
        savePlaylist(result, saveAs);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, sourcePlaylistId);
    }
  }

  /**
   * Loads the stored playlist named in the intent. On success it broadcasts PLAYLIST_LOADED;
   * otherwise it broadcasts PLAYLIST_NOT_LOADED with the status that explains why, or an error
   * broadcast if the request was cancelled.
   */
  private void handleActionLoad(Intent intent)
  {
    setStatus(PlaylistStatus.LOADING);
    String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
    long maxAge = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if ((fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    Playlist thePlaylist = loadPlaylist(fileName, maxAge);
    // A cancel seen at any point during the load wins over the load's result, even when the
    // playlist was read.
    if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
    {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if (thePlaylist == null)
    {
      Intent i = new Intent();
      i.setAction("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", this.status.name());
      i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
      sendBroadcast(i);
      return;
    }
    Intent i = new Intent();
    i.setAction("com.mivorio.dev640835.app635264.Audio163770.PlaylistManager.broadcast.PLAYLIST_LOADED");
    i.addCategory("android.intent.category.DEFAULT");
    // Published before the broadcast so receivers reading getCurrentPlaylist get the loaded
    // playlist.
    currentPlaylist = thePlaylist;
    i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
    sendBroadcast(i);
  }
}
