/*
 * Runnable doing the same dialog swap as Audio182208_TrackInfoListener, but without any lookup
 * result. It always leaves artist, album, year and shoutcast blank and uses only the item's title
 * and description. refreshTrackInfoDisplay runs before the fields are refilled, not after.
 */
package com.mivorio.dev640835.app635264;

final class Audio182208_TrackInfoRunnable implements Runnable {
	final Audio182208 this$0;
	final AudioItem val$audioItem;

	Audio182208_TrackInfoRunnable(Audio182208 audio182208, AudioItem audioItem) {
		this.this$0 = audio182208;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio182208.clearTrackInfoState(this.this$0);
		Audio182208.refreshTrackInfoDisplay(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio182208.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
