/*
 * Fills the Audio201060 track info fields from the AudioItem alone, with artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2. Unlike TrackInfoResultHandler, it
 * prepares the dialog before setting the fields.
 */
package com.mivorio.dev640835.app635264;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio201060 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio201060 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio201060.clearTrackInfo(this.audio);
		Audio201060.prepareTrackInfoDialog(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio201060.fillTrackInfoFields(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
