/*
 * Runs an Android service that keeps one playlist's per-file cache map in memory and hands three
 * kinds of work to helper services by intent: FileDownloader fetches audio files, AudioCacheSaver
 * writes the map to a named file, and AudioCacheLoader reads one back. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the map and rebroadcast
 * AudioCache.* actions for other components. To switch cache files, requestPlay saves the loaded
 * map and parks the new name in pendingFileName, and the saver receiver loads it once the save
 * ends. The name fields are shared between requestPlay, saveCache, loadCache and the receivers,
 * and onDestroy unregisters the receivers before a final save.
 */
package com.mivorio.dev640835.app635264;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most PlaylistLoader methods forward to cache and return an empty value when it is null;
 * setListener instead stores the listener that the cache's own listener chains to.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	
	// private members
	private String loadedFileName = "";
	/**
	 * File to load after the current save ends; requestPlay sets it, and it is cleared once
	 * loading of that name starts.
	 */
	private String pendingFileName = "";
	/**
	 * Replaced as a whole by the map carried in the loader's LOADED broadcast and set to null in
	 * onDestroy, which is why the delegating methods check for null.
	 */
	private PlaylistLoader cache  = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * While a save runs this holds its file name; saveCache ignores a second request for the same
	 * name, and the saver receiver accepts only results for this name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Same role as savingFileName for loads: it blocks a repeated loadCache of the same name and
	 * filters the loader receiver's results.
	 */
	private String loadingFileName;
	private final Handler handler = new Handler();
	
	/**
	 * From API level 33 the receiver is registered as not exported, so it does not get broadcasts
	 * sent by other apps; earlier levels use the two-argument overload.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Needs a non-empty name, a non-null cache and no save already running under that name.
	 * savingFileName is set before the service starts, so repeat calls are ignored until
	 * AudioCacheSaverReceiver clears it.
	 */
	private void saveCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			// -> create intent to save cache
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map goes into the intent as a Parcelable extra, so cache must be an
			// AudioCacheMap at this point or the cast throws.
			intent.putExtra("com.mivorio.dev640835.app635264.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	// PlaylistLoader implementation (delegates to the cache)
	@Override
	public final CacheItem getItem(final String name) {
		return (cache != null) ? cache.getItem(name) : CacheItem.empty();
	}
	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}
	
	/**
	 * Outside listener; the status listener set on cache first broadcasts STATUS_CHANGE and then
	 * calls this one if it is set.
	 */
	private PlaylistLoader.StatusListener listener;
	@Override
	public final void setListener(final PlaylistLoader.StatusListener listener) {
		this.listener = listener;
	}
	@Override
	public final void setProgress(final String fileName, final int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}
	@Override
	public final void setProgressWithStatus(final String fileName, final int progress, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressWithStatus(fileName, progress, status);
		}
	}
	@Override
	public final void setStatus(final String fileName, final CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}
	@Override
	public final void setFilePath(final String fileName, final String localFilePath) {
		if (cache != null) {
			cache.setFilePath(fileName, localFilePath);
		}
	}
	@Override
	public final void setDownloaded(final String fileName, final boolean isDownloaded) {
		if (cache != null) {
			cache.setDownloaded(fileName, isDownloaded);
		}
	}
	/**
	 * Returns true if the file is already on disk (ALREADY_IN_CACHE is broadcast) or a
	 * FileDownloader job was started. It returns false for a null or empty URI, a null cache, or
	 * storage that is not available.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
		boolean result = true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite) {
				// is it in the cache already?
				if (cache.isDownloaded(fromUri)) {
					// With overwrite false, a map entry marked downloaded is reused only if its
					// recorded file still exists; otherwise control falls through to a fresh
					// download.
					final String toPath = cache.getFilePath(fromUri);
					final File file = new File(toPath);
					if (file.exists()) {
						// -> broadcast that the file is already cached
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", toPath);
						intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", autoplay);
						sendBroadcast(intent);
						return result;
					}
				}
			}				
			// download recording
			if (CacheSettings.isStorageAvailable()) {
				// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
				// it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// ...check local cache directory exists
				final File cacheDir = new File(cache.getCacheDirectory());
				// mkdirs creates any missing parent folders; its result is not checked, and a
				// directory that already exists is left as it is.
				cacheDir.mkdirs();
				// ...generate the local file path
				final String toPath = cache.generateFilePath(fromUri); 
				// The path is stored in the map before the job starts, so getFilePath answers
				// during the download and the next lines read it back.
				cache.setFilePath(fromUri, toPath);
				// ...create intent to download file
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev640835.app635264.extra.ACCEPT_HEADER", "audio/*"); // audio only
				intent.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", autoplay);
				// The overwrite argument only decides whether the cache check above is skipped;
				// the downloader is always sent false.
				intent.putExtra("com.mivorio.dev640835.app635264.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// Lists MIME types the downloader is asked to refuse; here only text/html.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev640835.app635264.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return result;
			}
		}
		result = false;
		return result;
	}
	/**
	 * Generic error with an empty FILE and no message, used for loader and saver failures and for
	 * downloader errors that carry no message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app635264.extra.FILE", "");
		sendBroadcast(intent);
	}
	/**
	 * Sends the status as its enum constant name, together with the file it belongs to.
	 */
	final void broadcastStatus(final String fileName, final CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app635264.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev640835.app635264.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	@Override
	public final boolean contains(final String fileName) {
		return (cache != null) ? cache.contains(fileName) : false;
	}
	@Override
	public final boolean isDownloaded(final String fileName) {
		return (cache != null) ? cache.isDownloaded(fileName) : false;
	}
	@Override
	public final CacheItem.CacheState getStatus(final String fileName) {
		return (cache != null) ? cache.getStatus(fileName) : CacheItem.CacheState.NONE;
	}
	@Override
	public final String getFilePath(final String fileName) {
		return (cache != null) ? cache.getFilePath(fileName) : "";
	}
	@Override
	public final String getTempPath(final String fileName) {
		return (cache != null) ? cache.getTempPath(fileName) : "";
	}
	@Override
	public final String generateFilePath(final String fileName) {
		return (cache != null) ? cache.generateFilePath(fileName) : "";
	}
	/**
	 * Only a DOWNLOADING item gets a CANCEL action sent to FileDownloader, and other states are
	 * left unchanged here. The downloader's CANCELLED broadcast later sets the status.
	 */
	public final void cancelDownload(final String fileName) {
		if (cache != null && fileName != null && fileName.length() > 0) {
			final CacheItem.CacheState cacheState = cache.getStatus(fileName);
			if (cacheState == CacheItem.CacheState.QUEUED) {
				;
			}
			else if (cacheState == CacheItem.CacheState.DOWNLOADING) {
				// Explicit component plus action, so FileDownloader tells this request apart from
				// a download start; FROM_URI names the job.
				final Intent intent = new Intent("com.mivorio.dev640835.app635264.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fileName);
				startService(intent);
			}
		}
	}
	/**
	 * Returns false only when a precondition fails: null cache, empty name, unavailable storage,
	 * or an item not marked downloaded. Otherwise it returns true before the background delete has
	 * finished, and true also when the stored path is empty.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		boolean result = true;
		if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isStorageAvailable() && cache.isDownloaded(fileName)) {
			final String localFilePath = cache.getFilePath(fileName);
			if (localFilePath != null && localFilePath.length() > 0) {
				final File file = new File(localFilePath);
				if (file.exists()) {
					// delete the file in the background
					new FileDeleteTask(
						new FileDeleteTask.Callback() {
							@Override
							public void onComplete(final boolean result) {
								if (result) {
									// After a delete the item stays in the map, not downloaded and
									// READY, so a later download() goes past the cache check and
									// fetches it again.
									cache.setDownloaded(fileName, false);
									cache.setStatus(fileName, CacheItem.CacheState.READY);
									final Intent intent = new Intent();
									intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fileName);
									intent.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", localFilePath);
									sendBroadcast(intent);
								}
								else {
									// The error text is built from a string resource with the
									// local path put into it.
									final String errorMessage = getString(R.string.unable_to_delete_file, localFilePath);
									final Intent intent = new Intent();
	        						intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.ERROR");
	        				        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        				        intent.putExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE", errorMessage);
	        				        intent.putExtra("com.mivorio.dev640835.app635264.extra.FILE", fileName);
	        				        sendBroadcast(intent);
								}
							}
						}
					)
						.execute(localFilePath);
				}
				else {
					// The file is already gone, so the map is updated at once and no DELETED
					// broadcast is sent.
					cache.setDownloaded(fileName, false);
					cache.setStatus(fileName, CacheItem.CacheState.READY);
				}
			}
		} 
		else {
			result = false;
		}
		return result;
	}
	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	// Inner class that receives broadcasts from the AudioCacheLoader service
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	/**
    	 * Every branch acts only if FILENAME matches loadingFileName, so results of a load that
    	 * has since been replaced are dropped; each accepted result ends the load.
    	 */
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			if (fileName != null && fileName.equals(loadingFileName)) {
    				loadedFileName = fileName;
    				// The new map replaces the old one, so the listener set in onCreate no longer
    				// applies and is installed again on this instance below.
    				cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640835.app635264.extra.AUDIO_CACHE");
    				// Clears the pending name if the file just loaded is the one requestPlay was
    				// waiting for.
    				if (fileName.equals(pendingFileName)) {
    					pendingFileName = "";
    				}
    				cache.setListener(
    					new PlaylistLoader.StatusListener() {
    						@Override
    						public void onStatusChanged(final String file, final CacheItem.CacheState status) {
    							broadcastStatus(file, status);
    							if (listener != null) { listener.onStatusChanged(file, status); }
    						}
    					}
    				);
    				// Rebroadcast so clients learn the map changed and can query it again.
    				final Intent b = new Intent();
    				b.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.LOADED");
    				b.addCategory(Intent.CATEGORY_DEFAULT);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
    		        sendBroadcast(b);
    				loading = false;
    				loadingFileName = "";
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			if (fileName != null && fileName.equals(loadingFileName)) {
    				broadcastCancelled(fileName);
    				loading = false;
    				loadingFileName = "";
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.ERROR".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			if (fileName != null && fileName.equals(loadingFileName)) {
    				broadcastError();
    				loading = false;
    				loadingFileName = "";
    			}
    		}
    	}
     }
	/**
	 * Same guards as saveCache, keyed on loadingFileName. It does not check for a running save;
	 * requestPlay gets the order right by calling it from the saver receiver after the save ends.
	 */
	final void loadCache(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			// -> create intent to load cache
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	// Inner class that receives broadcasts from the AudioCacheSaver service
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	/**
    	 * SAVED, CANCELLED and ERROR all end the save and then load any pending file, so a failed
    	 * or cancelled save still goes on to the requested switch.
    	 */
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			// A result for another name comes from an older save and is ignored, which keeps
    			// the pending load from starting twice.
    			if (fileName != null && fileName.equals(savingFileName)) {
    				final Intent b = new Intent();
    				b.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.SAVED");
    				b.addCategory(Intent.CATEGORY_DEFAULT);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.FILENAME", fileName);
    		        sendBroadcast(b);
    				saving = false;
    				savingFileName = "";
    				if (pendingFileName != null && pendingFileName.length() > 0) {
    	    			// Load the pending file now
    					loadCache(pendingFileName);
    					pendingFileName = "";
    				}
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			if (fileName != null && fileName.equals(savingFileName)) {
    				broadcastCancelled(fileName);
    				saving = false;
    				savingFileName = "";
    				if (pendingFileName != null && pendingFileName.length() > 0) {
    	    			// Load the pending file now
    					loadCache(pendingFileName);
    					pendingFileName = "";
    				}
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.ERROR".equals(action)) {
    			final String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
    			if (fileName != null && fileName.equals(savingFileName)) {
    				broadcastError();
    				saving = false;
    				savingFileName = "";
    				if (pendingFileName != null && pendingFileName.length() > 0) {
    	    			// Load the pending file now
    					loadCache(pendingFileName);
    					pendingFileName = "";
    				}
    			}
    		}
    	}
    }
	/**
	 * Example: with "a.dat" loaded, requestPlay("b.dat") sets pending to "b.dat" and saves
	 * "a.dat". The saver's SAVED broadcast then runs loadCache("b.dat"), and LOADED sets
	 * loadedFileName to "b.dat". With nothing loaded yet the file loads directly, and the same
	 * name only clears pending.
	 */
	public final void requestPlay(final String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			}
			else {
				if (!fileName.equals(loadedFileName)) {
					pendingFileName = fileName;
					saveCache(loadedFileName);
				}
				else {
					pendingFileName = "";
				}
			}
		}
	}
	
	// Inner class that receives broadcasts from the background FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	/**
    	 * Events for URIs not in the map are ignored; the path and autoplay values come back from
    	 * the extras sent in download().
    	 */
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    			// a download is under way
    			final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
    				final String filePath = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.TO_PATH");
    				// Marks the item as under way and tells clients which local path is being
    				// written.
    				cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
    				final Intent b = new Intent();
    				b.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.DOWNLOADING");
    				b.addCategory(Intent.CATEGORY_DEFAULT);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", filePath);
    		        sendBroadcast(b);
    			}
    		}
    		if ("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
    			// a download has finished
    			final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
    				final String toPath = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.TO_PATH");
    				// The downloaded flag and the status are both set, since the cache check in
    				// download() reads the flag while clients read the status.
    				cache.setDownloaded(fromUri, true);
    				cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
    				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
    				// -> broadcast file has been downloaded
    				final Intent b = new Intent();
    				b.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.DOWNLOADED");
    				b.addCategory(Intent.CATEGORY_DEFAULT);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.FROM_URI", fromUri);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.TO_PATH", toPath);
    				b.putExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", autoplay);
    		        sendBroadcast(b);
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
    				// A cancelled download only changes the status; no AudioCache broadcast is
    				// sent from this branch.
    				cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
    			}
    		}
    		else if ("com.mivorio.dev640835.app635264.FileDownloader.broadcast.ERROR".equals(action)) {
    			final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
    				cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
    				final String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE");
    				// The downloader's own message is passed on when present; otherwise the
    				// generic error without a file is sent.
    				if (errorMessage != null && errorMessage.length() > 0) {
						final Intent b = new Intent();
						b.setAction("com.mivorio.dev640835.app635264.AudioCache.broadcast.ERROR");
				        b.addCategory(Intent.CATEGORY_DEFAULT);
				        b.putExtra("com.mivorio.dev640835.app635264.extra.ERROR_MESSAGE", errorMessage);
				        b.putExtra("com.mivorio.dev640835.app635264.extra.FILE", fromUri);
				        sendBroadcast(b);
    				}
    				else {
    					broadcastError();
    				}
    			}
    		}
    	}
    }
	
	// binding
	@Override
	public IBinder onBind(final Intent intent) {
		// Returns a binder holding this instance, so bound clients call the public methods
		// directly instead of sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Returning true makes the framework call onRebind, not onBind, when clients bind again later.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// indicate onRebind should be used (instead of onBind)
		return true;
	}
				
	/**
	 * Builds the working map and its listener, then registers the three receivers; the null checks
	 * keep each receiver from being registered twice.
	 */
	@Override
	public void onCreate() {
		// ensure we have our own cache instance
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(
			new PlaylistLoader.StatusListener() {
				@Override
				public void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
					broadcastStatus(fileName, status);
					if (listener != null) { listener.onStatusChanged(fileName, status); }
				}
			}
		);
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640835.app635264.FileDownloader.broadcast.ERROR");
			// An intent matches only if all its categories are in the filter, so broadcasts tagged
			// CATEGORY_DEFAULT, or with no category, get through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev640835.app635264.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
		      final IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.LOADED");
		      filter.addAction("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.CANCELLED");
		      filter.addAction("com.mivorio.dev640835.app635264.AudioCacheLoader.broadcast.ERROR");
		      filter.addCategory(Intent.CATEGORY_DEFAULT);
		      loaderReceiver = new AudioCacheLoaderReceiver();
		      if (loaderReceiver != null) {
		         registerAppReceiver(loaderReceiver, filter);
		         loading = false;
		    	 loadingFileName = "";
		      }
		}
	}
	
	/**
	 * Receivers are unregistered first, so late helper broadcasts no longer change state here. The
	 * name fields are reset before the final save, so an unfinished save of the same name does not
	 * block it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
	         unregisterReceiver(loaderReceiver);
	         loaderReceiver = null;
	         loading = false;
    		 loadingFileName = "";
	    }
		// Save the cache before shutting down
		saveCache(loadedFileName);
		if (cache != null) {
			// Detaches the map from this service so status changes no longer call its broadcast
			// methods.
			cache.setListener((PlaylistLoader.StatusListener) null);
		}
		cache = null;
	}
	/**
	 * Sorts requests by action. START and SET_ITEM only make sure the service is running, and
	 * START_NOT_STICKY stops the system from restarting it after a kill unless intents are still
	 * pending.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
    	final String action = intent.getAction();
    	if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.START")) {
    		;
       	}
    	else if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.SAVE_CACHE")) {
    		String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// Without a FILENAME extra the save and load actions both use this fixed default
				// name.
				fileName = "com.mivorio.dev640835.app635264_cache.dat";
			}
			saveCache(fileName);
    	}
    	else if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.LOAD_CACHE")) {
    		String fileName = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev640835.app635264_cache.dat";
			}
			loadCache(fileName);
    	}
    	else if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.SET_ITEM")) {
    		;
       	}
    	else if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.DOWNLOAD")) {
    		final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.OVERWRITE", false);
    		final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app635264.extra.AUTOPLAY", false);
    		// The boolean from download is not used, so a rejected request produces no broadcast
    		// from here.
    		download(fromUri, overwrite, autoplay);
    	}
    	else if (action.equals("com.mivorio.dev640835.app635264.AudioCache.action.DELETE")) {
    		final String fromUri = intent.getStringExtra("com.mivorio.dev640835.app635264.extra.FROM_URI");
    		// A null or empty URI makes deleteCachedFile return false without doing anything.
    		deleteCachedFile(fromUri);
    	}
		return Service.START_NOT_STICKY;
	}
}
