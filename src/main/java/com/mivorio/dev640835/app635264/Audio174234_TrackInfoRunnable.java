/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, blanking the
 * other track-info fields, for when no track info is used.
 */
package com.mivorio.dev640835.app635264;

final class Audio174234_TrackInfoRunnable implements Runnable {
	final Audio174234 outer;
	final AudioItem item;

	Audio174234_TrackInfoRunnable(Audio174234 outer_, AudioItem item_) {
		this.outer = outer_;
		this.item = item_;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio174234.clearTrackInfoState(this.outer);
		// Called here before the fields are filled, the reverse of the listener's order.
		Audio174234.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio174234.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
