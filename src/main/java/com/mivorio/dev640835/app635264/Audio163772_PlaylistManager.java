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
 * Handles background Loading, Expanding, and Saving of Playlists.
 * 
 * This is an IntentService thus run in the background in its own thread, and broadcasts Intents to inform the application of what it
 * has done.
 * 
 * To be created the service just requires an Intent with an Action (what the service should do) and, if required, extras for LOADING,
 * EXPANDING and SAVING.
 * 
 */
public class Audio163772_PlaylistManager extends IntentService {
	/**
	 * Static, so the result outlives this service instance for as long as the process lives. It is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist; // last playlist loaded or expanded by this service

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store; // reads and writes the playlist files
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the status of the Playlist, from the PlaylistManager's SharedPreferences.
	 * 
	 * @param cw
	 *            A context wrapper (e.g. an Activity) that can return the PlaylistManager's SharedPreferences
	 * @return The PlaylistStatus, or PlaylistStatus.UNKNOWN if none is to be found in the SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		String statusPrefsName = "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager";
		SharedPreferences prefs = cw.getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, and it always stores an enum name(), so valueOf
			// round-trips.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Check whether the Playlist is being expanded, according to the status stored in the SharedPreferences.
	 * 
	 * @param cw
	 *            A Context Wrapper (e.g. Activity) that can retrieve the PlaylistManager's SharedPreferences
	 * @return True if the playlist is being expanded, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether the Playlist is being loaded or expanded, according to the status stored in the SharedPreferences.
	 * 
	 * @param cw
	 *            A Context Wrapper (e.g. Activity) that can retrieve the PlaylistManager's SharedPreferences
	 * @return True if the playlist is being loaded or expanded, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check whether the Playlist is being saved or expanded, according to the status stored in the SharedPreferences.
	 * 
	 * @param cw
	 *            A Context Wrapper (e.g. Activity) that can get the PlaylistManager's SharedPreferences file
	 * @return True if the playlist is being expanded or saved, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio163772_PlaylistManager() {
		super("Audio163772_PlaylistManager"); // usual one-arg IntentService constructor
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent works through queued
		// intents one at a time and would only reach it after the work it is meant to stop. The
		// intent is still passed to super, so it is queued and later arrives at onHandleIntent as
		// a no-op.
		if (intent != null
				&& "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here when the status is SAVING. Loading and
		// expanding are always cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
				long maxAge = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day
				if (fileName != null && !"".equals(fileName)) {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// Playlist loaded and not cancelled by loader or expander: Can finally broadcast success message
					if (!cancelled && (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastLoadedIntent = new Intent();
								broadcastLoadedIntent.setAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(loadedPlaylist);
								broadcastLoadedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastLoadedIntent);
							}
						} else {
							Intent broadcastLoadedIntent = new Intent();
							broadcastLoadedIntent
									.setAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastLoadedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
							broadcastLoadedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastLoadedIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}

				} else { // no file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (unexpandedPlaylist != null) { // Can't use any of the extras if there is no current playlist loaded
					// The id is captured here so that the error broadcasts below can still name
					// the playlist.
					String id = unexpandedPlaylist.id; // extract before it gets expanded
					// All four ids must name string-array resources for getStringArray to succeed.
					int filesResID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					// An empty name disables saving. A null name is passed on, and savePlaylist
					// reports it as ERROR_SAVING.
					if ("".equals(fileName)) {
						saveAfterExpanding = false;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;

					} else {
						if (unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									// These fields are copied onto the expander so that the
									// expanded playlist keeps the original's metadata.
									expander.description = unexpandedPlaylist.description;
									expander.author = unexpandedPlaylist.author;
									expander.imageUrl = unexpandedPlaylist.imageUrl;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastExpandedIntent = new Intent();
							broadcastExpandedIntent
									.setAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastExpandedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							sendBroadcast(broadcastExpandedIntent);
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
						
					} else { // expansion went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					
				} else { // no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
								
			} else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist savedPlaylist = currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");				
				// A null current playlist or a null file name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(savedPlaylist, fileName);
				
			} else if ("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Load a recently saved Playlist.
	 * 
	 * @param fileName
	 *            The file name of the Playlist
	 * @param maxAgeMilliSecs
	 *            The maximum age of the saved Playlist; 0 or less accepts any age
	 * @return the loaded Playlist, or null if it was not loaded; the status then says why
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// The time is taken before open(), so the age is measured from when the load
				// started.
				long snapshotTime = System.currentTimeMillis();
				store.load(this, fileName);
										
				// If the loader is cancelled or failed, no playlist is returned and the status is
				// left at LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long ageMilliSecs = snapshotTime - store.timestamp;
					// A maxAge of 0 or less accepts any age. A negative age, meaning a timestamp
					// in the future, counts as stale. Example: with a max of 86,400,000 ms, a file
					// saved 25 hours ago is 90,000,000 ms old, so it is STALE.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} 
			} catch (FileNotFoundException noexist) { // no saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioerr) {
				ioerr.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save the Playlist to file and broadcast the result.
	 * 
	 * @param savedPlaylist
	 *            The Playlist that is to be saved to file
	 * @param fileName
	 *            The name of the file to save to
	 */
	private void savePlaylist(Playlist savedPlaylist, String fileName) {	
		if (savedPlaylist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so that CANCEL and onDestroy act on this save's loader.
			store = new Playlist.PlaylistLoader(savedPlaylist);

			if (store != null) {
				try {
					store.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
					return;

				} catch (IOException storeEx) {
					storeEx.printStackTrace();
				}
			}							
		}
		// Reached for a null playlist, a null or empty name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Save the current Status to a SharedPreferences file so that the app doesn't end up thinking that it is loading or saving when
	 * it isn't.
	 * 
	 * @param playlistStatus
	 *            The new status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		String statusPrefsName = "com.mivorio.dev640835.app635264.Audio163772.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", playlistStatus.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value before any broadcast that follows.
				prefsEd.commit();
			}
		}
	}

	// Broadcasts the current status as an error, with the file name and playlist id when known
	private void broadcastError(String offendedFileName, String offendedID) {
		Intent errorMessageIntent = new Intent();
		errorMessageIntent.setAction("com.mivorio.dev640835.app635264.Audio163772.PlaylistManager.broadcast.ERROR");
		errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessageIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
		if (offendedFileName != null) {
			errorMessageIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", offendedFileName);
		}
		if (offendedID != null) {
			errorMessageIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", offendedID);
		}
		sendBroadcast(errorMessageIntent);
	}

}
