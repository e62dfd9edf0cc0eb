/*
 * Handles a track info result for an AudioItem: it removes dialog 3, clears and refills the
 * Audio201060 track info fields, marks the info as showing and shows dialog 2. The title and
 * description always come from the item; artist, album and year come from the result.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoResultHandler implements TrackInfoListener {
	final Audio201060 audio;
	final AudioItem item;

	TrackInfoResultHandler(Audio201060 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.audio.removeDialog(3);
		Audio201060.clearTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings instead of null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio201060.fillTrackInfoFields(this.audio);
		this.audio.showingTrackInfo = true;
		// Prepared only after the fields are filled.
		Audio201060.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
	}
}
