/*
 * Callback for a finished track info lookup: it removes dialog 3 and the spinner, copies the
 * result into the activity's track info fields, then ends the request and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoResultListener implements TrackInfoListener {
	
	final Audio174236 audio; final AudioItem item;
	
	TrackInfoResultListener(Audio174236 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	
	/** Fills in the track info and shows the track info dialog. */
	@Override
    public final void onTrackInfo(TrackInfo info) {
		
		audio.removeDialog(3);
        audio.closeProgressSpinner();
      
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, and artist, album and year become empty strings
        // instead of keeping earlier values.
        if (info != null) {
        	audio.trackInfoArtist = info.artist;
        	audio.trackInfoAlbum = info.album;
        	audio.trackInfoYear = info.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
		
        audio.showingTrackInfo = true;
        audio.finishTrackInfoRequest();
        audio.showDialog(2);
    }
}
