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
		Audio191053.access$5000( outer );
		outer.trackInfoTitle = item.title;
		if ( trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast text is always cleared for this kind of item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio191053.access$4800( outer );
		outer.showingTrackInfo = true;
		Audio191053.access$5200( outer );
		outer.showDialog( 2 );
	}
}
