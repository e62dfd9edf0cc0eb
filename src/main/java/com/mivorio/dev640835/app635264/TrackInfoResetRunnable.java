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
		// This matches TrackInfoReadyListener with no track info, except that access$5200 runs
		// before the fields are set, not after.
		outer.removeDialog( 3 );
		Audio191053.access$5000( outer );
		Audio191053.access$5200( outer );
		//Show only the basic track information
		outer.trackInfoTitle = item.title;
		// These are cleared so no values from an earlier item remain.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio191053.access$4800( outer );
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
