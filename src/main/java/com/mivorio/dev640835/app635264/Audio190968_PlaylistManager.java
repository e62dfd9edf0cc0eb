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
public class Audio190968_PlaylistManager extends IntentService {

	// Private constants
	private static final String actionPrefix = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.action.";
	/**
	 * Actions dispatched in onHandleIntent. ACTION_CANCEL is also caught in onStartCommand so it
	 * can act while another request is still running.
	 */
	private static final String ACTION_LOAD = actionPrefix + "LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "CANCEL";

	/**
	 * Every broadcast sent by this service carries CATEGORY_DEFAULT, so receivers' intent filters
	 * must include that category.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a different prefix from the actions and broadcasts, so senders must use these
	 * exact constants.
	 */
	private static final String extraPrefix = "com.mivorio.dev640835.app635264.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	// Statics
	private static final java.lang.String PREF_PLAYLIST_MGR = "com.mivorio.dev640835.app635264.Audio190968.PlaylistManager";
	/**
	 * Static so the playlist outlives each service instance. Only a successful load or expansion
	 * replaces it, and SAVE writes whatever it holds when the request runs.
	 */
	private static Playlist currentPlaylist = null;

	// Private fields

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it must stay volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each operation, so a cancel always targets the most recent loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns a playlist only when the file opens and is within maxAgeMillisecs. Otherwise it
	 * returns null with status NOT_FOUND, ERROR_LOADING or STALE. If the loader was cancelled or
	 * failed without an exception, the caller's LOADING status is left as it was.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillisecs) {
		// Default result
		Playlist result = null;

		// Create a component to handle the load/save operation
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Capture the current time
				long currentTime = System.currentTimeMillis();

				// Open the file
				loader.load(this, filename);

				// If the loader didn't cancel then get the playlist
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check elapsed time
					long elapsedTime = currentTime - loader.timestamp;
					// A maxAgeMillisecs of zero or less disables the age check. A modification
					// time in the future gives a negative elapsed time, which counts as stale.
					// Example: with the 24 h default of 86,400,000 ms, a file changed 25 h ago
					// gives 90,000,000 ms and is STALE.
					if (maxAgeMillisecs <= 0 ||
							(elapsedTime >= 0 && elapsedTime <= maxAgeMillisecs)) {
						// This is a fresh playlist read it from disk
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so other components can ask even when no
	 * instance is running. Returns UNKNOWN when nothing is saved. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read the playlist status from mobile storage preferences
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// There is a saved status, read it
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio190968_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a completed write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a component to handle the load/save operation
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				// Write the expanded playlist to disk
				loader.save(this, filename);

				// Broadcast a received intent save success
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				// Done
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Broadcast a received intent error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns readStatus and the is... helpers see the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		// Cache status locally
		this.status = status;

		// Write the playlist status to mobile storage preferences
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MGR, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public Audio190968_PlaylistManager() {
		super("Audio190968_PlaylistManager");
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * This and the two helpers below check the persisted status, not a live service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A load is abandoned here, but a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Abort the loader and/or expander if the user force canceled the
		// service
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader if it's loading data, not copying/saving data
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}. This may be null if the
	 *               service is being restarted after its process has gone
	 *               away.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Cache the status locally
				setStatus(PlaylistStatus.LOADING);

				// Get the filename from the intent extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the max file age, 24 hours by default
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Validate the filename
				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked before the result. A playlist read just before a
					// cancel is dropped, and currentPlaylist keeps its old value.
					playlist = loadFromFile(filename, maxAgeMillisecs);

					// Process results
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancel this operation and broadcast an error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast a success intent
						if (playlist != null) {
							// Broadcast a playlist loaded intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist. Status stays FRESH from
							// loadFromFile.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast an error intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
						// failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Filename was missing, report an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpansion = false;
				Resources resources;
				// Snapshot of the static, so a concurrent setCurrentPlaylist cannot swap the base
				// partway through expansion.
				Playlist basePlaylist = currentPlaylist;

                /* Validate the current playlist. */

				// Cache the status locally
				setStatus(PlaylistStatus.EXPANDING);

				if (basePlaylist != null) {
					// Get the playlist's id
					playlistId = basePlaylist.id;

					// Get the ids of the resources used to expand the playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Cache the intent's filename value in case an error
					// occurs, the same filename will be used
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Should save after expanding?
					saveAfterExpansion = "".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before this request started aborts it before any resources
					// are read.
					if (cancelled) {
						// Cancel this operation and broadcast an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						// Make sure there is a playlist to expand
						if (basePlaylist != null) {
							// Get the resources that contain the data used to
							// expand the playlist
							resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									// A missing id extra arrives as 0. getStringArray throws
									// Resources.NotFoundException for that id, and nothing here
									// catches it.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Only id and title go through the constructor. The remaining
									// metadata is copied from the base playlist.
									expander.author = basePlaylist.author;
									expander.imageUrl = basePlaylist.imageUrl;
									playlist = expander.expand(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Process results
					if (expander != null && expander.isCancelled()) {
						// The operation was cancelled. Cancel this operation
						// and broadcast an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Update playlist status
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a success intent
						if (playlist != null) {
							// Broadcast a playlist expanded intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting so receivers read the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// See if the expanded playlist should be saved
						if (saveAfterExpansion) {
							// Runs after the EXPANDED broadcast, so receivers may see the playlist
							// before it is on disk. A failed save sets ERROR_SAVING but leaves
							// currentPlaylist expanded. Only an empty filename turns the flag off;
							// a null one reaches savePlaylist and fails there.
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Update status
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast an error intent
						broadcastError(null, playlistId);
					}
				}
				else {
					// Cache an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Update status
				setStatus(PlaylistStatus.SAVING);

				// Get the filename from the intent extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
		// would only see the cancel after the current request finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Record the fact that a cancel was received
			cancelled = true;

			// Cancel the loader and/or expander
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The cancel intent is still queued afterwards, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
