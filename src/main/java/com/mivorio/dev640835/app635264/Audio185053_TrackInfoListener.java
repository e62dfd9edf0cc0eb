/*
 * Fills the owner's track-info fields for one AudioItem once a TrackInfo arrives, then opens
 * dialog 2 after removing dialog 3; title and description come from the item, the rest from the
 * TrackInfo.
 */
package com.mivorio.dev640835.app635264;

final class Audio185053_TrackInfoListener implements TrackInfoListener {
	final com.mivorio.dev640835.app635264.Audio185053 this$0;
	final AudioItem item;

	Audio185053_TrackInfoListener(Audio185053 _this, AudioItem audioitem) {
		this$0 = _this;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio185053.access$5000(this$0);
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year, so values from an earlier item never
		// carry over.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio185053.access$4800(this$0);
		this$0.showingTrackInfo = true;
		Audio185053.access$5200(this$0);
		this$0.showDialog(2);
	}
}
