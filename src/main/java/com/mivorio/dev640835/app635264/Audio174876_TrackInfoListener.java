/*
 * Applies a track-info result to the item captured at construction. It copies the item's title and
 * description and the result's title, artist and album into the owner's fields, and then shows the
 * owner's managed dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio174876_TrackInfoListener implements TrackInfoListener {
	final Audio174876 this$0;
	final AudioItem val$item;

	Audio174876_TrackInfoListener(final Audio174876 audio174876, final AudioItem audioItem) {
		this.this$0 = audio174876;
		this.val$item = audioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio174876.access$5000(this.this$0);
		this.this$0.itemTitle = this.val$item.title;
		// A null result still opens the dialog, with title, artist and album blanked.
		if (trackInfo != null) {
			this.this$0.trackTitle = trackInfo.title;
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
		} else {
			this.this$0.trackTitle = "";
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
		}
		this.this$0.trackNotes = "";
		this.this$0.itemDescription = this.val$item.description;
		Audio174876.access$4800(this.this$0);
		// The flag is set only after every field has been filled and before dialog 2 is shown.
		this.this$0.hasTrackInfo = true;
		Audio174876.access$5200(this.this$0);
		this.this$0.showDialog(2);
	}
}
