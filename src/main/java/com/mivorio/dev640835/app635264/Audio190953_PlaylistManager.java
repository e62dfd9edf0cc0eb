package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio190953_PlaylistManager extends IntentService {
	
	/**
	 * The expander that is at the moment expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The loader that is at the moment loading or saving playlists.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * True iff the playlist manager is in the process of getting cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist, setCurrentPlaylist and the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio190953_PlaylistManager() {
		super("Audio190953_PlaylistManager");
	}

	/**
	 * Returns the playlist that is the target playlist for the user's next action.
	 * It's the playlist that is being played, sometimes it's one that's been loaded or an expanded version of a loaded one.
	 * 
	 * @return The current target playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist that is the target playlist for the user's next action.
	 * It's the playlist that is being played, sometimes it's one that's been loaded or an expanded version of a loaded one.
	 * 
	 * @param playlist The current target playlist or null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the status of the PlaylistManager.
	 * 
	 * @param packageContext The context to get the status for.
	 * @return The current PlaylistStatus for the Manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match setStatus. The stored string
		// must be an exact PlaylistStatus constant name, or valueOf throws.
		SharedPreferences sp = packageContext.getSharedPreferences("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently expanding a playlist, false otherwise.
	 * 
	 * @param packageContext The context to check the status for.
	 * @return True if the PlaylistManager is currently expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		return readStatus(packageContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently loading or expanding a playlist, false otherwise.
	 * 
	 * @param packageContext The context to check the status for.
	 * @return True if the PlaylistManager is currently loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus ps = readStatus(packageContext);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager is currently saving or expanding a playlist, false otherwise.
	 * 
	 * @param packageContext The context to check the status for.
	 * @return True if the PlaylistManager is currently saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus ps = readStatus(packageContext);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the status of the PlaylistManager.
	 * 
	 * @param status The status value to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus from another component sees the new value
		// as soon as this returns.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Handles the load, expand, save and cancel actions. On success an Intent is broadcasted to inform receivers.
	 * In case of failure another Intent is broadcasted and the status is provided within status.
	 * 
	 * @param intent
	 *            An Intent describing the action to perform.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.LOAD".equals(action)) {
				
				// This PlaylistManager action loads a playlist
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// With no extra, the age limit is one day. A value of 0 turns the age check off in
				// loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {

					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// A CANCEL can arrive through onStartCommand on another thread while
					// loadPlaylist runs, so cancellation is checked after loading.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (result != null) {
						if (result != null) {
							
							// Loading was a success, broadcast intent to inform the app UI.
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the loaded playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);				    
						}
						
					} else {
						
						// Loading wasn't successful, broadcast intent to inform the app UI.
						
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
						broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}

				} else {

					// No file name was given.

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.EXPAND".equals(action)) {
				
				// This PlaylistManager action expands a playlist
				
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist already in currentPlaylist, from an earlier LOAD
				// or setCurrentPlaylist.
				final Playlist collapsed = currentPlaylist; 
				if (collapsed != null) {
					Playlist expanded = null;
					// The resource IDs default to 0, so callers must supply all four for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					// A missing filename (null) still passes this check. savePlaylist then rejects
					// it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before starting so a cancel that came in earlier skips the expansion
					// entirely.
					if (cancelled) {
						
						// The expanding process got cancelled, break it off.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsed != null ? collapsed.id : null);
						return;
						
					} else if (collapsed != null) {
						
						// Start expanding
						
						Resources res = getResources(); 
						if (res != null) {
							expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								expander.description = collapsed.description;
								expander.author = collapsed.author;
								expander.imageUrl = collapsed.imageUrl;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Catches a cancel that arrived during expand(). Any cancel arriving after
					// this point is not reported.
					if (expander != null && expander.isCancelled()) {

						// The expanding process got cancelled, break it off.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsed != null ? collapsed.id : null);
						
					} else if (expanded != null) {

						// Expanding was a success, broadcast intent to inform the app UI.

						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist, not the collapsed one.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);	
						}
						
						// Save the playlist on the user's request
						
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The stored status then moves on
							// to SAVING and ends at SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
						
					} else {

						// Expanding wasn't successful, broadcast intent to inform the app UI.
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsed != null ? collapsed.id : null);
						
					}
				} else {

					// There is no playlist to expand.

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null. savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Nothing to do here, we were just called by onStartCommand.
				
			}
		}
	}

	/**
	 * Loads the specified playlist file.
	 * 
	 * @param filename The file to load the playlist from.
	 * @param maxAgeMillis The maximum age of the playlist file in milliseconds. Set this to 0 to avoid age checking of the file.
	 * @return The loaded playlist or null if loading failed.
	 */
	private Playlist loadPlaylist(final String filename,
			long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without an exception, result stays null
				// and the status is left at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// With maxAgeMillis 86,400,000 (one day), a file modified 25 hours ago has age
					// 90,000,000 and is STALE. A negative age, meaning a modification time in the
					// future, is also treated as STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// The playlist is found but it's too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist is OK
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist is not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading the playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves the specified playlist and broadcasts a success message or an error message in case saving failed.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The file to store the playlist in.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so a CANCEL arriving in onStartCommand targets this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					// Saving was a success, broadcast intent to inform the app UI.
					
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					// Returns early so the error path below runs only when saving did not
					// complete.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Set status and broadcast error message.
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * Broadcasts an error intent containing the current status and the provided data.
	 * 
	 * @param filename A name for a playlist file or null.
	 * @param playlistId An identifier for a playlist or null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field as it is now, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * This runs on the main thread while onHandleIntent runs on the worker thread. A CANCEL is
	 * therefore acted on here at once rather than waiting behind the running job. The CANCEL
	 * intent is still queued and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		
		// Also invoked for repeated startService calls, and by the system with a null intent.
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio190953.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing here clears this flag, so it stays set for the rest of this service
				// instance.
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
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// A loader is not cancelled while status is SAVING, so destroying the service does not cut
		// off a save in progress.
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
