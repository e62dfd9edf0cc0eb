/*
 * Callback that, once track info arrives, removes dialog 3, fills the activity's trackInfo fields
 * from the track and the loaded info, runs the activity's access$ helpers, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

/**
 * Close the dialog, and show the loaded track info.
 */
final class Audio180962_TrackInfoListener implements TrackInfoListener {
    final Audio180962 activity;
    final AudioItem track;

    Audio180962_TrackInfoListener(Audio180962 audio180962, AudioItem audioItem) {
        this.activity = audio180962;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio180962.access$5000(this.activity);
        this.activity.trackInfoTitle = this.track.title;
        // A null info blanks artist, album and year instead of failing, and the Shoutcast field is
        // cleared either way.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        Audio180962.access$4800(this.activity);
        this.activity.showingTrackInfo = true;
        Audio180962.access$5200(this.activity);
        this.activity.showDialog(2);
    }
}
