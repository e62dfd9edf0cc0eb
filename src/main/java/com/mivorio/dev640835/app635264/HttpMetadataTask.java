package com.mivorio.dev640835.app635264;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on an http URL, as AssetMetadataTask does for an asset.
 */
final class HttpMetadataTask extends AssetMetadataTask {

	HttpMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		retriever.setDataSource((String) source, new HashMap<String, String>());
	}
}
