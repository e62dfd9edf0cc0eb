/*
 * Handles the track-info result for one audio item. It closes dialog 3, stops the task, fills the
 * owner's info fields and then shows dialog 2.
 */
package com.mivorio.dev640835.app635264;

final class Audio180961_TrackInfoListener implements TrackInfoListener {
    final Audio180961 owner;
    final AudioItem audioItem;

    Audio180961_TrackInfoListener(Audio180961 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio180961.stopTrackInfoTask(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        // A null result blanks artist, track title and album, so stale values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoTrackTitle = trackInfo.title;
            this.owner.infoAlbum = trackInfo.album;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoTrackTitle = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.audioItem.description;
        // The text is rebuilt from the fields set above before the dialog is reset and shown, so
        // the dialog shows this item's values.
        Audio180961.updateTrackInfoText(this.owner);
        this.owner.trackInfoDialogShown = true;
        Audio180961.resetTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
