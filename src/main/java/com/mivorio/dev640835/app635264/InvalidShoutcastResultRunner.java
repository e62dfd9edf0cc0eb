/*
 * Fills the activity's track fields from the item alone, keeping its title and description and
 * clearing artist, album, year and Shoutcast text, then removes dialog 3 and shows dialog 2. The
 * tracker event is sent and the music thread cancelled before the fields change.
 */
package com.mivorio.dev640835.app635264;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class InvalidShoutcastResultRunner implements Runnable {
    private final Audio174874 activity;
    private final AudioItem item;

    InvalidShoutcastResultRunner(Audio174874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackerSendServiceEvent();
        activity.cancelMusicThread();
        activity.trackTitle      = item.title;
        activity.trackArtist     = "";
        activity.trackAlbum      = "";
        activity.trackYear       = "";
        activity.trackShoutcast  = "";
        activity.trackDescription = item.description;
        activity.updateTrackImageUrl();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
