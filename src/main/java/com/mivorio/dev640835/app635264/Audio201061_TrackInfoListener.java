/*
 * Fills Audio201061's track-info fields for one item from a TrackInfo lookup, after closing dialog
 * 3 and clearing old values, then updates the labels and seek bar and shows dialog 2. Title and
 * description always come from the item.
 */
package com.mivorio.dev640835.app635264;

final class Audio201061_TrackInfoListener implements TrackInfoListener {
	final Audio201061 audio;
	final AudioItem item;

	Audio201061_TrackInfoListener(Audio201061 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio201061.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio201061.updateTrackLabels(audio);

		// Show info
		audio.showingTrackInfo = true;

		Audio201061.refreshSeekBar(audio);
		audio.showDialog(2);

	}

};
