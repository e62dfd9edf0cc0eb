/*
 * Shows the track info dialog when there is no lookup result. Title and description come from the
 * item, and every other field is an empty string. It then swaps dialog 3 for dialog 2 in the same
 * way as the track info listener, but calls setExitApp before setting the fields.
 */
package com.mivorio.dev640835.app635264;

/* package */ final class Audio163767TrackInfoRunnable implements Runnable {

	final Audio163767 audio;
	final AudioItem item;
	
	/* package */ Audio163767TrackInfoRunnable(Audio163767 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.setExitApp();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfoImage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
