/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and announces each outcome with a broadcast. A load reads a stored playlist
 * and accepts it only if it is no older than a maximum age. An expand builds a new playlist from
 * the held one plus four string-array resources, and can save it afterwards. The result is kept in
 * a static field that other classes read and write through the static accessors. Every status
 * change is written both to a field and to SharedPreferences, so readStatus and the is* helpers
 * can poll progress without an instance. A cancel request is handled on the main thread in
 * onStartCommand, by setting flags that the busy worker checks.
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

public class Audio185053_PlaylistManager extends IntentService {
	
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError copies its name into the error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance; it is replaced only after a successful load or
     * expand, and expand and save both start from it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Replaced on each load and each save; it is kept in a field so onStartCommand and onDestroy
	 * can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	public Audio185053_PlaylistManager() {
        super("Audio185053_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    public void onCreate() {
		super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left running, so destroying the service does not cut a save
    	// short; a running or pending expander is cancelled in every status.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
		super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService calls this on the main thread as each intent arrives, before queued work
    	// runs, so a cancel takes effect while onHandleIntent is still busy. The cancel intent is
    	// still passed to super, which queues it, and it reaches onHandleIntent as a no-op.
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 60 * 60 * 24 * 1000 = 86,400,000 ms, which is one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
        		// A missing or empty filename skips loading altogether and reports ERROR_LOADING.
        		if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a cancelled run reports
            		// CANCELLED_LOADING even if a playlist came back.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
            		} else if (playlist != null) {
                		if (playlist != null) {
                	        Intent broadcast = new Intent();
                	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = playlist;
                	        broadcast.putExtra(EXTRA_FILENAME, filename);
                	        sendBroadcast(broadcast);
                		}
            		} else {
        	        // Here the load returned null without being cancelled, and EXTRA_STATUS
        	        // carries what loadPlaylist left behind. That is STALE, NOT_FOUND or
        	        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
        	        Intent broadcast = new Intent();
        	        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	        broadcast.putExtra(EXTRA_STATUS, status.name());
        	        broadcast.putExtra(EXTRA_FILENAME, filename);
        	        sendBroadcast(broadcast);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion always starts from the playlist held in the static field; if none is
        		// held, ERROR_EXPANDING is broadcast with neither a filename nor an id.
        		Playlist playlist = currentPlaylist;
        		if (playlist != null) {
        			// The id is captured before playlist is reassigned, so the error broadcasts
        			// below can still name it after playlist has become null.
        			String playlistID = playlist.id;
        			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// Saving needs the flag and a filename that is not empty. A null filename
        			// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
        			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				playlist = null;
        				return;
        			} else {
	        			if (playlist != null) {
	        				Resources resources = getResources();
	        				if (resources != null) {
	        					// The new expander takes the source id and title, and gets the
	        					// author, image, description and link copied before expand. build
	        					// then yields the playlist that replaces the held one.
	        					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        					if (expander != null) {
				        			String[] files = resources.getStringArray(filesResID);
				        			String[] titles = resources.getStringArray(titlesResID);
				        			String[] descriptions = resources.getStringArray(descriptionsResID);
				        			String[] types = resources.getStringArray(trackTypesResID);
				        			
				        			expander.author = playlist.author;
				        			expander.imageUrl = playlist.imageUrl;
				        			expander.description = playlist.description;
				        			expander.link = playlist.link;
				        			playlist = expander.expand(files, titles, descriptions, types).build();
	        					} else {
	        						playlist = null;
	        					}
	        				} else {
	        					playlist = null;
	        				}
	        			}
        			}
        			// Expander cancellation wins over a built result.
        			if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistID);
        			} else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				if (playlist != null) {
        					Intent broadcast = new Intent();
                	        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	        currentPlaylist = playlist;
                	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	        sendBroadcast(broadcast);
        				}
        				// Saving runs after the EXPANDED broadcast, so receivers see the expansion
        				// first, and the status then moves on to SAVING and then SAVED or
        				// ERROR_SAVING.
        				if (save) {
        					savePlaylist(playlist, filename);
        				}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistID);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// This saves whatever playlist is currently held; if none is held, savePlaylist
        		// reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}
	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and its data is
	 * within maxAge. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            // now is taken before load, so the age is measured from the start of this request.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long age = now - loader.timestamp;
	            	// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
	            	// maxAge, so the status is STALE and nothing is read. A timestamp after now
	            	// gives a negative age, which is also stale. A maxAge of zero or less turns
	            	// the check off.
	            	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
			            playlist = loader.read(this);
			            setStatus(PlaylistStatus.FRESH);
	            	}
	            }
	        } catch (FileNotFoundException notFound) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
	}
	/**
	 * Replaces loader with one that wraps the playlist, so onDestroy sees SAVING and leaves this
	 * loader alone. On success it broadcasts SAVED and returns early. Invalid arguments and
	 * IOException both fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(broadcast);
			        return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
	/**
	 * The filename and id extras are added only when they are non-null, so receivers must allow
	 * for either one to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcast);
	}
    /**
     * Reads the last status written by setStatus to shared preferences and returns UNKNOWN when
     * none is stored. valueOf throws IllegalArgumentException for a stored string that is not an
     * enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
	        if (prefs.contains("STATUS")) {
	        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
	        			PlaylistStatus.UNKNOWN.name()));
	        }
    	}
    	return status;
    }
    static boolean isExpanding(ContextWrapper context) {
    	return PlaylistStatus.EXPANDING == readStatus(context);
    }
    /**
     * Each helper reads preferences once and compares that single snapshot.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return PlaylistStatus.LOADING == status 
				|| PlaylistStatus.EXPANDING == status;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return PlaylistStatus.SAVING == status 
				|| PlaylistStatus.EXPANDING == status;
    }
	private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first so broadcastError can read it. commit writes synchronously, so
    	// readStatus sees the new value as soon as this returns.
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
	
    /**
     * The name of the preferences file that setStatus writes and readStatus reads.
     */
    final static String PREFS_NAME = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Public so receivers can read the status name carried by the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";

    /**
     * Public so receivers can register filters; every broadcast is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio185053.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
