/*
 * Fills the owner's info fields from the stored item and the received TrackInfo, using empty
 * strings for artist, album and genre when it is null and always clearing the comment. The steps
 * run in order: dialog 3 is removed and old info cleared, fields are set, labels and views are
 * updated, and then dialog 2 is shown.
 */
package com.mivorio.dev640835.app635264;

final class Audio185072_TrackInfoListener implements TrackInfoListener {
	final Audio185072 owner;
	final AudioItem item;

	Audio185072_TrackInfoListener(final Audio185072 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackLabels();
		this.owner.trackInfoShowing = true;
		this.owner.updateTrackViews();
		this.owner.showDialog(2);
	}
}
