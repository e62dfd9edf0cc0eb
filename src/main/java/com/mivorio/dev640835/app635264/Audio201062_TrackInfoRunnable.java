/*
 * Shows dialog 2 for one AudioItem without any looked-up track info. It removes dialog 3, takes
 * the title and description from the item, and sets the artist, album, year and Shoutcast fields
 * to empty strings, the same values the listener uses when its info is null.
 */
package com.mivorio.dev640835.app635264;

final class Audio201062_TrackInfoRunnable implements Runnable {
    final Audio201062 owner;
    final AudioItem audioItem;

    Audio201062_TrackInfoRunnable(Audio201062 self, AudioItem item) {
        this.owner = self;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio201062.access$5000(owner);
        Audio201062.access$5200(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio201062.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
