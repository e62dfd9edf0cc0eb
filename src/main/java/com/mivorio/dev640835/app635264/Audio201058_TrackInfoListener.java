/*
 * Handles a track-info result for one item: removes dialog 3, fills the activity's info fields
 * from the result and the item, sets trackInfoLoaded and shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio201058_TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio201058.access$5000(activity);
        activity.infoTitle = item.title;
        // A null result still reaches the dialog, with artist, album and genre blanked to empty
        // strings.
        if(trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is blanked on both paths, and the URL always comes from the item.
        activity.infoComment = "";
        activity.infoUrl = item.uri;
        Audio201058.access$4800(activity);
        activity.trackInfoLoaded = true;
        Audio201058.access$5200(activity);
        activity.showDialog(2);
    }

    final Audio201058 activity;
    final AudioItem item;

    Audio201058_TrackInfoListener(Audio201058 audio201058, AudioItem audioitem) {
        activity = audio201058;
        item = audioitem;
    }
}
