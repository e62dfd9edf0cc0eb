/*
 * Does the listener's display work when no TrackInfo exists, taking title and description from the
 * AudioItem and blanking every other track-info field before opening dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185053_TrackInfoRunnable
	implements Runnable {
	final com.mivorio.dev640835.app635264.Audio185053 this$0;
	final AudioItem item;

	Audio185053_TrackInfoRunnable(com.mivorio.dev640835.app635264.Audio185053 _this, AudioItem audioitem) {
		this.this$0 = _this;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio185053.access$5000(this$0);
		// Unlike onTrackInfo in Audio185053_TrackInfoListener, access$5200 runs here before the fields are set.
		Audio185053.access$5200(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// All fields are already set when this call runs, and showingTrackInfo is set before the
		// dialog opens.
		Audio185053.access$4800(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
