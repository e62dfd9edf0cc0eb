package com.mivorio.dev640835.app635264;

/**
 * The audio cache: per track URI its CacheItem (state, downloaded flag, resume position and local
 * file path). Implemented by AudioCacheMap and, delegating to it, by AudioCacheService.
 */
public interface PlaylistLoader {

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}

	CacheItem getItem(String name);
	String getCacheDirectory();
	void setListener(StatusListener listener);
	void setProgress(String fileName, int progress);
	void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status);
	void setStatus(String fileName, CacheItem.CacheState status);
	void setFilePath(String fileName, String localFilePath);
	void setDownloaded(String fileName, boolean isDownloaded);
	boolean contains(String fileName);
	boolean isDownloaded(String fileName);
	CacheItem.CacheState getStatus(String fileName);
	String getFilePath(String fileName);
	String getTempPath(String fileName);
	String generateFilePath(String fromUri);
}
