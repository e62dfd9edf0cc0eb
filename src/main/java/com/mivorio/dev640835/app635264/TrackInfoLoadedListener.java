/*
 * When track info arrives, fills the owner's track info fields from the item and the TrackInfo,
 * then swaps dialog 3 for dialog 2. resetTrackInfo runs before the fields are set, so nothing
 * stays from an earlier track.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio163772 owner;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio163772 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoDialogData();
		owner.showingTrackInfo = true;
		owner.showDialogOnResume();

		// Show the track info dialog.
		owner.showDialog(2);
	}
}
