/*
 * Fills Audio191053's track info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoResetRunnable implements Runnable {
	
	private final AudioItem item;
	private final Audio191053 outer;
	
	TrackInfoResetRunnable( final Audio191053 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This matches TrackInfoReadyListener with no track info.
		outer.removeDialog( 3 );
		// Clearing the task and item here, as the listener does, leaves no pending track info
		// request recorded on the outer object.
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		//Show only the basic track information
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
