package com.mivorio.dev640835.app635264;

/** show track info from the audio item only */
final class Audio167559_TrackInfoRunnable implements Runnable {
	final Audio167559 owner;
	final AudioItem item;
	Audio167559_TrackInfoRunnable(Audio167559 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Shows the track info dialog with the item's title and description
	 */
	@Override
	public final void run() {
		// remove the dialog
		owner.removeDialog(3);
		Audio167559.access$5000(owner);
		Audio167559.access$5200(owner);
		// track info
		owner.infoTitle = item.title;
		// Every field is overwritten, so values from an earlier track cannot appear in the dialog.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		// Only the title and description come from the item.
		owner.infoDescription = item.description;
		Audio167559.access$4800(owner);
		// set the flag
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(2);
	}
}
