/*
 * Shows track info using only the item's title and description, with artist, album, year and
 * shoutcast set to empty strings, then opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio190975_TrackInfoRunnable implements Runnable {
	final Audio190975 activity;
	final AudioItem item;

	Audio190975_TrackInfoRunnable(Audio190975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the fields are reset, the same first step the lookup listener
		// takes.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.updateSeekBar();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
