package com.mivorio.dev640835.app635264;

/**
 * One entry of the audio cache, keyed by the track's URI in AudioCacheMap: its state, whether the
 * file is downloaded, the playback resume position and the local file path.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public int progress;
	public String filePath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}
