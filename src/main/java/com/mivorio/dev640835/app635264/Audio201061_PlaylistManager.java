/*
 * Runs playlist work one intent at a time on the IntentService's background thread. A LOAD intent
 * reads a saved playlist and checks its age. An EXPAND intent builds a new playlist from the
 * current one plus four string-array resources and can then save it, and a SAVE intent writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, so other components can query it through the static helpers, and each outcome is
 * sent as a broadcast with filename, status or playlist id extras. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by flagging the live loader and expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio201061_PlaylistManager extends IntentService {
    /**
     * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark the
     * loader of the current load or save as cancelled; volatile makes the new reference visible
     * across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; it is checked after a load finishes and
     * before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it as their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance between intents; EXPAND and SAVE read it, and
     * LOAD and EXPAND replace it when they succeed.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the saved playlist only if the loader finished without being cancelled or failing
     * and the file's timestamp is within maxAgeMillisecs of now. Otherwise it returns null, with
     * STALE, NOT_FOUND or ERROR_LOADING giving the reason. Example: a max age of 86400000 and a
     * file saved 90000000 ms ago gives an age above the maximum, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before the load, so the time the load takes does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                // A negative age, from a timestamp later than now, counts as stale unless the max
                // age is non-positive.
                long ageMillisecs = now - loader.timestamp;
                // a non-positive max age means the saved playlist never goes stale
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException f) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when none is stored;
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences spf = c.getSharedPreferences("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager", 0);
        if (spf != null && spf.contains("STATUS")) {
            status = PlaylistStatus.valueOf(spf.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes pl to filename and broadcasts PLAYLIST_SAVED with that filename. A null playlist, a
     * null or empty filename, or an IOException instead sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                // This return skips the shared error path below, which both rejected input and a
                // failed save fall through to.
                return;
            } catch (IOException ei) {
                ei.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences spf = getSharedPreferences("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager", 0);
        if (spf != null) {
            SharedPreferences.Editor ed = spf.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * Context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio201061_PlaylistManager() {
        super("Audio201061_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled unless a save is in progress, so a running save is not
        // flagged cancelled; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The max age defaults to 86400000 ms, which is 24 hours, when the extra is absent.
            if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrives is discarded and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers can
                            // fetch it through getCurrentPlaylist.
                            currentPlaylist = pl;
                            i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // The status extra carries the reason the load gave no playlist, such as
                        // STALE or NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPl = currentPlaylist;
                String filename = null;
                String playlistId = null;
                if (originalPl != null) {
                    playlistId = originalPl.id;
                    // Each extra names a string-array resource; the four arrays are read below and
                    // passed together to the expander.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    boolean shouldPersist = false;
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        shouldPersist = true;
                    }
                    Playlist expPl = null;
                    // A CANCEL that has already arrived skips reading the resources and building
                    // the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPl.id);
                        return;
                    } else if (originalPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(originalPl.id, originalPl.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id and title (given
                                // to the constructor) and this metadata.
                                expander.description = originalPl.description;
                                expander.imageUrl = originalPl.imageUrl;
                                expander.author = originalPl.author;
                                expander.link = originalPl.link;
                                expPl = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any playlist already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expPl != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expPl;
                            i.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expPl.id);
                            sendBroadcast(i);
                        }
                        // The save reports its own outcome with a separate PLAYLIST_SAVED or ERROR
                        // broadcast after PLAYLIST_EXPANDED.
                        if (shouldPersist) {
                            savePlaylist(expPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                savePlaylist(pl, filename);
            } else if ("com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
        // earlier LOAD or EXPAND is still running on the worker thread. stopSelf() without a start
        // id stops the service regardless of other started requests.
        if (intent != null && "com.mivorio.dev640835.app635264.Audio201061.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();

        }
        // The super call still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
