/*
 * Handles a finished track-info lookup for one AudioItem: closes dialog 3, ends the lookup, fills
 * the Audio180963 track-info fields from the item and the returned info, saves the playlist and
 * shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio180963_TrackInfoListener implements TrackInfoListener {
    final Audio180963 audio;
    final AudioItem item;
    
    Audio180963_TrackInfoListener(final Audio180963 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoLookup();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blanked so no values
        // remain from an earlier track.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.savePlaylist();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
