/*
 * Ends a track-info lookup for one AudioItem without any lookup data: closes dialog 3, sets the
 * title and description from the item, blanks every other field, saves the playlist and shows
 * dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio180963_TrackInfoRunnable implements Runnable {
    final Audio180963 audio;
    final AudioItem item;
    
    Audio180963_TrackInfoRunnable(final Audio180963 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoLookup();
        // Here prepareTrackInfoDialog runs before the fields are set, while
        // Audio180963_TrackInfoListener calls it after setting them.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.savePlaylist();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
