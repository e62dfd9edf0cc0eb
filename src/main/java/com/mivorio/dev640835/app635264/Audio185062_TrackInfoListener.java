/*
 * Fills Audio185062's info fields once track info arrives and then shows dialog 2 after removing
 * dialog 3. Title and description come from the item. Artist, album and genre come from trackInfo,
 * or are blank when it is null, and the comment is always blank.
 */
package com.mivorio.dev640835.app635264;

final class Audio185062_TrackInfoListener implements TrackInfoListener {

	Audio185062_TrackInfoListener(Audio185062 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);
		Audio185062.access$5000(audio);
		audio.infoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio185062.access$4800(audio);
		audio.showingTrackInfo = true;
		Audio185062.access$5200(audio);
		audio.showDialog(2);
	}

	final Audio185062 audio;
	final AudioItem item;
}
