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
 * Handles loading and saving of playlist.
 * 
 */
public class Audio167557_PlaylistManager extends IntentService {
	/** name of the shared preferences holding the status */
	private static final String PREFERENCES_PLAYLISTMANAGER_KEY = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager";
	/** actions */
	private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.action.CANCEL";
	/** broadcasts */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio167557.PlaylistManager.broadcast.ERROR";
	/** extras */
	private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** current playlist */
	private static Playlist currentPlaylist;
	/** class that handles loading and saving of the playlist */
	private volatile Playlist.PlaylistLoader playlistStore;
	/** class that expands the minimal playlist entries with resource information, to create a full playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** cancelled flag */
	private volatile boolean cancelled;

	/**
	 * Default constructor
	 */
	public Audio167557_PlaylistManager() {
		// The name labels the IntentService worker thread; intents reach onHandleIntent one at a
		// time, in the order they were started.
		super("Audio167557_PlaylistManager");
	}

	/**
	 * Gets the current playlist
	 * @return playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Broadcasts carry only a filename or playlist id, so receivers read the loaded or
		// expanded playlist from this static field.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist
	 * @param currentPlaylist playlist to set as current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio167557_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** 
	 * Gets the status of the playlist manager
	 * @param context calling context
	 * @return status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. The stored string must be one of the
		// enum names written by setStatus, because valueOf throws IllegalArgumentException for any
		// other value.
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		// get the shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_PLAYLISTMANAGER_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// get the value "STATUS" from the preferences
			if (sharedPreferences.contains("STATUS")) {
				// parse the playlist status enum value from the string in the preferences
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name()));
			}
		}
		return status;
	}

	/**
	 * Is a playlist being expanded
	 * @param context calling context
	 * @return true if playlist being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being loaded or expanded
	 * @param context calling context
	 * @return true if playlist being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// check for loading or expanding status
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being saved or expanded
	 * @param context calling context
	 * @return true if playlist being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// check for saving or expanding status
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop the loader - only if it is actually running and not saving
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			// The loader is left running while a save is in progress, so that a save can finish
			// when the service is destroyed.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// stop the expander - only if it is actually running
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// determine the action to perform
			if (ACTION_LOAD.equals(action)) {
				// load action
				setStatus(PlaylistStatus.LOADING);
				// get extras
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400 * 1000 = 86,400,000 ms, one day. A value of zero or below
				// turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000L);
				// A null or empty filename ends as ERROR_LOADING with an error broadcast.
				if (filename != null && !"".equals(filename)) {
					// load playlist from file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel flags overrides the result. When nothing was
					// cancelled and the playlist is null, PLAYLIST_NOT_LOADED carries the status
					// that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// done
						if (playlist != null) {
							// The static playlist is assigned before the broadcast is sent, so a
							// receiver that reacts at once finds it in place.
							if (playlist != null) {
								// broadcast playlist loaded
								Intent intentBroadcast = new Intent();
								// set action
								intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								// default category
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// the playlist itself is handed over through the static object
								currentPlaylist = playlist;
								// set output data
								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								// broadcast
								sendBroadcast(intentBroadcast);
							}
						} else {
							// broadcast playlist not loaded
							Intent intentBroadcast = new Intent();
							// set action
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							// default category
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// add status
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							// filename
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							// broadcast
							sendBroadcast(intentBroadcast);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// filename missing
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand action
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist
				Playlist playlist = currentPlaylist;
				// EXPAND works on whatever is already in currentPlaylist, normally the result of
				// an earlier LOAD. With none, it ends as ERROR_EXPANDING with no filename or id.
				if (playlist != null) {
					// get the playlist id - for error broadcasts
					final String playlistId = playlist.id;
					// get the resource identifiers to use for expanding the playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only for a non-empty filename. A null filename still
					// passes this check, and savePlaylist then reports it as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// Cancellation is checked here only once, before expanding. A cancel that
					// arrives later is picked up through the expander's isCancelled below.
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						// expand entries in the playlist
						if (playlist != null) {
							// get the resources
							Resources res = getResources();
							if (res != null) {
								// create expander
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									// get the entries
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// get data from output playlist
									playlistExpander.link = playlist.link;
									playlistExpander.description = playlist.description;
									// set entries and build the playlist synchronously as the caller is already on a separate thread
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							// EXPANDED is set before the broadcast. If saving follows, the status
							// then moves on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								// broadcast playlist expanded
								Intent intentBroadcast = new Intent();
								// set action
								intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								// default category
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// the playlist itself is handed over through the static object
								currentPlaylist = playlist;
								// playlist id
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								// broadcast
								sendBroadcast(intentBroadcast);
							}
							if (saveAfterExpanding) {
								// save playlist
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save action
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is the current playlist at this moment. A null playlist or
				// filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}

	/** 
	 * Saves the playlist to local storage
	 * @param playlist playlist to save
	 * @param filename filename to save playlist to in local storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		// The filename in the error broadcast may be null, in which case broadcastError leaves
		// that extra out.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// This is set again here for the expand-then-save path. While the status is SAVING,
			// onDestroy does not cancel the store.
			setStatus(PlaylistStatus.SAVING);
			// create playlist loader object
			playlistStore = new Playlist.PlaylistLoader(playlist);
			// saving
			if (playlistStore != null) {
				try {
					// save the minimal playlist to internal storage
					playlistStore.save(this, filename);
					// done
					setStatus(PlaylistStatus.SAVED);
					Intent intentBroadcast = new Intent();
					// set action
					intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					// default category
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// filename
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					// broadcast
					sendBroadcast(intentBroadcast);
				} catch (IOException e) {
					// Only an IOException is caught. SAVED is then never set, and the shared error
					// path below reports ERROR_SAVING.
					e.printStackTrace();
					errorSaving = true;
				}
			}
		} else {
			// playlist or filename missing
			errorSaving = true;
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** 
	 * Cancels the running operations when a cancel action is received
	 * @param startId see {@link android.app.Service#onStartCommand(Intent, int, int)}
	 * @param flags see {@link android.app.Service#onStartCommand(Intent, int, int)}
	 * @param intent see {@link android.app.Service#onStartCommand(Intent, int, int)}
	 * @return see {@link android.app.Service#onStartCommand(Intent, int, int)}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while the worker thread is busy. This is why the flags and fields
				// are volatile.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// IntentService.onDestroy quits its looper, so intents still waiting in the queue
				// are not handled.
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the minimal playlist
	 * @param filename filename of playlist in local storage
	 * @param maxAgeMillisecs maximum age in milliseconds for which loaded playlist is considered fresh
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// create loader with default options
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			// FileNotFoundException must be caught before IOException, its superclass. It maps to
			// NOT_FOUND rather than ERROR_LOADING.
			try {
				// get the current time - for calculating how old the playlist
				// file is
				long now = System.currentTimeMillis();
				// load the minimal playlist
				playlistStore.load(this, filename);
				// If the load was cancelled or is still busy, null is returned and the status
				// stays LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isRunning()) {
					// For example, with a one-day limit and a file modified 25 hours ago, age =
					// 90,000,000 > 86,400,000, so the playlist is STALE. A negative age, from a
					// modification time in the future, also counts as stale.
					long age = now - playlistStore.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// The file is read only when it is fresh. FRESH is set only after read
						// succeeds, and a read IOException gives ERROR_LOADING.
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// playlist file is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// playlist file was not found internally
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets the status and stores the status in the shared preferences
	 * @param newStatus status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// set the new status
		status = newStatus;
		// get the shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PLAYLISTMANAGER_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// get an editor for the shared preferences
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// commit() writes synchronously, so a static readStatus call made right after any
			// broadcast already sees the new value.
			if (editor != null) {
				// set the value to store - the status enum value in string
				// format
				editor.putString("STATUS", newStatus.name());
				// commit the value to the shared preferences
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message
	 * @param filename name of file
	 * @param playlistId playlist identifier 
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast error
		Intent intentBroadcast = new Intent();
		// set action
		intentBroadcast.setAction(BROADCAST_ERROR);
		// default category
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast
		sendBroadcast(intentBroadcast);
	}
}
