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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so the fields that both threads touch are
 * volatile.
 */
public class Audio182208_PlaylistManager extends IntentService {
    // A reference to the current playlist
    private static Playlist currentPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;


    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status is read from shared preferences rather than the service, so this works whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus readStatus = readStatus(context);
        if (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING) { loadingOrExpanding = true; }
        return loadingOrExpanding;
    }


    /**
     * EXPANDING counts here because an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus readStatus = readStatus(context);
        if (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING) { result = true; }
        return result;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String readName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(readName);
            }
        }

        return readStatus;
    }

    /**
     * Default constructor. Calls constructor for IntentService with simple name of this class.
     */
    public Audio182208_PlaylistManager() {
        super("Audio182208_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // If there is a loader and it is still working, make damned sure that it stops working.
        // Unless we're saving a playlist, in which case, we allow it to finish regardless.
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped by setting its state directly, while the expander is cancelled
            // regardless of status.
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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


    /**
     * Handles requests to load, expand and save playlists. The outcome of each operation is
     * stored as a status in shared preferences and reported through broadcasts:
     * PLAYLIST_LOADED, PLAYLIST_EXPANDED and PLAYLIST_SAVED on success,
     * PLAYLIST_NOT_LOADED and ERROR (with the status in EXTRA_STATUS) otherwise.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Skip processing if the intent is null
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                // By default, the age of the file must be less than 24 hours (86400000 milliseconds)
                long maxAge = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));

                // If we're good to go to load a file, do it. Otherwise, send back some error status.
                if (filename != null && !"".equals(filename)) {
                    // Only report the result if neither the service nor the loader or the
                    // expander has been cancelled.
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, because a CANCEL can arrive
                    // on the main thread while the load runs.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Store the pointer to the loaded playlist
                                currentPlaylist = loaded;
                                // Add playlist file name to intent
                                loadedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Notify the UI that the load operation failed
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when open failed without throwing.
                            errorIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(errorIntent);
                        }
                    } else {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once; broadcastError then leaves out
                    // the FILENAME extra when it is null.
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Let's see if there is a playlist waiting to be expanded
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Each resource id defaults to 0, which names no resource, so callers must
                    // supply all four arrays.
                    int filesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
                    boolean afterSave = false;
                    // A null filename still reads the flag, and savePlaylist then fails with
                    // ERROR_SAVING. Only an empty filename turns saving off.
                    if (!"".equals(saveFilename)) {
                        afterSave = intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    boolean cancelledBeforeExpand = cancelled;
                    if (cancelledBeforeExpand) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // We have the expanded playlist at this point.
                    if (!cancelledBeforeExpand && expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status is stored before the broadcast, so receivers that call
                        // readStatus see EXPANDED.
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the pointer to the expanded playlist
                            currentPlaylist = expandedPlaylist;
                            // Add playlist ID to intent
                            expandedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (afterSave) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else if (!cancelledBeforeExpand) {
                        // Notify the UI that the expand operation failed
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so a cancel takes effect while a LOAD or EXPAND is still
            // running on the worker thread. The intent is still passed to super and later reaches
            // the empty CANCEL branch.
            if ("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Since the stop request has been received and processed, we can stop the service now
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Writes a string representing the current status out to shared preferences.
     */
    private void saveStatus(PlaylistStatus _status) {
        // The in-memory copy is what broadcastError and the PLAYLIST_NOT_LOADED broadcast report.
        status = _status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the time spent opening is not counted against
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If loading was cancelled or failed, do nothing else
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                } else {
                    long fileTime = playlistFile.timestamp;
                    long timeDifference = currentTime - fileTime;
                    // If the max age parameter was set to zero or less,
                    if (maxAge <= 0) {
                        // then we can read any file, no matter how old or new it is. So we
                        // just use the file.
                        loaded = playlistFile.read(this);
                        saveStatus(PlaylistStatus.FRESH);
                    } else {
                        // Otherwise if the difference between the current time and the file's
                        // recorded time is less than zero (the file's time lies in the future)
                        // or the difference is greater than the max age value,
                        if (timeDifference < 0 || timeDifference > maxAge) {
                            // then it is too old and we have to raise the standard error action
                            saveStatus(PlaylistStatus.STALE);
                        // otherwise, it must be new enough, so we open it for reading.
                        } else {
                            loaded = playlistFile.read(this);
                            saveStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is stored before the writer is assigned, so onDestroy, seeing SAVING, leaves
            // the write to finish.
            saveStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);

                    // Inform listeners that the playlist has been saved
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store filename in extra
                    saveIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(saveIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    // Send an error broadcast.
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev640835.app635264.Audio182208.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the current status and the playlist file name to the intent
        errorIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

}
