/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. The working playlist lives in a static field, so
 * EXPAND and SAVE act on whatever the last LOAD or EXPAND left there, or on what
 * setCurrentPlaylist put there. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, and the static status checks read that persisted copy from other components.
 * A CANCEL intent is acted on in onStartCommand on the main thread: it sets a flag and cancels the
 * active loader or expander, and the worker checks these after its blocking call returns.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180962_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that persists the status, so the static
     * isLoadingOrExpanding/isSavingOrExpanding/isExpanding checks can read it from outside this service instance.
     */
    private static final String PLAYLIST_STATUS_PREFERENCE = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager";

    /**
     * Actions read by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.action.LOAD";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; ERROR always carries EXTRA_STATUS and adds the
     * filename or playlist id only when known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio180962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or negative turns off the age check; LOAD uses 24 * 60 * 60 * 1000 = 86,400,000 ms when
	 * the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it outlives the service instance; LOAD sets it, EXPAND replaces it, and SAVE and
	 * getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and nothing shown clears it, so LOAD and EXPAND intents
	 * handled later by this instance report as cancelled.
	 */
	private volatile boolean cancelled;		
    /**
     * Holds the most recent loader, whether it loads or saves, so a cancel can flag it while it
     * runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio180962_PlaylistManager() {
        super("Audio180962_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
    /**
     * Returns a playlist only when the load is not cancelled, has not failed and is not stale;
     * otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when
     * the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long now;

		// The field is set before load so a CANCEL on the main thread can mark this loader while
		// load is still running.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// Age is measured from this moment. With a max age of 86,400,000, a timestamp
			// 90,000,000 ms old gives STALE, and a timestamp later than now also gives STALE.
			now = System.currentTimeMillis();
			
			loader.load(this, filename);

			if (loader.isCancelled()) {
				// do nothing
			} else if (loader.hasFailed()) {
				// do nothing
			} else if (maxAgeMillisecs > 0 && (now - loader.timestamp < 0 || now - loader.timestamp > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

    /**
     * Returns UNKNOWN until some status has been persisted; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_STATUS_PREFERENCE, 0);
        if (sharedPreferences != null)
        {
		    if(sharedPreferences.contains("STATUS")) {
			    result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without trying; otherwise
     * SAVED plus PLAYLIST_SAVED, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		// cannot save
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else
    	{
    		// SAVING is set before the save, so onDestroy leaves this loader alone and
    		// isSavingOrExpanding reports true while it runs.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
    			return;
    		
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
	}
    
    private void setStatus(PlaylistStatus s)
    {
    	status = s;
    	// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call right after
    	// sees the new value.
    	final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_STATUS_PREFERENCE, 0);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString("STATUS", s.name());
				sharedPreferencesEditor.commit();
			}
    	}
    }

    /**
     * Sends the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status rather than an instance, so they need no reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Runs on the main thread while the worker may still be inside load or expand; flagging
    	// the loader and the expander lets the worker see isCancelled once that call returns.
    	if (status != PlaylistStatus.SAVING) {
    		// a save in progress is not cancelled
	    	if (loader != null)
	    		if (loader.isPending() || loader.isRunning())
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (expander != null)
    		if (expander.isPending() || expander.isRunning())
    			expander.cancel();
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled one at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before validating the filename, so isLoadingOrExpanding is true
            	// from the start of the request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
    		    	setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                } else {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// A CANCEL that arrived during the load, or a cancelled expander left by this
                	// instance, turns the result into CANCELLED_LOADING sent as an ERROR broadcast
                	// instead of LOADED or NOT_LOADED.
                	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                		if (playlist != null) {
                			if (playlist != null) {
                		    	final Intent broadcastIntent = new Intent();
                		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                				// The shared playlist is replaced only on success and before the
                				// broadcast, so receivers that call getCurrentPlaylist see the new
                				// one.
                				currentPlaylist = playlist;
                				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                				sendBroadcast(broadcastIntent);
                			}
                		}
						else
						{
	                		final Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
	                		// receivers can tell why nothing was loaded.
	                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				sendBroadcast(broadcastIntent);
						}
            		} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Takes a local copy so that a setCurrentPlaylist call during expansion does not
            	// change the source.
            	final Playlist source = currentPlaylist;
            	if (source != null) {
            		final String source_playlist_id = source.id;
	                // Each missing id reads as 0, and getStringArray(0) throws
	                // Resources.NotFoundException, so all four ids must be supplied.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off. A missing filename is null, not "", so
	                // the flag still decides; null with the flag true ends in ERROR_SAVING inside
	                // savePlaylist.
	                boolean saveAfterExpand = !"".equals(filename);
	                if (saveAfterExpand)
	                	saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                	
	            	Playlist expandedPlaylist = null;
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, source.id);
	            	} else if (source != null) {
	                	final Resources resources = getResources();
	                	if (resources != null) {
			                // Stored in the field before expand runs so that CANCEL or onDestroy
			                // can cancel it mid-expansion.
			                expander = new Playlist.PlaylistExpander(source.id, source.title);
			            	if (expander != null) {
			                	final String[] files = resources.getStringArray(filesResId);
			                	final String[] titles = resources.getStringArray(titlesResId);
			                	final String[] descriptions = resources.getStringArray(descriptionsResId);
			                	final String[] traktypes = resources.getStringArray(tracktypesResId);
			                	expander.link = source.link;
			                	expandedPlaylist = expander.expand(files, titles, descriptions, traktypes).build();
			                } else {
			                	expandedPlaylist = null;
			                }
	                	} else {
	                		expandedPlaylist = null;
	                	}
	                }
	            	// The checks run in this order: a cancel already reported, then a cancel
	            	// during expansion, then success, then failure.
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	            		// already reported as cancelled above
	            	} else if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, source_playlist_id);
	            	} else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	            		if (expandedPlaylist != null) {
	    			    	final Intent broadcastIntent = new Intent();
	    			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = expandedPlaylist;
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    					sendBroadcast(broadcastIntent);
	    			    }

	                	// The save runs after the EXPANDED broadcast and reports on its own
	                	// through SAVED or ERROR, moving the status from EXPANDED to SAVING to
	                	// SAVED or ERROR_SAVING.
	                	if (saveAfterExpand)
		                	savePlaylist(expandedPlaylist, filename);
	            	} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, source_playlist_id);
	            	}
            	} else {
            		// With no current playlist, the error broadcast carries neither a filename nor
            		// a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever the static field holds; when it is null, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// doesn't actually do anything (it's picked up (and handled) in onStartCommand)
        	}
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel is handled here, without waiting for onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null)
        			expander.cancel();
            	stopSelf();
            }
        }
        // The CANCEL intent is still passed on here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
