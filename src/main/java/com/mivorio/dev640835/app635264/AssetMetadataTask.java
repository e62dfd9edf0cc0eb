/*
 * Reads an asset's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds a TrackInfo from it. It then releases the retriever and
 * closes the descriptor. onPostExecute hands the result to the listener on the main thread.
 */
package com.mivorio.dev640835.app635264;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset, given as its AssetFileDescriptor, which is closed afterwards.
 */
class AssetMetadataTask extends TrackInfoTask {

	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			return new TrackInfo(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a non-descriptor param failing the cast in setDataSource,
			// yields null. The listener receives that null rather than an error.
			return null;
		} finally {
			try {
				retriever.release();
				if (params[0] instanceof AssetFileDescriptor) {
					((AssetFileDescriptor) params[0]).close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		AssetFileDescriptor afd = (AssetFileDescriptor) source;
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
