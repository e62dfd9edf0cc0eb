/*
 * Fills the Audio174235 track info fields for one item from a TrackInfo result, then shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev640835.app635264;

final class Audio174235_TrackInfoListener implements TrackInfoListener {

	final Audio174235 audio;
	final AudioItem item;
	
	Audio174235_TrackInfoListener(Audio174235 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio174235.clearTrackInfo(audio);
	
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked, so only the
		// item's title and description are shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast text is cleared because this path carries no stream info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio174235.updateTrackInfoDisplay(audio);
		audio.showingTrackInfo = true;
		Audio174235.refreshTrackInfoLayout(audio);
		audio.showDialog(2);
	}
}
