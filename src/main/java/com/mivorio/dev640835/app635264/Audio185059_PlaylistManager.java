/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome by broadcast. onStartCommand handles CANCEL on the main thread before the intent is
 * queued: it sets flags and cancels the running loader or expander, while onHandleIntent handles
 * the other actions one at a time. The current playlist lives in a static field that other
 * components read through getCurrentPlaylist. Every status change is committed to private
 * SharedPreferences so readStatus and the is* helpers can follow progress. Expand works on
 * whatever playlist an earlier load or setCurrentPlaylist published.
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

public class Audio185059_PlaylistManager extends IntentService {

	/**
	 * Actions this service accepts; CANCEL is acted on in onStartCommand, and onHandleIntent has
	 * no branch for it, so the queued CANCEL intent does nothing there.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.action.EXPAND";

	/**
	 * Outcome broadcasts; every one carries CATEGORY_DEFAULT, and errors carry the status name so
	 * receivers can tell which step failed.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager.broadcast.ERROR";

	private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_DATA_NAME = "com.mivorio.dev640835.app635264.Audio185059.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PROPERTY = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000, so by default a stored playlist older than a day is treated as stale.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance and is shared with any caller of
	 * getCurrentPlaylist or setCurrentPlaylist in the process.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Maps the stored name back with valueOf; values come from setStatus as enum names, and with
	 * no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences data = context.getSharedPreferences(PLAYLIST_MANAGER_DATA_NAME, Context.MODE_PRIVATE);
		if (data != null) {
			if (data.contains(PLAYLIST_MANAGER_STATUS_PROPERTY)) {
				result = PlaylistStatus.valueOf(data.getString(PLAYLIST_MANAGER_STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}

	public Audio185059_PlaylistManager() {
		super("Audio185059_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Abort any unfinished work, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Expansion is cancelled whatever the status, unlike the loader above.
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action;
		if (intent != null) {

			action = intent.getAction();
			// Cancelling here lets the request take effect during a long onHandleIntent call,
			// which a queued intent could not reach until the worker is free.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent broadcastIntent;
		String action;
		if (intent != null) {

			action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				long maxPlaylistAgeMilliSecs = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				// Empty or missing filename: ERROR_LOADING plus an error broadcast, and
				// loadPlaylist is never called.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				else {

					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
					// Cancellation is checked after loading returns, and it wins over any status
					// loadPlaylist set, even if a playlist was read.
					if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can call
							// getCurrentPlaylist straight away.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
							sendBroadcast(broadcastIntent);
						}
					}

					else {

						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// an exception.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}



			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already published by a load or setCurrentPlaylist;
				// otherwise it falls to ERROR_EXPANDING with no filename or id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Missing resource ids default to 0; the four arrays are passed to expand as
					// parallel lists.
					int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					// Saving needs a non-empty filename and the extra set to true; a null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

					Resources resources;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((resources = getResources()) == null) {
						expandedPlaylist = null;
					} else {

						// The expander takes id and title here; the remaining metadata is copied
						// across just below so the expanded playlist keeps it.
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expandTask != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander expander = expandTask;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}

					// Cancellation by onStartCommand or onDestroy during expand is checked before
					// the result is used, so a cancelled expansion is never published.
					if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers see the expanded
							// playlist through getCurrentPlaylist.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
							// The save runs after the EXPANDED broadcast, so the stored status
							// then moves on to SAVING and SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}

					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}



			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// Saves whatever is currently published; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads without cancel or failure and is fresh enough;
	 * status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING to explain the outcome.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs) {

		Playlist playlist = null;

		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {

				// Taken before load, so the time spent loading is not counted in the age.
				long now  = System.currentTimeMillis();
				loadTask.load(this,filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {

					// A max age of zero or less accepts a playlist of any age
					long playlistAge = now - loadTask.timestamp;
					// With the default max age of 86400000, a timestamp 1000 ms old gives age
					// 1000, which is FRESH; a timestamp in the future gives a negative age, which
					// is STALE.
					if ((maxPlaylistAgeMilliSecs <= 0)||
							((playlistAge >= 0) && (playlistAge <= maxPlaylistAgeMilliSecs))) {

						// The body is read only after the age check passes, so a stale file is
						// never parsed.
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException localFileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// Stored in loadTask so onDestroy can see the save; onDestroy leaves it running
			// because the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			} else {

				Intent broadcastIntent;
				try {

					loadTask.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException localIOException) {
					localIOException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;

		// Persist the status so other components can query it
		SharedPreferences data = getSharedPreferences(PLAYLIST_MANAGER_DATA_NAME, Context.MODE_PRIVATE);
		if (data != null) {
			SharedPreferences.Editor editor = data.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_PROPERTY, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra holds the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
}
