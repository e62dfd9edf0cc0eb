/*
 * Runnable that fills the activity's track-info fields from the item alone, taking its title and
 * description and clearing artist, album, year and shoutcast, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoFallbackTask implements Runnable {
	final Audio190982 activity;
	final AudioItem item;

	TrackInfoFallbackTask(Audio190982 audio, AudioItem audioItem) {
		super();
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed, then messages 5 and 8 are queued on the activity's two handlers,
		// each after 500 ms.
		activity.handler.sendEmptyMessageDelayed(5, 500L);

		activity.playPause.sendEmptyMessageDelayed(8, 500L);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
