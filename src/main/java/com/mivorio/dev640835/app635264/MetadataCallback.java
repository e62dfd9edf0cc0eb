/*
 * Fills the activity's track fields when track info arrives, then closes dialog 3 and shows dialog
 * 2. The item supplies title and description; the info supplies artist, album and year, which are
 * empty strings when info is null.
 */
package com.mivorio.dev640835.app635264;

// Track info callback
final class MetadataCallback implements TrackInfoListener {
	final Audio185069 audio;
	final AudioItem item;
	
	MetadataCallback(Audio185069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio185069.clearTrackDetails(audio);
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio185069.applyTrackDetails(audio);
		audio.showingTrackInfo = true;
		Audio185069.prepareTrackDialog(audio);
		audio.showDialog(2);
	}
}
