/*
 * Runs playlist work as an IntentService: load, expand and save intents are handled one at a time
 * on its worker thread, and each outcome is reported as a broadcast. A static current playlist
 * links the steps, since a load or expand replaces it and expand and save read it. Each status
 * change is also written to SharedPreferences, so other components can query progress through
 * readStatus and the is… helpers without binding to the service. Cancel is caught in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the running loader or
 * expander, because a queued intent would only run after the current work finished.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174874_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by outside callers through the static accessors; it is replaced
	 * only after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Preferences file and key holding the name of the latest PlaylistStatus; readStatus parses it
     * back with valueOf, so only enum names may be stored here.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions dispatched in onHandleIntent; ACTION_CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast built in this class carries CATEGORY_DEFAULT, so receivers must filter on
     * that category as well as the action.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio174874.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio174874_PlaylistManager() {
        super("Audio174874_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
	 * leaves the reason in status. A cancelled or failed loader that throws nothing leaves the
	 * status the caller set, normally LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the load starts, so the age is measured from the moment the request
                // began, not from when reading ended.
                final long now = System.currentTimeMillis();
                fileTask.load(Audio174874_PlaylistManager.this, filename);
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    // Playlist load cancelled or failed, so don't do anything.
                }
                else {
                    final long fileLoadDate = fileTask.timestamp;
                    final long timeSinceSaved = now - fileLoadDate;
                    // A maxAge of zero or less turns the age check off. A negative age means the
                    // timestamp lies in the future and also counts as stale. Example: with maxAge
                    // 86,400,000 ms and a file saved 90,000,000 ms ago, the file is STALE and the
                    // result stays null.
                    if (maxAgeMilliSecs > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileTask.read(Audio174874_PlaylistManager.this);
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

        return result;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException. The value lasts until the next setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Success sets SAVED and
     * broadcasts the filename; every other path ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            Audio174874_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(Audio174874_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;

                // Broadcast to indicate playlist is saved
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio174874_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Using one flag means a rejected argument and an IOException during save both reach this
        // single error report.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }
    /**
     * The in-memory field feeds broadcastError, so the status must be set before any error
     * broadcast. commit writes synchronously, so readStatus sees the value before the next
     * broadcast goes out.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Store status in SharedPreferences.
        final SharedPreferences prefs = Audio174874_PlaylistManager.this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must expect
     * either one to be missing.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio174874_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the stored status rather than the service, so they work from any component
     * even when the service is not running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
       final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
        // A loader is left running while saving, so that a save can finish during shutdown; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING){
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

	@Override
	protected void onHandleIntent(final Intent intent) {
        // Intents arrive one at a time on the worker thread, so a LOAD, EXPAND or SAVE never
        // overlaps another.
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms. An extra of 0 disables the
                // staleness check in loadPlaylist.
                long maxAgeMilliSecs = 1000L * 60L * 60L * 24L; // Playlists must be one day old or less by default
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation wins even when a playlist was read, so a cancelled load never
                    // replaces currentPlaylist.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast to indicate playlist is loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio174874_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Set the loaded playlist as current
                            broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast to indicate playlist NOT loaded. Include the reason.
                        final Intent broadcastIntent = new Intent();
                        // The status extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        broadcastIntent.setAction(Audio174874_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
				// none set, it fails straight away with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;

                    // A missing extra yields 0, which getStringArray cannot resolve, so callers
                    // must supply all four array resource IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =  intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. In that case savePlaylist runs later and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // This catches a cancel that arrived before expansion began; status is then
                    // CANCELLED_EXPANDING, which the check below uses to avoid a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // Already reported above, so it falls through without broadcasting again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding was already reported above.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Broadcast to indicate playlist is expanded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio174874_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before any save, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist; // Set the just expanded playlist as current and then include its ID in the broadcast
                            broadcastIntent.putExtra(Audio174874_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners see status move
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. If no playlist is current, the status
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =  intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing because cancelled was set in onStartCommand method
            }
		}
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to act here because onHandleIntent would only reach the CANCEL intent after
        // the running job ended. The super call still queues the intent, and onHandleIntent then
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
