/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * by broadcast. onHandleIntent dispatches each action intent to loadPlaylist, to the expand
 * branch, or to savePlaylist. Each step records its progress through setStatus in shared
 * preferences, so other components can query it with readStatus without holding the service. The
 * loaded or expanded playlist is kept in a static field, and expand and save requests read that
 * field, so a load or setCurrentPlaylist call must come first. onStartCommand handles a cancel
 * intent before it is queued and flags the loader and expander that are running.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163771_PlaylistManager extends IntentService
{
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio163771.PlaylistManager.action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";

	/**
	 * Used when a load intent has no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final long default_maxAgeMillisecs = 1000L * 60L * 60L * 24L; // 24 hours in milliseconds

	/**
	 * Static, so it outlives each service instance: it holds the last playlist loaded or expanded
	 * and is the input to expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save call and kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader ldr;
	private volatile Playlist.PlaylistExpander exp;
	/**
	 * In-memory copy of the last value passed to setStatus; the EXTRA_STATUS extras use it, while
	 * readStatus sees the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio163771_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Audio163771_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so any component with a ContextWrapper can call it without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus ps = readStatus(context);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus ps = readStatus(context);

		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file's
	 * timestamp is within maxAgeMillisecs of now; otherwise it returns null. For example, with a
	 * max age of 86400000 and a file stamped 25 hours ago, age is 90000000, which exceeds the max,
	 * so the status becomes STALE. A max age of zero or less turns the check off, and a timestamp
	 * in the future (negative age) counts as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Load the playlist, if it's not too old.
		Playlist playlist = null;
		ldr = new Playlist.PlaylistLoader();

		if (ldr != null)
		{
			try
			{
				// Taking the time before load keeps the time spent loading out of the computed
				// age.
				final long now = System.currentTimeMillis();

				ldr.load(this, filename);

				// If it's not cancelled
				if (!(ldr.isCancelled() || ldr.hasFailed()))
				{
					// See if it is too old.
					final long age = now - ldr.timestamp;

					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// read runs only for files that passed the age check.
						playlist = ldr.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// The file wasn't found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING. On success it broadcasts SAVED with the filename and returns early, so the
	 * error path at the end runs only for rejected input or an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			ldr = new Playlist.PlaylistLoader(playlist);
			if (ldr != null)
			{
				try
				{
					ldr.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(i);

					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(final PlaylistStatus ps)
	{
		status = ps;

		// Save current status
		final SharedPreferences privates = getSharedPreferences("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager", 0);

		if (privates != null)
		{
			final SharedPreferences.Editor editor = privates.edit();

			if (editor != null)
			{
				editor.putString("STATUS", ps.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise valueOf maps the stored name back to the
	 * enum, and throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus st = PlaylistStatus.UNKNOWN;

		// Read current status
		final SharedPreferences privates = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio163771.PlaylistManager", 0);

		if ((privates != null) && privates.contains("STATUS"))
		{
			st = PlaylistStatus.valueOf(privates.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return st;
	}

	/**
	 * Always carries the current status name, so receivers can tell which failure or cancellation
	 * occurred; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Broadcast an error message
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Stop the loader.
		if ((status != PlaylistStatus.SAVING) && (ldr != null) && (ldr.isRunning() || ldr.isPending())) // Don't interrupt the saving.
		{
			// The loader is stopped by writing its state field, not by calling a method.
			ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Stop the playlist expander
		if ((exp != null) && (exp.isRunning() || exp.isPending()))
		{
			exp.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so load, expand and save
	 * never overlap within one service.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Set before the filename is checked, so readers see LOADING even for a request
				// that then fails on an empty filename.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, default_maxAgeMillisecs);
				Playlist playlist = null;

				if ((filename != null)
						&& !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);

					// Only broadcast an error or success if it wasn't cancelled
					if (cancelled
							|| (ldr != null)
							&& ldr.isCancelled()
							|| (exp != null)
							&& exp.isCancelled())
					{
						// Broadcast the cancellation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load; a failed load
								// keeps the previous playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else
						{
							// Broadcast that we couldn't load the playlist.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, so receivers can tell
							// a stale file from a missing or unreadable one.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot, so a setCurrentPlaylist call during expansion does not change
				// the input.
				final Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist != null)
				{
					// Kept so error broadcasts after expansion can still name the playlist that
					// was being expanded.
					final String unExpandedPlaylistId = inputPlaylist.id;
					// Each of the four array ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						// User cancelled the expanding

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null)
					{
						final Resources res = getResources();

						if (res != null)
						{
							// Expand the playlist.
							exp = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

							if (exp != null)
							{
								final String[] filesToAdd = res.getStringArray(filesResId);
								final String[] filesTitles = res.getStringArray(titlesResId);
								final String[] filesDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeIdsResId);

								exp.author = inputPlaylist.author;
								exp.description = inputPlaylist.description;
								exp.imageUrl = inputPlaylist.imageUrl;

								playlist = exp.expand(filesToAdd, filesTitles, filesDescriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand because a cancel can arrive while it runs; a
					// cancellation wins over a playlist that was built anyway.
					if ((exp != null) && exp.isCancelled())
					{
						// User cancelled the expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unExpandedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							// EXPANDED is broadcast before the save, so receivers get it ahead of
							// SAVED or the save's error.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}

						// Save the playlist, if requested.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unExpandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist exists, so there is no id to report.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the work in
	 * progress right away instead of waiting behind it. The cancel intent still goes to super and
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Stop the loader.
				if (ldr != null)
				{
					ldr.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Stop the expander.
				if (exp != null)
				{
					exp.cancel();
				}

				// Exit this service.
				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}
}
