/*
 * An IntentService that loads, expands and saves a single static playlist on its worker thread,
 * one queued intent at a time. Each step writes a PlaylistStatus both to a field and to private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as broadcasts that carry the filename or playlist id. EXPAND and SAVE operate on
 * whatever current_playlist holds, so a successful LOAD or a setCurrentPlaylist call must come
 * first. Cancel intents are caught in onStartCommand on the main thread and set flags that the
 * worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio163767_PlaylistManager extends IntentService {

    /* intentions to Service (background tasks) */
    /** cancellation **/
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.CANCEL";
    /** loads the current Playlist from internal storage **/
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.LOAD";
    /** as background service to augment the current Playlist by expanding resource-ids (and maybe save) **/
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.EXPAND";
    /** saves current Playlist to internal storage **/
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.action.SAVE";

    /* input parameters for background tasks (in the Service) */
    /** which file to read/write from / to in internal storage **/
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    /** the playlist id **/
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    /** using extra The resource-id of the string array containing local resource-ids used in the PlaylistExpander **/
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    /** using extra The resource-id of the string array containing string-resource-ids used in the PlaylistExpander **/
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    /** using extra The resource-id of the string array containing string-resource-ids used in the PlaylistExpander **/
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** using extra The resource-id of the string array containing the track types used in the PlaylistExpander **/
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** using extra max age in msecs that a "saved" playlist can be before it is considered "stale" **/
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** whether the expanded playlist is saved to the given file **/
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* output parameters in Broadcasts (coming from the Service) */
    /** for internal storage filenames in Broadcasts **/
    public static final String EXTRA_BROADCAST_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    /** for playlist_ids in Broadcasts **/
    public static final String EXTRA_BROADCAST_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    /** for status in Broadcasts **/
    public static final String EXTRA_BROADCAST_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";


    /** current playlist **/
    private static Playlist current_playlist;




    /**
     * Set on the main thread in onStartCommand and read on the worker thread, which is why it is
     * volatile. Nothing in this class resets it to false, so after a cancel every later LOAD or
     * EXPAND in this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The status of the last operation; broadcastError and the NOT_LOADED broadcast copy its name
     * into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save, so cancel and onDestroy only reach the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created only by EXPAND and kept so that a cancel can stop an expansion that is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio163767_PlaylistManager() {
        super("Audio163767_PlaylistManager");
    }

    /** gets the current playlist **/
    static Playlist getCurrentPlaylist() {
        return current_playlist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its timestamp is
     * within the age limit; otherwise it returns null. Stale files set STALE, missing files set
     * NOT_FOUND and other IO errors set ERROR_LOADING. A cancelled or failed loader leaves the
     * status as the caller set it (LOADING).
     */
    private Playlist loadFromFile(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load starts, so time spent loading does not count
                // toward the age.
                long now_secs = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    //cancelled or failed - nothing loaded
                }
                else {
                    long age_secs = now_secs - loader.timestamp;
                    // A max age of zero or less turns the check off. A timestamp in the future
                    // (negative age) also counts as stale. Example: a max of 86400000 and an age
                    // of 90000000 set STALE, and the file is not read.
                    if (max_age_millisecs > 0 && (age_secs < 0 || age_secs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { //age is okay
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without access to a running service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. Enum.valueOf throws on any
     * string that is not a constant name; setStatus only writes name(), so stored values
     * round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Seeds the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        current_playlist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                sendBroadcast(broadcast_intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        //if we got this far then error occurred - broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** set the status of the last playlist activity; writes the status to the service SharedPreferences **/
    private void setStatus(PlaylistStatus new_status) {
        // The field and the preference are updated together. commit() writes synchronously, so a
        // readStatus call made afterwards sees the new value.
        status = new_status;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", new_status.name());
                spe.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must call setStatus before this.
     * The filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcast_intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a loader still pending or running is flagged, and this is done by setting its state
        // directly. An expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) { //a save in progress is not cancelled
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day in milliseconds (24*60*60*1000); the value is in
                // milliseconds despite the variable name.
                final long max_age_secs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded_playlist = loadFromFile(filename, max_age_secs);
                    // Cancellation is checked after loading returns, so a cancel discards even a
                    // successfully read playlist, and current_playlist stays unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (loaded_playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // current_playlist is replaced only by a successful load, before
                            // receivers hear of it.
                            current_playlist = loaded_playlist;
                            broadcast_intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        }
                        else { //missing, stale or unreadable save file
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast_intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                            broadcast_intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static current playlist; when it is null, the request ends
                // in ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = current_playlist;
                String playlist_id = null;
                if (playlist != null) {
                    playlist_id = playlist.id;
                    Playlist expanded_playlist = null;
                    // All four ids must name string arrays. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, such as the default 0.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String save_playlist_file = intent.getStringExtra(EXTRA_FILENAME);
                    // The save runs only when the flag is true and the filename is not empty. A
                    // missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save_playlist_filename = !"".equals(save_playlist_file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel arriving
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);
                                // The source playlist's description, author and image carry over
                                // into the expanded copy.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expanded_playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancel already reported above is skipped here so it is not broadcast
                    // twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        //already reported as cancelled above
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) { //maybe error occurred while expanding
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded_playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.mivorio.dev640835.app635264.Audio163767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // current_playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the expanded list.
                            current_playlist = expanded_playlist;
                            broadcast_intent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expanded_playlist.id);
                            sendBroadcast(broadcast_intent);
                        }
                        //save playlist if required
                        if (save_playlist_filename) {
                            // The save follows the EXPANDED broadcast, so the status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded_playlist, save_playlist_file);
                        }
                    }
                    else {
                        // Reached when resources or the expander were unavailable, or when build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current_playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }
}
