/*
 * Shows dialog 2 for an item without fetched metadata. It closes dialog 3, fills only the item's
 * title and description, leaves artist, album, year and shoutcast empty, and sets showingTrackInfo
 * before showing dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio190953_TrackInfoRunnable implements Runnable {
	final Audio190953 audio;
	final AudioItem item;
	
	Audio190953_TrackInfoRunnable(Audio190953 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
