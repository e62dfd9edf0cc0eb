/*
 * Receives TrackInfo for one AudioItem, fills the screen's track-info fields from that item and
 * the info, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio201063_TrackInfoListener implements TrackInfoListener {
    final Audio201063 this$0;
    final AudioItem val$item;

    Audio201063_TrackInfoListener(Audio201063 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        // Clearing first and then refilling every field before updateTrackInfoViews keeps values
        // from an earlier item off the views.
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still leaves artist, album and year as empty strings, never null.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;

        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set only after the views are filled and before dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.hideTrackInfoProgress();
        this.this$0.showDialog(2);
    }
}
