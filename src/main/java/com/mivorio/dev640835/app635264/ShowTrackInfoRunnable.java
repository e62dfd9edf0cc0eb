/*
 * Runnable that swaps the owner's dialog 3 for the track info dialog 2. It fills only the item's
 * title and description and blanks artist, album, year and Shoutcast. The owner's data is updated
 * before showDialog, so the dialog shows this item.
 */
package com.mivorio.dev640835.app635264;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio163772 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio163772 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.showDialogOnResume();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoDialogData();
		owner.showingTrackInfo = true;

		// Show the track info dialog.
		owner.showDialog(2);
	}
}
