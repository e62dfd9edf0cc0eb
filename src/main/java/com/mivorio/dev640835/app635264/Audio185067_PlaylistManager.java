/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's outcome is kept as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through the static readers. A load reads a saved
 * playlist file, accepts it only if its timestamp is within a maximum age, and makes it the
 * process-wide current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources and can save it afterwards, and a save writes the current playlist to a
 * file; results of all three go out as broadcasts with the default category. A cancel intent is
 * acted on in onStartCommand, before it is queued, so it can reach a loader or expander that is
 * still working.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185067_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last written status; the static readers
     * use it, so the status can be read while no service instance exists.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager";
    private static final String STATUS_KEY ="STATUS";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Actions a client puts on the intent that starts the service; CANCEL is acted on in
     * onStartCommand, the other three in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio185067.PlaylistManager.action.SAVE";
    /**
     * Extra keys used both on request intents and on the broadcasts sent back to receivers.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    /**
     * Static so the loaded or expanded playlist outlives the service instance, which an
     * IntentService stops once its queue is empty; expand and save take their input from it.
     */
    private static Playlist currentPlaylist = null; 
    
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to writeStatus; broadcasts report it in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander currently in use, kept in fields so a cancel or onDestroy can reach
     * it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio185067_PlaylistManager() {
        super("Audio185067_PlaylistManager");
    }
    
    /**
     * These checks read the persisted status, so they reflect the last status written even when no
     * instance is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
   }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when the key has never been written; a stored value that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                s = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override 
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still being handled. It sets the flag, marks the loader cancelled,
     * cancels the expander and stops the service; the intent is still passed to the superclass and
     * is queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued request on the worker thread; each branch writes its starting status
     * first, so readStatus shows the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than one day (86,400,000 ms) is
                // rejected as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                if ((filename != null) && (!"".equals(filename))) {
                    p = loadPlaylist(filename, maxAge);
                    // The cancel flag and both workers are checked after loading because a cancel
                    // may arrive while loadPlaylist is blocked; a cancelled load reports
                    // CANCELLED_LOADING instead of a result.
                    if ((cancelled == false) && ((loader == null) || (loader.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false))) {
                        if (p != null) {
                            if (p != null) {      
                                final Intent broadcastIntent = new Intent();                    
                                broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only on success, so a failed load
                                // leaves the previous one in place.
                                currentPlaylist = p;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();                    
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist wrote, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }                    
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty file name fails before any file is touched.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot change the source
                // partway through.
                final Playlist src = currentPlaylist;
                String srcId = null;
                if (src != null) {
                    srcId = src.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a non-empty file name;
                    // savePlaylist also rejects a null name.
                    final boolean save = ((("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    String[] title = null, description = null, file = null, type = null;
                    Playlist expanded = null;
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, src.id);
                        return;
                    } else if (src != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, track types.
                                file = resources.getStringArray(filesId);
                                title = resources.getStringArray(titlesId);
                                description = resources.getStringArray(descriptionsId);
                                type = resources.getStringArray(trackTypesId);
                                // The folder is copied from the source so the expanded playlist
                                // keeps it.
                                expander.folder = src.folder;
                                expanded = expander.expand(file, title, description, type).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand is never
                    // published even if build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, srcId);
                    } else if (expanded != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();                    
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as current before the
                            // broadcast, so a receiver calling getCurrentPlaylist already sees it.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) savePlaylist(expanded, filename);
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, srcId);
                    }
                } else {
                    // With no current playlist there is nothing to expand from.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if it is
                // null or the name is null or empty.
                final Playlist active = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(active, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * Stops a loader or expander that is still running or pending. A loader is left alone while
     * status is SAVING, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) expander.cancel();
        super.onDestroy();
    }

    /**
     * Updates the field and commits to preferences synchronously on the calling thread, so
     * readStatus elsewhere sees the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_KEY, s.name());
                spe.commit();
            }
        }
    }

    /**
     * Reports the current status plus whichever of filename and playlist id is non-null; callers
     * pass null for what they don't have.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();                    
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Calls load first to get the saved timestamp and reads the playlist only if its age passes.
     * Failure or cancellation returns null, with the written status telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled() == false) && (loader.hasFailed() == false)) {
                    // a non-positive max age accepts a saved playlist of any age
                    long age = currentTime - loader.timestamp;
                    // Example: with maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE;
                    // a negative age, from a timestamp later than now, is also rejected.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        p = loader.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException nf) {
                // A missing file becomes NOT_FOUND rather than ERROR_LOADING, so receivers can
                // tell the two apart.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return p;
    }

    /**
     * Writes p to filename through a loader built from it; the loader field is replaced, and
     * onDestroy sees SAVING and leaves it alone.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && ("".equals(filename) == false)) {
            writeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();                    
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }                        
        }
        // Reached for a null playlist, a null or empty name, or an IOException from save.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
