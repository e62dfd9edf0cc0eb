/*
 * Fills Audio185066's track-info fields for one item when track info arrives, then saves state and
 * shows dialog 2 after removing dialog 3. The title and description come from the item; a null
 * info sets artist, album and year to empty strings.
 */
package com.mivorio.dev640835.app635264;

final class Audio185066_TrackInfoListener implements TrackInfoListener {
	final Audio185066 audio;
	final AudioItem item;

	Audio185066_TrackInfoListener(Audio185066 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.saveState();
		audio.showDialog(2);
	}
}
