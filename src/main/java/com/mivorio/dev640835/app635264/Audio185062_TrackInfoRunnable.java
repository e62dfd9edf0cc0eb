/*
 * Shows the track-info dialog for an item without fetched details. It removes dialog 3, fills only
 * the title and description from the item and blanks artist, album, genre and comment, then marks
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185062_TrackInfoRunnable implements Runnable {

	Audio185062_TrackInfoRunnable(Audio185062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		Audio185062.access$5000(audio);
		Audio185062.access$5200(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio185062.access$4800(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio185062 audio;
	final AudioItem item;
}
