/*
 * Resets the owning Audio201063's track info to the item's own title and description, then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev640835.app635264;

final class Audio201063_TrackInfoRunnable implements Runnable {
    final Audio201063 this$0;
    final AudioItem val$item;

    Audio201063_TrackInfoRunnable(Audio201063 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.hideTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album, year and shoutcast fields are set to empty strings, so the views show
        // only what the item carries.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
