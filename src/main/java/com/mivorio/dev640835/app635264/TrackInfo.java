package com.mivorio.dev640835.app635264;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file, each "" when the file has none.
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;
	final String genre;

	private static final TrackInfo EMPTY = new TrackInfo();

	private TrackInfo() {
		title = artist = album = year = genre = "";
	}

	/**
	 * The shared result without tags, compared by identity.
	 */
	static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
