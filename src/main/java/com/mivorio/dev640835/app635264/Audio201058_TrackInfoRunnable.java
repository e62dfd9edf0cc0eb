/*
 * Shows dialog 2 for an item with no track details: only title and URI are filled, and artist,
 * album, genre and comment are set to empty strings.
 */
package com.mivorio.dev640835.app635264;

final class Audio201058_TrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio201058.access$5000(activity);
        // Unlike the listener, this helper runs before the info fields are filled rather than
        // after.
        Audio201058.access$5200(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.uri;
        Audio201058.access$4800(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    final Audio201058 activity;
    final AudioItem item;

    Audio201058_TrackInfoRunnable(Audio201058 audio201058, AudioItem audioitem) {
        activity = audio201058;
        item = audioitem;
    }
}
