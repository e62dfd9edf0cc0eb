/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND, SAVE and CANCEL intents,
 * and reports each outcome by broadcast. LOAD reads a saved playlist into the static
 * currentPlaylist. EXPAND builds a fuller playlist from currentPlaylist plus string-array
 * resources and can then save it. SAVE writes currentPlaylist to a file, so EXPAND and SAVE act on
 * whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Every status change is
 * committed to shared preferences, so other components can poll progress through the static read
 * methods. CANCEL is caught in onStartCommand on the main thread and reaches the running loader or
 * expander through the volatile fields.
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

public class Audio174876_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences; volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load or save, and kept in a field so onStartCommand and onDestroy can mark
     * the running loader cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio174876_PlaylistManager() {
        super("Audio174876_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the stored playlist loads and is young enough; it records STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, but sets no status when the loader reports cancelled or failed,
     * leaving LOADING in place.
     */
    private Playlist loadPlaylist(String strFilename, long ltMaxAgeMillisecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before load() runs, so time spent loading is not counted in
                // the playlist's age.
                long ltCurrentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, strFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ltAgeMillisecs = ltCurrentTimeMillis - playlistStore.timestamp;
                    // A max age of 0 or less turns the check off. With max age 5,000 and a
                    // timestamp 8,000 ms before now, age 8,000 exceeds 5,000 and the result is
                    // STALE and null; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if (ltMaxAgeMillisecs > 0 && (ltAgeMillisecs < 0 || ltAgeMillisecs > ltMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus committed, so any component with a context can check
     * progress; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "com.mivorio.dev640835.app635264.Audio174876.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
     * error broadcast, and so does an IOException from save(). Success reports SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String strFilename) {
        if (playlist != null && strFilename != null && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, strFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", strFilename);
                    sendBroadcast(intent);
                    // Returning here skips the error reporting at the end of the method.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(strFilename, null);
    }

    /**
     * Uses commit(), a synchronous write, so a readStatus call made after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev640835.app635264.Audio174876.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the failure status first.
     */
    private void broadcastError(String strFilename, String strPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
        if (strFilename != null) {
            intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", strFilename);
        }
        if (strPlaylistId != null) {
            intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", strPlaylistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if that's happening:
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String strFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // The default max age is 86,400,000 ms, that is 24 hours.
                long ltMaxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (strFilename != null && !"".equals(strFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(strFilename, ltMaxAgeMillisecs);
                    // Cancellation can come from the flag, the loader or the expander. Any one of
                    // them turns a finished load into CANCELLED_LOADING, and the loaded playlist
                    // is dropped.
                    if ((cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", strFilename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed or was
                            // cancelled without an exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", strFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist modelToExpand = currentPlaylist;
                String strPlaylistId = null;
                String[] audioTitles;
                String[] audioDescriptions;
                String[] trackTypes;
                Playlist expandedPlaylist;
                if (modelToExpand != null) {
                    strPlaylistId = modelToExpand.id;
                    // Each resource id defaults to 0 when the extra is missing and is passed
                    // unchanged to getStringArray.
                    int intFilesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intTitlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intDescriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intMediaTypesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String strFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes the empty-string test. savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean writeToFile = (!"".equals(strFilename) && intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL handled before this point ends the intent before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, modelToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else if (modelToExpand != null) {
                        // Load the lists of audio files, titles, descriptions and media types from resources:
                        audioTitles = null;
                        audioDescriptions = null;
                        trackTypes = null;
                        Resources res = null;
                        res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    modelToExpand.id, modelToExpand.title);
                            if (playlistExpander != null) {
                                String[] audioFiles = res.getStringArray(intFilesResId);
                                audioTitles = res.getStringArray(intTitlesResId);
                                audioDescriptions = res.getStringArray(intDescriptionsResId);
                                trackTypes = res.getStringArray(intMediaTypesResId);
                                playlistExpander.description = modelToExpand.description;
                                playlistExpander.author = modelToExpand.author;
                                playlistExpander.imageUrl = modelToExpand.imageUrl;
                                // The four arrays go to the expander together, and the
                                // description, author and image URL are copied from the model
                                // first so build() carries them over.
                                expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander's own cancellation wins over any result it produced.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, and savePlaylist then replaces
                        // EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                        if (writeToFile) {
                            savePlaylist(expandedPlaylist, strFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String strFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, strFilename);
            } else if ("com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while an
        // earlier intent is still being handled instead of waiting behind it in the queue.
        if (intent != null && "com.mivorio.dev640835.app635264.Audio174876.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
