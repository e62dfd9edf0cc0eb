/*
 * Once track info arrives, removes dialog 3, resets the outer object's track fields, then fills
 * them from the item and the result. A null result leaves artist, album and year blank. It then
 * updates the views, marks info as showing, refreshes and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio185054_TrackInfoListener implements TrackInfoListener {
	final Audio185054 outer;
	final AudioItem item;
	Audio185054_TrackInfoListener(Audio185054 audio180543, AudioItem audioItem) {
		outer = audio180543;
		item = audioItem;
	}
	@Override
	public final void onInfoLoaded(TrackInfo result) {
		outer.removeDialog(3);
		Audio185054.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio185054.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		// The refresh runs after all the fields are filled, so the dialog reflects the loaded
		// values.
		Audio185054.refreshInfoDialog(outer);
		outer.showDialog(2);
	}
}
