package com.mivorio.dev640835.app635264;

/**
 * A Listener notified when info for a track being loaded
 * has been received.<br>
 */
final class TrackInfoLoadListener implements TrackInfoListener {

	private final AudioItem item;
	private final Audio190968 owner;

	TrackInfoLoadListener(Audio190968 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// dialog 3: loading track info
		owner.removeDialog(3);
		// Cleared first so fields not set below keep nothing from an earlier track.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoText();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoButtonEnabled();
		// dialog 2: track info
		owner.showDialog(2);
	}
}
