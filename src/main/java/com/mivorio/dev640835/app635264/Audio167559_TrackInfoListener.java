package com.mivorio.dev640835.app635264;

/** show track info */
final class Audio167559_TrackInfoListener implements TrackInfoListener {
	final Audio167559 owner;
	final AudioItem item;
	Audio167559_TrackInfoListener(Audio167559 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Called when getting the track info is completed.
	 * @param shoutcastTrackInfo track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo shoutcastTrackInfo) {
		// remove the dialog
		owner.removeDialog(3);
		Audio167559.access$5000(owner);
		// set the info text - title of station.
		owner.infoTitle = item.title;
		// Without track info, artist, album and year become empty strings, never null.
		if (shoutcastTrackInfo != null) {
			owner.infoArtist = shoutcastTrackInfo.artist;
			owner.infoAlbum = shoutcastTrackInfo.album;
			owner.infoYear = shoutcastTrackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// This is always cleared, whether or not track info was returned.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio167559.access$4800(owner);
		// track info
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		Audio167559.access$5200(owner);
		// show the dialog
		owner.showDialog(2);
	}
}
