package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This class provides client access to the Audio PlaylistManager service,
 * and also implements the PlaylistManager service. */
public class Audio174235_PlaylistManager extends IntentService {

	/**
	 * The same preferences file is written by setStatus and read by readStatus, so clients see the
	 * status the service last stored.
	 */
	static final String PREFS = "com.mivorio.dev640835.app635264.Audio174235.PlaylistManager";
	
	// Stores the current playlist.
	private static Playlist currentPlaylist;
	/** Get the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Status flag stored in a shared preference
	private static final String PLPREF_STATUS = "STATUS";

	// If not null, the PlaylistLoader can be used to cancel the process of loading/saving a playlist.
	private volatile Playlist.PlaylistLoader loader;
	// Set when a cancel request arrives, to tell the currently executing intent and the
	// ones handled after it that they should stop work.
	private volatile boolean cancelled;

	/**
	 * Stored in a field so that onStartCommand and onDestroy can cancel an expansion that is
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// A simple flag indicating the current status of this service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio174235_PlaylistManager() {
		super("Audio174235_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save is never cancelled here; the loader is only marked cancelled when the status is
		// not SAVING, so the write can finish.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// When the extra is missing the default is 86,400,000 ms, which is 24 hours. Zero
				// or a negative value turns off the staleness check in loadFromFile.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename gives ERROR_LOADING, and the error broadcast carries
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadFromFile(filename, maxAgeMillis);
					// Loading may have been cancelled in the meantime
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							// Send a broadcast to alert anyone who is listening that the playlist finished loading.
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success; the status stays
							// FRESH as set by loadFromFile.
							currentPlaylist = p;
							bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bintent);
						}
					} else {
						// Loading failed.
	                    Intent bintent = new Intent();
	                    bintent.setAction("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // This is the status loadFromFile left behind, such as STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
						bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
	                    sendBroadcast(bintent);
					}
				}
			} else if ("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come first.
				Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The ID is kept before expanding so the error broadcasts below can still name
					// the playlist.
					String playlistID = p.id;
					// All four resource IDs must be supplied. 0 is not a valid resource ID, so
					// getStringArray would throw.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFilename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// Save-after-expanding is read only when the filename is not empty. A null
					// filename still gets here, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveAsFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist playlist = null;
					String[] playlistFiles, playlistTitles, playlistDescriptions, trackTypesArray;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						playlist = null;
						return;
					} else {
						Resources res = (p == null ? null : getResources());
						if (res == null) {
							playlist = null;
						} else {
							// The expander copies format, source type, source and options from the
							// loaded playlist. It is stored before expanding so a cancel can reach
							// it.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander == null) {
								playlist = null;
							} else {
								playlistFiles = res.getStringArray(filesResId);
								playlistTitles = res.getStringArray(titlesResId);
								playlistDescriptions = res.getStringArray(descriptionsResId);
								trackTypesArray = res.getStringArray(trackTypesResId);
								playlist = expander.expand(
										playlistFiles, playlistTitles, playlistDescriptions, trackTypesArray).build();
							}
						}
						
					}
					
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Send a broadcast to alert anyone who is listening that the playlist finished expanding.
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// A later SAVE writes this expanded playlist, not the one that was
							// loaded.
							currentPlaylist = playlist;
							bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bintent);
						}
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast, so listeners hear about
							// the expansion before any save result.
							savePlaylist(playlist, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if ("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist. A null playlist or a null or empty filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we receive a Cancel intent, interrupt any service tasks we may be currently running
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread, so
				// setting these flags here is what lets a cancel reach work already in progress.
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
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadFromFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If the file was modified one hour ago, the age is 3,600,000 ms. That is
					// below the 86,400,000 ms default, so the playlist is read. A negative age,
					// from a timestamp in the future, counts as stale.
					long loadAgeMillis = now-loader.timestamp;
					if (maxAgeMillis > 0 && (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error; a null playlist is returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status flag last stored in the shared preference file.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		if (prefs != null && prefs.contains(PLPREF_STATUS)) {
			// valueOf throws if the stored string is not a constant name. setStatus only ever
			// stores name().
			status = PlaylistStatus.valueOf(prefs.getString(PLPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Store the new playlist in the service. */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/** Save the specified playlist to disk. */
	private void savePlaylist(Playlist p, String filename) {
		// Anything that fails this check falls through to ERROR_SAVING below.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saver, which onDestroy leaves running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast to alert anyone who is listening that the playlist was saved.
				Intent bintent = new Intent();
				bintent.setAction("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bintent);
				// Returning here skips the error path. An IOException falls through to
				// ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Stores the new status in this service and in the shared preference file.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLPREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id) {
		// Send a broadcast to alert anyone who is listening that there was an error loading,
		// expanding, or saving a playlist
			Intent bintent = new Intent();
			bintent.setAction("com.mivorio.dev640835.app635264.Audio174235.PlaylistManager.broadcast.ERROR");
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries whatever status was set last, so setStatus must be called before this
			// method.
			bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
			if (playlist_id != null) bintent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
			sendBroadcast(bintent);
	}
	
	// Convenience methods that can be called to check the status

	/** Convenience method which returns true if the service is currently expanding a playlist.
	 * Maps to {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, which is the last status written, whether or not the service is
		// still running.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Convenience method which returns true if the service is currently loading or expanding a 
	 * playlist. Maps to {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** Convenience method which returns true if the service is currently saving or expanding a 
	 * playlist. Maps to {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
