package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService which handles loading, expanding and saving playlists in a separate
 * background thread. It can be cancelled and status information is returned
 * to the caller using Intent extras and broadcast Intents.
 */
public class Audio190982_PlaylistManager extends IntentService {
	//Preferences name and keys
	private static final String	KEYPREFS			=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager";
	
	/**
	 * Holds the PlaylistStatus name, so other components can read progress through readStatus
	 * without a service instance.
	 */
	private static final String	PREFS_STATUS		=	"STATUS";
	//Broadcast intent actions
	private static final String	ACTION_ERROR		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.ERROR";
	
	private static final String	ACTION_NOT_LOADED	=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String	ACTION_LOADED		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	ACTION_EXPANDED		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	ACTION_SAVED		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	//Intent service actions
	public static final String	ACTION_SAVE			=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.SAVE";
	public static final String	EXTRA_FILENAME		=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_STATUS		=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	
	public static final String	ACTION_CANCEL		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.CANCEL";
	
	public static final String	ACTION_LOAD			=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.LOAD";
	public static final String	EXTRA_MAX_AGE_MILLISECS
														=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_PLAYLIST_ID	=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String	ACTION_EXPAND		=	"com.mivorio.dev640835.app635264.Audio190982.PlaylistManager.action.EXPAND";
	private static final String	EXTRA_FILES_RES_ID	=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID	=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID
														=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID
														=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING
														=	"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist		=	null;
	/**
	 * These are written on the worker thread and read in onStartCommand and onDestroy on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so later intents handled by the same instance also see it as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/** @return current playlist (note: may be null if none loaded) */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** @return current loading/saving status */
	static PlaylistStatus readStatus( final ContextWrapper cw ) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		//Get the current status from shared preferences
		SharedPreferences shPrefs = cw.getSharedPreferences( KEYPREFS, 0 );
		if ( shPrefs != null && shPrefs.contains( PREFS_STATUS ) ) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			s = PlaylistStatus.valueOf( shPrefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return s;
	}
	
	/** True only while expanding */
	static boolean isExpanding( final ContextWrapper cw ) {
		return readStatus( cw ) == PlaylistStatus.EXPANDING;
	}
	
	/** Shortcut for checking whether loading or expanding */
	static boolean isLoadingOrExpanding( final ContextWrapper cw ) {
		PlaylistStatus s = readStatus( cw );
		return s == PlaylistStatus.LOADING || s ==  PlaylistStatus.EXPANDING;
	}
	
	/** Shortcut for checking whether saving or expanding */
	static boolean isSavingOrExpanding( final ContextWrapper cw ) {
		PlaylistStatus s = readStatus( cw );
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/** Sets the current playing playlist */
	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/** Required no-arg constructor for intent service instantiation */
	public Audio190982_PlaylistManager() {
		// The name is used for the worker thread.
		super( Audio190982_PlaylistManager.class.getSimpleName() );
	}
	
	/**
	 * Loads the specified playlist file and returns the corresponding Playlist object.
	 * The loading status is stored with setStatus().
	 * @param fn playlist data file name
	 * @param maxAge maximum age in milliseconds playlist is considered to be still fresh
	 * @return Playlist object if successful otherwise null
	 */
	private Playlist loadPlaylist( final String fn, final long maxAge ) {
		Playlist pl = null;
		
		//Start loading playlist
		playlistLoader = new Playlist.PlaylistLoader();
		
		if ( playlistLoader != null ) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				
				//Do the load
				playlistLoader.load( this, fn );
				
				//If cancelled or failed then bail out now
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) return null;
				
				// A maxAge of zero or less turns off the freshness check. With the default
				// 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
				if ( maxAge > 0 ) {
					//Check playlist isn't too old
					long deltaTimeSinceSaved = now - playlistLoader.timestamp;
					//A system time change can put now before the last save time
					if ( deltaTimeSinceSaved < 0l || (deltaTimeSinceSaved > maxAge) ) {
						//If not cancelling or cancelled then update status
						setStatus( PlaylistStatus.STALE );
						return null;
					}
				}
				
				//Build the playlist from the loaded data
				pl = playlistLoader.read( this );
				
				setStatus( PlaylistStatus.FRESH );
				
			} catch ( final FileNotFoundException fnfex ) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( final IOException ioex ) {
				ioex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		// Null means stale, not found, error or cancelled. The status tells these apart, except
		// for a cancel.
		return pl;
	}
	
	/**
	 * Saves the specified playlist to the given file. If the playlist was successfully
	 * saved, a broadcast intent is fired, otherwise an error intent is broadcast.
	 * Status values are also broadcast in the intent extras.
	 * @param pl current Playlist
	 * @param fn playlist data file name
	 */
	private void savePlaylist( final Playlist pl, final String fn ) {
		// A null playlist, or a null or empty name, falls through to ERROR_SAVING.
		if ( pl != null && fn != null && !"".equals( fn ) ) {
			setStatus( PlaylistStatus.SAVING );
			
			//Start saving
			playlistLoader = new Playlist.PlaylistLoader( pl );
			
			if ( playlistLoader == null ) {
				return;
			}
			
			try {
				playlistLoader.save( this, fn );
				setStatus( PlaylistStatus.SAVED );
				//Broadcast PLAYLIST_SAVED intent
				Intent intent = new Intent();
				intent.setAction( ACTION_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, fn );
				sendBroadcast( intent );
				
				return;
			} catch ( final IOException ioex ) {
				ioex.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fn, null );
	}
	
	/** Alters the loading/saving status and sets it in shared preferences */
	private void setStatus( final PlaylistStatus s ) {
		// The field is set first because broadcastError reads it. commit() writes synchronously
		// before returning.
		status = s;
		SharedPreferences shPrefs = getSharedPreferences( KEYPREFS, 0 );
		if ( shPrefs != null ) {
			SharedPreferences.Editor spe = shPrefs.edit();
			if ( spe != null ) {
				spe.putString( PREFS_STATUS, s.name() );
				spe.commit();
			}
		}
	}
	
	
	/** Broadcasts an error Intent together with extra status information from the manager */
	private void broadcastError( final String fn, final String id ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Callers must call setStatus before this, or the extra carries the previous status.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( fn != null ) {
			intent.putExtra( EXTRA_FILENAME, fn );
		}
		if ( id != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, id );
		}
		sendBroadcast( intent );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//If background load or expand in progress, then cancel
		if ( status != PlaylistStatus.SAVING && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				//Notify loading started
				setStatus( PlaylistStatus.LOADING );
				//Load the playlist file
				final String fn = intent.getStringExtra( EXTRA_FILENAME );
				//Get max age in milliseconds from extras or use one day by default
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l );
				Playlist pl;
				if ( fn == null || "".equals( fn ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fn, null );
					return;
				} else {
					pl = loadPlaylist( fn, maxAge );
					//If cancelled then bail out now
					if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fn, null );
						return;
					}
				}
				//If loaded then broadcast the playlist, otherwise broadcast that it was not loaded
				if ( pl != null ) {
					if ( pl != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( ACTION_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Set before the broadcast, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = pl;
						broadcastIntent.putExtra( EXTRA_FILENAME, fn );
						sendBroadcast( broadcastIntent );
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( ACTION_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, fn );
					sendBroadcast( broadcastIntent );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap
				// the source mid-expansion.
				final Playlist plExb = currentPlaylist;
				if ( plExb != null ) {
					Playlist pl = null;
					final String id = plExb.id;
					//Get specified resource ids and save flag from calling intent
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String fn = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean expandAndSave = !"".equals( fn )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					//If cancelled then do not expand
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, plExb.id );
						return;
					}
					//Expand the playlist
					else if ( plExb != null ) {
						Resources res = getResources();
						if ( res != null ) {
							playlistExpander = new Playlist.PlaylistExpander( plExb.id, plExb.title );
							if ( playlistExpander != null ) {
								String[] expFiles = res.getStringArray( filesResId );
								String[] expTitles = res.getStringArray( titlesResId );
								String[] expDescs = res.getStringArray( descriptionsResId );
								String[] expTrackTypes = res.getStringArray( trackTypesResId );
								//Copy current playlist data to expanded playlist
								playlistExpander.link = plExb.link;					//Playlist web address
								playlistExpander.description = plExb.description;				//Description
								//Now expand the playlist
								pl = playlistExpander.expand( expFiles, expTitles, expDescs, expTrackTypes ).build();
							}
						}
					}
					//If cancelling or cancelled then tidy up and return
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
						return;
					} else if ( pl != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						//If not cancelled then broadcast playlist expanded status
						if ( pl != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = pl;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, pl.id );
							sendBroadcast( broadcastIntent );
						}
						//If expanding and saving do that now
						if ( expandAndSave ) savePlaylist( pl, fn );
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				//Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		//Check for cancelling playlist load/save request, other intents handled through onHandleIntent()
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
