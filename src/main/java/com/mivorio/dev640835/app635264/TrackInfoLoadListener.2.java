/*
 * Callback that fills the activity's track-info fields from a loaded TrackInfo and the item,
 * clears the shoutcast field, and then shows dialog 2 after removing dialog 3 and queuing delayed
 * messages.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio190982 activity;
	final AudioItem item;

	TrackInfoLoadListener(Audio190982 audio, AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {

		activity.removeDialog(3);

		activity.handler.sendEmptyMessageDelayed(5, 500L);

		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from a previous track are not
		// shown.
		if( info != null ) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;

		activity.playPause.sendEmptyMessageDelayed(8, 500L);

		activity.showDialog(2);
	}
}
