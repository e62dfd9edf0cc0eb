/*
 * Callback holding an Audio182208 and the AudioItem whose info was requested. When the info
 * arrives, it closes dialog 3 and resets the stored track info. It then fills the title and
 * description from the item and the artist, album and year from the result, refreshes the views,
 * and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio182208_TrackInfoListener implements TrackInfoListener {
	final Audio182208 this$0;
	final AudioItem val$audioItem;

	Audio182208_TrackInfoListener(Audio182208 audio182208, AudioItem audioItem) {
		this.this$0 = audio182208;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio182208.clearTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null result still shows the dialog, using the item's title and description and blank
		// fields.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio182208.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio182208.refreshTrackInfoDisplay(this.this$0);
		this.this$0.showDialog(2);
	}
}
