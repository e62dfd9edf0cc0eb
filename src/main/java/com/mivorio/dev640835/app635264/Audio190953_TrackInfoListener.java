/*
 * Handles a metadata result for one item of an Audio190953 activity. It closes dialog 3, takes
 * title and description from the item and artist, album and year from the result (empty when
 * null), clears the shoutcast text, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio190953_TrackInfoListener implements TrackInfoListener {
	final Audio190953 audio;
	final AudioItem item;
	
	Audio190953_TrackInfoListener(Audio190953 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
