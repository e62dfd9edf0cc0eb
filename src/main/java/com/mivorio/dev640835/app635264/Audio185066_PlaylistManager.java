/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, choosing the job by intent action in onHandleIntent. Each step records its progress
 * through setStatus, which persists the status name in private SharedPreferences. Other components
 * can then query it through readStatus and the is... helpers without holding the service. Outcomes
 * go out as broadcasts: loaded, not loaded, expanded, saved, or an error broadcast that carries
 * the status. The playlist that was loaded or expanded lives in the static currentPlaylist;
 * expansion uses it as its base and save writes it out. Cancel intents are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev640835.app635264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185066_PlaylistManager extends IntentService {
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String PREFS_NAME = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev640835.app635264." +
		"Audio185066.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app635264." +
		"PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both
	 * touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; load checks it after reading and expand checks it before building.
	 */
	private volatile boolean cancelled;
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only if it loaded and is fresh enough; otherwise returns null
	 * with status NOT_FOUND, STALE or ERROR_LOADING. A load that fails or is cancelled without an
	 * exception leaves status LOADING. Example: maxAgeMillis 86400000 and a file saved 7200000 ms
	 * ago gives age 7200000, which is within the limit, so the playlist is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist pl = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel it while it runs.
		loader =  new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		
		try {
			
			// Taken before loading, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				
				// A non-positive max age accepts the saved playlist regardless of its age
				long age = now - loader.timestamp;
				// A negative age means the saved timestamp is ahead of the clock; when a positive
				// limit applies, that case is treated as STALE.
				if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
					pl = loader.read(this);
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
		
		return pl;
		
	}

	/**
	 * Reads the persisted status, not the instance field, so it works without a running service.
	 * It returns UNKNOWN when nothing has been stored. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
	
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
		
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Wraps the playlist in a fresh loader and writes it to filename. A null playlist, or a null
	 * or empty filename, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		
		if ((pl == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the load loader; because status is SAVING here, onDestroy leaves this loader
		// running.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(PLAYLIST_SAVED_BROADCAST);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
		
	}
	
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio185066_PlaylistManager() {
		super("Audio185066_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is not marked cancelled; a pending or running load is.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job
		// already running on the worker. The cancel intent is still passed to super, and
		// stopSelf() ends the service, so onDestroy runs.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default max age is 86400000 ms, which is 24 hours.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist pl = loadPlaylist(filename, maxAge);
			// Cancellation is checked only after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING rather than the load result.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (pl == null) {
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why nothing loaded: NOT_FOUND, STALE,
				// ERROR_LOADING, or LOADING if the loader failed without an exception.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			} else {
				if (pl != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_LOADED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so receivers can call getCurrentPlaylist right
					// away.
					currentPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist bpl = currentPlaylist;
			Playlist pl = null;
			
			if (bpl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// A missing extra gives resource id 0, which getStringArray rejects with
				// Resources.NotFoundException; this code does not catch it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bpl.id);
					return;
				} else if (bpl != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so a cancel can reach it; the new playlist keeps the
						// base id and title and copies its other metadata below.
						expander = new Playlist.PlaylistExpander(bpl.id, bpl.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							expander.description = bpl.description;
							expander.imageUrl = bpl.imageUrl;
							expander.author = bpl.author;
							expander.link = bpl.link;
							// The four arrays are passed in parallel, matched by index inside
							// expand.
							pl = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				
				// Checked first, so a cancel during expand reports CANCELLED_EXPANDING even if
				// a playlist was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, bpl.id);
				} else if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, bpl.id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						// The save runs in the same worker call after the expanded broadcast, so
						// status goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(pl, filename);
					}
				}
				
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
			// are not.
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist pl2 = currentPlaylist;
			String filename2 = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(pl2, filename2);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
		
	}
	
}
