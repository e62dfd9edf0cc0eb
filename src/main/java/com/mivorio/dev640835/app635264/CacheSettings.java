package com.mivorio.dev640835.app635264;

import android.os.Environment;

/**
 * Settings of the audio cache. Downloaded files are kept while caching is enabled, and queued
 * items are downloaded by the screens' cache sync when auto download is enabled.
 */
public class CacheSettings {

	static boolean cachingEnabled = true;
	static boolean autoDownloadEnabled = true;

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
