/*
 * Loads, expands and saves a playlist held in the static currentPlaylist, which all three actions
 * share: LOAD sets it from a file, EXPAND replaces it with a copy expanded from string-array
 * resources, and SAVE writes it to a file. Each step writes its status both to a volatile field,
 * which is copied into broadcast extras, and to a private preferences file that other components
 * read through readStatus. Outcomes go out as broadcasts. onStartCommand sees CANCEL on the main
 * thread while earlier work is still running, and cancels the active loader or expander.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences so other components can read it through readStatus.
 */
public class Audio185064_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts copy it into their STATUS
	 * extra, and onDestroy reads it from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The shown code only ever sets this to true, in onStartCommand; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the most recent load or save, kept so that CANCEL and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; stored strings come only from setStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		return st;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	
	public Audio185064_PlaylistManager() {
		super("Audio185064_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxage = intent.getLongExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Returns a list only when loadFromFile stored FRESH; otherwise the status is
					// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed or
					// was cancelled.
					final Playlist list = loadFromFile(filename, maxage);
					// Checked after loading, so a cancel that arrived mid-load wins even if a list
					// was read, and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled() == true) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (list != null) {
						if (list != null) {
							Intent staticIntent = new Intent();
							staticIntent.setAction("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.broadcast.PLAYLIST_LOADED");
							staticIntent.addCategory("android.intent.category.DEFAULT");
							// Set before sendBroadcast so that receivers calling
							// getCurrentPlaylist get the new list.
							currentPlaylist = list;
							staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(staticIntent);
						}
					}
					else {
						Intent staticIntent = new Intent();
						staticIntent.setAction("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						staticIntent.addCategory("android.intent.category.DEFAULT");
						// The STATUS extra lets receivers tell a stale file from a missing or
						// unreadable one.
						staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
						staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(staticIntent);
					}
				}
			}
			else if ("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist list = currentPlaylist;
				if (list != null) {
					final String pId = list.id;
					// All four array ids must be supplied; each falls back to 0 when absent.
					final int filesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the save; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)) && 
							intent.getBooleanExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist resultList = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					}
					else if (list != null){
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so that a CANCEL handled on
							// the main thread can stop it midway.
							expander = new Playlist.PlaylistExpander(list.id, list.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								final Playlist.PlaylistExpander exp = expander;
								exp.folder = list.folder;
								exp.folder = list.folder;
								// The four arrays are passed to expand as parallel lists, and
								// build yields a new Playlist rather than changing list.
								resultList = exp.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}					
					// Tested before resultList, so a cancelled expansion discards any partial
					// result and keeps the old playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pId);
					}
					else if (resultList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (resultList != null) {
							Intent staticIntent = new Intent();
							staticIntent.setAction("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							staticIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = resultList;
							staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", resultList.id);
							sendBroadcast(staticIntent);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(resultList, filename); 
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request is handled; if there is
				// none, savePlaylist reports ERROR_SAVING.
				final Playlist list = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME");
				savePlaylist(list, filename);
			}
			else if ("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}


	@Override
	public void onDestroy() {
		// A loader is left alone while its status is SAVING, so that a write in progress is not
		// flagged as cancelled; pending or running loads are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the work already
		// running on the worker; the CANCEL intent itself is still queued and does nothing in
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels any loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	


	private Playlist loadFromFile(String filename, long maxAge) {
		Playlist resultList = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so that the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() == false && loader.hasFailed() == false) {
					long fileAge = now - loader.timestamp;
					// A maxAge of 0 or less turns off the age check. With maxAge 86,400,000 and a
					// timestamp two days old, fileAge is 172,800,000, which is above the limit, so
					// the status is STALE and null is returned. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						resultList = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultList;
	}


	/**
	 * A null list or a null or empty filename fails with ERROR_SAVING before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees a SAVING status and leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent staticIntent = new Intent();
					staticIntent.setAction("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.broadcast.PLAYLIST_SAVED");
					staticIntent.addCategory("android.intent.category.DEFAULT");
					staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(staticIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The field is set first so that broadcasts read the new value. commit writes synchronously,
	 * so readStatus sees the status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}


	/**
	 * The FILENAME and PLAYLIST_ID extras are omitted when their arguments are null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent staticIntent = new Intent();
		staticIntent.setAction("com.mivorio.dev640835.app635264.Audio185064.PlaylistManager.broadcast.ERROR");
		staticIntent.addCategory("android.intent.category.DEFAULT");
		staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null) {
			staticIntent.putExtra("com.mivorio.dev640835.app635264.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		sendBroadcast(staticIntent);
	}

}
