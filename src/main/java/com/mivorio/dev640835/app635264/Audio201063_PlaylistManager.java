/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a cached
 * playlist file, expanding the current playlist with entries from string-array resources, and
 * saving it to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll it through readStatus and the isX helpers. Results go
 * out as broadcasts carrying the filename, the playlist id or the status name. Load and expand put
 * their result in a static field that the save action reads. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can reach a loader or expander that is busy on the
 * worker thread.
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

public class Audio201063_PlaylistManager
extends IntentService {
    
    /**
     * A load request carries EXTRA_FILENAME and an optional maximum age, and is answered by
     * BROADCAST_LOADED, BROADCAST_NOT_LOADED or BROADCAST_ERROR.
     */
    public static final String ACTION_LOAD = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_NOT_LOADED = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * An expand request passes resource ids of four string arrays; a missing extra reads as id 0.
     */
    public static final String ACTION_EXPAND = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_EXPANDED = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String ACTION_SAVE = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.action.SAVE";
    public static final String BROADCAST_SAVED = 
		"com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.action.CANCEL";  

    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio201063.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preferences file where setStatus stores the status under KEY_STATUS, so the last status can
     * be read by code that holds no service instance.
     */
    public static final String SHARED_PREFS_NAME = "com.mivorio.dev640835.app635264.Audio201063.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because these are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent and never cleared by this class, so every LOAD or EXPAND handled
	 * later by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the last loaded or expanded playlist is kept across service instances and can be
	 * read by callers through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
    public Audio201063_PlaylistManager() {
        super("Audio201063_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
    }
    
	/**
	 * Returns null unless the cached file is fresh. In that case the status is set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if load cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {
				// The time is taken before load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// cacheAge is 90000000, which is above the limit, so the status becomes STALE
					// and null is returned. A maxAge of zero or less turns off the age check.
					long cacheAge = now - loader.timestamp;
					
					// The cached copy is stale when it is older than allowed or dated in the future
					if (maxAgeMillisecs > 0 && (cacheAge < 0 || (
								   maxAgeMillisecs > 0
							&& cacheAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file is read only on the fresh path; every other path returns null.
						playlist = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				
				}
			
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPreferences =
    		contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
    		status =
    			PlaylistStatus.valueOf(
    					sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		Audio201063_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !("".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);

        	// The loader is replaced by one that wraps the playlist. onDestroy leaves it alone
        	// while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
					
					// Returning here keeps a successful save from reaching the error broadcast
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
        
        // Reached on invalid arguments or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());				

				editor.commit();
			}
		}
	}

    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set the failure status before calling this.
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
	 * These helpers read the stored status, not the field, so any component with a context can
	 * call them.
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
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	
    	if (intent != null) {

	    	String action = intent.getAction();
	    	
	    	// Because this runs before the intent is queued, it takes effect while onHandleIntent
	    	// is still busy. The intent is then still passed to super and queued, and
	    	// onHandleIntent matches no action for it.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;

	    		if (loader != null) {
	    			loader.state =
	    				Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
    		
	    		// stopSelf is called after the flags are set, so work that checks them can see the
	    		// cancellation.
	    		stopSelf();
	    	}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {

    	// A pending or running loader is cancelled, except during a save, so destroying the
    	// service does not mark a save's loader cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
	        	// whole load.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);

	            // Defaults to one day
	            final long maxAgeMillisec = intent.getLongExtra(
	            		"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

	        	// A null playlist after loadPlaylist can mean stale, not found, an I/O error, or a
	        	// loader that failed or was cancelled without throwing.
	        	Playlist playlist = null;
	        	
	        	if (filename != null && !("".equals(filename))) {
	        		playlist = loadPlaylist(filename, maxAgeMillisec);
	            	        	
		        	// The flag is checked first. After that, a cancelled loader or expander also
		        	// counts as a cancel.
		        	if (cancelled) {        		
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		        	} else if ((loader == null || !loader.isCancelled()) &&
		        			(expander == null || !expander.isCancelled())) {
			        	if (playlist != null) {
			        		if (playlist != null) {
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(BROADCAST_LOADED);
			        			
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
			        			// The static playlist is set before the broadcast, so receivers
			        			// that call getCurrentPlaylist get the new one.
			        			loadedPlaylist = playlist;
			        			
			        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        			
			        			sendBroadcast(broadcastIntent);
			        		}
			        	} else {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_NOT_LOADED);
		        			
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// NOT_LOADED carries the status left by loadPlaylist, for example
		        			// STALE or NOT_FOUND.
		        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			
		        			sendBroadcast(broadcastIntent);
		        		}
		            } else { // if cancelled
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
	        	} else {
	        		// Reached when the filename extra is missing or empty.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// The expansion builds on the current static playlist. Without one,
	        	// ERROR_EXPANDING is broadcast with no id.
	        	Playlist baselinePlaylist = loadedPlaylist;        	
	        	
	        	if (baselinePlaylist != null) {
	        		String baselineId = baselinePlaylist.id;
	        		
		        	Playlist expandedPlaylist = null;
		
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	
		        	// A null filename passes this test; savePlaylist then rejects it and reports
		        	// ERROR_SAVING.
		        	final boolean saveAfterExpanding =
		        		(!"".equals(filename) &&
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		        	
		        	// The flag is read once, so a cancel that arrives later is detected through
		        	// expander.isCancelled instead.
		        	final boolean cancelledBeforeExpand = cancelled;
		        	
		        	if (cancelledBeforeExpand) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, baselinePlaylist.id);
		        	} else if (baselinePlaylist != null) {
		        		Resources resources = getResources();
		        		
		        		if (resources != null) {
		        			// The new expander copies the id and title here, and link, author and
		        			// image URL below, so the expanded playlist keeps the baseline's
		        			// identity.
		        			expander = new Playlist.PlaylistExpander(baselinePlaylist.id, baselinePlaylist.title);
		        			
		        			if (expander != null) {
		        				
		        				// With id 0, getStringArray throws Resources.NotFoundException,
		        				// which this method does not catch.
		        				String[] fileNames = 
		        					resources.getStringArray(filesResId);
		        				String[] titles =
		        					resources.getStringArray(titlesResId);
		        				String[] descriptions =
		        					resources.getStringArray(descriptionsResId);
		        				String[] trackTypes =
		        					resources.getStringArray(trackTypesResId);
		        				
		        				expander.link = baselinePlaylist.link;
		        				expander.author = baselinePlaylist.author;
		        				expander.imageUrl = baselinePlaylist.imageUrl;
		        				
		        				expandedPlaylist =
		        					expander.expand(
		        						fileNames, titles, descriptions, trackTypes).build();
		        			}
		        		}
		        	}
		        	
		        	// A cancel that arrived during expand takes priority over any result the
		        	// expander produced.
		        	if (cancelledBeforeExpand) {
		        		// Already reported as CANCELLED_EXPANDING above.
		        	} else if (expander != null && expander.isCancelled()) {
		        		// expander.cancel may be called from onStartCommand while expand runs, so
		        		// this is checked after it returns.
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, baselinePlaylist.id);
		        	} else if (expandedPlaylist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		if (expandedPlaylist != null) {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_EXPANDED);
		        			
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The expanded playlist replaces the static one before the broadcast,
		        			// so a later SAVE writes the expanded version.
		        			loadedPlaylist = expandedPlaylist;
		        			
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			
		        			sendBroadcast(broadcastIntent);
		        		}
		        	
		        		// The save runs after the EXPANDED broadcast and sends its own SAVED or
		        		// error broadcast.
		        		if (saveAfterExpanding) {
				        	savePlaylist(expandedPlaylist, filename);
		        		}
		        	} else {
	            		// Reached when expand built nothing or getResources returned null.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, baselineId);
	            	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		
	        		broadcastError(null, null);
	        	}
	        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVING is stored here, before the filename is checked; savePlaylist stores it
	        	// again when the arguments are valid.
	        	setStatus(PlaylistStatus.SAVING);

	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// Saves whatever the static field holds; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	Playlist playlist = loadedPlaylist;

	        	savePlaylist(playlist, filename);
	        	
	        }
        }
        
    }

}
