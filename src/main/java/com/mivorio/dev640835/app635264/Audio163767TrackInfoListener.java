/*
 * Fills the audio screen's track info fields and then replaces dialog 3 with dialog 2. Title and
 * description come from the item. Artist, album and year come from the lookup result, or are empty
 * strings when the result is null. The Shoutcast field is cleared in every case. The fields are
 * set after clearTrackInfo, so the dialog shows these values.
 */
package com.mivorio.dev640835.app635264;

/* package */ final class Audio163767TrackInfoListener implements TrackInfoListener {

	final Audio163767 audio;
	final AudioItem item;

	/* package */ Audio163767TrackInfoListener(Audio163767 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.setExitApp();
		audio.showDialog(2);
	}
}
