package com.mivorio.dev640835.app635264;

// Closes dialog 3 and shows the track information dialog with only the item's title and description.
final class ItemSelectRunnable implements Runnable {
	final Audio185069 audio;
	final AudioItem item;
	
	ItemSelectRunnable(Audio185069 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio185069.clearTrackDetails(audio);
		Audio185069.prepareTrackDialog(audio);
		audio.trackTitle = item.title;
		// The fields are cleared so no details from an earlier track appear.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio185069.applyTrackDetails(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}		
}
