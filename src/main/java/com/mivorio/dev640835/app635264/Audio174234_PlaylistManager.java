/*
 * Runs playlist load, save and expand jobs as an IntentService. Callers start it with ACTION_LOAD,
 * ACTION_SAVE or ACTION_EXPAND, onHandleIntent handles each one on the worker thread, and results
 * go out as broadcasts that carry filename, playlist id or status extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which SAVE and EXPAND read, so a LOAD (or
 * setCurrentPlaylist) must come before them. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, where the static helpers read it. ACTION_CANCEL is caught in
 * onStartCommand and sets volatile flags that the worker checks.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio174234_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. It stays null until a load succeeds,
	 * an expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status, and broadcastError reads it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.broadcast.ERROR";
    static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager";
    static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
    static final String ACTION_LOAD   = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE   = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio174234.PlaylistManager.action.CANCEL";
    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (prefs != null &&
        		prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREF_STATUS,
        			PlaylistStatus.UNKNOWN.name()));
        }
        return result;
	}

	/**
	 * True only while the persisted status is LOADING or EXPANDING; every other status, UNKNOWN
	 * included, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		switch (readStatus(cw)) {
			case LOADING:
			case EXPANDING:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		switch (readStatus(cw)) {
			case EXPANDING:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		switch (readStatus(cw)) {
			case SAVING:
			case EXPANDING:
				result = true;
				break;
			default:
				break;
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
	 * and its timestamp is within maxAgeMillis. A null return leaves STALE, NOT_FOUND or
	 * ERROR_LOADING in status, or leaves LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					long ageFromStampMillis = currentTimeMillis -
						loader.timestamp;
						// A maxAgeMillis of zero or less turns the age check off. Example: with
						// the default of 86,400,000 ms and a stamp 25 hours old, the age is
						// 90,000,000 ms, so the result is STALE and null. A stamp in the future
						// gives a negative age and is also STALE.
						if (maxAgeMillis > 0 &&
							(ageFromStampMillis < 0L || ageFromStampMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							result = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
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
		return result;
	}
	
	/**
	 * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
	 * an ERROR broadcast. Only a successful save returns early, with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    			
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    
		SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS_NAME,
	    	Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				e.commit();
			}
		}		
	}
	
	/**
	 * The STATUS extra is taken from the current status field, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}			
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	public Audio174234_PlaylistManager() {
		super("Audio174234_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}		
	
	/**
	 * While status is SAVING the loader is left alone, so a save in progress is not cut off.
	 * Otherwise a running or pending loader is marked CANCELLED, and any active expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isRunning() ||
				loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}			
		if (expander != null) {
			if (expander.isRunning() ||
				expander.isPending()) {				
				expander.cancel();
			}
		}			
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier job. The cancel intent is still passed to the
	 * queue, where onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Defaults to one day in milliseconds when the caller gives no max age.
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				if (filename == null ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading because a cancel can arrive from
					// onStartCommand while loadPlaylist runs. A cancelled load publishes no
					// playlist.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
					else {
						// The STATUS extra carries whatever status loadPlaylist left, so receivers
						// can tell why nothing was loaded.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
								// Stored before the broadcast so receivers can fetch it at once
								// with getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if no playlist was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String id = playlist.id;
					Playlist expansion = null;
					int files_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);					
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// then gets its author, description and image URL, so the expansion
							// keeps the original metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four resource arrays named by the intent extras are passed
								// to expand together.
								String files[] = resources.getStringArray(files_res_id);
								String titles[] = resources.getStringArray(titles_res_id);
								String descriptions[] = resources.getStringArray(descriptions_res_id);
								String trackTypes[] = resources.getStringArray(track_types_res_id);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expansion = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled during expand, so this is checked
					// before anything is published.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					}
					else {
						if (expansion != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expansion != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);					
								// The expansion replaces the current playlist before the
								// broadcast, so a later SAVE writes the expanded version.
								currentPlaylist = expansion;
								broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expansion.id);
								sendBroadcast(broadcastIntent);
							}
							// Because the save runs after the EXPANDED broadcast, the stored
							// status ends as SAVED or ERROR_SAVING rather than EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expansion, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);																					
						}
					}
				}
			}
		}
	}
}
