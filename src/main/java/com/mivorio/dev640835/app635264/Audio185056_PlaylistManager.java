/*
 * Loads a playlist from a file, builds an expanded copy of it from string-array resources, or
 * writes it back, keeping the result in a static field that other components read and replace.
 * onHandleIntent picks a branch by intent action; each branch moves the status through setStatus
 * and reports its outcome with a broadcast whose action starts with ACTION_BROADCAST_BASE, and
 * failures go through broadcastError, which carries the latest status. A cancel intent is acted on
 * in onStartCommand, before it is queued, so it can flag the loader and expander of a job that is
 * still running; onDestroy cancels them too, except the loader during a save. An expand with
 * auto-save then runs savePlaylist after the expanded broadcast.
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

/**
 * Handles one intent at a time on a worker thread. Each step's status is saved to
 * SharedPreferences, so other components can read it through readStatus without a reference to the
 * service.
 */
public class Audio185056_PlaylistManager
extends IntentService
{
	/**
	 * Replaced by onHandleIntent after a successful load or expand, and read by the expand and
	 * save branches, so all three share one playlist with the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest job so onStartCommand and onDestroy, on the main thread, can flag the
	 * instance the worker created; one loader object serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at the caller's LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMillis)
	{
		Playlist result = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Age is measured from this moment back to the loader's timestamp. With the
				// default maximum of 86400000 and a timestamp 90000000 ms earlier, age 90000000
				// exceeds it and gives STALE; a timestamp later than now gives a negative age,
				// which is also STALE; a maximum of zero or less skips the check.
				final long time = System.currentTimeMillis();
				loader.load(this, aFileName); // could throw IOException or FileNotFoundException

				// Only use the result if the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = time - loader.timestamp;
					if (aMaxAgeMillis > 0 && (age < 0 || age > aMaxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}					
			catch (FileNotFoundException e)
			{
				// This handler comes before the IOException one because FileNotFoundException is
				// its subclass; a missing file is reported without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none is stored; a stored
	 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.mivorio.dev640835.app635264.Audio185056.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio185056_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * The preferences name must match the one in readStatus. commit() writes synchronously, so the
	 * new status can be read before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus aNewStatus)
	{
		// The field is set first so that broadcastError reports the new status even when no
		// preferences are available.
		status = aNewStatus;
		
		final SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev640835.app635264.Audio185056.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", aNewStatus.name());
				edit.commit();
			}
		}
	}
	
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio185056.PlaylistManager.action.LOAD";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_BASE = "com.mivorio.dev640835.app635264.Audio185056.";
	private static final String ACTION_BASE_PLAYLIST_MANAGER = ACTION_BASE + "PlaylistManager.";
	/**
	 * All five broadcast actions are this prefix plus a suffix; ACTION_EXPAND and ACTION_SAVE
	 * expand to the same "Audio185056.PlaylistManager.action." form as the literal ACTION_LOAD and
	 * ACTION_CANCEL.
	 */
	public static final String ACTION_BROADCAST_BASE = ACTION_BASE + "PlaylistManager.broadcast.";

	public static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_EXPAND = ACTION_BASE_PLAYLIST_MANAGER + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE_PLAYLIST_MANAGER + "action.SAVE";
	
	public Audio185056_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio185056_PlaylistManager");
	}
		
	/**
	 * These helpers read the stored status, not live job state, so they keep answering from the
	 * last committed value until another setStatus replaces it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * On success it commits SAVED and broadcasts the file name; a null playlist, a null or empty
	 * name, or an IOException leaves done false, which leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist aPlaylistToSave, String aFileName)
	{
		boolean done = false;
		
		if (aPlaylistToSave != null && aFileName != null && !"".equals(aFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Save the current playlist
			loader = new Playlist.PlaylistLoader(aPlaylistToSave);
			if (loader != null)
			{        						
				try
				{
					loader.save(this, aFileName); // Could throw IOException
					
					// Set only after save returns without throwing.
					done = true;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast result: Playlist saved
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, aFileName);
					sendBroadcast(saveIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!done)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		}
	}

	/**
	 * The status extra names the failed step, for example ERROR_SAVING or CANCELLED_EXPANDING; the
	 * file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String aFileName, String aPlaylistId)
	{
		// Broadcast result: Error occurred
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_ERROR);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFileName != null)
			saveIntent.putExtra(EXTRA_FILENAME, aFileName);
		if (aPlaylistId != null)
			saveIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		sendBroadcast(saveIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader also performs saves, so it is left alone while the status is SAVING;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// If running, cancel loading
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If running, cancel expanding
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent == null)
			return;
	
		// Gets data from the incoming Intent -- the command to run
		String dataString = workIntent.getAction();
		
		// The cancel work has already run in onStartCommand when the intent arrived, so nothing
		// remains to do here.
		if (ACTION_CANCEL.equals(dataString))
		{
			/* See this#onStartCommand()
			 */
		}

		else if (ACTION_LOAD.equals(dataString))
		{
			setStatus(PlaylistStatus.LOADING);
						
			String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than 86400000 ms, which is 24 hours, counts as
			// stale.
			long expireMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else
			{
				// Null if the file was not found, is stale or could not be loaded
				Playlist playlist = loadPlaylist(fileName, expireMillis);
				
				// If cancelled, discard
				if (cancelled || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
				{
					// Checked after loadPlaylist returns, so a cancel arriving after the file was
					// read still discards the playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist; the status stays FRESH from loadPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						
						// Broadcast result: Playlist loaded
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader reported failure without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					
					// Broadcast result: Loading failed
					sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(dataString))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy keeps the whole expansion on one playlist even if setCurrentPlaylist
			// runs meanwhile.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null)
			{
				final String playlistId = playlistToExpand.id;
				final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String dummyForNowPlaylistFileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// Auto-save needs the flag set and a name other than the empty string; a missing
				// name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean autoSavePlaylist = !"".equals(dummyForNowPlaylistFileName) &&
					workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Prepare to expand the current playlist
				Playlist expandedPlaylist = null;
				// Captured once so the check before expanding and the check after it agree on
				// whether a cancel came first.
				final boolean cancelledBeforeStart = cancelled;
				// If cancelled before start expanding, discard
				if (cancelledBeforeStart)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else if (playlistToExpand != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander copies the current playlist's id, title and metadata, then
						// receives the four resource arrays in the order files, titles,
						// descriptions, types.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expandedPlaylist = expander.expand(fileNames, titles, descriptions, types).build();
						}
					}
				}
				
				// If cancelled during expanding, discard result
				if (cancelledBeforeStart)
				{
					// Already reported as cancelled before expanding started
				}
				else if (expander != null && expander.isCancelled() == true)
				{
					// The expander was cancelled from onStartCommand or onDestroy while it ran, so
					// its result is dropped and the current playlist is kept.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// EXPANDED is stored before the broadcast; an auto-save then moves the status
					// on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						// Broadcast result: Playlist expanded
						sendBroadcast(broadcast);
					}
					
					// Re-save expanded playlist
					if (autoSavePlaylist)
						savePlaylist(expandedPlaylist, dummyForNowPlaylistFileName);
				}
				else
				{
					// Reached when no expander ran, for example when getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// Nothing has been loaded or set yet, so there is no playlist id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(dataString))
		{
			// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for each start request before the intent is queued, so a cancel
		// reaches a job in progress instead of waiting behind it.
		if (intent != null)
		{
			// Gets data from the incoming Intent -- the command to run
			String dataString = intent.getAction();
			if (ACTION_CANCEL.equals(dataString))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, including a cancel, is passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
