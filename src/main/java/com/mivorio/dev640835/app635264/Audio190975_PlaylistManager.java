/*
 * Runs playlist work in the background, handling one intent at a time on a worker thread: it loads
 * a playlist file, expands the current playlist from string-array resources (optionally saving the
 * result), or saves it, and reports each outcome as a broadcast. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * answer queries without binding to the service. The loaded or expanded playlist is held in a
 * static field that receivers read after the broadcast, so expanding needs an earlier load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread so they can
 * reach work already running.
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

public class Audio190975_PlaylistManager extends IntentService {

	/**
	 * Actions starting with ACTION_ are requests to this service, while the broadcast actions are
	 * sent back; ERROR_LOADING is the action for every failure broadcast, including failed saves
	 * and expansions.
	 */
	static final String ACTION_LOAD           = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND         = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE           = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL         = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.action.CANCEL";
	static final String PLAYLIST_LOADED       = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED   = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED     = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED        = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_LOADING         = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME        = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID   = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS          = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile 	Playlist.PlaylistExpander expandTask;
	/**
	 * Once a cancel intent sets this, it stays true for this service instance, so later load and
	 * expand intents handled by the same instance report cancellation.
	 */
	private volatile 	boolean cancelled = false;

	/**
	 * Name of the preferences file and the key under which setStatus stores the status enum's
	 * name.
	 */
	static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev640835.app635264.Audio190975.PlaylistManager";
	static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private	volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Static, so it outlives any one service instance and other classes can read it after a
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist p ) {
		currentPlaylist = p;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any context,
	 * even when the service is not running; the stored value is whatever the last run left behind.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding( ContextWrapper context ) {
		return (readStatus( context ) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it parses the name that
	 * setStatus stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( PLAYLIST_MANAGER_STATUS ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	public Audio190975_PlaylistManager() {
		super("Audio190975_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a load or
	 * expansion in progress; super is still called, so the cancel intent also reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
		    String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) ) {
		    	cancelled = true;
		    	if( loadTask != null ) {
		    		// The loader is cancelled by setting its state directly, the expander through
		    		// its cancel method.
		    		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
				if( expandTask != null ) {
		    		expandTask.cancel();
		    	}
		    	stopSelf();
			}		    	
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, because savePlaylist reuses loadTask for the
		// save and stopping it would stop the write.
		if( status != PlaylistStatus.SAVING && loadTask != null && ( loadTask.isPending() || loadTask.isRunning() ) ) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if( expandTask != null && ( expandTask.isPending() || expandTask.isRunning() ) ) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so the stored status can be read by the time the broadcast that
	 * follows a setStatus call is sent.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( PLAYLIST_MANAGER_STATUS, newStatus.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the playlist is stale, not found, fails with an I/O error, or when the
	 * loader is cancelled or fails; in those last two cases the status is not changed here and
	 * stays LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist p = null;

		loadTask = new Playlist.PlaylistLoader();

		if( loadTask != null ) {
			try {
				// The time is taken before load, so age counts from the start of loading.
				long now = System.currentTimeMillis();
				loadTask.load( this, filename );
				if( !loadTask.isCancelled() && !loadTask.hasFailed() ) {
					long age = now - loadTask.timestamp;

					// With a maxAge of 86400000 and a timestamp 25 hours old, age is 90000000,
					// which is above the limit, so the status becomes STALE and null is returned;
					// a timestamp in the future gives a negative age and is also stale; a maxAge
					// of zero or less turns the check off.
					if( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
						// Playlist too stale to load
						setStatus( PlaylistStatus.STALE );
					} else {
						p = loadTask.read( this );
						setStatus( PlaylistStatus.FRESH );
					}				
				}
			} catch ( FileNotFoundException e ) {
				// Playlist not found
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				// Playlist load error
	    		e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return p;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success returns early after broadcasting
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist( Playlist p, String filename ) {
		if( p != null ) {
			if( filename != null && !"".equals(filename) ) {
				setStatus( PlaylistStatus.SAVING );
				// Replaces loadTask with a loader that wraps the playlist; onDestroy's SAVING
				// check keeps this loader from being cancelled.
				loadTask = new Playlist.PlaylistLoader( p );
				if( loadTask == null ) {
					return;
				}
				try {
					loadTask.save( this, filename );					
					setStatus( PlaylistStatus.SAVED );
					Intent intent = new Intent();
					intent.setAction( PLAYLIST_SAVED );
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( intent );
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The EXTRA_STATUS value comes from the status field, so callers set the failure status first.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ERROR_LOADING );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( intent );
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
		    final String action = intent.getAction();
		    if( ACTION_LOAD.equals( action ) ) {
		    	setStatus( PlaylistStatus.LOADING );
		    	String filename = intent.getStringExtra( EXTRA_FILENAME );
		    	// defaults to one day
		    	long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

		    	if( filename == null || "".equals(filename) ) {
		        	setStatus( PlaylistStatus.ERROR_LOADING );
		        	broadcastError( filename, null );
		    	} else {
		    		Playlist p = loadPlaylist( filename, maxAge );

			    	// A result is reported only if neither the flag nor either task shows a
			    	// cancel; expandTask may still be left over from an earlier expand intent.
			    	if( !cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled()) ) {
				    	if( p != null ) {
							if( p != null ) {
								Intent intentLoaded = new Intent();
								intentLoaded.setAction( PLAYLIST_LOADED );
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling getCurrentPlaylist
								// see it.
								currentPlaylist = p;
								intentLoaded.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( intentLoaded );
							}
						} else {
							// Reached for stale, not-found and I/O-error results, and for a loader
							// that failed, whose status is still LOADING; EXTRA_STATUS tells
							// receivers which case happened.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction( PLAYLIST_NOT_LOADED );
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra( EXTRA_STATUS, status.name() );
							intentNotLoaded.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( intentNotLoaded );
						}
					} else {
			        	setStatus( PlaylistStatus.CANCELLED_LOADING );
			        	broadcastError( filename, null );
					}
		    	}
		    } else if( ACTION_EXPAND.equals( action ) ) {
		    	// Expanding works on the current playlist; without one the outer else reports
		    	// ERROR_EXPANDING with no playlist id.
		    	setStatus( PlaylistStatus.EXPANDING );
		    	Playlist currentPlaylist = getCurrentPlaylist();
		    	if( currentPlaylist != null ) {
			    	String expandedId = currentPlaylist.id;
			    	// A missing resource id extra defaults to 0.
			    	int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			    	int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			    	int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			    	int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			    	String filename = intent.getStringExtra( EXTRA_FILENAME );
			    	// Saving needs the flag and a filename that is not empty; a null filename
			    	// passes this test, and savePlaylist then reports ERROR_SAVING.
			    	boolean save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
			    	Playlist expanded = null;
	
			    	if( cancelled ) {
	    		    	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		    		    broadcastError( null, currentPlaylist.id );
		    		    return;
			    	} else if( currentPlaylist != null ) {
				    	Resources res = getResources();
				    	if( res != null ) {
					    	// The expander takes the current id and title plus the copied author,
					    	// description and image URL, then expand takes the four resource
					    	// arrays and build makes a new playlist.
					    	expandTask = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
					    	if( expandTask != null ) {
								String[] files = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );
								expandTask.author = currentPlaylist.author;
								expandTask.description = currentPlaylist.description;
								expandTask.imageUrl = currentPlaylist.imageUrl;
								expanded = expandTask.expand( files, titles, descriptions, trackTypes ).build();
					    	}
				    	}
			    	}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if( expandTask != null && expandTask.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandedId );
					} else if( expanded != null ) {				
						setStatus( PlaylistStatus.EXPANDED );
						if( expanded != null ) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction( PLAYLIST_EXPANDED );
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, as with a load, so receivers see the
							// expanded playlist.
							Audio190975_PlaylistManager.currentPlaylist = expanded;
							intentExpanded.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
							sendBroadcast( intentExpanded );
						}					
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if( save ) {
							savePlaylist( expanded, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, expandedId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
		    } else if( ACTION_SAVE.equals( action ) ) {
		    	setStatus( PlaylistStatus.SAVING );
		    	savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
		    } else if( ACTION_CANCEL.equals( action ) ) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}
}
