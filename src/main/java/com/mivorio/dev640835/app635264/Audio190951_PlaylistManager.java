/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent picks the job from the intent action. LOAD reads a
 * playlist file through PlaylistLoader and checks its age. EXPAND builds a larger playlist from
 * string-array resources, starting from the static currentPlaylist. SAVE writes that playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in SharedPreferences, and the
 * static helpers read it back from there. CANCEL is handled in onStartCommand, on the main thread,
 * so it can set flags that the worker checks while it is still busy with an earlier intent.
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

public class Audio190951_PlaylistManager extends IntentService {
    //Intents which this service responds to
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.action.SAVE";

    //Broadcasts which this service sends.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager.broadcast.ERROR";

    //Intent parameters/extra items keys
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file and key under which setStatus stores the enum name of the latest
     * status; readStatus parses it back.
     */
    private static final String PREF_SETTINGS = "com.mivorio.dev640835.app635264.Audio190951.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so getCurrentPlaylist can read it without a service instance; a successful LOAD or
     * EXPAND replaces it, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFileStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    public Audio190951_PlaylistManager() {
        super("Audio190951_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and the stored
     * timestamp is within maxAgeMillis; otherwise it returns null. It sets status to STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, and leaves it unchanged (LOADING) on cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFileStore = new Playlist.PlaylistLoader();
        if (playlistFileStore != null) {
            try {
                // Captured before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFileStore.load(this, filename);
                if (playlistFileStore.isCancelled() || playlistFileStore.hasFailed()) {
                    //dont continue
                } else {
                    long diff = now - playlistFileStore.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives
                    // diff > max, so STALE and null; a maxAgeMillis of 0 or less skips the age
                    // check entirely.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) { //< 0 if the stored time lies in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast
     * without touching any file. A successful save moves the status SAVING → SAVED and broadcasts
     * BROADCAST_PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        if ((thePlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); //unable to save	
        } else {
            setStatus(PlaylistStatus.SAVING);
            //save to file
            playlistFileStore = new Playlist.PlaylistLoader(thePlaylist);
            if (playlistFileStore != null) {
                try {
                    playlistFileStore.save(this, filename);
                    setStatus( PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio190951_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null); //unable to save playlist
                }
            }
        }        
    }

    /**
     * commit writes synchronously on the worker thread, so the readStatus helpers see the new
     * value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREF_SETTINGS, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefWriter = pref.edit();
            if (prefWriter != null) {
                prefWriter.putString(PREF_STATUS, newStatus.name());
                prefWriter.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred, which is why
     * every caller calls setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio190951_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_FILENAME, filename);	
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * query them without holding the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is running, while the expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) { //don't cancel in the middle of a save
            if ((playlistFileStore != null) && (playlistFileStore.isPending() || playlistFileStore.isRunning())) {
                playlistFileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //one day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still discarded if a cancel arrived meanwhile.
                    if (cancelled || (playlistFileStore != null && playlistFileStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); //loading cancelled	
                    } else if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio190951_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = thePlaylist;
                            broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed without being cancelled.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio190951_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); //no filename set for playlist
                }		
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist thePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;
                if (thePlaylist != null) {
                    originalPlaylistId = thePlaylist.id;
                    // A missing extra leaves 0, which getStringArray cannot resolve, so it throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set, savePlaylist
                    // receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        //dont continue
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId); //expanding playlist cancelled					
                        return;
                    } else if (thePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title; author
                            // and imageUrl are copied over just below.
                            playlistExpander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = thePlaylist.author;
                                playlistExpander.imageUrl = thePlaylist.imageUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        //error
                    }

                    // A null expander (no resources) counts as not cancelled, so it reaches the
                    // ERROR_EXPANDING branch because expandedPlaylist stays null.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) { //not cancelled
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio190951_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, which carries the expanded playlist's id.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(Audio190951_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED → SAVING → SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId); //expanding playlist failed
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId); //expanding playlist cancelled		
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); //no current playlist to expand
                } 
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist turns this SAVING into ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist activePlaylist = currentPlaylist;
                savePlaylist(activePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //ignore here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {						
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFileStore != null) {
                    playlistFileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } 
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to super and queued, but onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
