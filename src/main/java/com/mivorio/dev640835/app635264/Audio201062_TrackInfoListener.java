/*
 * Fills the owner's track-info fields when info arrives for one AudioItem, then shows dialog 2
 * after removing dialog 3. Title and description come from the item, and artist, album and year
 * come from trackInfo. The Shoutcast field is always cleared.
 */
package com.mivorio.dev640835.app635264;

final class Audio201062_TrackInfoListener implements TrackInfoListener {
    final Audio201062 owner;
    final AudioItem audioItem;

    Audio201062_TrackInfoListener(Audio201062 self, AudioItem item) {
        this.owner = self;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio201062.access$5000(owner);
        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio201062.access$4800(owner);
        owner.showingTrackInfo = true;
        Audio201062.access$5200(owner);
        owner.showDialog(2);
    }
}
