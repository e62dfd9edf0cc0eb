/*
 * Receives a track-info result and fills the activity's track fields, taking the title and
 * description from the item and the artist, album and year from the result, then removes dialog 3
 * and shows dialog 2. Unlike InvalidShoutcastResultRunner, it cancels the music thread only after
 * the fields are set.
 */
package com.mivorio.dev640835.app635264;

final class TrackInfoTaskResultListener implements TrackInfoListener {
    private final Audio174874 activity;
    private final AudioItem item;

    TrackInfoTaskResultListener(Audio174874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackerSendServiceEvent();
        activity.trackTitle = item.title;
        // A null result blanks artist, album and year, so the dialog never shows values left over
        // from an earlier track.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackImageUrl();
        activity.showingTrackInfo = true;
        activity.cancelMusicThread();
        activity.showDialog(2);
    }
}
