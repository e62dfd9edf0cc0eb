package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load, expand, and save Playlists on a different than main UI thread.<br>
 * This class supports the following actions:<br>
 * ACTION_LOAD - Loads a Playlist from a specified file<br>
 * ACTION_EXPAND - Expands a Playlist<br>
 * ACTION_SAVE - Saves the current Playlist to a specified file<br>
 * ACTION_CANCEL - Cancels loading/saving/expanding a Playlist<br>
 */
public class Audio190957_PlaylistManager extends IntentService {
	// =================== Constants ===================
	/**
	 * Action to Load a Playlist from a specified file.<br>
	 * Extras:<br>
	 * EXTRA_FILENAME - The path to the local Playlist file<br>
	 */
	public static final String ACTION_LOAD =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.LOAD";
	/**
	 * Action to expand a Playlist.<br>
	 * Extras:<br>
	 * EXTRA_FILES_RES_ID - Resource string array of media file names to add to the new Playlist<br>
	 * EXTRA_TITLES_RES_ID - Resource string array of media file titles
	 *  to add to the new Playlist<br>
	 * EXTRA_DESCRIPTIONS_RES_ID - Resource string array of media file descriptions
	 *  to add to the new Playlist<br>
	 * EXTRA_TRACK_TYPES_RES_ID - Resource string array of media file track types
	 *  to add to the new Playlist<br>
	 * EXTRA_FILENAME - If *not* empty and EXTRA_SAVE_AFTER_EXPANDING is true, the
	 *  path to the file to save the expanded Playlist under.
	 * EXTRA_SAVE_AFTER_EXPANDING - If true, and EXTRA_FILENAME is *not* empty, the
	 *  expanded Playlist will be saved under EXTRA_FILENAME.<br>
	 */
	public static final String ACTION_EXPAND =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.EXPAND";
	/**
	 * Action to Save the current Playlist under a specified file.<br>
	 * Extras:<br>
	 * EXTRA_FILENAME - The path to the local Playlist file<br>
	 */
	public static final String ACTION_SAVE = 
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.SAVE";
	/**
	 * Action to cancel loading/saving/expanding a Playlist.<br>
	 */
	public static final String ACTION_CANCEL =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast action for when the Playlist has loaded successfully.<br>
	 * Extras:<br>
	 * EXTRA_FILENAME - The path to the local Playlist file<br>
	 */
	public static final String PLAYLIST_LOADED =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action for when the Playlist failed to load.<br>
	 * Extras:<br>
	 * EXTRA_STATUS - The PlaylistStatus indicating the result of the action<br>
	 * EXTRA_FILENAME - The path to the local Playlist file<br>
	 */
	public static final String PLAYLIST_NOT_LOADED =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action for when the Playlist has been expanded successfully.<br>
	 * Extras:<br>
	 * EXTRA_PLAYLIST_ID - The new Playlist ID<br>
	 */
	public static final String PLAYLIST_EXPANDED =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action indicating the Playlist has been saved successfully.<br>
	 * Extras:<br>
	 * EXTRA_FILENAME - The Playlist filename.<br>
	 */
	public static final String PLAYLIST_SAVED =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action for when the Playlist manager encountered an error loading,
	 * saving, or expanding a Playlist.<br>
	 * Extras:<br>
	 * EXTRA_STATUS - The name of the current PlaylistStatus.<br>
	 * EXTRA_FILENAME - When loading or saving, the path to the
	 *  local Playlist file.<br>
	 * EXTRA_PLAYLIST_ID - When expanding,
	 *  the ID of the Playlist that couldn't be expanded.<br>
	 */
	public static final String ERROR =
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra indicating the path to the local Playlist file.<br>
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	/**
	 * Extra containing the ID of the new Playlist.<br>
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra containing the loading status.<br>
	 */
	public static final String EXTRA_STATUS =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	/**
	 * Extra containing the resource ID for a media file String array.<br>
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra containing the resource ID for a media title String array.<br>
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra containing the resource ID for a media description String array.<br>
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra containing the resource ID for a media track type String array.<br>
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra indicating if a Playlist should be saved after expanding.<br>
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra containing the maximum Playlist age, in millisecs.<br>
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Name of private preference storing current Playlist status */
	private static final String PREF_NAME = 
		"com.mivorio.dev640835.app635264.Audio190957.PlaylistManager";
	/** Key for the current Playlist status preference */
	private static final String PREF_STATUS = "STATUS";

	// ==================== Static Vars  ===================
	/**
	 * The last Playlist that was loaded or expanded.<br>
	 */
	private static Playlist currentPlaylist;
	/**
	 * Returns the last Playlist that was loaded or expanded.
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// currentPlaylist is static, so it outlives this service instance, which IntentService
		// stops once its queue is empty.
		return currentPlaylist;
	}
	
	/**
	 * Whether cancel has been pressed and the current operation
	 * should be aborted.<br>
	 */
	private volatile boolean cancelled;
	/**
	 * The status of the last or currently running Playlist loading,
	 * saving, or expanding request.<br>
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The Playlist Loader used to load/save */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander used to expand the Playlist
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates a new Audio190957_PlaylistManager IntentService.
	 */
	public Audio190957_PlaylistManager() {
		// All queued intents run one at a time on a single worker thread, in arrival order.
		super("Audio190957_PlaylistManager");
	}

	/**
	 * Get the current status of the Playlist manager.<br>
	 * This getter loads the state from Shared Preferences since this
	 * IntentService will periodically be stopped.
	 * @param contextWrapper to retrieve Shared Preferences.
	 * @return the current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				contextWrapper.getSharedPreferences(
						PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				// The stored value is an enum name written by setStatus, so valueOf maps it back.
				playlistStatus = 
					PlaylistStatus.valueOf(
						preferences.getString(PREF_STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	/**
	 * Set the current status of the Playlist manager.<br>
	 * This setter stores the state in Shared Preferences since this
	 * IntentService will periodically be stopped.
	 * @param playlistStatus is the new status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// Status is kept in two places. The field is read by broadcasts and onDestroy on this
		// instance. The preference is read by the static getters, even after the service has
		// stopped.
		status = playlistStatus;
		SharedPreferences preferences = 
				getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				// commit blocks until written, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns whether a Playlist is currently expanding.<br>
	 * @return true if a Playlist is currently expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns whether a Playlist is currently loading or expanding.<br>
	 * @return true if a Playlist is currently loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns whether a Playlist is currently saving or expanding.<br>
	 * @return true if a Playlist is currently saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set the specified Playlist as the current.<br>
	 * @param playlist is the Playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; only a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Expansion is cancelled whatever the current status is.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// At a minimum support simple cancel right in onStartCommand so
		// that it is handled right away. Otherwise cancel wouldn't get
		// handled until the whole expansion or processing task is complete.
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so cancel takes
			// effect while onHandleIntent is still busy. The cancel intent is still queued below
			// and reaches onHandleIntent, which ignores it.
			if (Audio190957_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				// Once set, this stays true for the life of this instance, so later load and
				// expand requests on it end as cancelled.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which repeats the cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age is one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A missing or empty filename ends as ERROR_LOADING without creating a loader.
			if (filename != null && !"".equals(filename)) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel seen on this instance, the loader or the expander overrides the result.
				// A loaded Playlist is then dropped and currentPlaylist keeps its old value.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						// Status stays FRESH as set by loadPlaylist, and this broadcast also makes
						// the Playlist current.
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
					else {
						// Reached when nothing was loaded. EXTRA_STATUS carries what loadPlaylist
						// left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
						// was cancelled or failed without an exception.
						broadcastPlaylistStatus(PLAYLIST_NOT_LOADED, filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion starts from the last loaded or expanded Playlist. With none, it ends as
			// ERROR_EXPANDING with neither filename nor ID.
			final Playlist playlist = 
					currentPlaylist;
					
			String newPlaylistID = null;
			Playlist newPlaylist = null;
			
			boolean saveAfterExpanding = false;
			String filename = null;

			Resources resources = null;
			if (playlist != null) {
				// The source ID is the one reported if expansion is cancelled or fails.
				newPlaylistID = playlist.id;

				final Intent intentFinal = intent;
				// All four resource extras must be set; a missing one defaults to 0, which
				// getStringArray cannot resolve.
				int filesResId = intentFinal.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intentFinal.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intentFinal.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intentFinal.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intentFinal.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intentFinal.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));
				// Checked before the expander exists, so a cancel already received skips the
				// resource reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				}
				else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand and onDestroy on the main thread
						// can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null) {
							String[] fileList = resources.getStringArray(filesResId);
							String[] titleList = resources.getStringArray(titlesResId);
							String[] descriptionList = resources.getStringArray(descriptionsResId);
							String[] trackTypeList = resources.getStringArray(trackTypesResId);
							
							// Metadata is copied from the source so the expanded Playlist keeps
							// it.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							newPlaylist = expander.expand(fileList, titleList, descriptionList, 
									trackTypeList).build();
						}
					}
				}

				// Cancellation wins over a result: a Playlist built before the cancel arrived is
				// dropped and not made current.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					Audio190957_PlaylistManager.this.broadcastError((String)null, 
							newPlaylistID);
				} 
				else if (newPlaylist != null) {
					// Set before broadcasting so receivers calling readStatus see EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					broadcastPlaylistExpanded(newPlaylist);
					// Saving then moves the status on to SAVED or ERROR_SAVING, after the expanded
					// broadcast was sent.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, 
							newPlaylistID);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// With no current Playlist or no filename, savePlaylist ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancel is handled in onStartCommand.
		}
	}

	/**
	 * Loads the Playlist from the specified path.
	 * @param filename is the Playlist path and filename.
	 * @param maxAgeMillisecs is the maximum age in millisecs for the Playlist.
	 * @return the loaded Playlist, or null if the load failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		Playlist.PlaylistLoader loader = 
				new Playlist.PlaylistLoader();
		// Published to the field before opening, so a cancel from the main thread can reach this
		// loader.
		this.loader = loader;
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
					// After a cancel or a failed open nothing is loaded, and the status set here
					// is left unchanged.
					if (!loader.isCancelled() && !loader.hasFailed()) {
						// Age is now minus the file timestamp. With a maximum of 86400000 (24 × 60
						// × 60 × 1000), a file written 25 hours ago (age 90000000) is STALE. A
						// negative age, meaning a timestamp in the future, is also STALE. A
						// maximum of 0 or less disables the check.
						long age = now - loader.timestamp;
						// Don't load the Playlist if it is too old.
						if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							loadedPlaylist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
			} catch (FileNotFoundException e) {
				// Caught before its parent IOException so a missing file reports NOT_FOUND instead
				// of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the Playlist to the specified path.
	 * @param playlist to save.
	 * @param filename is the Playlist path and filename.
	 */
	private void savePlaylist(Playlist playlist, 
			String filename) {
		if (playlist != null && filename != null && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field; onDestroy leaves it running because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {

				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);	
				// Skips the error path below; any failure, including a null playlist or an empty
				// filename, falls through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts status about the Playlist.
	 * @param action to broadcast.
	 * @param filename is the Playlist filename.
	 */
	private void broadcastPlaylistStatus(String action, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name string.
		broadcast.putExtra(Audio190957_PlaylistManager.EXTRA_STATUS, status.name());
		broadcast.putExtra(Audio190957_PlaylistManager.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts that a new Playlist has been loaded.
	 * @param playlist is the newly loaded Playlist.
	 * @param filename is the Playlist filename.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, 
			String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded Playlist becomes the input for a later expand or save.
			currentPlaylist = playlist;
			broadcast.putExtra(Audio190957_PlaylistManager.EXTRA_FILENAME,
					filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts that a Playlist has been expanded.
	 * @param playlist that was expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(Audio190957_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlist.id);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts that the Playlist has been saved successfully.
	 * @param filename is the filename saved under.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// A null filename sends no broadcast.
		if (filename != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Audio190957_PlaylistManager.EXTRA_FILENAME,
					filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts that there was an error processing a request
	 * to load, save, or expand a Playlist.
	 * @param filename is the relevant local Playlist filename,
	 *  or null for a Playlist being expanded.
	 * @param playlistID is the relevant Playlist ID for a Playlist that
	 *  was being expanded, or null for a Playlist being loaded
	 *  from or saved to a local file.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the field value of this instance, set by the setStatus call just before.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// Only non-null values are added, so receivers can tell load and save errors from expand
		// errors.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);
	}
}
