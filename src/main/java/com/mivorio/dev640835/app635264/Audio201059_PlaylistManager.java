/*
 * Runs playlist work queued as LOAD, EXPAND and SAVE intents on the IntentService worker thread,
 * one intent at a time, and reports each outcome as a broadcast. All three actions share the
 * static cachedPlaylist: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so
 * a LOAD or setCurrentPlaylist must come first. Every step writes a PlaylistStatus to
 * SharedPreferences, which the static helpers read back without a service instance. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags and cancels the work in
 * progress.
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

public class Audio201059_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist cachedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status;

	public Audio201059_PlaylistManager() {
		super("Audio201059_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh. The age is now minus the loader's
	 * timestamp, and a maxAge of zero or less turns the age check off. For example, with maxAge
	 * 86400000 and a timestamp 90000000 ms old, the age 90000000 exceeds maxAge, so the status is
	 * STALE and the result is null. A timestamp in the future gives a negative age, which also
	 * counts as stale. If the loader is still running or has failed, the status is left unchanged.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		long loaded = 0;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load, so the age is measured from the start of this call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Should not be loading or in an error state here
				if (!loader.isRunning()) {
					if (!loader.hasFailed()) {
						loaded = now - loader.timestamp;
						if (maxAge > 0 && (loaded < 0 || loaded > maxAge)) {
							// If the playlist is too old, don't do anything with
							// it.
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no STATUS key has been written yet. valueOf throws if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev640835.app635264.Audio201059.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN
							.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast. A save that throws IOException ends the same way.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast
					.setAction("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev640835.app635264.Audio201059.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(
						"STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers call setStatus before this. The filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component can poll
	 * them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so its state is not touched here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first, so pollers see LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent
						.getLongExtra(
								"com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loaded = loadPlaylistFile(filename,
						maxAgeMillisecs);
				// Counts as cancelled if a CANCEL arrived, if the loader still reports running
				// after load returned, or if an expander was cancelled.
				boolean cancelled = this.cancelled
						|| (loader != null && loader.isRunning())
						|| (expander != null && expander.isCancelled());
				Intent broadcast;
				if (!cancelled) {
					if (null != loaded) {
						if (loaded != null) {
							broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast so receivers can read it
							// through getCurrentPlaylist.
							cachedPlaylist = loaded;
							broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast
								.setAction("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status
										.name());
						broadcast.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.EXPAND".equals(action)) {
				// An absent resource-id extra defaults to 0.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist incoming = cachedPlaylist;
				if (incoming != null) {
					String incomingPlaylistId = incoming.id;
					int filesResourceId = intent.getIntExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra(
							"com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename also passes this test; if save is true, savePlaylistFile
					// then rejects it and ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					Playlist expanded = null;
					// Set by an earlier CANCEL seen in onStartCommand.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incoming.id);
						return;
					} else if (incoming != null) {
						Resources resources = getResources();
						if (null != resources) {
							// The expander keeps the incoming playlist's id and folder; the four
							// string arrays are passed in the order files, titles, descriptions,
							// track types.
							expander = new Playlist.PlaylistExpander(incoming.id,
									incoming.folder);
							if (null != expander) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								expanded = expander
										.expand(files, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancellation during expand takes priority over any result it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomingPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in LOAD, so receivers can read the
							// expanded playlist at once.
							cachedPlaylist = expanded;
							broadcast.putExtra(
									"com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylistFile(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incomingPlaylistId);
					}
				} else {
					// With no cached playlist, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently cached; a null cache ends in ERROR_SAVING.
				savePlaylistFile(cachedPlaylist, filename);
			} else if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio201059.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Leads to onDestroy, which cancels any pending or running loader or expander
				// again.
				stopSelf();
			}
		}
		// CANCEL is still handed to super, so it is queued and reaches onHandleIntent, where it
		// does nothing.
		int start = super.onStartCommand(intent, flags, startId);
		return start;
	}

}
