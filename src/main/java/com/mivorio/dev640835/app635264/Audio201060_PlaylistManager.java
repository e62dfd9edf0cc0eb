/*
 * Runs playlist loading, expansion from string-array resources and saving one request at a time on
 * the IntentService worker thread, and reports each outcome through broadcasts. Each step stores a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * readStatus and isX helpers let other components poll progress without a reference to the
 * service. The static currentPlaylist is the hand-off between requests: LOAD and EXPAND replace it
 * on success, while EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main
 * thread by setting volatile fields that the worker checks after each step.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio201060_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so that onStartCommand and onDestroy can mark a running loader or expander
	 * cancelled while onHandleIntent is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in status. Age is measured
	 * from the time taken just before load to the loader's timestamp. Example: with the default
	 * 86400000 ms (24 hours) and a timestamp 25 hours old, age exceeds the limit, status becomes
	 * STALE and the file is never read. A negative age is also stale, and a maxAgeMillis of zero
	 * or less turns the check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none is stored. The stored
	 * string must name a PlaylistStatus constant, and setStatus guarantees that by writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev640835.app635264.Audio201060.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String s = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent
						.setAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent
						.putExtra(
								"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Status must be set before broadcastError, because the broadcast copies the current
		// status field.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status2) {
		status = status2;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app635264.Audio201060.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status2.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the status field at send time, so callers set the failing
	 * status first; the filename and playlist-id extras are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistName) {
		Intent intent = new Intent();
		intent
				.setAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			intent
					.putExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistName != null) {
			intent
					.putExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID",
							playlistName);
		}
		sendBroadcast(intent);
	}

	public Audio201060_PlaylistManager() {
		super("Audio201060_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status, so they reflect the last committed value rather
	 * than querying the worker directly.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel an unfinished loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel an unfinished expansion.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			// Get the action
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);

				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after loading and takes precedence over a successful
				// result, so a playlist loaded just before a CANCEL is dropped and currentPlaylist
				// keeps its old value.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Fire an event to indicate a new playlist has been loaded
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast
								.putExtra(
										"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Fire an event to indicate a new playlist could not be
					// loaded
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader failed or was cancelled without throwing.
					broadcast
							.putExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS",
									status.name());
					broadcast
							.putExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the static field, so a concurrent
				// setCurrentPlaylist cannot swap the playlist partway through.
				final Playlist currentCopy = currentPlaylist;
				if (currentCopy != null) {
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					// A null filename still passes the non-empty test; if the flag is set,
					// savePlaylist then rejects the filename and reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentCopy.id);
						return;
					} else if (currentCopy != null) {
						// Expand the current playlist with the tracks listed
						// in the given resource arrays
						final Resources res = getResources();
						if (res != null) {

							expander = new Playlist.PlaylistExpander(currentCopy.id,
									currentCopy.description);

							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);


								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentCopy.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Fire an event to indicate a new playlist has been expanded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast
									.putExtra(
											"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Fire an event to indicate the playlist could
						// not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentCopy.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.CANCEL"
					.equals(action)) {
			}
		}

	}

	/**
	 * CANCEL is handled here because onHandleIntent would only reach it after the running request
	 * finished. This method flags the worker, cancels the loader and expander, and stops the
	 * service, which triggers onDestroy. The intent still goes to super, which queues it for
	 * onHandleIntent, where the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio201060.PlaylistManager.action.CANCEL"
					.equals(action)) {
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

}
