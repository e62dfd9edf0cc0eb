/*
 * Fills the activity's track-info fields from a lookup result and the stored item, then refreshes
 * the display, sets the showing flag, updates the seek bar and opens dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio190975_TrackInfoListener implements TrackInfoListener {
	final Audio190975 activity;
	final AudioItem item;

	Audio190975_TrackInfoListener(Audio190975 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateSeekBar();
		activity.showDialog(2);
	}
}
