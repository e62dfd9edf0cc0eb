/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, a playlist id or a status name. A
 * cancel request is acted on in onStartCommand, which runs on the main thread, so it can set the
 * cancelled flag and cancel the live loader or expander while onHandleIntent is still busy with an
 * earlier intent. The loaded or expanded playlist is kept in a static field that other components
 * read through getCurrentPlaylist. Each status change goes both to a volatile field and to private
 * shared preferences, so readStatus and the is* helpers can query it from any context. An expand
 * request works on whatever playlist a previous load or setCurrentPlaylist left in place, so one
 * of those must happen first.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio174236_PlaylistManager  extends IntentService {
	/**
	 * ACTION_* values are the intent actions this service handles, BROADCAST_ACTION_* values are
	 * the actions of the intents it sends back, and EXTRA_* values are the keys for request
	 * parameters and reported results.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status is stored in this preferences file under PREFS_STATUS_KEY as the enum constant's
	 * name().
	 */
	private final static String PREFS_NAME = "com.mivorio.dev640835.app635264.Audio174236.PlaylistManager";
	private final static String PREFS_STATUS_KEY = "STATUS";
	// The current playlist that is loading or has been loaded.
	private static Playlist currentPlaylist;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both worker references are volatile because the worker thread creates them while
	 * onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;

	public Audio174236_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio174236_PlaylistManager");
	}
	
	/**
	 * Returns the current playlist. May be null if the current playlist has not
	 * been successfully loaded or expanded.
	 * @return The current playlist, or null if it is not set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Goes through shared preferences rather than the status field, so it needs no running
		// service instance.
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With nothing stored yet the result is UNKNOWN; otherwise the name written by setStatus
		// is turned back into the constant with valueOf.
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Sets the current playlist to a specified playlist.
	 * @param playlist
	 *            The playlist to make the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the playlist that a later ACTION_EXPAND will work on.
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Leave the loader alone while a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is cancelled, and this is done by
			// setting its state field directly.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, including during a save.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Intent nfyIntent;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less switches off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day.
				// A null or empty filename skips loading and ends in ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation may come from the flag set in onStartCommand or from the loader
					// or expander state set by onStartCommand or onDestroy.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							nfyIntent = new Intent();
							nfyIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							nfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see it; the status stays FRESH
							// as set by loadPlaylist.
							currentPlaylist = playlist;
							nfyIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(nfyIntent);
						}
					} else {
						nfyIntent = new Intent();
						nfyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						nfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing was loaded: STALE, NOT_FOUND
						// or ERROR_LOADING, or still LOADING when the loader failed without
						// throwing.
						nfyIntent.putExtra(EXTRA_STATUS, status.name());
						nfyIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(nfyIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request ends in ERROR_EXPANDING with an error
				// broadcast that has no id.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					// Taken before expanding; used in the broadcasts sent afterwards.
					final String playlistId = playlistToExpand.id;
					// Each id names a string-array resource; the four arrays are passed to expand
					// in this same order.
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true; // Should never be saving when
													// the filename is empty.
					}
					// This catches a cancel that arrived before any expander was created for this
					// request.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander is made for each request and stored in the field so
							// that a cancel from the main thread can reach it; it takes the id and
							// title of the playlist being expanded.
							playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filenamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carry the playlist's settings over to the expander.
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This catches a cancel made through expander.cancel() while expand was
					// running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							nfyIntent = new Intent();
							nfyIntent
									.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							nfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							// A save that follows sets its own status (SAVING, then SAVED or
							// ERROR_SAVING) and sends its own broadcast.
							currentPlaylist = playlist;
							nfyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(nfyIntent);
						}
						if (saveAfterExpanding) 
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is also set here, before savePlaylist checks its inputs.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Just looking for a cancellation.
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled here because onStartCommand runs at once on the main thread,
			// whereas onHandleIntent would only see the intent after the current work ends. The
			// intent is still passed to super and queued, but onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loading or expanding in progress.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the system to stop the service, after which onDestroy cancels anything
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader(); 
		if (playlistLoader != null) {
			try {
				// The current time is taken before the load. For example, with a maximum age of
				// 86400000 and a timestamp 1000 ms before now, the age is 1000 and the playlist is
				// read as FRESH; a timestamp later than now gives a negative age and STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as it was.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (!(maxAgeMillisecs > 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING without any write.
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist being saved and replaces whatever loader the field held
		// before.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent nfyIntent = new Intent();
				nfyIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				nfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nfyIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(nfyIntent);
				// Returning here keeps a successful save from reaching the error status below,
				// which is reached only after an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcasts built right after this call carry the new status.
		this.status = status;
		// Also store the status in the preferences so that readStatus()
		// can report it to other components.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent nfyIntent = new Intent();
		nfyIntent.setAction(BROADCAST_ACTION_ERROR);
		nfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller calls setStatus before this, so the status sent is the reason for the
		// error.
		nfyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			nfyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			nfyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(nfyIntent);
	}
	
}
