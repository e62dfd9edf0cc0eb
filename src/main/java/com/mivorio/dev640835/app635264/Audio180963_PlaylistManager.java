/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand so they can stop work that
 * is already running. A loaded or expanded playlist is kept in a static field that callers read
 * through getCurrentPlaylist. Expanding works on that field, so a load or a setCurrentPlaylist
 * call must come first. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, where the static is* helpers read it. Each outcome is reported by a broadcast
 * in the default category.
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

public class Audio180963_PlaylistManager extends IntentService {

	/**
	 * Action strings that onHandleIntent dispatches on; only the cancel action is acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";

	/**
	 * Outcome broadcasts; the error broadcast carries the status name plus whichever of filename
	 * or playlist id the caller passes.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file holding the last status under one key, so other components can see progress
	 * without binding to the service.
	 */
	private static final String PREF_NAME = "com.mivorio.dev640835.app635264.Audio180963.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Static, so it outlives this service instance; it is replaced only on a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored enum name back
	 * to its constant, which works because setStatus always writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			String s = pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here because an expand request can end in a save when the
	 * save-after-expanding flag is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives every later request
	 * handled by this instance sees it.
	 */
	private volatile boolean cancelled;

	public Audio180963_PlaylistManager() {
		super("Audio180963_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent handles intents serially, so a queued cancel would arrive too late;
		// flagging the live loader and expander here lets the running request notice and stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// If the loader is trying to save the file,
		// then we don't try to force a cancellation.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flag on the service, the loader or the expander discards the loaded
					// result, and the status becomes CANCELLED_LOADING.
					if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// The status tells receivers why nothing loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or still LOADING if the loader failed without
							// throwing.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// playlistId is kept aside so the later cancel and error broadcasts can name the
				// playlist.
				Playlist playlist = null, pl = getCurrentPlaylist();
				if (pl != null) {
					final String playlistId = pl.id;
					final int[] filesResId = new int[1];
					final int[] titlesResId = new int[1];
					final int[] descriptionsResId = new int[1];
					final int[] trackTypesResId = new int[1];
					String filename = "";
					boolean saveAfterExpanding = false;
					// Each extra is a resource id for a string array; a missing extra yields 0.
					filesResId[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId[0] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId[0] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId[0] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check, so the flag is read, and
					// savePlaylist then reports ERROR_SAVING for the null name.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// This handles a cancel that came before expansion begins; a cancel during
					// expansion is caught below through the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the id and title and copies the author, image,
							// description and link. It then expands the four resource arrays and
							// builds a new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId[0]);
								final String[] titles = resources.getStringArray(titlesResId[0]);
								final String[] descriptions = resources.getStringArray(descriptionsResId[0]);
								final String[] trackTypes = resources.getStringArray(trackTypesResId[0]);
								playlistExpander.author = pl.author;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.description = pl.description;
								playlistExpander.link = pl.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel takes precedence even if expand produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save writes whatever playlist is current at this moment; savePlaylist sets
				// SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ignore since it is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a loader and writes it to filename. A null playlist, a null or empty
	 * filename, or an IOException gives ERROR_SAVING with an error broadcast. While the status is
	 * SAVING, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null) return;
			boolean saved = false;
			try {
				playlistFile.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the parsed playlist only when the file's timestamp is fresh enough. Otherwise it
	 * returns null with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return playlist;
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the file's age.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled or failed loader returns null without changing the status, which stays
			// LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// check if file modified time is too old;
				// also make sure the modified time isn't greater than
				// the current date
				final long diff = now - (playlistFile.timestamp);
				// With a max age of 86400000, a timestamp 1000 ms ago gives diff 1000, so the
				// playlist is FRESH. A timestamp in the future gives a negative diff, so it is
				// STALE. A max age of 0 or less skips the check.
				if (maxAgeMillisecs <= 0L || (diff >= 0L && diff <= maxAgeMillisecs)) {
					playlist = playlistFile.read(this);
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
		return playlist;
	}
	
	/**
	 * commit writes the preference synchronously, so readStatus sees the new value as soon as this
	 * returns. The field copy is what onDestroy and the broadcasts read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS_PREF_KEY, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so every caller sets the status first, and the broadcast reports
	 * that new value.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(statusIntent);
	}

}
