/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and keeps it only if its timestamp is recent enough. EXPAND builds a new playlist from
 * four string-array resources plus the metadata of the current one. SAVE writes the current
 * playlist to a file. The resulting playlist is kept in a static field that other classes read and
 * replace through the static getter and setter. Status changes go through setStatus, outcomes are
 * announced by broadcasts, and a CANCEL request is caught in onStartCommand, before it is queued,
 * to flag the running loader or expander.
 */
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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus.
 */
public class Audio185069_PlaylistManager extends IntentService {
	/**
	 * The only key written to this preferences file is the last status name, stored under
	 * PREFS_KEY_STATUS, so any component holding a ContextWrapper can read it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio185069.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so that the loaded or expanded playlist outlives this service instance, which stops
	 * once its queue is empty; LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and use these to cancel
	 * the work that onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread and checked by LOAD and EXPAND on the worker
	 * thread; no code resets it, so once true it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio185069_PlaylistManager() {
		super("Audio185069_PlaylistManager");
		}
	
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Returns the playlist only when loading succeeded and the file's age is within the limit.
	 * Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the
	 * caller's LOADING status in place when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this,filename);
			
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before
					// now gives age 90,000,000, so the result is STALE and nothing is read. A zero
					// or negative maxAge accepts any age, and otherwise a negative age (a future
					// timestamp) is rejected.
					final long age = now - loader.timestamp;
					if (maxAgeMilliseconds<=0 || (age>=0 && age<=maxAgeMilliseconds)) {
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
	 * Reads the status that setStatus persisted, so it works even when no service instance is
	 * alive; it returns UNKNOWN when nothing has been stored. valueOf throws if the stored string
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
		}

	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	/**
	 * Saves only a non-null playlist to a non-empty filename. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns early; every other path falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
				
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
	
					sendBroadcast(saved);
					return;
					}
				catch (IOException e) {
					e.printStackTrace();
					}
				}
			}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * Updates the field first and then persists the name with commit, which writes synchronously
	 * on the calling worker thread before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(PREFS_KEY_STATUS, this.status.name());
				editor.commit();
				}
			}			
		}
	
	/**
	 * Receivers learn which step failed from the current status name in the broadcast; the
	 * filename or playlist id is added only when it is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent load = new Intent();
		load.setAction(BROADCAST_ERROR);
		load.addCategory(Intent.CATEGORY_DEFAULT);

	    load.putExtra(EXTRA_STATUS, status.name());
	    if (filename!=null) load.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId!=null) load.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	
		sendBroadcast(load);
		}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
		}

	/**
	 * These checks read the persisted status rather than the field, so code outside the service
	 * can call them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
		{
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	static boolean isSavingOrExpanding(ContextWrapper cw)
		{
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		}

	@Override
	public void onDestroy() 
		{
		// Cancel loading unless saving; always cancel expanding
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
			}
		
		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent) 
		{
		if (intent!=null) {
			final String action = intent.getAction();
			// A missing or empty filename goes straight to ERROR_LOADING. Otherwise the result is
			// checked against all three cancellation signals before any loaded or not-loaded
			// broadcast, and a cancelled run ends as CANCELLED_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default to 24 hours
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename!=null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent load = new Intent();
								load.setAction(BROADCAST_PLAYLIST_LOADED);
								load.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist; 

								load.putExtra(EXTRA_FILENAME, filename);
	
								sendBroadcast(load);
							}
						}
						else {
							// A null playlist without cancellation carries whatever status
							// loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING or still
							// LOADING), so receivers can tell these cases apart.
							Intent load = new Intent();
							load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							load.addCategory(Intent.CATEGORY_DEFAULT);
	
						    load.putExtra(EXTRA_STATUS, status.name());
						    load.putExtra(EXTRA_FILENAME, filename);
	
							sendBroadcast(load);
						}
					}
					else {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
					    }
			    }
				else {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);
				    }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				final Playlist temp = currentPlaylist;
				if (temp!=null) {
					String tempId = temp.id;
					
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename that is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING
					// for it.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, temp.id);
					    return;
					    }
					else if (temp!=null) {
						Resources res = getResources();
						if (res!=null) {
							expander = new Playlist.PlaylistExpander(temp.id,temp.title);
							if (expander!=null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.description = temp.description;
								expander.link = temp.link;
								expander.author = temp.author;
								expander.imageUrl = temp.imageUrl;
								playlist = expander.expand(files,titles,descriptions,trackTypes).build();
							}
						}
					}
							
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander!=null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, tempId);
		    			}
		    		else if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expand = new Intent();
							expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expand.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
						    
							expand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			    

							sendBroadcast(expand);
						}
						
		    			if (save) {
		    				savePlaylist(playlist, filename);
		    				}

		    			}
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);				    				
		    			broadcastError(null, tempId);
		    			}

		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);				    				
		    		broadcastError(null, null);
		    		}

			    }
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, as left by an earlier LOAD or EXPAND; when
				// there is none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				}
			}
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// another request is still being handled. The intent is still passed on to the queue,
		// where onHandleIntent does nothing with it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander!=null) expander.cancel();
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
		}

	}
