/*
 * Runnable that shows the track info dialog without loaded metadata: it removes dialog 3, takes
 * title and description from the track, blanks artist, album, year and Shoutcast, and shows dialog
 * 2.
 */
package com.mivorio.dev640835.app635264;

/**
 * Close the dialog, and show the track info.
 */
final class Audio180962_TrackInfoRunnable implements Runnable {
    final Audio180962 activity;
    final AudioItem track;

    Audio180962_TrackInfoRunnable(Audio180962 audio180962, AudioItem audioItem) {
        this.activity = audio180962;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio180962.access$5000(this.activity);
        // Unlike Audio180962_TrackInfoListener, access$5200 runs here before the trackInfo fields
        // are set.
        Audio180962.access$5200(this.activity);
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        Audio180962.access$4800(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
