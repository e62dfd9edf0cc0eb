package com.mivorio.dev640835.app635264;

/**
 * Receives the tags read by AssetMetadataTask or HttpMetadataTask, on the UI thread; null when the
 * file could not be read.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);
}
