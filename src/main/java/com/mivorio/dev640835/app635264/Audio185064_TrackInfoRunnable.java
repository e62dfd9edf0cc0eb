/*
 * Runnable that opens dialog 2 for one item using only its title and description, after closing
 * the loading dialog and clearing earlier values.
 */
package com.mivorio.dev640835.app635264;

final class Audio185064_TrackInfoRunnable implements Runnable {
	private final Audio185064 owner;
	private final AudioItem item;
	
	Audio185064_TrackInfoRunnable(Audio185064 audio,
			AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// 3: loading dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoTiming();

		owner.trackInfoTitle = item.title;
		// No lookup result is used here, so artist, album, year and Shoutcast are all set to empty
		// strings.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
