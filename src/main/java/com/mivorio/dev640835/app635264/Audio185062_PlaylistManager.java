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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's
 * status is written to shared preferences so other components can read it through readStatus, and
 * each result goes out as a broadcast with CATEGORY_DEFAULT.
 */
public class Audio185062_PlaylistManager extends IntentService {

	public static final String SHARED_PREFS_FILE = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager";
	public static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio185062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Get the currently loaded playlist. If no playlist has been loaded, or
	 * if it was not possible to load one, will return <code>null</code>.
	 * @return A loaded Playlist object, or <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Read the playlist manager's current status from the preferences
	 * @param ctx A Context to use to access the preferences
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none
	 * is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		String s;
		if (pref != null && pref.contains(SHARED_PREFS_KEY_STATUS)) {
			s = pref.getString(SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// updateStatus stores name(), so the value read back converts with valueOf; any other
			// string here would make valueOf throw IllegalArgumentException.
			ps = PlaylistStatus.valueOf(s);
		}
		return ps;
	}
	
	/**
	 * Set the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * See if the specified context wrapper indicates that the playlist manager
	 * is currently loading a playlist file or expanding playlist data.
	 * @param ctx Context wrapper to use to access the preferences which store
	 * the playlist manager status
	 * @return <code>true</code> iff the status is {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * See if the specified context wrapper indicates that the playlist manager
	 * is currently expanding playlist data.
	 * @param ctx Context wrapper to use to access the preferences which store
	 * the playlist manager status
	 * @return <code>true</code> iff the status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * See if the specified context wrapper indicates that the playlist manager
	 * is currently expanding playlist data or saving a playlist file.
	 * @param ctx Context wrapper to use to access the preferences which store
	 * the playlist manager status
	 * @return <code>true</code> iff the status is {@link PlaylistStatus#EXPANDING}
	 * or {@link PlaylistStatus#SAVING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = readStatus(ctx);
		// EXPANDING counts as saving because an expansion can end in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Create a new PlaylistManager. It must be started with a specific command
	 * via the Intent passed to #onStartCommand(), and runs in synchronous
	 * fashion from the time it starts until it handles whatever command was
	 * passed.
	 */
	public Audio185062_PlaylistManager() {
		super("Audio185062_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent only sees intents after the running
			// one finishes. The intent is still passed to super and queued, then ignored in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any pending load or expansion.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels a loader or expander that is still
				// pending or running.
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
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive while the load runs, so both the flag and the worker
					// objects are checked before reporting a result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								bcIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcIntent);
							}
						} else {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadPlaylist has left the status at STALE, NOT_FOUND or
							// ERROR_LOADING, or still at LOADING if the loader was cancelled or
							// failed.
							bcIntent.putExtra(EXTRA_STATUS, status.name());
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the whole expansion works from one playlist.
				final Playlist plNoItems = currentPlaylist;
				if (plNoItems != null) {
					String plId = plNoItems.id;
					// Missing extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					final boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plNoItems.id);
					} else if (plNoItems != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									plNoItems.id, plNoItems.title);
							if (expander != null) {
								String[] paths = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(
											descriptionsResId),
									trackTypeNames = res.getStringArray(
											trackTypesResId);
								// The expanded playlist keeps the header fields of the loaded one.
								Playlist.PlaylistExpander pe = expander;
								pe.description = plNoItems.description;
								pe.imageUrl = plNoItems.imageUrl;
								pe.author = plNoItems.author;
					
								expandedPlaylist = pe.expand(paths,
										titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (!cancelledBeforeStart && expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(bcIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelledBeforeStart) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Save the specified playlist.
	 * @param playlist Playlist to save
	 * @param filename Relative filename to use when saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && (filename != null && !"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and onStartCommand can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		        try {
					loader.save(this, filename);
					saved = true;
					updateStatus(PlaylistStatus.SAVED);
			        	Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(EXTRA_FILENAME, filename);
	        			this.sendBroadcast(bcIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty filename and an IOException from save.
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Load the playlist file with the specified name, as long as it was last
	 * modified before the specified maximum file age from the current date.
	 * @param playlistFileRelativePath Relative path to playlist file to load
	 * @param maxAgeInMillis Maximum elapsed time (from now) since the file was
	 * last modified.
	 * @return Playlist loaded from the file, or <code>null</code> to indicate
	 * the file is too old (based on supplied max age), or if the file read
	 * failed or some other exception occurred.
	 */
	private Playlist loadPlaylist(String playlistFileRelativePath,
			long maxAgeInMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	// The time is taken before the read, so the read's duration is not added to the
	        	// file's age.
	        	long now = System.currentTimeMillis();
				loader.load(this, playlistFileRelativePath);
				// If the load was cancelled or failed, pl stays null and the status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = (now - loader.timestamp);
					// A maxAge of 0 or less turns off the age check. A negative delta, meaning a
					// modification time in the future, counts as stale. With maxAge 86400000 and a
					// file modified two hours ago, delta is 7200000, so the file is fresh.
					if (maxAgeInMillis <= 0 || (delta >= 0 && delta <= maxAgeInMillis)) {
						pl = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();			
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Update the status stored in the shared preferences and in the field.
	 * @param newStatus New PlaylistStatus to set
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				e.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS lets receivers tell cancellation from failure. The filename and id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String pathname, String plId) {
    		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (pathname != null) {
			i.putExtra(EXTRA_FILENAME, pathname);
		}
		if (plId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
    		sendBroadcast(i);
	}
}
