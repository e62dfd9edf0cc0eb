/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the job
 * by the intent action. Each job records its progress in the status field and in a private
 * SharedPreferences entry, so other code can poll it through readStatus and the is* helpers, and
 * each reports its outcome with a broadcast. The playlist that LOAD or EXPAND produces is kept in
 * the static currentPlaylist, and later EXPAND and SAVE intents read it from there, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent takes effect in onStartCommand, before it is
 * queued: it flags the service and cancels whichever loader or expander is active.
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

public class Audio185072_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared by later EXPAND and SAVE
     * requests; it is written by setCurrentPlaylist and by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted preference,
     * and the broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus   status   = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once it is set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean          cancelled;
    /**
     * Volatile because onStartCommand and onDestroy use these on the main thread while
     * onHandleIntent uses them on the worker thread; each holds the most recently created helper
     * and is not cleared after use.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio185072_PlaylistManager()
    {
        super("Audio185072_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued, so the cancel reaches a load or expand already
        // running on the worker thread; the intent still goes to super and later reaches
        // onHandleIntent, which does nothing with it.
        if(intent != null && "com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @SuppressWarnings("SameParameterValue")
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been stored yet; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS"))
            returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return returnValue;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need only a context,
     * not a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus tempStatus = readStatus(context);
        return (tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus tempStatus = readStatus(context);
        return (tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Stop unfinished loading and expanding; a save in progress is left to complete.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * @param intent the service starting intent
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and leaves the stored status unchanged.
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // Maximum playlist age in milliseconds, defaulting to 86,400,000 (24 hours); a
                // value of 0 or below turns off the age check in loadPlaylist.
                final long expiresMS = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // ERROR broadcast.
                if((filename != null) && !"".equals(filename))
                {
                    // Returns null unless the file loads without being cancelled or failing and is
                    // fresh enough; for stale, missing or unreadable files, loadPlaylist also sets
                    // the status itself.
                    final Playlist playlist = loadPlaylist(filename, expiresMS);

                    // Cancellation is checked after loading, through the service flag or either
                    // helper, so a cancelled load reports CANCELLED_LOADING and discards any
                    // playlist that was read; the expander here is whatever the last EXPAND left
                    // behind.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent data = new Intent();
                                data.setAction("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the shared
                                // playlist.
                                currentPlaylist = playlist;
                                data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(data);
                            }
                        }
                        else
                        {
                            final Intent data = new Intent();
                            data.setAction("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            data.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries what loadPlaylist left: STALE or NOT_FOUND,
                            // for example, or still LOADING when the loader failed without
                            // throwing.
                            data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
                            data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(data);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so the expansion and every later use of playlist.id
                // refer to the same object even if currentPlaylist changes.
                final Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    final Playlist expandedPlaylist;

                    final int trackFilesID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // The flag is sampled once so that the pre-expansion branch and the later
                    // check agree; a cancel that arrives during expansion is seen only through
                    // expander.isCancelled().
                    final boolean cancelledBeforeExpand = cancelled;
                    if(!cancelledBeforeExpand)
                        expandedPlaylist = expandPlaylist(playlist,
                                trackFilesID,
                                trackTitlesID,
                                trackDescriptionsID,
                                trackTypesID);
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    // The else-if below skips a cancel that was already reported before expansion,
                    // so it is not broadcast twice.
                    if(!cancelledBeforeExpand && !(expander != null && expander.isCancelled()))
                    {
                        if(expandedPlaylist != null)
                        {
                            // EXPANDED is committed before the broadcast so receivers calling
                            // readStatus see it.
                            setStatus(PlaylistStatus.EXPANDED);
                            if(expandedPlaylist != null)
                            {
                                final Intent data = new Intent();
                                data.setAction("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                data.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one only after a
                                // successful, uncancelled expansion.
                                currentPlaylist = expandedPlaylist;
                                data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(data);
                            }

                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and to SAVED or ERROR_SAVING.
                            if(saveAfterExpand)
                                savePlaylist(expandedPlaylist, filename);

                        }
                        else
                        {
                            // expandPlaylist returns null when getResources() gives null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                    else if(!cancelledBeforeExpand)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever playlist is currently shared; with none loaded, or with a
                // null or empty filename, savePlaylist reports ERROR_SAVING. The cancelled flag is
                // not consulted here.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads with a new loader stored in the field so that CANCEL can reach it, then reads the
     * playlist only if the loader's timestamp lies within expiresMS of the time the load started.
     */
    private Playlist loadPlaylist(String filename, long expiresMS)
    {
        Playlist returnValue = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // now is taken before the load, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    final long playlistAge = (now - loader.timestamp);
                    // Example: with expiresMS 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age is 90,000,000, so the status becomes STALE and null is returned. A
                    // negative age, from a timestamp later than now, is also STALE.
                    if(expiresMS <= 0 || (playlistAge >= 0 && playlistAge <= expiresMS))
                    {
                        returnValue = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * A successful save broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(!(playlist == null || filename == null || "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so a CANCEL in this window sets this loader's
            // state to CANCELLED; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent data = new Intent();
                data.setAction("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.broadcast.PLAYLIST_SAVED");
                data.addCategory(Intent.CATEGORY_DEFAULT);
                data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(data);

                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a new playlist from four string arrays read by resource ID, carrying over the
     * original's id, title, author, image URL, description and link.
     */
    private Playlist expandPlaylist(Playlist playlist, int trackFilesID, int trackTitlesID, int trackDescriptionsID, int trackTypesID)
    {
        Playlist returnValue = null;

        if(playlist != null)
        {
            final Resources resources = getResources();
            if(resources != null)
            {
                // The expander is kept in a field so a cancel can reach it during expand and
                // build.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if(expander != null)
                {
                final String[] trackFiles = resources.getStringArray(trackFilesID);
                final String[] trackTitles = resources.getStringArray(trackTitlesID);
                final String[] trackDescriptions = resources.getStringArray(trackDescriptionsID);
                final String[] trackTypes = resources.getStringArray(trackTypesID);

                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.link = playlist.link;
                // build() runs even if the expander was cancelled during expand; onHandleIntent
                // checks isCancelled afterwards and discards the result.
                final Playlist expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                returnValue = expandedPlaylist;}
            }
        }
        return returnValue;
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously on
     * the calling thread, unlike apply().
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        this.status = playlistStatus;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the specific error status before
     * calling; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id)
    {
        final Intent data = new Intent();
        data.setAction("com.mivorio.dev640835.app635264.Audio185072.PlaylistManager.broadcast.ERROR");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
        if(id != null)
            data.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(data);
    }

}
