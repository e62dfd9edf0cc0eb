/*
 * Dismisses dialog 3 and shows dialog 2 for one item with only its title and description, blanking
 * artist, album, year and shoutcast text.
 */
package com.mivorio.dev640835.app635264;

final class Audio174235_TrackInfoRunnable implements Runnable {

	final Audio174235 audio;
	final AudioItem item;
	
	Audio174235_TrackInfoRunnable(Audio174235 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio174235.clearTrackInfo(audio);

		// Unlike the TrackInfo listener, this refreshes the layout before the fields are filled
		// and the display is updated.
		Audio174235.refreshTrackInfoLayout(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio174235.updateTrackInfoDisplay(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
