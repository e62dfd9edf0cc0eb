/*
 * Receives fetched track info for one AudioItem and copies it into Audio191053's trackInfo fields.
 * It clears the pending task and item, removes dialog 3, then shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	private final AudioItem item;
	private final Audio191053 outer;
	
	TrackInfoReadyListener( final Audio191053 outer, final AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		outer.removeDialog( 3 );
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if ( trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
