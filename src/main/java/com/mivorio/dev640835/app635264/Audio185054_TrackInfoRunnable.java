/*
 * Shows dialog 2 with only the item's title and description, and with blank artist, album, year
 * and shoutcast fields, after removing dialog 3.
 */
package com.mivorio.dev640835.app635264;

final class Audio185054_TrackInfoRunnable implements Runnable {
	final Audio185054 outer;
	final AudioItem item;
	Audio185054_TrackInfoRunnable(Audio185054 audio180543, AudioItem audioItem) {
		outer = audio180543;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio185054.resetTrackInfo(outer);
		// Here the refresh runs right after the reset, before the title and description are
		// assigned.
		Audio185054.refreshInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio185054.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
