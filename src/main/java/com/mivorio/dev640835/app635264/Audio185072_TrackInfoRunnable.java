/*
 * Fills the owner's track-info fields for one item from its title and description alone, with no
 * TrackInfo consulted, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185072_TrackInfoRunnable implements Runnable {
	final Audio185072 owner;
	final AudioItem item;

	Audio185072_TrackInfoRunnable(final Audio185072 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		// The views are refreshed before the fields are filled and the flag is set.
		this.owner.updateTrackViews();
		this.owner.infoTitle = this.item.title;
		// Artist, album, genre and comment are always blanked here, as no lookup result exists.
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackLabels();
		this.owner.trackInfoShowing = true;
		this.owner.showDialog(2);
	}
}
