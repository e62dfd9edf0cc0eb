/*
 * Takes the tag lookup result for one item, closes dialog 3, fills the owner's track-info fields
 * from the item and result, then opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio167557_TrackInfoListener implements TrackInfoListener {
	final Audio167557 audio;
    final AudioItem aItem;

	Audio167557_TrackInfoListener(final Audio167557 src, final AudioItem item) {
		audio = src;
		aItem = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = aItem.title;
		// A null result is not an error: the dialog still opens, with artist, album and year
		// empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared whatever the lookup returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = aItem.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
