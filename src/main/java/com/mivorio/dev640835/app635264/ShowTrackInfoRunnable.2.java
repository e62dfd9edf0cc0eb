package com.mivorio.dev640835.app635264;

/**
 * A Runnable to show the Track Info dialog from
 * within the UI thread.<br>
 */
final class ShowTrackInfoRunnable implements Runnable {
	/** The item whose Track Info to show */
	private final AudioItem item;
	private final Audio190968 owner;
	
	ShowTrackInfoRunnable(Audio190968 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: loading track info
		owner.removeDialog(3);
		// Only the item's own title and description are shown. Every other field is blanked so the
		// dialog holds nothing from a prior track.
		owner.clearTrackInfo();
		owner.updateTrackInfoButtonEnabled();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoText();
		owner.showingTrackInfo = true;
		// dialog 2: track info
		owner.showDialog(2);
	}
}
