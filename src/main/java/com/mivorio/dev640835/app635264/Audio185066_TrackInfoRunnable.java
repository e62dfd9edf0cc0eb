/*
 * Swaps dialog 3 for dialog 2, filling track info from the item's title and description and
 * blanking the other fields.
 */
package com.mivorio.dev640835.app635264;

final class Audio185066_TrackInfoRunnable implements Runnable {
	final Audio185066 audio;
	final AudioItem item;

	Audio185066_TrackInfoRunnable(Audio185066 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here saveState runs before the fields are filled, unlike the track-info listener.
		audio.saveState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
