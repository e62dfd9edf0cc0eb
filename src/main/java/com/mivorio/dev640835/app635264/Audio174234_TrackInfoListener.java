/*
 * Callback that, once track info arrives, closes dialog 3, fills the outer activity's track-info
 * fields from the TrackInfo and the item, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio174234_TrackInfoListener implements TrackInfoListener {
	final Audio174234 outer;
	final AudioItem item;

	Audio174234_TrackInfoListener(Audio174234 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio174234.clearTrackInfoState(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With no TrackInfo, artist, album and year are blanked; title and description always come
		// from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio174234.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		// Runs after the fields and flag are set, then dialog 2 is shown.
		Audio174234.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
