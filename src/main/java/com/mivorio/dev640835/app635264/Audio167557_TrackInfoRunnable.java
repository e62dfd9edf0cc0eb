/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with every
 * other track-info field set empty.
 */
package com.mivorio.dev640835.app635264;

final class Audio167557_TrackInfoRunnable implements Runnable {
	final Audio167557 audio;
    final AudioItem aItem;

	Audio167557_TrackInfoRunnable(final Audio167557 src, final AudioItem item) {
		audio = src;
		aItem = item;
	}

    @Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled and before showingTrackInfo is
		// set.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = aItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = aItem.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
