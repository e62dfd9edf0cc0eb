/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported by broadcast and also recorded as a PlaylistStatus in shared
 * preferences, so other components can poll it through readStatus. Loading and expanding both
 * store their result in the static currentPlaylist. ACTION_EXPAND builds from that stored
 * playlist, so a load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the service and any loader or expander while
 * onHandleIntent is still busy.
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
 * An {@link IntentService} that loads, expands and saves playlists on a background thread.
 * Expanding builds the playlist from string array resources whose IDs are passed in the intent.
 */
public class Audio201058_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which setStatus stores the status enum's name and readStatus
	 * looks it up.
	 */
	private static final String PREF_FILE = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/* state */
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value given to setStatus; the error and not-loaded broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives between service instances; it is replaced by a successful
	 * load, a successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/* actions - commands to perform */
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.action.CANCEL";

	/* broadcasts - notification messages */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio201058.PlaylistManager.broadcast.ERROR";

	/* parameters */
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio201058_PlaylistManager() {
		super("Audio201058_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so stopping the service does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so ACTION_CANCEL
		// takes effect at once instead of waiting behind the current job; the queued cancel intent
		// then does nothing in onHandleIntent.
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
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING as an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, because the loader or service may have
					// been cancelled mid-load; that case becomes an error broadcast with
					// CANCELLED_LOADING rather than a not-loaded one.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The not-loaded broadcast carries the status set inside loadPlaylist
							// (STALE, NOT_FOUND, ERROR_LOADING and so on), so receivers can tell
							// why there is no playlist.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				String filename = null;

				Playlist playlist = null;
				// Snapshot of the static field, so the id, title, author and description all come
				// from one playlist even if setCurrentPlaylist runs meanwhile; playlistId is kept
				// for the error broadcasts.
				final Playlist defPlaylist = currentPlaylist;
				final String playlistId = defPlaylist != null ? defPlaylist.id : null;
				if (defPlaylist != null) {
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// still passes this test, but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defPlaylist.id);
					} else if (defPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(defPlaylist.id, defPlaylist.title);
							if (expander != null) {
								// A resource ID whose extra is missing is 0 here; the four arrays
								// go to expand in files, titles, descriptions, track types order.
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								expander.author = defPlaylist.author;
								expander.description = defPlaylist.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation was already reported when expanding was skipped
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								broadcastPlaylistExpanded(playlist);
							}
							if (saveAfterExpanding) {
								// Runs after the expanded broadcast, so receivers see EXPANDED
								// before SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null with a status explaining why. For example, with maxAge
	 * 86400000 a file stamped two hours ago has age 7200000 and is read as FRESH, while one
	 * stamped 25 hours ago is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not add to the measured age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					final long ageMillis = now - loader.timestamp;
					// A maxAge of zero or less disables the age check; a negative age (timestamp
					// in the future) counts as stale.
					if (maxAgeMillis > 0L &&
							(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, so onDestroy will not mark this
			// loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The volatile field is updated first, then persisted with a synchronous commit, so readStatus
	 * from another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before the broadcast is sent, so receivers calling getCurrentPlaylist get the
		// loaded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed and whether it was cancelled,
		// since every failure shares this one action.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise it gives the last stored name, which
	 * persists in preferences across service instances.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
		if (prefs != null &&
				prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
