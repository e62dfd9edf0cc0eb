/*
 * Receives the looked-up track info for one item, fills the owner's track-info fields from it and
 * from the item, then refreshes the text and opens dialog 2; a null result blanks the artist,
 * album and year.
 */
package com.mivorio.dev640835.app635264;

final class Audio185064_TrackInfoListener implements TrackInfoListener {
	private final Audio185064 owner;
	private final AudioItem item;
	
	Audio185064_TrackInfoListener(Audio185064 audio,
			AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// 3: loading dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
		    owner.trackInfoArtist = trackInfo.artist;
		    owner.trackInfoAlbum = trackInfo.album;
		    owner.trackInfoYear = trackInfo.year;
		} else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum   = "";
		    owner.trackInfoYear = "";
		}
		// The Shoutcast field is blanked in both branches, even when track info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoTiming();
		owner.showDialog(2);
	}
}
