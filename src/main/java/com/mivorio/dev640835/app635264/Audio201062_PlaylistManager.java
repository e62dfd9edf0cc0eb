/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intents on one
 * worker thread, and reports each outcome twice: as a status name in shared preferences and as a
 * broadcast. A static current playlist links the steps. LOAD sets it, EXPAND reads it and replaces
 * it with the expanded result, and SAVE writes it out, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread. It reaches
 * the busy worker through the volatile cancelled flag and the loader and expander fields.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step writes its status to shared preferences, so other components can read it through readStatus
 * without binding to this service.
 */
public class Audio201062_PlaylistManager extends IntentService {

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT. Their extras use keys under the
     * PlaylistManager.extra prefix, such as FILENAME, STATUS and PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file name and key under which setStatus stores the PlaylistStatus name;
     * readStatus turns it back into the enum with valueOf.
     */
    public static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance: an IntentService stops itself when its queue
     * empties, but the playlist stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status this instance set. broadcastError and the NOT_LOADED
     * broadcast send this copy, while other components read the preference copy.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by the worker before each load or save. onStartCommand and onDestroy read it from
     * other calls to mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent and never reset within this instance.
     */
    private volatile boolean cancelled;

    public Audio201062_PlaylistManager() {
        super("Audio201062_PlaylistManager");
        // UNKNOWN only in memory; the stored preference keeps whatever an earlier instance wrote
        // until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the
     * file's timestamp is within maxAgeMillis; a max age of zero or less turns the age check off.
     * A too-old or future timestamp gives null with STALE. A missing file gives NOT_FOUND and an
     * IOException gives ERROR_LOADING. A failed or cancelled loader returns null and leaves the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so the age is measured from the start of loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With the default 86400000 ms, a timestamp 90000000 ms old gives an age above
                    // the limit and STALE, and a timestamp later than now gives a negative age,
                    // also STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no instance has written the key. A stored name that is no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND sets EXPANDING before it checks for a current playlist, so this is briefly true even
     * for an expansion that then fails.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs only on the worker thread through onHandleIntent, loadPlaylist and savePlaylist. The
     * blocking commit therefore holds no UI work, and the value is stored before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent as the reason, so each caller sets the status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Writes the playlist through a loader that wraps it. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this loader's state untouched.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent. The CANCEL intent is still passed to
     * super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Leads to onDestroy, which cancels any loader or expander that is still pending or
            // running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 × 60 × 60 × 1000, one day) when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, because the cancel comes from the main thread
                    // while load runs. A cancelled load reports CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename gives ERROR_LOADING without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist last set by LOAD, EXPAND or setCurrentPlaylist. With none,
                // it reports ERROR_EXPANDING without a playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must be supplied: an absent extra reads as 0, which is not a
                    // valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename still passes this test, and savePlaylist then reports it as
                    // ERROR_SAVING.
                    boolean save = !"".equals(saveToFilename) &&
                            intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A cancel raised before expansion starts skips the resource reads altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Id and title come from the current playlist, and the lines below
                            // copy the rest of its metadata, so only the tracks come from the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                // expand and build run on this worker thread, and onStartCommand
                                // may call expander.cancel meanwhile.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrives during expand discards
                    // the expanded result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in LOAD, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so a SAVED or error broadcast
                        // follows separately, and the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, saveToFilename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, playlistId);
                    }
                } else {
                    // No current playlist: playlistId is still null, so the error broadcast has no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistId);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist; savePlaylist sets SAVING again and reports a
                // null playlist or filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev640835.app635264.Audio201062.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves a loader that is writing a file alone, while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
