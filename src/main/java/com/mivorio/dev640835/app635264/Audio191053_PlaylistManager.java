/*
 * Loads, expands and saves one playlist on the IntentService worker thread. The playlist is kept
 * in a static field that other code in the package reads through getCurrentPlaylist. Each action
 * first writes a status to private SharedPreferences, so readStatus and the isXxx helpers can
 * query progress from any component. Results go out as broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR with the status and a filename
 * or playlist id. EXPAND works on whatever LOAD, an earlier EXPAND or setCurrentPlaylist stored,
 * and can chain a save. CANCEL is acted on in onStartCommand, which sets a flag and cancels the
 * running loader or expander.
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

public class Audio191053_PlaylistManager
    extends IntentService
{
    /**
     * Replaced on each load and save, and read from onStartCommand and onDestroy on the main
     * thread while onHandleIntent runs on the worker thread; volatile makes the newest object
     * visible to both.
     */
    private volatile Playlist.PlaylistLoader   loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and onDestroy read this field
     * rather than the stored preference.
     */
    private volatile PlaylistStatus            status   = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand writes this, so once a CANCEL arrives it stays true for the life of this
     * service instance; it is checked after a load and before an expansion.
     */
    private volatile boolean                   cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with every caller of the
     * static accessors while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio191053_PlaylistManager() {
        super("Audio191053_PlaylistManager");
    }

    /* Static accessors for the current playlist and the stored status */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored preference rather than the instance field, so they work from
     * any ContextWrapper, even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is
     * fresh enough; otherwise it returns null. If the loader cancels or fails without throwing,
     * the status stays LOADING. A max_age_in_millis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_in_millis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = (now - this.loader.timestamp);
                    // Example: with the default limit of 86,400,000 ms and a file stamped 25 hours
                    // earlier, age is 90,000,000, which exceeds the limit, so the result is STALE
                    // and null. A negative age, meaning a timestamp in the future, also counts as
                    // stale.
                    if ((max_age_in_millis > 0L) && ((age < 0L) || (age > max_age_in_millis))) {
                        /* Playlist is stale - don't use it */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * ok turns true only when save returns without throwing. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
     * filename, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !("").equals(filename)) {
            // With SAVING recorded before the save begins, onDestroy leaves the loader running, so
            // a save in progress is not cut short.
            setStatus(PlaylistStatus.SAVING);
            // Replacing this.loader also retargets a CANCEL in onStartCommand at this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                    {
                        Intent intent;

                        intent = new Intent();
                        if (intent != null) {
                            intent.setAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            /* Bad filename, can't save to it */
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus name, as
     * setStatus writes it, because valueOf throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null &&
            sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus new_status) {
        SharedPreferences.Editor editor = null;

        this.status = new_status;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from this.status, so callers set the status before calling; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent intent;

        intent = new Intent();
        if (intent != null) {
            intent.setAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", this.status.name());
            if (filename != null) {
                intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlist_id != null) {
                intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
            }
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /* Cleanup */
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() ||
                    this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() ||
                this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long max_age_in_millis = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

                /* Only load from intent-supplied filename */
                if (filename != null &&
                    !("").equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age_in_millis);
                    // Cancellation is checked after the load returns and takes precedence, so even
                    // a successfully read playlist is dropped and never stored.
                    if (this.cancelled ||
                        ((this.loader != null) && (this.loader.isCancelled())) ||
                        ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent local_intent = null;

                            if (playlist != null) {
                                local_intent = new Intent();
                                if (local_intent != null) {
                                    local_intent.setAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    local_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The playlist is stored before the broadcast goes out, so
                                    // receivers can fetch it at once through getCurrentPlaylist.
                                    setCurrentPlaylist(playlist);
                                    local_intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(local_intent);
                                }
                            }
                        }
                        else {
                            Intent local_intent = null;

                            local_intent = new Intent();
                            if (local_intent != null) {
                                local_intent.setAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                local_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status tells receivers why loading failed: STALE, NOT_FOUND
                                // or ERROR_LOADING, or still LOADING when the loader failed
                                // without throwing.
                                local_intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", this.status.name());
                                local_intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(local_intent);
                            }
                        }
                    }
                } else {
                    /* Must provide a filename */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.EXPAND".equals(action)) {
                boolean                  save_after_expanding = false;
                Playlist                 expanded_playlist    = null;
                final Playlist           playlist_to_expand   = getCurrentPlaylist();
                // The id is captured before any work, so error broadcasts sent after a failed
                // expansion can still name the playlist.
                final String             playlist_id          = ((playlist_to_expand != null) ? playlist_to_expand.id : null);
                setStatus(PlaylistStatus.EXPANDING);
                if (playlist_to_expand != null) {
                    // The four ids default to 0, so the caller must supply every array resource;
                    // getStringArray is called on each of them.
                    final int    filesResId        = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int    titlesResId       = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int    descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int    trackTypesResId   = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename          = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing, null filename does not, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save_after_expanding = intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // This is checked before any resources are read, so a cancel that arrived
                    // earlier skips the expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_to_expand.id);
                        return;
                    }
                    else if (playlist_to_expand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.title);
                            if (this.expander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                // Description, author and link are copied from the source, so the
                                // built playlist keeps its metadata next to the expanded tracks.
                                this.expander.description = playlist_to_expand.description;
                                this.expander.author = playlist_to_expand.author;
                                this.expander.link = playlist_to_expand.link;
                                final Playlist.PlaylistExpander expanded = this.expander.expand(files, titles, descriptions, trackTypes);
                                expanded_playlist = expanded.build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence even when a playlist was built.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded_playlist != null) {
                            Intent local_intent = null;

                            local_intent = new Intent();
                            if (local_intent != null) {
                                local_intent.setAction("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                local_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so a later SAVE or EXPAND uses it.
                                setCurrentPlaylist(expanded_playlist);
                                local_intent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                                sendBroadcast(local_intent);
                            }
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // Without a current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.CANCEL".equals(action)) {
                /* Do nothing here */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        /* Cancel is handled here so it reaches work that is already running */
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio191053.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL intents are still passed to super and queued, and onHandleIntent does nothing
        // with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
