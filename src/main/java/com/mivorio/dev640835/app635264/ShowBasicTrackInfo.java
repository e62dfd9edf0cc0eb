/*
 * Runnable that answers a track info request without looking anything up: it removes dialog 3 and
 * the spinner, ends the request, then shows dialog 2 with only the item's own text.
 */
package com.mivorio.dev640835.app635264;

final class ShowBasicTrackInfo implements Runnable {
	
	final Audio174236 audio; final AudioItem item;
	
	ShowBasicTrackInfo(Audio174236 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	/** Shows the track info dialog with only the item's own title and description. */
	@Override
	public final void run() {
		
		audio.removeDialog(3);
        audio.closeProgressSpinner();
        audio.finishTrackInfoRequest();
      
        // Every field is reassigned, blanks included, so nothing from a previous track survives
        // into the dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
