/*
 * Shows basic track info for one item without a lookup: it closes dialog 3, clears the fields,
 * refreshes the seek bar, fills title and description from the item, leaves the other fields empty
 * and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio201061_TrackInfoRunnable implements Runnable {
	final Audio201061 audio;
	final AudioItem item;

	Audio201061_TrackInfoRunnable(Audio201061 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio201061.clearTrackInfo(audio);
		Audio201061.refreshSeekBar(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio201061.updateTrackLabels(audio);

		// Show info
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

};
