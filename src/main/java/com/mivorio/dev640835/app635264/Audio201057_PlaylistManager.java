package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand instead. Status is kept both in the status field and in
 * SharedPreferences. The static queries read only the stored copy, so they work from any Context
 * without a running instance.
 */
public class Audio201057_PlaylistManager extends IntentService {
	// Action to load the playlist into memory in a background thread
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.LOAD";
	// Action to expand string array resources into a playlist in a background thread
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.EXPAND";
	// Action to save the current in-memory playlist to a serialized playlist file in a background thread
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.SAVE";
	// Action to cancel any current load or expand operations
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.action.CANCEL";
	// Extra Intent name key to identify the playlist file on the device's storage
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	// Extra Intent name key to identify the maximum age of a playlist file
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Broadcast Intent name for when the playlist file is loaded
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast Intent name for when the playlist file fails to load
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast Intent name for when a Playlist has been saved to file
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast Intent name for when the in-memory playlist has been expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast Intent name for if any error occurs whilst loading, expanding or saving the playlist
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager.broadcast.ERROR";
	// Extra Intent name key to identify a Playlist by its id
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	// Extra Intent name key to identify the current status
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	// Extra Intent name key to identify a resource ID specifying a string array of filenames for the sounds used in a playlist
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	// Extra Intent name key to identify a resource ID specifying a string array of titles for the sounds used in a playlist
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	// Extra Intent name key to identify a resource ID specifying a string array of descriptions for the sounds used in a playlist
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Extra Intent name key to identify a resource ID specifying a string array of track types for the sounds used in a playlist
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Extra Intent name key to indicate a playlist should be saved after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Variable to hold current Playlist in memory
	private static Playlist currentPlaylist = null;
	// Playlist class designed for background loading
	private volatile Playlist.PlaylistLoader loader = null;
	// Playlist Expander class use to expand raw arrays of text into a Playlist
	private volatile Playlist.PlaylistExpander expander = null;
	// Variable to indicate if the load or expand operation should be cancelled
	private volatile boolean cancelled = false;
	// Current PlaylistStatus
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Preference name for storing config values for the PlaylistManager
	private static final String CONFIG_PREFS = "com.mivorio.dev640835.app635264.Audio201057.PlaylistManager";
	// Preference name for storing the current status of the PlaylistManager
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Default constructor - sets IntentService name for debugging
	 */
	public Audio201057_PlaylistManager() {
		super("Audio201057_PlaylistManager");
	}
	
	/**
	 * Gets the current Playlist
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static so the playlist outlives this service, which stops itself once its queue is
		// empty. It is null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Attempts to load the playlist file using the Playlist class
	 * @param filename playlist filename
	 * @param maxAge maximum age (in millisecs) of the playlist file before it should be expanded again
	 * @return Loaded Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is stale, missing or unreadable, or when the loader reports
		// cancelled or failed. In the last two cases the status is left as LOADING.
		Playlist playlist = null;
		
		// Create playlist loader object
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fileAge = 0;
				// Time when loading the playlist file starts
				long loadStart = System.currentTimeMillis();
				
				// Load playlist file
				loader.load(this, filename);
				// If not cancelled and not failed then get the file age
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Worked example: with the default maxAge of DateUtils.DAY_IN_MILLIS
					// (86,400,000 ms), a file last modified 25 hours before loadStart gives
					// fileAge 90,000,000 and is marked STALE. A maxAge of 0 or less turns the
					// check off. A modification time later than loadStart gives a negative age and
					// also counts as stale.
					fileAge = loadStart - loader.timestamp;
					// If the maxAge has been set and the file is old
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						// Set staus as STALE, forcing this playlist to be re-expanded
						setStatus(PlaylistStatus.STALE);
					} else {
						// otherwise...
						// Deserialize the file into a memory resident playlist
						playlist = loader.read(this);
						// Set status to FRESH to show this playlist file is loadable
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// If file not found set status to indicate this
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// For all other IO exceptions, print the error and set the status indicating it
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// A STALE file is never deserialized, so the caller gets null and sends
		// PLAYLIST_NOT_LOADED carrying status STALE.
		return playlist;
	}
	
	/**
	 * Gets the status of the PlaylistManager 
	 * @param context Context from which the method has been called
	 * @return Current status of PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last setStatus from any instance, even
		// after the service has stopped. If the stored name matches no PlaylistStatus constant,
		// valueOf throws IllegalArgumentException, so renaming a constant breaks reading values
		// stored earlier.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get SharedPreferences for this Intent service
		SharedPreferences prefs = context.getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// If status has been set, get its name and set the enum accordingly
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Sets the current Playlist
	 * @param playlist Playlist to make current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the memory resident playlist file to the device's storage
	 * @param playlist Playlist to save
	 * @param filename Filename of file to save as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set status as SAVING
			setStatus(PlaylistStatus.SAVING);
			
			// Create loader object for the given playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Save to filename
				loader.save(this, filename);
				
				// Set status as SAVED
				setStatus(PlaylistStatus.SAVED);
				
				// Send broadcast to inform anyone listening
				Intent i = new Intent();
				i.setAction(Audio201057_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio201057_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(i);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If there was nothing to save or saving generated an error, set the status accordingly
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here, and broadcastError then leaves EXTRA_FILENAME out.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets PlaylistManager's status
	 * @param status New status of PlaylistManger
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes before returning, so the stored status is updated before any broadcast
		// sent after this call.
		this.status = status;
		
		// Get SharedPreferences used for config persistence
		SharedPreferences prefs = getSharedPreferences(CONFIG_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// Get editor
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Store the name of the given status
				ed.putString(STATUS_KEY, status.name());
				// Commit change
				ed.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error broadcast
	 * @param filename Playlist filename
	 * @param playlistId Playlist ID within the file
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send broadcast to log any errors
		Intent i = new Intent();
		i.setAction(Audio201057_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the current status field, so callers must set the status before
		// broadcasting.
		i.putExtra(Audio201057_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Audio201057_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Audio201057_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * Indicates if expanding operation is in progress
	 * @param context Context used to read the stored status
	 * @return true if expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if loading operation is in progress
	 * @param context Context used to read the stored status
	 * @return true if loading, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, since an expand also replaces currentPlaylist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates if saving operation is in progress
	 * @param context Context used to read the stored status
	 * @return true if saving, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand ends with savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		// Invoke super class onCreate()
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// If in the middle of saving a playlist do not interrupt, otherwise cancel
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any expanding still in progress
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// Invoke super class onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are treated as stale. Pass 0 or less
				// to accept any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// If filename not specified, then set status and broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Otherwise attempt to load playlist file
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, because CANCEL sets these from the main
					// thread while this worker thread is loading. A cancel wins even if a playlist
					// was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// If loading is cancelled, set status and broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// If playlist is loaded, store it as the current playlist
						if (playlist != null) {
							// Send broadcast to inform anyone listening
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// Otherwise the playlist could not be loaded
						// Send broadcast to inform anyone listening
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the loader failed.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field. EXPAND needs a playlist already set by LOAD or
				// setCurrentPlaylist, and its id and metadata seed the expanded playlist.
				final Playlist currPlaylist = currentPlaylist;
				String currPlaylistId = null;
				// A missing resource id extra defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here. A null filename with the flag set
				// still calls savePlaylist, which then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (currPlaylist == null) {
					// If current playlist does not exist, set status and broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				} else {
					currPlaylistId = currPlaylist.id;
					// Once CANCEL arrives, cancelled stays true for the rest of this instance's
					// life, so every later LOAD or EXPAND it handles reports cancellation.
					if (cancelled) {
						// If expanding has been cancelled, set status and broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);					
						return;
					} else {
						// Get context resources
						Resources resources = getResources();
						if (resources != null) {
							// Create an expander object using the current playlist's metadata
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (expander != null) {
								// Set the other playlist metadata properties
								expander.description = currPlaylist.description;
								expander.author = currPlaylist.author;
								// Load the provided string arrays and expand them into a playlist
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// If expanding has been cancelled, set status and broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylistId);					
					} else if (playlist != null) {
						// Playlist has been expanded, so set status and broadcast
						setStatus(PlaylistStatus.EXPANDED);
						// If playlist has been expanded, store it as the current playlist
						if (playlist != null) {
							// Send broadcast to inform anyone listening
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in LOAD, so receivers see the
							// expanded playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// and then save if requested
						if (save) {
							// Saving runs only after PLAYLIST_EXPANDED is sent, so receivers get
							// that first and then PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					} else {
						// Otherwise the playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylistId);					
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here as onStartCommand() takes care of cancelling the loading or expanding process
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because this runs on the main thread as
			// soon as the intent arrives. onHandleIntent would only see it after the current load
			// or expand finished.
			if (ACTION_CANCEL.equals(action)) {
				// If the cancel action is received set cancelled to true and stop the load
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
    	// The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
