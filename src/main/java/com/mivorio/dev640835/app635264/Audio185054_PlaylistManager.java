/*
 * Loads, expands and saves one shared Playlist for LOAD, EXPAND, SAVE and CANCEL intents, which
 * IntentService runs one at a time on a worker thread. LOAD reads a saved file through a
 * PlaylistLoader and keeps it only if it is fresh enough; EXPAND rebuilds the current playlist
 * from four string-array resources through a PlaylistExpander and may chain into a save; SAVE
 * writes the current playlist. Progress and results are stored as status names in private shared
 * preferences for the static query helpers, and results are broadcast. CANCEL is acted on in
 * onStartCommand, ahead of queued work. EXPAND and SAVE need a current playlist set by LOAD or
 * setCurrentPlaylist.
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

public class Audio185054_PlaylistManager extends IntentService {

	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; clients read
	 * it through getCurrentPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it, so setStatus must be
	 * called first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD requests, and EXPAND requests that
	 * have a current playlist, report cancellation for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio185054_PlaylistManager() {
		super("Audio185054_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns a Playlist if the file was found, fresh enough and successfully loaded
	// Returns null if the file was not found, was stale or could not be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading starts, and the age is measured against it.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here, so the status stays LOADING as
				// the caller set it, and null is returned.
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					long age = now - loader.timestamp;
					// A limit of zero or less accepts any age; otherwise the age must lie in
					// 0..limit. With the default limit of 86400000 ms, a file saved 3600000 ms
					// earlier is FRESH, one saved 90000000 ms earlier is STALE, and a timestamp
					// later than now gives a negative age, which is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus last persisted, so components outside the service can poll
	 * it; returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default to UNKNOWN
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string goes to valueOf, so it must be a PlaylistStatus name, which is
				// what setStatus writes.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Replaces the shared playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			// Save
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);

					// PLAYLIST_SAVED is broadcast only after save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// Skip the setStatus at the bottom
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException from save; the error broadcast carries the
		// filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so a readStatus call made
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write status to shared preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * This helper and the two below read the persisted status, which keeps its last value even
	 * after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
        // While the status is SAVING, the loader's state is left alone; otherwise a running or
        // pending loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) 
        		&& (loader != null) 
        		&& (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) 
        		&& (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so a missing filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// The age limit defaults to 86400000 ms when the intent has no MAX_AGE_MILLISECS
				// extra; a caller can pass 0 or less to accept any age.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the saved playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Broadcast notifications of status
					if (cancelled == false
							&& (loader == null || loader.isCancelled() == false) 
							&& (expander == null || expander.isCancelled() == false)) {
						// Only a successful load replaces currentPlaylist; a null result leaves
						// the previous playlist in place.
						if (playlist != null) {
			    			if (playlist != null) {
				    			Intent broadcast = new Intent();
				    			broadcast.setAction("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    			// Store the loaded Playlist so clients can obtain it
				    			currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
				    			sendBroadcast(broadcast);
			    			}
						}
						else {
			    			Intent broadcast = new Intent();
			    			broadcast.setAction("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status tells clients why nothing loaded: NOT_FOUND, STALE,
			    			// ERROR_LOADING, or LOADING when the loader failed without throwing.
			    			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
			    			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
			    			sendBroadcast(broadcast);
						}
					}
					else {
						// Reached when a CANCEL intent arrived, or when the loader or an earlier
						// expander reports cancellation, even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once here, and the expansion result replaces
				// currentPlaylist only on success.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Get parameters for the expansion from intent data
					int filesArrayId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					// A chained save needs the SAVE_AFTER_EXPANDING extra set to true and a
					// filename that is not the empty string.
					boolean saveAfterExpanding = (!"".equals(filename)) 
							&& intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The playlist title is passed to the expander as its root path.
							String playlistRootPath = playlist.title;
							expander = new Playlist.PlaylistExpander(playlist.id, playlistRootPath);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								// Now expand it
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// Outcomes are checked in order: an earlier cancellation, then a cancelled
					// expander, then a built playlist; anything else is an expansion error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the cancelled branch above
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
				    }
					else if (playlist != null) {
						// EXPANDED is set and broadcast before any chained save, so clients see
						// the expansion even if the save then ends in ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
			    			Intent broadcast = new Intent();
			    			broadcast.setAction("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Store the expanded Playlist so clients can obtain it
			    			currentPlaylist = playlist;
			    			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    			sendBroadcast(broadcast);
			    			// Now save it w/o the need to call savePlaylist() again
			    			if (saveAfterExpanding) {
			    				// Runs on the same worker thread, so the save finishes before the
			    				// next queued intent is handled.
			    				savePlaylist(playlist, filename);
			    			}
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist was set, so the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; when none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles queued intents one after another, so a CANCEL handled only in
			// onHandleIntent would wait behind the work it targets; here it takes effect on the
			// main thread as soon as it arrives.
			if ("com.mivorio.dev640835.app635264.Audio185054.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
