/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, one
 * queued intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the isX helpers
 * without binding. Results go out as broadcasts in the default category that carry the filename,
 * the playlist id or the status name. The loaded or expanded playlist sits in the static
 * currentPlaylist, so EXPAND and SAVE act only on what an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is acted on in onStartCommand, which flags the running
 * loader or expander and stops the service.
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

public class Audio185075_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status; setStatus writes it and readStatus
	 * reads it.
	 */
	private static final String PREFS_NAMESPACE = "com.mivorio.dev640835.app635264.Audio185075.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/***************************** ACTIONS *****************************/

    private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.LOAD";
    
    private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.SAVE";
    
    private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.action.CANCEL";
    
    /***************************** EXTRAS *****************************/

    private static final String EXTRA_FILENAME =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    
    /**
     * This and the next three extras are string-array resource ids read by EXPAND, defaulting to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Saving after expansion also needs a filename that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * If absent, LOAD uses one day (1000 * 60 * 60 * 24 = 86,400,000 ms); zero or a negative value
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/***************************** BROADCASTS *****************************/

    private static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ERROR =
    		"com.mivorio.dev640835.app635264.Audio185075.PlaylistManager.broadcast.ERROR";
    
    /***************************** MEMBERS ******************************/

    private static Playlist currentPlaylist;

	// 	For cancelling loading or expanding
    
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel work that is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only ever set to true, by a CANCEL in onStartCommand; volatile so the worker thread sees
     * that write.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus; it fills EXTRA_STATUS in outgoing
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /***************************** CONSTRUCTORS ******************************/
    
    public Audio185075_PlaylistManager() {
    	
        super("Audio185075_PlaylistManager");
    }

    /***************************** ACCESSORS ******************************/

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; the stored name goes through valueOf, which
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
				
		return status;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Loads the supplied file into a Playlist object. 
     * @param filename Name of the file to read.
     * @param maxAgeMillisecs Maximum age, in milliseconds, for the playlist to be considered
     *                        "fresh." 
     * @return The loaded playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	// Returns null without setting a status when the loader reports cancelled or failed, so
    	// the status stays LOADING from onHandleIntent.
    	Playlist playlist = null;
    	
		// Stored in the field before loading so a CANCEL or onDestroy can mark it cancelled while
		// load runs.
		loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		
    		try {
    			
        		// The time is taken before load, so age is measured from the start of the load.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!(loader.isCancelled() || loader.hasFailed())) {
		    		long age = now - loader.timestamp;
		    		// Example: with the one-day default and a loader timestamp 90,000,000 ms
		    		// before now, age exceeds 86,400,000, so the status becomes STALE and null is
		    		// returned; a timestamp in the future gives a negative age and is also STALE.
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
    			// This catch must come before the IOException catch because FileNotFoundException
    			// is a subclass of it.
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
     * Saves a Playlist object to file.
     * @param playlist Playlist to save.
     * @param filename Name of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {

        	// SAVING is set before the save so that onDestroy leaves this loader running instead
        	// of cancelling it.
        	setStatus(PlaylistStatus.SAVING);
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
    			intent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    			// Returning here keeps a successful save out of the error path below.
    			return;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			// and return to error below...
    		}
    	}
		// Reached on invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * The field is updated first; commit writes synchronously, so readStatus in another component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	
    	status = newStatus;
    	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The broadcast carries the current status field, so each caller calls setStatus first; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
    	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
    }

    /**
     * These static helpers read the persisted status, so they work from any component without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {

    	return (Audio185075_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
		
	}
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = Audio185075_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = Audio185075_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /***************************** LIFECYCLE ******************************/
    
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// An in-progress save is never cut off here, but a pending or running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
    /***************************** METHODS ******************************/

	@Override
	protected void onHandleIntent(Intent intent) {
		
        // Runs on the IntentService worker thread and handles exactly one action per intent.
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
        		// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
        		// load.
        		setStatus(PlaylistStatus.LOADING);
        		
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                final long maxAgeMillisecs =
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	
            	if (filename != null && !"".equals(filename)) {
            		
	            	// After loading, a CANCEL flag, a cancelled loader or a cancelled expander
	            	// left from an earlier EXPAND all count as a cancelled load.
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

	            	// Quit if cancelled.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
		    		// Notify caller whether the playlist has been loaded.
	            	else {
	            		if (playlist != null) {
	            			if (playlist != null) {
		            			Intent broadcast = new Intent();
		            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            			// currentPlaylist changes only on success, so a failed or stale
		            			// load keeps the previous playlist.
		            			currentPlaylist = playlist;
		            			broadcast.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(broadcast);
	            			}
	            		}
	            		else {
	            			// The status extra tells the receiver why nothing loaded, for example
	            			// STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
	            			// without an exception.
	            			Intent broadcast = new Intent();
	            			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcast.putExtra(EXTRA_STATUS, status.name());
	            			broadcast.putExtra(EXTRA_FILENAME, filename);
	            			sendBroadcast(broadcast);
	            		}
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            
            else if (ACTION_EXPAND.equals(action)) {
            	
        		// EXPANDING is set before checking that a current playlist exists, so even the
        		// error branch first reports expanding.
        		setStatus(PlaylistStatus.EXPANDING);
        		
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	final String playlistId = playlist.id;
	            	
	        		// A missing resource-id extra leaves 0, which getStringArray rejects with
	        		// Resources.NotFoundException.
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		final boolean save =
	        				(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	        		Playlist expandedPlaylist = null;
	        		Resources resources;
	                // A CANCEL that arrived before expansion starts stops here, before any
	                // resources are read.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	                }
	        		else if (playlist != null
	        				&& (resources = this.getResources()) != null) {
	        			
	        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        			if (expander != null) {
	                		String [] files = resources.getStringArray(filesResId);
	                		String [] titles = resources.getStringArray(titlesResId);
	                		String [] descriptions = resources.getStringArray(descriptionsResId);
	                		String [] trackTypes = resources.getStringArray(trackTypesResId);
		                	
		                	// The expanded playlist keeps the author of the playlist it came from.
		                	expander.author = playlist.author;
	
	                		expandedPlaylist = expander
	                				.expand(files, titles, descriptions, trackTypes)
	                				.build();
	        			}
	        		}

	        		// Quit if cancelled.
	        		if ((expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	        		}
	        		else if (expandedPlaylist != null) {
	    	    		// Notify caller that the playlist has been expanded. 
	                	setStatus(PlaylistStatus.EXPANDED);
		        		if (expandedPlaylist != null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// currentPlaylist is replaced before the broadcast goes out, so
		        			// receivers calling getCurrentPlaylist see the expanded playlist.
		        			currentPlaylist = expandedPlaylist;
		        			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		sendBroadcast(broadcast);
		        		}
		        		// Save the playlist, if requested.
		        		if (save) {
		        			// The save runs on the same worker thread after the broadcast, moving
		        			// the status on to SAVING and then SAVED or ERROR_SAVING.
		        			savePlaylist(expandedPlaylist, filename);
		        		}
	        		}
	        		// Error
	        		else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
            	}
            	else {
            		// Reached when EXPAND arrives with no current playlist, so the error broadcast
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            
            else if (ACTION_SAVE.equals(action)) {
            	
            	// savePlaylist sets SAVING again; setting it here also covers a save that is
            	// rejected for bad arguments.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final Playlist playlist = currentPlaylist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
            	
            }
            
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
	}
	
    /**
     * Runs on the main thread while onHandleIntent may be busy, so a CANCEL takes effect without
     * waiting in the queue; the intent is still passed to super and then handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	
            	cancelled = true;
            	
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
            	
    			if (expander != null) {
    				expander.cancel();
    			}
            	
            	// stopSelf leads to onDestroy, which cancels any expander that is still pending or
            	// running.
            	stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
}
